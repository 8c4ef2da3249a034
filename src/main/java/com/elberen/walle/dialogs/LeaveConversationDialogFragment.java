/*
 * Confirms leaving a conversation. On yes, it removes this device's own phone number from the
 * conversation's members through ConversationUtils. newInstance stores the conversation id in the
 * fragment arguments, and the click handler reads it back.
 */
package com.elberen.walle.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.utils.ConversationUtils;

public class LeaveConversationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_CONV_ID = "keyConvId";

    private static final String TAG = LeaveConversationDialogFragment.class.getSimpleName();

    public LeaveConversationDialogFragment() {
        super();
    }

    public static LeaveConversationDialogFragment newInstance(String conversationId) {
        LeaveConversationDialogFragment f = new LeaveConversationDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONV_ID, conversationId);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.leave_conversation_dialog_title);
        builder.setMessage(R.string.leave_conversation_message);
        builder.setPositiveButton(R.string.yes, this);
        // The negative button reuses the hide-conversation dialog's label and has no click action.
        builder.setNegativeButton(R.string.dialog_hide_conversation_negative_button, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts; any other button falls through the switch.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // The member removed is the number OperationUtils returns for this device, fetched
                // at click time rather than kept in the arguments.
                String deviceNumber = OperationUtils.getPhoneNumber(getContext());
                ConversationUtils.removeMember(getContext(), getConversationId(), deviceNumber);
            }
        }
    }

    public String getConversationId() {
        return getArguments().getString(KEY_CONV_ID);
    }
}
