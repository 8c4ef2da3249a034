/*
 * Deserializes a web-service JSON response into a Device using a fresh Gson instance; the single
 * static parser keeps no state between calls.
 */
package com.elberen.walle.data.factory;

import com.foxykeep.datadroid.exception.DataException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elberen.walle.data.model.Device;

public class DeviceFactory {

    private static String TAG = DeviceFactory.class.getSimpleName();

    /**
     * Parses Device JSONObject, constructs Device View Model
     */
    public static Device parseResult(String wsResponse) throws DataException {
        Gson gson = new GsonBuilder().create();
        Device device = gson.fromJson(wsResponse, Device.class);
        return device;
    }
}
