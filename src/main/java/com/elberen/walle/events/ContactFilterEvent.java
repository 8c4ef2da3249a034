/*
 * Immutable event carrying a single filter string, fixed at construction and read back through its
 * getter.
 */
package com.elberen.walle.events;

public class ContactFilterEvent {

    private final String filter;

    public ContactFilterEvent(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
