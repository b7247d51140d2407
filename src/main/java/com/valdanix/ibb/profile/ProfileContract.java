/*
 * Callbacks the Presenter uses to report profile create, update and delete results, and a new
 * camera image, back to the screen.
 */
package com.valdanix.ibb.profile;

import com.valdanix.ibb.api.models.ApiError;

import java.io.File;

public interface ProfileContract {
    interface View {
        void onProfileCreated(String profileName);
        void onProfileUpdated(String userId);
        void onProfileUpdatedFailed(ApiError apiError);
        void onProfileDeleteFailed(ApiError apiError);
        void onProfileDeleted();
        void updateProfileImage(File tempFile);
    }
}
