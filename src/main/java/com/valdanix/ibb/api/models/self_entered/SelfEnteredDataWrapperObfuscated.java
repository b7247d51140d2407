/*
 * Holds self-entered records of the SelfEnteredRecordsNew type, parsed by Gson, next to an error
 * slot filled in after a request. getRecords creates and stores an empty record set on first
 * access, so callers never get null and repeated calls share one instance.
 */
package com.valdanix.ibb.api.models.self_entered;

import com.google.gson.annotations.Expose;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.self_entered.SelfEnteredRecordsNew;

public class SelfEnteredDataWrapperObfuscated {
    @Expose
    private SelfEnteredRecordsNew selfEnteredRecords;
    private ApiError apiError;
    public SelfEnteredRecordsNew getRecords() {
        if (selfEnteredRecords == null) {
            selfEnteredRecords = new SelfEnteredRecordsNew();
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
