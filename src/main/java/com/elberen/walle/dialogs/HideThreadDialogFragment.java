/*
 * Asks the user to confirm hiding a conversation. On the positive button, it marks every stored
 * message of that conversation as hidden through the content resolver. The conversation id given
 * to newInstance is kept in the fragment arguments and read back on click.
 */
package com.elberen.walle.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.elberen.walle.R;
import com.elberen.walle.data.provider.WalleContent;

public class HideThreadDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_CONV_ID = "keyConvId";

    private static final String TAG = HideThreadDialogFragment.class.getSimpleName();

    public HideThreadDialogFragment() {
        super();
    }

    public static HideThreadDialogFragment newInstance(String conversationId) {
        HideThreadDialogFragment f = new HideThreadDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONV_ID, conversationId);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_hide_conversation_title);
        builder.setMessage(R.string.dialog_hide_conversation_message);
        builder.setPositiveButton(R.string.dialog_hide_conversation_positive_button, this);
        builder.setNegativeButton(R.string.dialog_hide_conversation_negative_button, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE acts; the negative button just lets the dialog close.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                ContentValues cv = new ContentValues();
                cv.put(WalleContent.Dbmessages.Columns.IS_HIDDEN.getName(), true);
                // Rows are updated, not deleted: each row whose conversation id column equals the
                // given id gets IS_HIDDEN set to true. The id is passed as a selection argument
                // instead of being joined into the where clause.
                int rowsUpdated = getActivity().getContentResolver().update(WalleContent.Dbmessages.CONTENT_URI, cv, WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=?", new String[]{getConversationId()});
                // The value logged is the number of rows updated; zero means no messages matched
                // the id.
                Log.d(TAG, "columnsUpdated: " + rowsUpdated);
            }
        }
    }

    public String getConversationId() {
        return getArguments().getString(KEY_CONV_ID);
    }
}
