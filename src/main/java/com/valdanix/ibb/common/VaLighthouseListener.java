/*
 * Callback contract for a long-running data task: start, progress updates, cancellation, failure
 * or success, a denied-authorization case and a request to launch authorization.
 */
package com.valdanix.ibb.common;

import com.valdanix.ibb.api.models.ApiError;

public interface VaLighthouseListener {

    void taskStarted();

    void showProgress();

    void updateProgress(String progressMessage);
    void cancelProgress();
    void onFailure(ApiError apiError);
    void taskCancelled(ApiError apiError);
    void cancelProgress(ApiError apiError);
    void onDataRetrieved();
    void onUserDeniedApp(ApiError apiError);
    void launchVaAuth();


}
