package com.foxykeep.datadroid.exception;

/**
 * Stand-in for DataDroid (not served): an error an operation reports in its own terms. Its
 * message reaches the listener's onRequestCustomError bundle.
 */
public class CustomRequestException extends Exception {

    public CustomRequestException(String message) {
        super(message);
    }
}
