package com.elberen.walle.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elberen.walle.R;

/**
 * Tells the user that a request to the server failed.
 */
public class NetworkErrorDialogFragment extends DialogFragment {

    private static final String KEY_MESSAGE = "message";

    /**
     * @param message what to show; null shows the general network error
     */
    public static NetworkErrorDialogFragment newInstance(String message) {
        NetworkErrorDialogFragment f = new NetworkErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString(KEY_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_error_title)
                .setMessage(message != null ? message : getString(R.string.network_error_message))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
