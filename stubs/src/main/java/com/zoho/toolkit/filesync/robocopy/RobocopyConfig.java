// Replacement for the file sync toolkit's robocopy settings (Windows share and credentials). They
// are kept as given; the stand-in synchronizer reaches no share.
package com.zoho.toolkit.filesync.robocopy;

import lombok.Builder;

@Builder(builderClassName = "Builder")
public class RobocopyConfig
{
    private final String username;
    private final char[] password;
    private final String shareName;
    private final boolean useCredentials;
    private final String powershellScriptPath;
    private final RobocopyLog requiresRobocopyLogging;
}
