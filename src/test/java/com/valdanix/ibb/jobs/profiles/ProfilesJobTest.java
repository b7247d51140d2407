/*
 * Robolectric tests that drive the profile screens end to end: onboarding creates the first
 * profile, the Profiles menu adds one, and a row's pencil opens UpdateProfile to rename or delete
 * it. Each test builds the next activity from the intent that the previous screen started, read
 * through Robolectric shadows, so control moves from screen to screen as it would in the app. The
 * state they share sits in the Api from ProfileJobs: a folder per user id under getFilesDir(), and
 * shared-preference keys that start with the user id. The tests check both after each job. Results
 * that flow back to Profiles are handed over with receiveResult, and the test then waits for the
 * list to change rather than reading it at once.
 */
package com.valdanix.ibb.jobs.profiles;

import static com.valdanix.ibb.jobs.profiles.ProfileJobs.listedProfiles;
import static com.valdanix.ibb.jobs.profiles.ProfileJobs.nextStarted;
import static com.valdanix.ibb.jobs.profiles.ProfileJobs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.onboarding.OnboardingInformation;
import com.valdanix.ibb.profile.OnboardingProfile;
import com.valdanix.ibb.profile.Profile;
import com.valdanix.ibb.profile.UpdateProfile;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.start.StartDriver;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** J2, J5, J6: profiles made at onboarding, added, renamed and deleted through their screens, and listed by Profiles; a rename or delete leaves no key of the old name. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobTest {

    /**
     * Builds Profiles, runs it through setup and blocks until its list has at least one name, so
     * callers always read a filled list. When no profile is stored the wait cannot succeed, so the
     * delete test waits on its own for an empty list instead of calling this.
     */
    private static Profiles showProfiles(Intent intent) throws InterruptedException {
        Profiles profiles = Robolectric.buildActivity(Profiles.class, intent).setup().get();
        waitUntil(() -> !listedProfiles(profiles).isEmpty());
        return profiles;
    }

    /** J2: first run → OnboardingInformation → "Create a profile" → name → Profiles lists the new profile. */
    @Test
    public void onboardingCreatesTheFirstProfile() throws Exception {
        Api api = ProfileJobs.api();
        // On a first run the launch is expected to land on OnboardingInformation; the class check
        // stops the flow early if it does not.
        Activity information = StartDriver.launch();
        assertEquals(OnboardingInformation.class, information.getClass());

        information.findViewById(R.id.create_a_profile_container).performClick();
        // getNextStartedActivity hands over the intent that the click started; that screen is not
        // running until it is built from the intent on the next line.
        Intent toProfile = shadowOf(information).getNextStartedActivity();
        assertEquals(OnboardingProfile.class.getName(), toProfile.getComponent().getClassName());
        OnboardingProfile onboardingProfile = Robolectric.buildActivity(OnboardingProfile.class, toProfile).setup().get();
        ((EditText) onboardingProfile.findViewById(R.id.profile_et)).setText("Jane Doe");
        onboardingProfile.findViewById(R.id.continue_container).performClick();

        Intent toProfiles = nextStarted(onboardingProfile);
        assertEquals(Profiles.class.getName(), toProfiles.getComponent().getClassName());
        assertTrue(api.getSharedPreferencesUtils().getOnboardingCompleteFlag());
        // The typed name "Jane Doe" becomes the user id "Jane_Doe", with the space replaced by an
        // underscore. That id names the folder checked next, while Profiles lists the name as
        // typed.
        assertEquals("Jane_Doe", api.getUserid());
        assertTrue(new File(api.getFilesDir(), "Jane_Doe/my_records").isDirectory());
        assertEquals(Collections.singletonList("Jane Doe"), listedProfiles(showProfiles(toProfiles)));
    }

    /** J5: Profiles menu "add" → Profile screen → name → the list shows both profiles. */
    @Test
    public void addedProfileIsListed() throws Exception {
        // Sets up a finished onboarding with one profile, "Jane", so that Profiles opens with a
        // filled list and showProfiles returns.
        ProfileJobs.onboardedWithProfile("Jane");
        Profiles profiles = showProfiles(new Intent());

        profiles.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        // Unlike onboarding, the add item starts Profile for a result; IntentForResult keeps the
        // intent so that the result can be handed back to Profiles later.
        ShadowActivity.IntentForResult toProfile = shadowOf(profiles).getNextStartedActivityForResult();
        assertEquals(Profile.class.getName(), toProfile.intent.getComponent().getClassName());
        Profile profile = Robolectric.buildActivity(Profile.class, toProfile.intent).setup().get();
        ((EditText) profile.findViewById(R.id.profile_et)).setText("Bob Smith");
        profile.findViewById(R.id.continue_container).performClick();
        // The click does not finish the screen at once, so the test waits for it to finish before
        // reading the result code.
        waitUntil(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        // The two activities were built separately, so Profile's result is handed to Profiles by
        // hand with the original request intent. Profiles then reloads its list.
        shadowOf(profiles).receiveResult(toProfile.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> listedProfiles(profiles).size() == 2);
        // The existing profile comes first and the new one second.
        assertEquals(Arrays.asList("Jane", "Bob Smith"), listedProfiles(profiles));
    }

    /** Per-user state as a profile gathers it: its providers and their update dates, panels, the upgrade flag, a virus alert seen. */
    private static void gather(Api api, String userid) {
        // The user id is set first, so the saves after it are expected to land under that id.
        // keysOf later counts those keys by their "Jane_" prefix.
        api.setUserId(userid);
        api.getSharedPreferencesUtils().saveMyCareServicesList("[{\"id\":\"MEDICARE\"}]");
        api.getSharedPreferencesUtils().addLastUpdatedDate("MEDICARE", 1700000000000L);
        api.getSharedPreferencesUtils().savePanelStorage("{\"lipid\":1}");
        api.getSharedPreferencesUtils().upgradedToVersion("724");
        api.getSharedPreferencesUtils().setVirusAlertClicked(1700000000000L, "flu");
    }

    /**
     * Lists every shared-preference key that starts with the id plus an underscore. For "Jane"
     * that is any key starting with "Jane_", which would also take in keys of a user "Jane_Doe".
     * An empty list after a rename or delete means no key of the old name is left.
     */
    private static List<String> keysOf(Api api, String userid) {
        return api.getSharedPreferencesUtils().getSharedPreferences().getAll().keySet().stream()
                .filter(k -> k.startsWith(userid + "_")).collect(Collectors.toList());
    }

    /** J6: a row's pencil → UpdateProfile → new name → the list, the profile's folder and its providers take the new name. */
    @Test
    public void renamedProfileIsListedUnderItsNewName() throws Exception {
        Api api = ProfileJobs.onboardedWithProfile("Jane");
        // The per-user data is gathered before Profiles opens, so the rename has to carry it over
        // to the new name.
        gather(api, "Jane");
        Profiles profiles = showProfiles(new Intent());
        UpdateProfile update = openUpdate(profiles);

        ((EditText) update.findViewById(R.id.profile_et)).setText("Janet Roe");
        update.findViewById(R.id.save_container).performClick();
        waitUntil(update::isFinishing);

        // The folder moves from "Jane" to "Janet_Roe": the new one holds my_records and the old
        // one is gone altogether.
        assertTrue(new File(api.getFilesDir(), "Janet_Roe/my_records").isDirectory());
        assertFalse(new File(api.getFilesDir(), "Jane").exists());
        // A fresh Profiles is built here instead of handing a result back, so the list comes from
        // what was stored.
        profiles = showProfiles(new Intent());
        assertEquals(Collections.singletonList("Janet Roe"), listedProfiles(profiles));
        assertEquals(Collections.emptyList(), keysOf(api, "Jane"));
        // The getters read under the current user id, so it is switched to the new name before the
        // moved provider list and update dates are read back.
        api.setUserId("Janet_Roe");
        assertEquals("[{\"id\":\"MEDICARE\"}]", api.getSharedPreferencesUtils().getMyCareServicesList());
        assertTrue(api.getSharedPreferencesUtils().getLastUpdatedList().containsKey("MEDICARE"));
    }

    /** J6: renaming a profile to the name of another, with a new picture taken, is refused with the error and the screen stays open. */
    @Test
    public void renameToAnotherProfilesNameWithANewPictureIsRefused() throws Exception {
        Api api = ProfileJobs.onboardedWithProfile("Jane");
        // Two profiles are stored. openUpdate edits row 0, and the test expects that row to be a
        // profile other than Bob, since it renames it to Bob and then checks that Jane's folder is
        // still there.
        ProfileJobs.onboardedWithProfile("Bob");
        UpdateProfile update = openUpdate(showProfiles(new Intent()));

        // A temporary camera file plus the changed flag send the save down the path that also
        // stores a new picture.
        update.createTemporaryCameraFile();
        update.setCameraImageChanged();
        ((EditText) update.findViewById(R.id.profile_et)).setText("Bob");
        update.findViewById(R.id.save_container).performClick();

        // A refused save keeps UpdateProfile open, shows the already-exists text in the error view
        // and leaves the folder of the profile being edited in place.
        assertFalse(update.isFinishing());
        assertEquals(update.getString(R.string.profile_already_exists), ((TextView) update.findViewById(R.id.profile_error_tv)).getText().toString());
        assertTrue(new File(api.getFilesDir(), "Jane").exists());
    }

    /** J6: UpdateProfile menu "delete" → confirm → the profile's folder is gone and the list is empty. */
    @Test
    public void deletedProfileLeavesTheList() throws Exception {
        Api api = ProfileJobs.onboardedWithProfile("Jane");
        gather(api, "Jane");
        Profiles profiles = showProfiles(new Intent());
        // A one-element array works as an out parameter: openUpdate puts the request in it so the
        // delete result can be handed back to Profiles later.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        UpdateProfile update = openUpdate(profiles, request);

        // Delete asks for confirmation in an AlertDialog; clicking the positive button confirms
        // it.
        update.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

        assertFalse(new File(api.getFilesDir(), "Jane").exists());
        // No profile is left, so showProfiles cannot be used afterwards; the test waits on the
        // list until it is empty instead.
        assertTrue(api.getProfiles().getUserProfiles().isEmpty());
        assertEquals(Collections.emptyList(), keysOf(api, "Jane"));
        // Handing back the result with the recorded request intent makes Profiles reload, which
        // empties its list.
        shadowOf(profiles).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> listedProfiles(profiles).isEmpty());
    }

    /**
     * The same as the overload below, for callers that do not need the request back.
     */
    private static UpdateProfile openUpdate(Profiles profiles) {
        return openUpdate(profiles, new ShadowActivity.IntentForResult[1]);
    }

    /**
     * Clicks the pencil on the first row of list_panel, stores the started request in request[0],
     * checks that it targets UpdateProfile and builds that screen from its intent. Row 0 is always
     * the one edited.
     */
    private static UpdateProfile openUpdate(Profiles profiles, ShadowActivity.IntentForResult[] request) {
        android.view.ViewGroup panel = profiles.findViewById(R.id.list_panel);
        panel.getChildAt(0).findViewById(R.id.pencil_iv).performClick();
        request[0] = shadowOf(profiles).getNextStartedActivityForResult();
        assertEquals(UpdateProfile.class.getName(), request[0].intent.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateProfile.class, request[0].intent).setup().get();
    }
}
