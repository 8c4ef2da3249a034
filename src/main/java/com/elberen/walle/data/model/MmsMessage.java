/*
 * A mutable holder for one MMS message, filled step by step through setters: ids, subject, date,
 * sender number, body text, attachment part Uri and mailbox. Conversation members accumulate in a
 * list. The sender number can be set once through setSenderPhoneNumberIfEmpty, so later sources do
 * not overwrite the first one found. Thread id, subject, selection address and contact id have
 * setters but no getters, so outside this class they show up only through toString.
 */
package com.elberen.walle.data.model;

import android.net.Uri;

import java.util.ArrayList;

public final class MmsMessage {
    private String mId;
    private String mThreadId;
    private String mSubject;
    private String mDate;
    /**
     * Stays false until setFromEmail(true) is called.
     */
    private boolean mFromEmail = false;
    private String mSelectionAddr;
    private String mSenderPhoneNumber;
    private String mContactId;

    /**
     * Starts empty and is never null. addConversationMember appends without checking for
     * duplicates, so an address added twice appears twice.
     */
    private ArrayList<String> conversationMembers = new ArrayList<>();
    private Uri partUri;
    private String messageBody;

    private MessageBox mMessageBox;

    public void setFromEmail(boolean fromEmail) {
        mFromEmail = fromEmail;
    }

    public boolean fromEmail() {
        return mFromEmail;
    }

    public MessageBox getMessageBox() {
        return mMessageBox;
    }

    public void setMessageBox(MessageBox messageBox) {
        mMessageBox = messageBox;
    }

    public void setPartUri(Uri partURI) {
        this.partUri = partURI;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list change this message's
     * members.
     */
    public ArrayList<String> getConversationMembers() {
        return conversationMembers;
    }

    public void addConversationMember(String conversationMember) {
        conversationMembers.add(conversationMember);
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getSenderPhoneNumber() {
        return mSenderPhoneNumber;
    }

    public void setSenderPhoneNumber(String senderPhoneNumber) {
        mSenderPhoneNumber = senderPhoneNumber;
    }

    /**
     * Only null counts as empty, so an empty string already stored is kept. Example: a first call
     * with "A" stores it and returns true; a later call with "B" returns false and the number
     * stays "A".
     */
    public boolean setSenderPhoneNumberIfEmpty(String senderPhoneNumber) {
        boolean wasSet = false;
        if (mSenderPhoneNumber == null) {
            mSenderPhoneNumber = senderPhoneNumber;
            wasSet = true;
        }
        return wasSet;
    }

    public Uri getPartURI() {
        return partUri;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }
    public void setSelectionAddr(String selectionAddr) {
        mSelectionAddr = selectionAddr;
    }

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    /**
     * mFromEmail, mMessageBox and conversationMembers are not included in this string.
     */
    @Override
    public String toString() {
        return "MmsTrumpitMessage{" +
                "mId='" + mId + '\'' +
                ", mThreadId='" + mThreadId + '\'' +
                ", mSubject='" + mSubject + '\'' +
                ", mDate='" + mDate + '\'' +
                ", mSelectionAddr='" + mSelectionAddr + '\'' +
                ", partUri=" + partUri +
                ", mSenderPhoneNumber='" + mSenderPhoneNumber + '\'' +
                ", mContactId='" + mContactId + '\'' +
                ", messageBody='" + messageBody + '\'' +
                '}';
    }

    /**
     * The mailbox the message belongs to; mMessageBox stays null until setMessageBox is called.
     */
    public enum MessageBox {
        INBOX,
        OUTBOX,
        SENT
    }
}
