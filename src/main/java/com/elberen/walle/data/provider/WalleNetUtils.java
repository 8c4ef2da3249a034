/*
 * Holds the server's endpoint paths as constants and resolves the base URL that they are appended
 * to. Requests go to a debug server stored in the default shared preferences, or to the production
 * URL when none is stored.
 */
package com.elberen.walle.data.provider;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elberen.walle.utils.SharedPrefsConfig;

public class WalleNetUtils {

    /**
     * Matches the v3 segment at the end of SERVER_PROD.
     */
    public static final String WALLE_API_VERSION = "3";

    /**
     * Used only as the fallback in getServerUrl when no debug server is stored.
     */
    private static final String SERVER_PROD = "https://app.example/api/v3";

    public static final String EP_USER = "/user/";
    public static final String EP_CONVERSATION = "/conversation/";
    public static final String EP_MESSAGE = "/message/";
    public static final String EP_IMAGE = "/image/";
    /**
     * Braced segments such as {pk} are placeholders that must be replaced with a concrete id
     * before the path is requested.
     */
    public static final String EP_MESSAGE_SET = "/message/{pk}/set/";
    public static final String EP_MESSAGE_LIKE = "/message/{pk}/like/";
    public static final String EP_MESSAGE_REQUEST_JANE = "/message/jane/";

    //CONVERSATIONS
    public static final String EP_DEVICE = "/device/";
    public static final String EP_CONVERSATION_RECEIVED = "/conversation/{pk}/received/";
    public static final String EP_CONVERSATION_READ = "/conversation/{pk}/read/";
    public static final String EP_CONVERSATION_USER = "/conversationuser/";
    public static final String EP_SETTING_STICKER = "/settings/stickers/";

    //CONFIRMATION CODE
    public static final String EP_USER_CONFIRM_CODE = "/user/{pk}/confirm_code/"; //zacetek - prejmes kodo
    public static final String EP_USER_CONFIRM = "/user/{pk}/confirm/"; //potrditev - poslas kodo nazaj
    public static final String EP_USER_CONTACTS = "/user/contact/";

    //RETROFIT CONVERSATIONS
    public static final String EP_RETROFIT_LIST_MESSAGES = "conversation/{pk}/messages/";
    public static final String EP_RETROFIT_CONVERSATION_RECEIVED = "conversation/{pk}/received/";
    public static final String EP_RETROFIT_CONVERSATION_READ = "conversation/{pk}/read/";
    public static final String EP_RETROFIT_SETTING_STICKER = "settings/stickers/";
    public static final String EP_RETROFIT_CONV_RENAME = "conversation/{pk}/";

    //Members
    public static final String EP_RETROFIT_CONV_MEMBERS_ADD = "conversation/{conv_id}/members/";
    public static final String EP_RETROFIT_CONV_MEMBER_ADD = "conversation/{pk}/members/{phone_num_to_add}/";
    public static final String EP_RETROFIT_CONV_MEMBER_REMOVE = "conversation/{conv_id}/members/{member_phone_number}/";

    //ESSENTIALS
    /**
     * The server named by the debug-server preference, else the production URL. The context
     * gives the default preferences.
     */
    public static String getServerUrl(Context context) {
        // A stored value is returned as it is, so a debug override must carry the full base path,
        // including any API version segment.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SharedPrefsConfig.Debug.DEBUG_SERVER, SERVER_PROD);
    }



}
