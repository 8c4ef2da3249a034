/*
 * Sends the user's confirmation code to the server together with device details, and stores the
 * auth token the reply returns. It reads the server user id saved earlier and posts the common
 * headers and parameters, plus the code and device fields, to that user's confirm_code path. The
 * reply is parsed into a Device and its token is saved so later calls send it. Failures reach the
 * caller as ConnectionException after the shared 403 check.
 */
package com.elberen.walle.data.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.data.factory.DeviceFactory;
import com.elberen.walle.data.model.Device;
import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.utils.DeviceUtils;

import java.util.HashMap;

public class UserConfirmCodeCreateOperation implements RequestService.Operation {

    private static final String TAG = UserConfirmCodeCreateOperation.class.getSimpleName();

    /**
     * Key the caller puts the code under in the Request; the same name is used as the body
     * parameter.
     */
    public static final String PARAM_CONFIRM_CODE = "code";
    private static final String PARAM_DEVICE_ID = "device_id";
    private static final String PARAM_DEVICE_GCM_TOKEN = "device_gcm_token";
    private static final String PARAM_DEVICE_MANUFACTURER = "device_manufacturer";
    private static final String PARAM_DEVICE_TYPE = "device_type";
    private static final String PARAM_DEVICE_APP_VERSION = "device_app_version";
    private static final String PARAM_DEVICE_OS = "device_os";
    private static final String PARAM_DEVICE_OS_VERSION = "device_os_version";

    public static final String RESULT_STATUS = "status";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException, CustomRequestException {

        // Get stored server user id
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when no id is saved. The id replaces {pk} in the path literal before it
        // is joined to the base, so id 42 gives the base URL followed by /user/42/confirm_code/.
        Long serverUserId = sharedPrefs.getLong("userId", -1L);

        // Url
        String url = WalleNetUtils
                .getServerUrl(context)
                + "/user/{pk}/confirm_code/"
                .replace("{pk}", serverUserId.toString());

        Log.d(TAG, "POST: " + url);

        NetworkConnection networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.POST);

        HashMap<String, String> headersMap = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headersMap);

        // Starts from the common parameters. device_id and device_gcm_token below replace the
        // values commonParams put under those same keys, here taking the id from DeviceUtils.
        HashMap<String, String> parametersMap = OperationUtils.commonParams(context);
        parametersMap.put(PARAM_CONFIRM_CODE, request.getString(PARAM_CONFIRM_CODE));
        parametersMap.put(PARAM_DEVICE_ID, DeviceUtils.getDeviceId(context));
        // May be null when no GCM token is saved.
        parametersMap.put(PARAM_DEVICE_GCM_TOKEN, getGcmToken(context));
        parametersMap.put(PARAM_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        // device_type carries the model name.
        parametersMap.put(PARAM_DEVICE_TYPE, Build.MODEL);
        parametersMap.put(PARAM_DEVICE_APP_VERSION, OperationUtils.getAppVersion(context));
        parametersMap.put(PARAM_DEVICE_OS, "Android");
        parametersMap.put(PARAM_DEVICE_OS_VERSION, Build.VERSION.RELEASE);

        networkConnection.setParameters(parametersMap);

        // Only keys are logged; values carry the auth token and confirm code
        Log.d(TAG, headersMap.keySet().toString());
        Log.d(TAG, parametersMap.keySet().toString());

        NetworkConnection.ConnectionResult result;

        try {
            result = networkConnection.execute();

            Device device = DeviceFactory.parseResult(result.body);

            // The token is saved only when the body parses to a Device, and later requests read it
            // back through OperationUtils.getAuthToken. The status reports whether it was saved.
            if (device != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                String authToken = device.getAuthToken();
                editor.putString("deviceAuthToken", authToken);
                editor.apply();
            }

            Bundle resultBundle = new Bundle();
            resultBundle.putBoolean(RESULT_STATUS, device != null);
            return resultBundle;
        }
        catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            // Posts the version event for a minimum-version 403 before the exception propagates.
            OperationUtils.processRequestException(e);

            // re-throw ConnectionExceptions so they are treated as errors
            throw e;

        }

    }

    /**
     * Null, not empty, when no token has been saved.
     */
    private String getGcmToken(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String gcmToken = sharedPrefs.getString("gcmToken", null);
        return gcmToken;
    }
}
