/*
 * Builds a plain alert dialog from up to four optional strings kept in the fragment arguments:
 * title, message, and the positive and negative button labels. newInstance must be used so the
 * arguments exist. onCreateDialog then reads each string back and adds only the parts that are not
 * null.
 */
package com.elberen.walle.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class GenericDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String KEY_TITLE = "keyTitle";
    private static final String KEY_MESSAGE = "keyMessage";
    private static final String KEY_POSITIVE = "keyPositive";
    private static final String KEY_NEGATIVE = "keyNegative";

    public GenericDialogFragment() {
        super();
    }

    /**
     * Any argument may be null, and a null one leaves that part out of the dialog. For example,
     * passing null for both labels gives a dialog with no buttons.
     */
    public static GenericDialogFragment newInstance(String title, String message, String positiveBtn, String negativeBtn) {
        GenericDialogFragment f = new GenericDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE, positiveBtn);
        args.putString(KEY_NEGATIVE, negativeBtn);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (getTitle() != null) {
            builder.setTitle(getTitle());
        }
        if (getMessage() != null) {
            builder.setMessage(getMessage());
        }
        if (getPositive() != null) {
            builder.setPositiveButton(getPositive(), this);
        }
        if (getNegative() != null) {
            builder.setNegativeButton(getNegative(), this);
        }
        return builder.create();
    }


    private String getTitle() {
        return getArguments().getString(KEY_TITLE);
    }

    private String getMessage() {
        return getArguments().getString(KEY_MESSAGE);
    }

    private String getPositive() {
        return getArguments().getString(KEY_POSITIVE);
    }

    private String getNegative() {
        return getArguments().getString(KEY_NEGATIVE);
    }

    /**
     * Both buttons route here and nothing happens beyond the alert dialog closing itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
