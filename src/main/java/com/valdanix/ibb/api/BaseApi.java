/*
 * Turns a thrown failure into an ApiError. A ConnectException, including subclasses, gets
 * CONNECTION_EXCEPTION and anything else gets UNKNOWN. Either way the message comes from the cause
 * when one exists, otherwise from the throwable itself.
 */
package com.valdanix.ibb.api;

import com.valdanix.ibb.api.models.ApiError;

import java.net.ConnectException;

public class BaseApi {
    public ApiError handleFailure(Throwable e) {
        if (e instanceof ConnectException) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            return new ApiError(ApiError.CONNECTION_EXCEPTION, message);
        } else {
            String err_message;
            if (e.getCause() != null) {
                err_message = e.getCause().getMessage();
            } else {
                err_message = e.getMessage();
            }
            return new ApiError(ApiError.UNKNOWN, err_message);
        }
    }
}
