package com.elberen.walle.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elberen.walle.R;

/**
 * Tells the user that the device has no network connection.
 */
public class NoConnectionDialogFragment extends DialogFragment {

    public static NoConnectionDialogFragment newInstance() {
        return new NoConnectionDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_connection_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
