package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid (not served): a reply whose data could not be used.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }
}
