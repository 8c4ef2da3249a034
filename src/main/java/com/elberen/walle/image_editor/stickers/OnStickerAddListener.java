/*
 * Callbacks for adding a sticker view, removing the sticker bar and bringing the controls to the
 * front.
 */
package com.elberen.walle.image_editor.stickers;

import android.view.View;

public interface OnStickerAddListener {

    abstract void addSticker(View v);

    abstract void removeStickerBar();

    abstract void bringControlsForward();
}
