package com.elberen.walle.events.validation;

/**
 * An event that represents the current mode of the ValidationActivity. Possible values are:
 * <ul>
 *     <li>ENTER_NUMBER: The first activity page that asks for the phone number</li>
 *     <li>PENDING_VALIDATION: A loading screen / filler page between the number entry page and
 *     the auto detect SMS validation page</li>
 *     <li>VALIDATED: The validation service has successfully intercepted the SMS automatically,
 *     the user has been validated</li>
 * </ul>
 */
public class ValidationModeEvent {

    /**
     * Listed in the order the screens pass through them, and only VALIDATED marks success.
     */
    public enum ValidationMode {
        ENTER_NUMBER,
        PENDING_VALIDATION,
        VALIDATED
    }

    private final ValidationMode mode;

    /**
     * Stored as given, so the mode may be null.
     */
    public ValidationModeEvent(ValidationMode state) {
        mode = state;
    }

    public ValidationMode getMode() {
        return mode;
    }
}
