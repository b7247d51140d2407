/*
 * Holds the self-entered records that Gson parsed, next to an error slot filled in after a
 * request. getRecords creates and stores an empty record set on first access when none was parsed,
 * so callers never get null and later calls return the same instance.
 */
package com.valdanix.ibb.api.models.self_entered;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.self_entered.SelfEnteredRecords;

public class SelfEnteredDataWrapper {
    @Expose
    private SelfEnteredRecords selfEnteredRecords;

    private ApiError apiError;

    public SelfEnteredRecords getRecords() {
        if (selfEnteredRecords == null) {
            selfEnteredRecords = new SelfEnteredRecords();
        }
        return selfEnteredRecords;
    }

    public ApiError getApiError() {
        return apiError;
    }

    public void setApiError(ApiError apiError) {
        this.apiError = apiError;
    }
}
