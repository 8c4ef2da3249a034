package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid (not served): a request that failed on the network. The message is the
 * reply's body; the status code is the HTTP status, or -1 when no reply came.
 */
public class ConnectionException extends Exception {

    private final int statusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
