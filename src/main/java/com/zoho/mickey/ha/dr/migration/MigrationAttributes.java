package com.zoho.mickey.ha.dr.migration;

/**
 * Keys of a DR node's HADRNodeProperties rows for its migration. The names are the stored KEY
 * values.
 */
public enum MigrationAttributes {
    IS_MIGRATION_NEEDED,
    MIGRATION_PROPERTIES,
    MIGRATION_INITIATOR,
    IS_MIGRATION_FAILED;
}
