package com.valdanix.ibb.billing;

/**
 * The outcome of an in-app billing operation: a response code and a message describing it.
 * IabException carries one.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    /**
     * Stores the message as given. No default message is filled in for null.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
