/*
 * An immutable value holder filled by DRController.getNodeDetails: every field is final and set
 * once in the constructor, and each accessor returns it as given.
 */
package com.zoho.mickey.ha.dr;

/**
 * How to reach a node's installation, from its HADRNodeProperties rows (see NodeAttributes).
 */
public class NodeDetails {

    private final String installationDir;
    private final boolean useCredentials;
    private final String shareName;
    private final String username;
    private final String password;

    public NodeDetails(String installationDir, boolean useCredentials, String shareName, String username, String password) {
        this.installationDir = installationDir;
        this.useCredentials = useCredentials;
        // May be null when the node has no SHARE_NAME row; DRReplication.getFileSyncConfig then
        // derives a share from installationDir.
        this.shareName = shareName;
        this.username = username;
        this.password = password;
    }

    public String installationDir() {
        return installationDir;
    }

    public boolean useCredentials() {
        return useCredentials;
    }

    public String shareName() {
        return shareName;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }
}
