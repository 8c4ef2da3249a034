package com.elberen.walle.data.requestmanager;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Builds DataDroid Requests; each type constant here is mapped to an Operation in
 * WalleRequestService.
 */
public class WalleRequestFactory {

    private static final String TAG = WalleRequestFactory.class.getSimpleName();

    // User
    public static final int REQUEST_TYPE_USER_CREATE = 30;
    /**
     * Values need not be sequential but must stay distinct, since WalleRequestService uses them as
     * switch cases.
     */
    public static final int REQUEST_TYPE_USER_CONFIRM_CREATE = 35;

    // Message
    public static final int REQUEST_TYPE_MESSAGE_LIST = 12;

    // Contact
    public static final int REQUEST_TYPE_USER_CONTACT_CREATE = 40;
    public static final int REQUEST_TYPE_USER_CONTACT_READ = 41;


    /* User */
    /**
     * Creates a Request to do a UserCreate operation
     *
     * @param phoneNumber The phone number of the user to create
     * @return The Request to do a UserCreate operation
     */
    public static Request userCreateRequest(String phoneNumber) {
        Request request = new Request(REQUEST_TYPE_USER_CREATE);
        request.put("phone_number", phoneNumber);
        return request;
    }


    /**
     * These requests carry no parameters; only the type chooses the operation.
     */
    public static Request messageListOperation() {
        Request request = new Request(REQUEST_TYPE_MESSAGE_LIST);
        return request;
    }

    public static Request userConfirmCreate() {
        Request request = new Request(REQUEST_TYPE_USER_CONFIRM_CREATE);
        return request;
    }

    public static Request userContactCreate() {
        Request request = new Request(REQUEST_TYPE_USER_CONTACT_CREATE);
        return request;
    }

    public static Request userContactRead() {
        Request request = new Request(REQUEST_TYPE_USER_CONTACT_READ);
        return request;
    }
}
