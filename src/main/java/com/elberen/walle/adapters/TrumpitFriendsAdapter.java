package com.elberen.walle.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Renders each friend as one line of text: the name and username when both exist, otherwise
 * whichever is present, else the phone number, with the name in bold.
 */
public class TrumpitFriendsAdapter extends TrumpitArrayAdapter<WalleContactsArrayAdapter.NamedContact> {
	public TrumpitFriendsAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base view is cast to TextView, so the resource passed to the constructor must
		// produce a TextView.
		TextView v = (TextView)super.getView(position, convertView, parent);
		WalleContactsArrayAdapter.NamedContact nc = getItem(position);
		String name = nc.name;
		String username = nc.getUsername();
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (name != null && username != null) {
			ssb.append(name + " " + username);
		} else if (name != null) {
			ssb.append(name);
		} else if (username != null) {
			ssb.append(username);
		} else {
			ssb.append(nc.getPhoneNumber());
		}
		
		if (name != null) {
			// The bold span covers only the name's characters; for name "Ann" and username "ann1"
			// the text is "Ann ann1", and characters 0 to 3 are bold.
			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		v.setText(ssb);
		return v;
	}
}
