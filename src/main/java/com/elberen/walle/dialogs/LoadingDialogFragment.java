/*
 * Shows an indeterminate progress dialog with an optional message, falling back to the sending
 * string when none was given.
 */
package com.elberen.walle.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.elberen.walle.R;

public class LoadingDialogFragment extends DialogFragment {
    public static LoadingDialogFragment newInstance(String message) {
        LoadingDialogFragment f = new LoadingDialogFragment();
        Bundle args = new Bundle();
        // A null message leaves the key out entirely, and that absence is what lets the default in
        // onCreateDialog apply.
        if (message != null) {
            args.putString("message", message);
        }
        f.setArguments(args);
        return f;
    }

    public static LoadingDialogFragment newInstance() {
        return newInstance(null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // Falls back to the sending string whenever no message was stored, as with newInstance().
        String message = getArguments().getString("message", getString(R.string.sending));
        dialog.setMessage(message);
        return dialog;
    }
}
