package com.common.unit.net;

/**
 * Error codes handed to {@link DefaultRequestCallback#onFailure(int, String)} and to the helpers'
 * error listeners. They are negative so they never clash with server codes.
 */
public enum ErrorEnum {
    /** No connection, I/O failure or an HTTP status outside 2xx. */
    NET(-1),
    /** The reply could not be parsed. */
    PARSE(-2),
    /** The reply was empty. */
    EMPTY(-3),
    /** The request was not made because a parameter was missing. */
    PARAMETER(-4);

    private final int id;

    ErrorEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
