/*
 * Models a conversation with a server id, a local id, a title, member phone numbers and a local
 * error status, on top of the timestamps from BaseModel. Gson fills it from JSON, while the error
 * field is transient and stays local. toContentValues maps it to a conversations-table row.
 * toInsertOperations builds a batch that inserts that row followed by one member row per phone
 * number, linked through the server id.
 */
package com.elberen.walle.data.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.data.provider.WalleContent;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.METHOD)
public class Conversation extends BaseModel {

    @SerializedName("id")
    String id;

    /**
     * Has no JSON key annotation and is not part of toContentValues; it lives on the object and is
     * carried through a Parcel.
     */
    private String localId;

    @SerializedName("title")
    String title;

    @SerializedName("members")
    List<String> members;

    /**
     * transient keeps Gson from reading or writing it, so it starts at 0 until set locally.
     */
    private transient int error = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    /**
     * Leaves out localId and members; members are stored as separate rows by toInsertOperations.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(WalleContent.Dbconversation.Columns.SERVER_ID.getName(), getId());
        cv.put(WalleContent.Dbconversation.Columns.TITLE.getName(), getTitle());
        cv.put(WalleContent.Dbconversation.Columns.CREATED_TIME.getName(), getCreatedAt());
        cv.put(WalleContent.Dbconversation.Columns.MODIFIED_TIME.getName(), getModifiedAt());
        cv.put(WalleContent.Dbconversation.Columns.ERROR_STATUS.getName(), getError());
        return cv;
    }

    public ArrayList<ContentProviderOperation> toInsertOperations() {
        ArrayList<ContentProviderOperation> operationsList =
                new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder convOpBuilder = ContentProviderOperation
                .newInsert(
                        WalleContent.Dbconversation.CONTENT_URI);

        convOpBuilder
                .withValues(toContentValues());

        operationsList.add(convOpBuilder.build());

        // members must be non-null here because the loop iterates it directly; for members ["111",
        // "222"] the batch holds three inserts: the conversation row, then two member rows.
        List<String> sets = getMembers();

        for (String number : sets) {
            ContentValues cv = new ContentValues();
            ContentProviderOperation.Builder convOperationBuilder = ContentProviderOperation
                    .newInsert(
                            WalleContent.DbConversationMembers.CONTENT_URI);
            cv.put(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName(), number);
            // Member rows point at the conversation by its server id, not by localId.
            cv.put(WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName(),
                    this.getId());
            convOperationBuilder.withValues(cv);
            operationsList.add(convOperationBuilder.build());
        }

        return operationsList;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
