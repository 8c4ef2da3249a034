/*
 * Immutable event pairing a contact id with a lookup key; both strings are set together at
 * construction and never change afterwards.
 */
package com.elberen.walle.events;

public class ContactInvitedEvent {

    private final String contactId;
    private final String lookupKey;

    public ContactInvitedEvent(String contactId, String lookupKey) {
        this.contactId = contactId;
        this.lookupKey = lookupKey;
    }

    public String getContactId() {
        return contactId;
    }

    public String getLookupKey() {
        return lookupKey;
    }
}
