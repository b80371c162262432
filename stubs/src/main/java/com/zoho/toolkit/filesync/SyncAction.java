// Replacement for the file sync toolkit's direction of a sync: PUSH sends the local source to the
// peer, PULL brings the peer's copy into the local source.
package com.zoho.toolkit.filesync;

public enum SyncAction
{
    PUSH,
    PULL
}
