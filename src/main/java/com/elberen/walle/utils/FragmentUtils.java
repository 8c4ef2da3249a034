/*
 * Finds the nearest host of a given type for a support Fragment. The parent fragment is checked
 * first, then the hosting activity, and null comes back when neither is an instance. A missing
 * parent or activity counts as no match, since isInstance returns false for null.
 */
package com.elberen.walle.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public class FragmentUtils {

    @Nullable
    public static <T> T getParent(@NonNull final Fragment f, @NonNull final Class<T> parentClass) {
        Object parent = f.getParentFragment();
        if (parentClass.isInstance(parent)) {
            return (T) f.getParentFragment();
        } else if (parentClass.isInstance(f.getActivity())) {
            return (T) f.getActivity();
        } else {
            parent = null;
        }
        return (T) parent;
    }
}
