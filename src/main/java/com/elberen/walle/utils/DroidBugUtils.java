/*
 * Gathers diagnostic details for specific failures and logs them to Crashlytics, and clears a
 * support Fragment's child fragment manager through reflection. The two sniffer methods only read
 * from the cursor or resolver they are given and then report; neither rethrows the failure it
 * describes.
 */
package com.elberen.walle.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elberen.walle.data.provider.WalleContent;

import java.lang.reflect.Field;

public class DroidBugUtils {

    private static final String TAG = DroidBugUtils.class.getSimpleName();

    // clears the fragment's private child fragment manager through reflection
    public static void workaroundForBrokenStateBug(Object fragment) {
        try {
            // The field is looked up on the support Fragment class itself, so it is found for
            // subclasses too; passing an object that is not such a Fragment makes set throw
            // IllegalArgumentException, which is not caught here.
            final Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(fragment, null);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "RuntimeException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
    }

    public static boolean bugSniffer1970(final String tag, final Cursor c) {
        // The conversation id is read outside the try block, so a failure here propagates to the
        // caller.
        final String convId = c.getString(c.getColumnIndex(WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName()));
        // This placeholder is reported when the server id column is absent or holds null, or when
        // its lookup throws.
        String serverId = "error locating server message id";

        try {
            final int index = c.getColumnIndex(WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName());
            if (!c.isNull(index)) {
                // The id is read as an int and turned into text, e.g. 42 becomes "42".
                serverId = String.valueOf(c.getInt(index));
            }
        } catch (Exception e) {
            Log.e(tag, "Exception: " + serverId + ", message: " + e.getMessage());
        }

        final String title = "isInbound failed. Conversation id: " + convId + ", Server Message Id: " + serverId;
        // Crashlytics.log attaches the line to the next report rather than raising one; the method
        // returns true on every path.
        Crashlytics.log(Log.ERROR, tag, title);
        return true;
    }

    public static void bugSniffer2020(final ContentResolver resolver, final Uri uri, final String selection, final SQLiteException ex, final String message) {
        // Stays as the report text when the retry query throws SQLiteException, returns null, or
        // returns no column names.
        String columnNames = " *** Also failed with resolver.query(uri, null, null, null, null) *** ";
        try {
            // Retries with no projection, selection or sort order, so the report can list the
            // columns the URI exposes.
            final Cursor cur = resolver.query(uri, null, null, null, null);
            if (null != cur && null != cur.getColumnNames() && cur.getColumnNames().length > 0) {
                    final String newLine = "\n";
                    final String[] arr = cur.getColumnNames();
                    final StringBuilder builder = new StringBuilder();
                    // Writes one column name per line.
                    for (final String s : arr) {
                        builder.append(s).append(newLine);
                    }
                    columnNames = "cursor column names: " + newLine + builder.toString();
            }
            if (null != cur) {
                // Closed whether or not it had columns.
                cur.close();
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "2nd SQLiteException opening " + uri.toString() + " with but with null selection");
        }

        // The report joins the caller's message, the URI, the original selection and the exception
        // message, then a separator and either the column listing or the failure note.
        final String title = message + "--> SQLiteException opening " + uri.toString() + " with selection " + selection + ", " + ex.getMessage() + "\n\n - - - - - - - \n\n" + columnNames;
        Crashlytics.log(Log.ERROR, TAG, title);
    }
}
