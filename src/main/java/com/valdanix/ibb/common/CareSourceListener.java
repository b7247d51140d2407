/*
 * Declares the callbacks a remote data retrieval reports through: launching authorization,
 * progress display, success, and the failure, denial and cancellation outcomes that carry an
 * ApiError.
 */
package com.valdanix.ibb.common;

import com.valdanix.ibb.api.models.ApiError;

/**
 * Callbacks for the CareSource data retrieval process.
 */
public interface CareSourceListener
{

    public void launchCareSourceAuth();
    public void onDataRetrieved();
    public void onFailure(ApiError error);

    public void showProgress();


    public void cancelProgress();
    public void updateProgress(String message);
    public void cancelProgress(ApiError error);

    public void onUserDeniedApp(ApiError error);
    public void taskStarted();
    public void taskCancelled(ApiError error);

}
