/*
 * Shows a list of a contact's phone numbers. When one is tapped, it posts a ContactInvitedEvent
 * and sends an invite SMS to that number. The list travels in the fragment arguments, wrapped with
 * Parceler, and is unwrapped both when the dialog is built and on each click, so row positions
 * line up with list entries. ContactAdapter draws each row, and NumberType is the parcelable value
 * each row holds.
 */
package com.elberen.walle.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.events.ContactInvitedEvent;
import com.elberen.walle.utils.SmsUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.Parcels;

public class ContactInviteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = ContactInviteDialogFragment.class.getSimpleName();

    public static final String KEY_CONTACT_ID = "contactID";
    public static final String KEY_LOOKUP_KEY = "lookupKey";
    public static final String KEY_NUMBERS = "phoneNumbers";

    public ContactInviteDialogFragment() {
    }

    public static ContactInviteDialogFragment newInstance(String contactId, String lookupKey, ArrayList<NumberType> numberList) {
        ContactInviteDialogFragment f = new ContactInviteDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_LOOKUP_KEY, lookupKey);
        args.putString(KEY_CONTACT_ID, contactId);
        args.putParcelable(KEY_NUMBERS, Parcels.wrap(numberList));
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayList<NumberType> numbersList = Parcels.unwrap(getArguments().getParcelable(KEY_NUMBERS));
        builder.setAdapter(new ContactAdapter(getActivity(), R.layout.item_number_type, R.id.number, numbersList), this);
        builder.setTitle(R.string.dialog_contact_invite_pick_number);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<NumberType> numbersList = Parcels.unwrap(getArguments().getParcelable(KEY_NUMBERS));
        // which is the position of the tapped row in an adapter built from the same unwrapped
        // list, so it picks the matching entry.
        NumberType selectedNumber = numbersList.get(which);
        if (selectedNumber != null) {
            Log.d(TAG, "String selectedNumber: " + selectedNumber);
            // The event takes the contact id and lookup key from the chosen NumberType, not from
            // the values stored under KEY_CONTACT_ID and KEY_LOOKUP_KEY.
            EventBus.getDefault().post(new ContactInvitedEvent(selectedNumber.getContactId(), selectedNumber.getLookupKey()));
            SmsUtils.sendSms(getActivity(), selectedNumber.getNumber(), getString(R.string.trumpit_invite));
        }
    }

    private static class ContactAdapter extends ArrayAdapter<NumberType> {
        public ContactAdapter(Context context, int resource, int textViewResourceId, List<NumberType> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Nullable
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The base adapter fills R.id.number through toString, which returns the number. This
            // step adds the type label in a second view and is skipped when the row layout lacks
            // that view.
            TextView numberType = (TextView) v.findViewById(R.id.numberType);
            if (numberType != null) {
                NumberType number = getItem(position);
                numberType.setText(number.getType());
            }
            return v;
        }
    }

    @Parcel
    public static class NumberType {
        final String number;
        final String type;
        final String lookupKey;
        final String contactId;

        @ParcelConstructor
        public NumberType(String number, String type, String contactId, String lookupKey) {
            this.number = number;
            this.type = type;
            this.lookupKey = lookupKey;
            this.contactId = contactId;
        }

        public String getNumber() {
            return number;
        }

        public String getType() {
            return type;
        }

        public String getContactId() {
            return contactId;
        }

        public String getLookupKey() {
            return lookupKey;
        }

        @Override
        public String toString() {
            return number;
        }
    }
}
