package com.zoho.mickey.ha.dr;

/**
 * Error codes carried by a DRException.
 */
public enum DRErrorCode {
    MISCELLANEOUS_ERROR,

    DR_MIGRATION_FAILED,

    DR_MIGRATION_IN_PROGRESS,

    DR_MIGRATION_PENDING,
}
