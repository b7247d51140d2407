/*
 * Connects the profile screens to the Api: each request passes a listener whose success or failure
 * calls the matching ProfileContract.View method. It also tracks the camera photo.
 * createTempCameraFile must run before setCameraImageChanged or the move, since both use the file
 * it records.
 */
package com.valdanix.ibb.profile;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;

import java.io.File;

public class Presenter {
    private Api api;
    private ProfileContract.View view;
    private boolean camearaImageChanged;
    private File temporaryCameraFile;

    public Presenter(Api api, ProfileContract.View view) {
        this.api = api;
        this.view = view;
    }

    public void saveProfile(final String profile){
        api.saveProfile(profile, new Api.SimpleListener() {
            @Override
            public void onSuccess() {
                // Spaces become underscores in both the directory name and the id sent to the
                // view, so "Home Care" becomes "Home_Care".
                String profileForDir = profile.replaceAll(" ", "_");
                // The photo is moved only when setCameraImageChanged was called on this presenter,
                // and nothing here ever resets the flag.
                if (camearaImageChanged) {
                    moveTempProfileImageToUsersDirectory(profileForDir);
                }
                view.onProfileCreated(profileForDir);
            }

            @Override
            public void onFailure(ApiError apiError) {
                view.onProfileUpdatedFailed(apiError);
            }
        });
    }

    public void updateProfileTask(String profileName, String userId) {
        api.updateProfileTask(profileName, userId, new Api.ProfileUpdatedListener() {
            @Override
            public void onSuccess(String userId) {
                view.onProfileUpdated(userId);
            }

            @Override
            public void onFailure(ApiError apiError) {
                view.onProfileUpdatedFailed(apiError);
            }
        });
    }

    public void deleteProfile(){
        api.deleteProfile(new Api.SimpleListener() {
            @Override
            public void onSuccess() {
                view.onProfileDeleted();
            }

            @Override
            public void onFailure(ApiError apiError) {
                view.onProfileDeleteFailed(apiError);
            }
        });
    }


    public File createTempCameraFile() {
        File tempFile = new File(api.getFilesDir(), HMContext.PROFILE + ".jpg");
        this.temporaryCameraFile = tempFile;

        return tempFile;
    }

    public void setCameraImageChanged() {
        camearaImageChanged = true;
        view.updateProfileImage(temporaryCameraFile);
    }

    public void moveTempProfileImageToUsersDirectory(String profileName){
        // The target is filesDir/<profile>/PROFILE.jpg. Any existing image there is deleted first
        // so the new one takes its place.
        File file = new File(api.getFilesDir(), profileName +"/"+ HMContext.PROFILE + ".jpg");
        if (file.exists()) {
            file.delete();
        }

        temporaryCameraFile.renameTo(file);
    }

    public boolean hasCameraImageChanges() {
        return camearaImageChanged;
    }
}
