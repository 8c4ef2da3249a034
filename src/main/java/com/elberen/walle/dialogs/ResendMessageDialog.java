/*
 * Asks whether to resend a message and, on OK, passes its id to a ResendMessageListener. The id
 * lives in the fragment arguments, while the listener is held only in a plain field set by
 * newInstance or the setter.
 */
package com.elberen.walle.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elberen.walle.R;

public class ResendMessageDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_MESSAGE_ID = "messageId";
    /**
     * Not part of the arguments Bundle, so a fragment the system recreates has no listener unless
     * setResendMessageListener is called again.
     */
    private ResendMessageListener listener;

    public static ResendMessageDialog newInstance(long messageId, ResendMessageListener listener) {
        ResendMessageDialog f = new ResendMessageDialog();
        f.setResendMessageListener(listener);
        Bundle args = new Bundle();
        args.putLong(KEY_MESSAGE_ID, messageId);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_resend_title));
        builder.setMessage(getString(R.string.dialog_resend_message));

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    public ResendMessageListener getResendMessageListener() {
        return listener;
    }

    public void setResendMessageListener(ResendMessageListener listener) {
        this.listener = listener;
    }

    private long getMessageId() {
        return getArguments().getLong(KEY_MESSAGE_ID);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // A null listener is allowed, and then OK only closes the dialog. Cancel is
                // outside the switch and only dismisses.
                if (listener != null) {
                    listener.onResendMessage(getMessageId());
                }

                break;
        }
    }

    /**
     * Receives the same id that was passed to newInstance, read back from the arguments.
     */
    public interface ResendMessageListener {
        void onResendMessage(long messageId);
    }
}
