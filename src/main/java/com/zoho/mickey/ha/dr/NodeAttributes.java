package com.zoho.mickey.ha.dr;

/**
 * Keys of a node's HADRNodeProperties rows that tell how to reach its installation. The names are
 * the stored KEY values.
 */
public enum NodeAttributes {
    USE_CREDENTIALS,
    INSTALLATION_DIR,
    SHARE_NAME,
    USERNAME,
    PASSWORD;
}
