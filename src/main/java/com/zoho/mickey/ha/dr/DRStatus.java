/*
 * Immutable pair of outcome code and message, optionally with the IP of the server the result
 * concerns.
 */
package com.zoho.mickey.ha.dr;

/**
 * Status object of migrate and takeover
 */
public class DRStatus {

    private final DRStatusCode drStatusCode;
    private final String message;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private String serverIP = null;

    public DRStatus(DRStatusCode drStatusCode, String message) {
        this.drStatusCode = drStatusCode;
        this.message = message;
    }

    public DRStatus(DRStatusCode drStatusCode, String serverIP, String message) {
        this.drStatusCode = drStatusCode;
        this.serverIP = serverIP;
        this.message = message;
    }

    public DRStatusCode getDrStatusCode() {
        return drStatusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getServerIP() {
        return serverIP;
    }
}
