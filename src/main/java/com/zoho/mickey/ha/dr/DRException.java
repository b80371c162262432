package com.zoho.mickey.ha.dr;

/**
 * A DR start-up refused for the reason its error code tells.
 */
public class DRException extends Exception {

    private static final long serialVersionUID = 1L;

    private final DRErrorCode errorCode;

    public DRException(DRErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DRErrorCode getErrorCode() {
        return errorCode;
    }
}
