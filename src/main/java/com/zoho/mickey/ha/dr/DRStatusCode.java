package com.zoho.mickey.ha.dr;

/**
 * Outcome codes carried by a DRStatus for takeover and migration.
 */
public enum DRStatusCode {
    /**
     * Only takeover success and migration failure are defined.
     */
    DR_TAKEOVER_SUCCESS,
    
    DR_MIGRATION_FAILED,
    
}
