package com.elberen.walle.utils;

import android.text.TextUtils;

import java.util.List;

public class CollectionUtils {

    /**
     * Joins the items with "," and no spaces, e.g. "+15551234567,+15557654321".
     */
    public static String getListAsString(List<String> list) {
        return getListAsString(list, null);
    }

    /**
     * @param separator what joins the items; null joins them with ","
     */
    public static String getListAsString(List<String> list, String separator) {
        return TextUtils.join(separator == null ? "," : separator, list);
    }

    /**
     * True when both hold equal items in the same order.
     */
    public static boolean areListsEqual(List<?> first, List<?> second) {
        return first == null ? second == null : first.equals(second);
    }
}
