/*
 * Immutable event carrying one image Uri, set once in the constructor and exposed read-only
 * through its getter.
 */
package com.elberen.walle.events;

import android.net.Uri;

public class ContactFragmentImageSelectedEvent {

    private final Uri uri;

    public ContactFragmentImageSelectedEvent(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
