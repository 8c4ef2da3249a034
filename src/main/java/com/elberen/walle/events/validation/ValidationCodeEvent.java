package com.elberen.walle.events.validation;

/**
 * An event that submits the validation code from the validation service to the ValidationActivity
 */
public class ValidationCodeEvent {

    private static final String TAG = ValidationCodeEvent.class.getSimpleName();

    /**
     * Kept as the exact string received, with no format or length check.
     */
    private final String validationCode;

    public ValidationCodeEvent(String code) {
        validationCode = code;
    }

    public String getValidationCode() {
        return validationCode;
    }

}
