/*
 * Event holding one Attachment in a public, non-final field, so receivers can read or replace it
 * directly.
 */
package com.elberen.walle.events;

import com.elberen.walle.data.model.Attachment;

public class PhotoSelectedEvent {
    private static final String TAG = PhotoSelectedEvent.class.getSimpleName();
    public Attachment attachment;

    public PhotoSelectedEvent(Attachment attachment) {
        this.attachment = attachment;
    }
}
