/*
 * Turns each request type constant from WalleRequestFactory into a new operation object, which the
 * DataDroid RequestService base then runs for a queued request. A fresh operation is built on
 * every call, so requests share no operation state.
 */
package com.elberen.walle.data.service;

import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.data.operations.ContactCreateOperation;
import com.elberen.walle.data.operations.ContactReadOperation;
import com.elberen.walle.data.operations.MessageListOperation;
import com.elberen.walle.data.operations.UserConfirmCreateOperation;
import com.elberen.walle.data.operations.UserCreateOperation;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;

public final class WalleRequestService extends RequestService {

    @Override
    public Operation getOperationForType(int requestType) {
        // Stays null for any request type not listed below, so a constant without a matching case
        // gets no operation.
        Operation operation = null;
        switch (requestType) {
            case WalleRequestFactory.REQUEST_TYPE_USER_CREATE:
                operation = new UserCreateOperation();
                break;
            case WalleRequestFactory.REQUEST_TYPE_MESSAGE_LIST:
                operation = new MessageListOperation();
                break;
            case WalleRequestFactory.REQUEST_TYPE_USER_CONFIRM_CREATE:
                operation = new UserConfirmCreateOperation();
                break;
            case WalleRequestFactory.REQUEST_TYPE_USER_CONTACT_CREATE:
                operation = new ContactCreateOperation();
                break;
            case WalleRequestFactory.REQUEST_TYPE_USER_CONTACT_READ:
                operation = new ContactReadOperation();
                break;
        }
        // For example, REQUEST_TYPE_USER_CONTACT_READ (41) reaches the last case and returns a new
        // ContactReadOperation.
        return operation;
    }
}
