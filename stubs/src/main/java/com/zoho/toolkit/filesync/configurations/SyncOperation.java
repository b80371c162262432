// Replacement for the file sync toolkit's directory operation: MIRROR makes the peer's directory
// equal to the source's, apart from the exclusions.
package com.zoho.toolkit.filesync.configurations;

public enum SyncOperation
{
    MIRROR
}
