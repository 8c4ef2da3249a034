/*
 * Immutable wrapper around one Message passed in at construction; the final reference cannot be
 * replaced afterwards.
 */
package com.elberen.walle.events;

import com.elberen.walle.data.model.Message;

public class DelayedMessageEvent {

    private final Message mMessage;

    public DelayedMessageEvent(Message message) {
        mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }
}
