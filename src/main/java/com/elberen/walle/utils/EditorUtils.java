/*
 * Defines a one-value editor enum and returns FILTERING for any Context, null included.
 */
package com.elberen.walle.utils;

import android.content.Context;

public class EditorUtils {

    public enum Editor {FILTERING}

    public static Editor getActiveEditor(Context c) {
        return Editor.FILTERING;
    }

}
