/*
 * Checks that opening a profile through DecryptionViewModel reads its encrypted records back into
 * the data managers, reports a failed care-service download, and drops health data left in memory
 * by another profile. Each test builds an Api for profile "joe" with
 * MedicareImportJobTest.profileApi and arranges stored or in-memory state. It then calls open,
 * which polls until the view model publishes either the decrypted profile or an error. The "724"
 * upgrade flag in shared preferences is state the tests share with the app: the successful
 * openings mark it done beforehand, and the failing opening checks that it stays undone.
 */
package com.valdanix.ibb.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.summary.DecryptionViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: DecryptionViewModel opens a profile: its encrypted records are read back into the data managers. */
@RunWith(RobolectricTestRunner.class)
public class OpenProfileJobTest {

    @Test
    public void openingAProfileLoadsItsStoredRecords() throws Exception {
        Api api = MedicareImportJobTest.profileApi("joe");
        MedicareCondition condition = new MedicareCondition();
        condition.setType(Api.ModelType.MEDICARE);
        condition.setSource("MEDICARE");
        condition.setHash("h1");
        condition.setCode("E11.9");
        condition.setStandard(Api.Standard.icd10);
        BillablePeriod period = new BillablePeriod();
        period.start = "2022-02-10";
        period.end = "2022-02-10";
        condition.setBillablePeriod(period);
        // The condition goes straight into the Medicare manager's in-memory wrapper, so the store
        // call below is what writes it to disk.
        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions().add(condition);
        api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
        // Checking the encrypted file before opening proves the later assertions read from disk
        // and not from a write made during opening.
        assertTrue(new File(api.getFilesDir(), "joe/my_records/medicare_records.enc2").exists());
        // An empty wrapper clears memory, so the one condition asserted at the end can only come
        // from the file read back on open.
        api.getDataManager().getMedicareManager().setDataWrapper(new MedicareDataWrapper());
        // a profile opened before: its one-time care-service upgrade is done
        api.getSharedPreferencesUtils().upgradedToVersion("724");

        UserProfile profile = new UserProfile("joe");
        DecryptionViewModel viewModel = open(api, profile);

        // Reading the message only when an error was posted keeps the test from failing on a null
        // notifier, and puts the error's text into the failure report.
        assertNull(viewModel.getErrorNotifier().getValue() == null ? null : viewModel.getErrorNotifier().getValue().getMessage());
        assertEquals(profile, viewModel.getDecryptedProfile().getValue());
        List<Condition> conditions = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions();
        // Exactly one condition: reading the file back must not add to anything still held in
        // memory.
        assertEquals(1, conditions.size());
        assertEquals("E11.9", conditions.get(0).getCode());
    }

    /** A first opening whose care-service list cannot be downloaded leaves the one-time upgrade to be done again. */
    @Test
    public void openingAProfileWhileTheCareServicesFailKeepsTheUpgradeToDo() throws Exception {
        // No upgrade flag is set here, so this counts as a first opening that must fetch the
        // care-service list.
        Api api = MedicareImportJobTest.profileApi("joe");
        // the care-service list cannot be had: the backend refuses the client
        HxServices.INSTANCE.setValdanixClientInfo(new ValdanixClientInfo(com.valdanix.android.hxservices.Api.BuildSystem.prod,
                "standin-app", "wrong-secret"));

        DecryptionViewModel viewModel = open(api, new UserProfile("joe"));

        // open returned because an error was posted, not because the decrypted profile arrived.
        assertNotNull(viewModel.getErrorNotifier().getValue());
        assertFalse(api.getSharedPreferencesUtils().hasUpgraded("724"));
    }

    /** Opens the profile through DecryptionViewModel and waits until it is opened or has failed, at most 30 s. */
    private static DecryptionViewModel open(Api api, UserProfile profile) throws InterruptedException {
        DecryptionViewModel viewModel = new DecryptionViewModel(0);
        viewModel.decryptProfile(profile, api.getFilesDir(), api, new Profiles.Listener() {
            @Override public void showProgress() {}
            @Override public void showProgress(String title) {}
            @Override public void updateProgress(String msg) {}
        });
        // 30000 ms from now is the deadline; on timeout open returns with neither value set, and
        // the caller's assertions fail.
        long end = System.currentTimeMillis() + 30000;
        while (viewModel.getDecryptedProfile().getValue() == null && viewModel.getErrorNotifier().getValue() == null
                && System.currentTimeMillis() < end) {
            // The sleep gives background work time, and idling the main looper runs the tasks
            // posted there, such as LiveData deliveries.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return viewModel;
    }

    /** Opening a profile after another profile's refresh left its health data, with its patient, in memory: the opened profile's health data holds none of it. */
    @Test
    public void openingAProfileDropsTheHealthDataOfTheProfileBefore() throws Exception {
        Api api = MedicareImportJobTest.profileApi("joe");
        api.getSharedPreferencesUtils().upgradedToVersion("724");
        HealthData before = new HealthData();
        before.setPatientList(new ArrayList<>());
        before.getPatientList().add(new Patient("tom-1", "1950-01-01", null));
        // Health data holding patient "tom-1" stands for what another profile's refresh left in
        // memory before "joe" is opened.
        api.getDataManager().getData().setHealthData(before);

        UserProfile profile = new UserProfile("joe");
        DecryptionViewModel viewModel = open(api, profile);

        assertEquals(profile, viewModel.getDecryptedProfile().getValue());
        // A null patient list shows the opened profile's health data carries no patient from the
        // earlier data.
        assertNull(api.getDataManager().getData().getHealthData().getPatientList());
    }
}
