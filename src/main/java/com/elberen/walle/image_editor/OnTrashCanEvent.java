/*
 * Callbacks for showing, hovering over, leaving and committing a trash drop zone.
 */
package com.elberen.walle.image_editor;

import android.view.View;

public interface OnTrashCanEvent {
    void onTrashCanHover();
    void onTrashCanDeactivate();
    void onTrashCanCommit(View view);
    void onTrashShow();
    void onTrashHide();
}
