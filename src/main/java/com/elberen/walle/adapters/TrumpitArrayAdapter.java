package com.elberen.walle.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.widget.ArrayAdapter;

/**
 * Array adapter whose row layout is a single TextView. ArrayAdapter inflates that row and shows
 * each item's toString() in it, and its filter matches the typed text against that same string,
 * so subclasses can restyle the row text and still filter on it.
 */
public class TrumpitArrayAdapter<T> extends ArrayAdapter<T> {

    public TrumpitArrayAdapter(Context context, @LayoutRes int resource) {
        super(context, resource);
    }
}
