// Replacement for the file sync toolkit's rsync settings (user and key file). They are kept as
// given; the stand-in synchronizer runs no rsync.
package com.zoho.toolkit.filesync.rsync;

import lombok.Builder;

@Builder
public class RsyncConfig
{
    private final String username;
    private final boolean useCredentials;
    private final String pemFilePath;
}
