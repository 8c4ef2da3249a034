/*
 * Flattens a Message, and any Conversation nested in it, into an Android Parcel and rebuilds it
 * field by field. writeToParcel and the Parcel constructor form a pair: each handles a presence
 * marker first. Then writeMessage and readMessage walk the fields in one fixed order, handing the
 * nested object to writeConversation and readConversation. The platform rebuilds instances through
 * the static CREATOR, and getParcel hands back the wrapped Message.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class Message$$Parcelable implements Parcelable, ParcelWrapper<Message> {
    private Message message;
    
    public Message$$Parcelable(Message message) {
        this.message = message;
    }

    public Message$$Parcelable(Parcel source) {
        // A value of -1 marks a null message, matching writeToParcel; any other int means a full
        // Message follows.
        this.message = source.readInt() == -1 ? null : readMessage(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (message == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            writeMessage(message, dest, flags);
        }
    }

    /**
     * Reads must follow exactly the order that writeMessage writes, because Parcel values carry no
     * field names. Adding, removing or reordering a field on one side only shifts every later
     * read. Booleans travel as ints, where 1 means true.
     */
    private Message readMessage(Parcel source) {
        Message message = new Message();
        message.setRead(source.readInt() == 1);
        message.setHidden(source.readInt() == 1);
        message.setFromUser(source.readString());
        message.setConversationId(source.readLong());
        message.setMediaUri(source.readString());
        message.setMediaType(source.readString());
        message.setLocalUri(source.readString());
        message.setError(source.readInt());
        message.setType(source.readString());
        message.setRowId(source.readLong());
        message.setId(source.readLong());
        message.setText(source.readString());
        // setConversation also overwrites conversationId with the conversation's parsed id, so
        // when a conversation is present it replaces the long read a few lines earlier.
        message.setConversation(source.readInt() == -1 ? null : readConversation(source));
        message.setCreatedAt(source.readString());
        message.setModifiedAt(source.readString());
        return message;
    }

    private Conversation readConversation(Parcel source) {
        Conversation conversation = new Conversation();
        // A count of -1 restores a null list and 0 an empty list; a count of n is followed by n
        // strings.
        int numMembers = source.readInt();
        ArrayList<String> memmbers = null;
        if (numMembers >= 0) {
            memmbers = new ArrayList<>();
            for (int i = 0; i < numMembers; i++) {
                memmbers.add(source.readString());
            }
        }
        conversation.setMembers(memmbers);
        conversation.setId(source.readString());
        conversation.setTitle(source.readString());
        conversation.setError(source.readInt());
        conversation.setLocalId(source.readString());
        conversation.setCreatedAt(source.readString());
        conversation.setModifiedAt(source.readString());
        return conversation;
    }

    private void writeMessage(Message message, Parcel dest, int flags) {
        dest.writeInt(message.isRead() ? 1 : 0);
        dest.writeInt(message.isHidden() ? 1 : 0);
        dest.writeString(message.getFromUser());
        dest.writeLong(message.getConversationId());
        dest.writeString(message.getMediaUri());
        dest.writeString(message.getMediaType());
        dest.writeString(message.getLocalUri());
        dest.writeInt(message.getError());
        dest.writeString(message.getType());
        dest.writeLong(message.getRowId());
        dest.writeLong(message.getId());
        dest.writeString(message.getText());
        // This uses the same -1/1 presence marker as the whole message; readMessage checks only
        // for -1.
        if (message.getConversation() == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            writeConversation(message.getConversation(), dest, flags);
        }
        dest.writeString(message.getCreatedAt());
        dest.writeString(message.getModifiedAt());
    }

    private void writeConversation(Conversation conversation, Parcel dest, int flags) {
        if (conversation.getMembers() == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(conversation.getMembers().size());
            for (String user: conversation.getMembers()) {
                dest.writeString(user);
            }
        }
        dest.writeString(conversation.getId());
        dest.writeString(conversation.getTitle());
        dest.writeInt(conversation.getError());
        dest.writeString(conversation.getLocalId());
        dest.writeString(conversation.getCreatedAt());
        dest.writeString(conversation.getModifiedAt());
    }

    /**
     * Parcelable requires a public static CREATOR field, which the platform uses to reach the
     * Parcel constructor.
     */
    public static final Creator$$7 CREATOR = new Creator$$7();

    @Override
    public Message getParcel() {
        return message;
    }
    
    public static final class Creator$$7 implements Parcelable.Creator<Message$$Parcelable> {

        @Override
        public Message$$Parcelable createFromParcel(Parcel source) {
            return new Message$$Parcelable(source);
        }

        @Override
        public Message$$Parcelable[] newArray(int size) {
            return new Message$$Parcelable[size];
        }
    }
}
