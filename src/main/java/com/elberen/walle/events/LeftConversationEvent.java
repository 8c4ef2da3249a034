/*
 * Immutable event naming one conversation by its id, which is set in the constructor and read
 * through the getter.
 */
package com.elberen.walle.events;

public class LeftConversationEvent {

    private final String mConversationId;

    public String getConversationId() {
        return mConversationId;
    }

    public LeftConversationEvent(String conversationId){
        mConversationId = conversationId;
    }

}
