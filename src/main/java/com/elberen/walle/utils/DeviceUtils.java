package com.elberen.walle.utils;

import android.content.Context;

import com.elberen.walle.data.operations.OperationUtils;

public class DeviceUtils {

    /**
     * The device's ANDROID_ID, the same value every request sends as Trumpit-Device-Id.
     */
    public static String getDeviceId(Context context) {
        return OperationUtils.getDeviceId(context);
    }
}
