package com.elberen.walle.data.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * A message's picture or video: its type ("image" or "video") and where it is. The server sends
 * it as a message's "attachment" object, {"type", "url"}.
 */
@Parcel(Parcel.Serialization.METHOD)
public class Attachment {
    @SerializedName("type")
    String type;
    @SerializedName("url")
    String uri;

    /** Set when the uri points at the server rather than at a local file. */
    public transient boolean isRemote;
    /** Set when the attachment reuses media that was already sent. */
    public transient boolean old;

    public Attachment() {
    }

    public Attachment(String type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public Attachment(String type, Uri uri) {
        this(type, uri == null ? null : uri.toString());
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
