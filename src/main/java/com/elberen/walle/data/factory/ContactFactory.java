/*
 * Turns a web-service JSON array into Contact objects with Gson, and writes a list of contacts
 * into the friends table as one content-provider batch. The list the parser returns can be passed
 * straight to the insert.
 */
package com.elberen.walle.data.factory;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elberen.walle.data.model.Contact;
import com.elberen.walle.data.provider.WalleContent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContactFactory {

    /**
     * Parses Contact list JSON, constructs list of View Models
     */
    public static List<Contact> parseContactList(Context context, String wsResponse) {
        Gson gson = new GsonBuilder().create();
        // An anonymous TypeToken subclass keeps the generic List<Contact> type at runtime, so Gson
        // builds Contact elements rather than untyped maps.
        Type type = new TypeToken<List<Contact>>() {}.getType();
        List<Contact> contacts = gson.fromJson(wsResponse, type);
        return contacts;
    }

    public static int batchInsertContacts(Context context, List<Contact> contacts) {
        // Each contact becomes one insert operation carrying its content values, and the list is
        // sized to the contact count so it never has to grow.
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<>(contacts.size());
        for (Contact contact : contacts) {
            ContentProviderOperation.Builder contactOperationBuilder = ContentProviderOperation.newInsert(WalleContent.DbFriends.CONTENT_URI);
            contactOperationBuilder.withValues(contact.toContentValues());
            operationsList.add(contactOperationBuilder.build());
        }

        ContentProviderResult[] cprArray = null;
        try {
             cprArray = context.getContentResolver().applyBatch("com.elberen.walle.provider.WalleProvider", operationsList);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return 0;
        }

        // Reports how many operations the provider ran, so three contacts give 3; either provider
        // exception yields 0 instead.
        return cprArray.length;
    }
}
