/*
 * Manages user profiles: a profile list read through Api.getProfiles and written through
 * saveEncryptedProfileIds, a directory per profile under the app files directory, and per-user
 * shared preferences. Every storage change except createProfileMap runs in a static AsyncTask. Its
 * doInBackground does the work and returns an error object, or null on success. Its onPostExecute,
 * on the main thread, then calls the listener's onSuccess or onFailure. Profile names are
 * sanitized by replacing spaces with underscores. The sanitized name then serves as list id,
 * directory name and preferences key.
 */
package com.valdanix.ibb.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.Keys;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.models.UserProfiles;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ProfileUtils {

    private final static String TAG = "ProfileUtils";
    /**
     * Source of preferences, files directory and profile list for the instance methods; the static
     * task classes take their own Api reference instead.
     */
    private Api api;


    public ProfileUtils(Api api) {
        this.api = api;
    }

    public HashMap<String, String> createProfileMap(String profile) {
        HashMap<String, String> profileMap = new HashMap<>();
        SharedPreferences shared = api.getUsersSharedPrefs();
        // A missing count reads as 0, so the first profile is stored under USER + "1".
        int userCount = shared.getInt(HMContext.USER_COUNT, 0);
        SharedPreferences.Editor edit = shared.edit();
        edit.putInt(HMContext.USER_COUNT, userCount + 1);

        File filesDir = api.getFilesDir();
        // Only spaces are replaced; every other character passes into the directory name
        // unchanged.
        String profileSanitized = profile.replaceAll(" ", "_");
        Log.d(TAG, "sanitized=" + profileSanitized);
        File home = new File(filesDir, profileSanitized);
        // mkdir creates one level only, so the home directory has to exist before my_records can
        // be made inside it.
        if (!home.exists()) home.mkdir();
        File record = new File(filesDir, profileSanitized + "/my_records/");
        if (!record.exists()) record.mkdir();

        edit.putString(HMContext.USER + (userCount + 1), profileSanitized);
        // Nothing is written to preferences until this commit, so the new count and the name are
        // saved together, after the directories.
        edit.commit();

        profileMap.put(Keys.Direct, profileSanitized + "@mail.example");
        profileMap.put(Keys.ProfileName, profile);
        // The whole display name goes into FirstName and LastName stays empty.
        profileMap.put(Keys.FirstName, profile);
        profileMap.put(Keys.LastName, "");
        profileMap.put(Keys.ProfileSanitized, profileSanitized);
        return profileMap;
    }

    /**
     * Appends the sanitized profile to the stored list and creates its directories off the main
     * thread, then reports through listener.
     */
    public void saveProfileToStorage(String profile, Api.SimpleListener listener) {
        new SaveProfileTask(api, profile, listener).execute();
    }

    /**
     * Uses the Api given here rather than the field; the old and new names are expected already
     * sanitized.
     */
    public void updateProfileAsyncTask(Api api, String newSanitizedName, String oldSanitizedName, Api.ProfileUpdatedListener profileUpdatedListener) {
        new UpdateProfileTaskNew(api, newSanitizedName, oldSanitizedName, profileUpdatedListener).execute();
    }

    /**
     * Looks a profile up by id, using a fresh UserProfile built from just the id as the probe for
     * indexOf and remove. An unknown id changes nothing. Otherwise the entry is dropped, its
     * preferences and files are removed, and the shortened list is saved last. An exception
     * partway through leaves the earlier steps done and the list unsaved.
     */
    private static void deleteProfile(Api api, String userid) throws Exception {
        Utils utils = new Utils();
        List<UserProfile> userProfiles = api.getProfiles().getUserProfiles();
        UserProfile userProfile = new UserProfile(userid);
        int index = userProfiles.indexOf(userProfile);

        if (index != -1) {
            userProfiles.remove(userProfile);
            SharedPreferencesUtils sharedPreferencesUtils = api.getSharedPreferencesUtils();
            sharedPreferencesUtils.removeUserSharedPreferences(userid);
            utils.deleteUserIdFiles(api.getAppContext(), userid);
            api.saveEncryptedProfileIds(new UserProfiles(userProfiles));
        }
    }

    /**
     * Deletes the profile whose id api.getUserid returns, then removes the fileDir tree, and
     * reports through simpleListener.
     */
    public void deleteProfileTask(Api api, File fileDir, Api.SimpleListener simpleListener) {
        new DeleteProfileTaskNew(api, fileDir, simpleListener).execute();
    }

    /**
     * Replaces the stored list with userProfiles as given, without sanitizing or merging.
     */
    public void saveTheProfilesList(UserProfiles userProfiles, Api.SimpleListener simpleListener) {
        new SaveTheProfilesList(api, userProfiles, simpleListener).execute();
    }

    /**
     * Loads the stored list in the background and hands it to onSuccess.
     */
    public void getTheProfileList(Api.SimpleProfilesListener simpleProfilesListener) {
        new GetTheProfileList(api, simpleProfilesListener).execute();
    }

    /**
     * The Ok button only dismisses the dialog; the title is always the network_error string.
     */
    protected void showOKDialog(String str) {
        AlertDialog alertDialog = new AlertDialog.Builder(api.getAppContext())
                .setMessage(str)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        alertDialog.show();
    }


    /**
     * Renames a profile in the stored profile list, its files directory and its shared preferences.
     */
    private static class UpdateProfileTaskNew extends AsyncTask<Void, Void, ApiError> {

        /**
         * Both names are used verbatim as list ids, directory names and preference keys.
         */
        private String newSanitizedName;
        private String oldSanitizedName;

        private Api.ProfileUpdatedListener profileUpdatedListener;
        private Api api;

        private UpdateProfileTaskNew(Api api, String newSanitizedName, String oldSanitizedName, Api.ProfileUpdatedListener profileUpdatedListener) {
            this.oldSanitizedName = oldSanitizedName;
            this.newSanitizedName = newSanitizedName;
            this.profileUpdatedListener = profileUpdatedListener;
            this.api = api;
        }


        /**
         * The directory is renamed before the list is saved and the preferences after it, so an
         * exception after the save leaves the list pointing at the new name while preferences
         * stay under the old one.
         */
        @Override
        protected ApiError doInBackground(Void... voids) {
            try {

                // If the old name is not in the list the task does nothing and still reports
                // success.
                List<UserProfile> userProfiles = api.getProfiles().getUserProfiles();
                int index = userProfiles.indexOf(new UserProfile(oldSanitizedName));
                if (index != -1) {
                    // set keeps the renamed profile at its old position in the list.
                    userProfiles.set(index, new UserProfile(newSanitizedName));
                    UserProfiles profiles = new UserProfiles(userProfiles);

                    File fromFile = new File(api.getFilesDir(), oldSanitizedName);
                    File toFile = new File(api.getFilesDir(), newSanitizedName);
                    // A failed rename (for example when the target already exists) is reported
                    // before the list is saved, so nothing changes.
                    if (fromFile.exists() && !fromFile.renameTo(toFile)) {
                        return new ApiError(ApiError.UNKNOWN, "Could not rename profile directory");
                    }

                    api.saveEncryptedProfileIds(profiles);

                    SharedPreferencesUtils sharedPreferencesUtils =  api.getSharedPreferencesUtils();
                    // Moves the preference data from the old key to the new one.
                    sharedPreferencesUtils.renameUserData(oldSanitizedName, newSanitizedName);
                }

            } catch (Exception e) {
                return new ApiError(ApiError.UNKNOWN, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiError error) {
            super.onPostExecute(error);
            // A null result is the success signal; any caught exception arrives here as an
            // ApiError.
            if (error == null) { //success
                profileUpdatedListener.onSuccess(newSanitizedName);
            } else {
                profileUpdatedListener.onFailure(error);
            }
        }
    }


    /**
     * Saves a caller-supplied profile list in the background. A failure becomes an ApiException
     * with code -3, which onPostExecute turns into an ApiError carrying that code.
     */
    private static class SaveTheProfilesList extends AsyncTask<Void, Void, ApiException> {

        private Api.SimpleListener simpleListener;
        private UserProfiles userProfiles;
        private Api api;

        private SaveTheProfilesList(Api api, UserProfiles userProfiles, Api.SimpleListener simpleListener) {
            this.simpleListener = simpleListener;
            this.userProfiles = userProfiles;
            this.api = api;
        }

        @Override
        protected ApiException doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: save the profile list Thread = " + Thread.currentThread().getName());
            try {
                api.saveEncryptedProfileIds(userProfiles);
            } catch (Exception e) {
                Log.d(TAG, "doInBackground: " + e.getMessage());
                return new ApiException(-3, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiException apiException) {
            if (apiException != null) {
                simpleListener.onFailure(new ApiError(apiException.getHttpStatusCode(), apiException.getMessage()));
            } else {
                simpleListener.onSuccess();
            }

        }
    }


    /**
     * Adds a profile to the stored profile list and creates its files directories.
     */
    private static class SaveProfileTask extends AsyncTask<Void, Void, ApiError> {

        private String profile;
        private Api.SimpleListener simpleListener;
        private Api api;

        private SaveProfileTask(Api api, String profile, Api.SimpleListener simpleListener) {
            this.profile = profile;
            this.simpleListener = simpleListener;
            this.api = api;
        }

        @Override
        protected ApiError doInBackground(Void... voids) {
            try {
                // Same sanitizing as createProfileMap, so list id and directory name agree.
                String profileSanitized = profile.replaceAll(" ", "_");
                UserProfiles userProfiles = api.getProfiles();
                UserProfile up = new UserProfile(profileSanitized);
                userProfiles.getUserProfiles().add(up);
                // The list is saved before any directory is made, so an exception while saving
                // leaves no directories behind.
                api.saveEncryptedProfileIds(userProfiles);


                File filesDir = api.getFilesDir();
                File profileFile = new File(filesDir, profileSanitized);
                if (!profileFile.exists()) {
                    profileFile.mkdir();
                }
                File recordsDir = new File(filesDir, profileSanitized + "/my_records/");
                if (!recordsDir.exists()) {
                    recordsDir.mkdir();
                }
            } catch (Exception e) {
                return new ApiError(ApiError.UNKNOWN, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiError error) {
            super.onPostExecute(error);
            if(error == null) {
                simpleListener.onSuccess();
            } else {
                simpleListener.onFailure(error);
            }
        }
    }

    /**
     * Loads the profile list in the background. The list is kept in a field because the task
     * result type carries only the error, and failures get code -1.
     */
    private static class GetTheProfileList extends AsyncTask<Void, Void, ApiException> {

        private Api.SimpleProfilesListener simpleProfilesListener;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private UserProfiles userProfiles;
        private Api api;

        private GetTheProfileList(Api api, Api.SimpleProfilesListener simpleProfilesListener) {
            this.simpleProfilesListener = simpleProfilesListener;
            this.api = api;
        }

        @Override
        protected ApiException doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground: get the profile list Thread = " + Thread.currentThread().getName());
            try {

                userProfiles = api.getProfiles();

            } catch (Exception e) {
                Log.d(TAG, "doInBackground: " + e.getMessage());
                return new ApiException(-1, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiException apiException) {
            if (apiException != null) {
                simpleProfilesListener.onFailure(new ApiError(apiException.getHttpStatusCode(), apiException.getMessage()));
            } else {
                simpleProfilesListener.onSuccess(userProfiles);
            }
        }
    }

    /**
     * Recursive deletion helper for a profile directory tree.
     */
    private static class FileUtils {
        private File file;

        private FileUtils(File file) {
            this.file = file;
        }

        /**
         * Empties the directory but leaves it in place; a null, missing or plain file does
         * nothing.
         */
        private void clean() {
            if (file != null) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        for (File f : files) {
                            delete(f);
                        }
                    }
                }
            }
        }

        /**
         * Children go first because File.delete removes a directory only when it is empty.
         */
        private void delete(File aFile) {
            if (aFile.isDirectory()) {
                for (File child : aFile.listFiles()) {
                    delete(child);
                }
            }
            aFile.delete();
        }
    }


    private static class DeleteProfileTaskNew extends AsyncTask<Void, Void, ApiError> {

        private File file;
        private Api api;
        private Api.SimpleListener listener;

        private DeleteProfileTaskNew(Api api, File f, Api.SimpleListener listener) {
            this.file = f;
            this.listener = listener;
            this.api = api;
        }

        @Override
        protected ApiError doInBackground(Void... voids) {
            try {
                // The profile removed is the one api.getUserid returns, independent of the
                // directory passed in.
                String userId = api.getUserid();
                deleteProfile(api, userId);

                FileUtils utils = new FileUtils(file);
                // clean empties the tree first, since the following delete succeeds on an empty
                // directory only.
                utils.clean();
                file.delete();
            } catch (Exception e) {
                return new ApiError(ApiError.UNKNOWN, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiError error) {
            super.onPostExecute(error);
            if (error == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(error);
            }
        }
    }


}
