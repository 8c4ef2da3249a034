/*
 * Mutable event describing work for a disk write: a Message, a flag saying whether a new
 * conversation should be created, and an image uri string. All three fields can be changed after
 * construction. The no-argument constructor leaves the message and uri null and the flag false,
 * and the uri constructor leaves the message null, so a receiver should expect any of them to be
 * unset.
 */
package com.elberen.walle.events;

import com.elberen.walle.data.model.Message;

public class DiskWriteTaskEvent {

    private Message mMessage;

    /* set to true if there's a new conversation to be added */
    private boolean mCreateConversation = false;

    private String imageUri;

    public DiskWriteTaskEvent() {}

    public DiskWriteTaskEvent(String imageUri){
        this.imageUri = imageUri;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message message) {
        mMessage = message;
    }

    public boolean createConversation() {
        return mCreateConversation;
    }

    public void setCreateConversation(boolean createConversation) {
        mCreateConversation = createConversation;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }
}
