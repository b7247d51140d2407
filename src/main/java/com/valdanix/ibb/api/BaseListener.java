/*
 * Callback that receives an ApiError when an operation fails.
 */
package com.valdanix.ibb.api;

import com.valdanix.ibb.api.models.ApiError;

public interface BaseListener {
    void onFailure(ApiError apiError);
}
