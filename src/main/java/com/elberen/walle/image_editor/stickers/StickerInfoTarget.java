/*
 * Keeps a sticker together with its bitmap's size, and scales that size to a given width or height
 * while keeping the aspect ratio.
 */
package com.elberen.walle.image_editor.stickers;

import android.graphics.Bitmap;

import com.elberen.walle.data.model.Sticker;

public final class StickerInfoTarget {
    private int width = 0;
    private int height = 0;
    public boolean rotate = true;
    public int adjustedWidth;
    public int adjustedHeight;
    private final Sticker mSticker;

    public StickerInfoTarget(Sticker sticker) {
        mSticker = sticker;
        final Bitmap bitmap = sticker.getBitmap();
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    public boolean hasDimensions() {
        return height != 0 && width != 0;
    }

    public int getNewHeight(int width) {
        // The parameter shadows the field, so this.width is the bitmap width. With a 200x100
        // bitmap, getNewHeight(50) gives 100*50/200 = 25, truncated by integer division. Without a
        // bitmap, the input comes back unchanged.
        return hasDimensions() ? (height * width) / this.width : width;
    }

    public int getNewWidth(int height) {
        return hasDimensions() ? (width * height) / this.height : height;
    }

    public Sticker getSticker() {
        return mSticker;
    }
}
