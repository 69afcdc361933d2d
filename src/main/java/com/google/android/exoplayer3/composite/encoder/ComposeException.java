package com.google.android.exoplayer3.composite.encoder;

/** Why composing failed: an error code and a message. */
public class ComposeException extends Exception {
    private final int errorCode;

    public ComposeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
