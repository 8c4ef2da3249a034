/*
 * Immutable event wrapping one Message given at construction and exposed through a single getter.
 */
package com.elberen.walle.events;

import com.elberen.walle.data.model.Message;

public class NewMessageEvent {

    private final Message mMessage;

    public NewMessageEvent(Message message) {
        mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }
}
