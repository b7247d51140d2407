/*
 * Drives `Api`'s asynchronous profile save, rename and delete, and waits for each listener to
 * answer by running the main looper. After each step it checks that the folders on disk, the
 * in-memory profile list and the stored id list agree. The stored list is checked to hold no plain
 * id and to be readable by a new `Api` on the same install. The second test renames a profile id
 * that does not exist: the listener still reports the new id, and the list is left unchanged.
 */
package com.valdanix.ibb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.models.UserProfile;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Profile save, rename and delete through Api and ProfileUtils: folders plus the encrypted id list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProfileStorageTest {

    /**
     * Marks success, as distinct from null (no answer yet) and from an `ApiError` (failure).
     */
    private static final Object DONE = new Object();

    /** Runs the main looper until the AsyncTask's listener has answered. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // Waits at most 10 seconds. After a timeout it returns null, so the assertion fails
        // instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the main looper, which is where the listener callbacks
            // arrive. The short sleep gives the background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * Stores DONE on success or the `ApiError` on failure, so `await` can tell which happened.
     */
    private static Api.SimpleListener simple(final AtomicReference<Object> result) {
        return new Api.SimpleListener() {
            @Override
            public void onSuccess() {
                result.set(DONE);
            }

            @Override
            public void onFailure(ApiError apiError) {
                result.set(apiError);
            }
        };
    }

    @Test
    public void saveRenameDeleteKeepFoldersAndEncryptedListInStep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Api api = new Api(app);
        File filesDir = app.getFilesDir();

        AtomicReference<Object> saved = new AtomicReference<>();
        // The display name contains a space. The checks below expect the folder and the profile id
        // to use an underscore in its place.
        api.saveProfile("Jane Doe", simple(saved));
        assertEquals(DONE, await(saved));
        assertTrue(new File(filesDir, "Jane_Doe/my_records").isDirectory());
        assertEquals(1, api.getProfiles().getUserProfiles().size());
        assertEquals("Jane_Doe", api.getProfiles().getUserProfiles().get(0).getProfileId());
        // The stored id list must not contain the id in readable form.
        String stored = api.getSharedPreferencesUtils().getEncryptedProfileNamesList();
        assertFalse("the id list is stored encrypted", stored.contains("Jane_Doe"));
        // A second Api on the same install (the next start) reads the list with the same key.
        assertEquals("Jane_Doe", new Api(app).getProfiles().getUserProfiles().get(0).getProfileId());

        final AtomicReference<Object> renamed = new AtomicReference<>();
        // Renames from the old id to the new name. The listener receives the new id.
        api.updateProfileTask("John", "Jane_Doe", new Api.ProfileUpdatedListener() {
            @Override
            public void onSuccess(String userId) {
                renamed.set(userId);
            }

            @Override
            public void onFailure(ApiError apiError) {
                renamed.set(apiError);
            }
        });
        assertEquals("John", await(renamed));
        assertTrue(new File(filesDir, "John/my_records").isDirectory());
        // The old folder is gone and a new one with `my_records` exists, so the profile's folder
        // moves with the rename.
        assertFalse(new File(filesDir, "Jane_Doe").exists());
        // These checks rely on a `UserProfile` built from the id comparing equal to the one in the
        // list.
        assertTrue(api.getProfiles().getUserProfiles().contains(new UserProfile("John")));
        assertFalse(api.getProfiles().getUserProfiles().contains(new UserProfile("Jane_Doe")));

        // `deleteProfile` takes no id and works on the current user id, so that is set first.
        api.setUserId("John");
        AtomicReference<Object> deleted = new AtomicReference<>();
        api.deleteProfile(simple(deleted));
        assertEquals(DONE, await(deleted));
        // The whole folder is deleted, together with `my_records` inside it.
        assertFalse(new File(filesDir, "John").exists());
        assertTrue(api.getProfiles().getUserProfiles().isEmpty());
    }

    @Test
    public void unknownOldNameOnRenameChangesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Api api = new Api(app);
        AtomicReference<Object> saved = new AtomicReference<>();
        api.saveProfile("Ann", simple(saved));
        assertEquals(DONE, await(saved));

        final AtomicReference<Object> renamed = new AtomicReference<>();
        // The old id was never saved, so there is nothing to rename.
        api.updateProfileTask("Bob", "Nobody", new Api.ProfileUpdatedListener() {
            @Override
            public void onSuccess(String userId) {
                renamed.set(userId);
            }

            @Override
            public void onFailure(ApiError apiError) {
                renamed.set(apiError);
            }
        });
        // The listener still answers with the new name, while the list keeps only the profile
        // saved earlier.
        assertEquals("Bob", await(renamed));
        assertEquals(1, api.getProfiles().getUserProfiles().size());
        assertEquals("Ann", api.getProfiles().getUserProfiles().get(0).getProfileId());
    }
}
