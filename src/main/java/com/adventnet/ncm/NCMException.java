package com.adventnet.ncm;

/**
 * The product's checked exception. It carries one of the codes of {@link NCMErrorCode} when the
 * failure has one, else -1.
 */
public class NCMException extends Exception {

    private int errorCode = -1;

    public NCMException(String message) {
        super(message);
    }

    public NCMException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public NCMException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
