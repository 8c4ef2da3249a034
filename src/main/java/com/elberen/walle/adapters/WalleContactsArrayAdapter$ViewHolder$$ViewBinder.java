/*
 * Binds the views of a contact row holder by looking up each view by id in the source and casting
 * it into the matching holder field, then returns an unbinder that clears those fields. The name,
 * avatar and checkbox views are required lookups, while the camera button is looked up as optional
 * because the row layout may lack it. The returned unbinder works once: it nulls its target
 * reference, so a second unbind call throws.
 */
package com.elberen.walle.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public final class WalleContactsArrayAdapter$ViewHolder$$ViewBinder<T extends com.elberen.walle.adapters.WalleContactsArrayAdapter.ViewHolder> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder<>(target);
        View view;
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = finder.castView(view, R.id.name, "field 'name'");
        view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
        target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
        view = finder.findRequiredView(source, R.id.contactCheckbox, "field 'checkBox'");
        target.checkBox = finder.castView(view, R.id.contactCheckbox, "field 'checkBox'");
        view = finder.findOptionalView(source, R.id.openCameraButton, null);
        target.openCameraButton = finder.castView(view, R.id.openCameraButton, "field 'openCameraButton'");
        return unbinder;
    }

    /**
     * Holds the bound target so unbind can null the same four fields that bind filled.
     */
    protected static final class InnerUnbinder<T extends com.elberen.walle.adapters.WalleContactsArrayAdapter.ViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override public final void unbind() {
            // A null target means unbind already ran, so a repeated call fails fast instead of
            // silently doing nothing.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.name = null;
            target.avatar = null;
            target.checkBox = null;
            target.openCameraButton = null;
            target = null;
        }
    }
}
