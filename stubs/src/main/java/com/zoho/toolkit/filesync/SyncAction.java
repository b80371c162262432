// Replacement for the file sync toolkit's direction of a sync: PUSH sends the local source to the
// peer.
package com.zoho.toolkit.filesync;

public enum SyncAction
{
    PUSH
}
