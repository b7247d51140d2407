package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.summary.DecryptionViewModel;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J44: opening a profile fetches the care guidelines that changed at the knowledge service since the profile's last update. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeUpdateJobTest {

    @Test
    public void openingAProfileTakesInNewCareGuidelines() throws Exception {
        Api api = OutputJobs.profile("kim");
        OutputJobs.addCondition(api, "E11.9");
        // Writes the Medicare records out with the profile's key before the in-memory state is
        // emptied below, so the profile opening has them to load.
        api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
        // the profile's knowledge dates from 2020, before the service added the diabetes guideline
        List<ConditionsProcedures> old = new ArrayList<>(api.getDataManager().getConditionsProcedures());
        // get(0) relies on E11.9 being the only condition; with its warnings cleared, the one
        // guideline asserted later can only come from the update.
        old.get(0).setWarnings(new ArrayList<>());
        api.getConditionsApi().saveConditionsProcedures(api.getGson().toJson(old));
        // An early last-update date puts the guideline among the changes fetched since then.
        api.getSharedPreferencesUtils().setMyLastConditionUpdate(new DateTime(2020, 1, 1, 0, 0));
        // Both in-memory stores are emptied so decryptProfile must rebuild them from the stored
        // files rather than reuse what addCondition left.
        api.getDataManager().getMedicareManager().setDataWrapper(new MedicareDataWrapper());
        api.getDataManager().setConditionsProcedures(new ArrayList<>());

        DecryptionViewModel viewModel = new DecryptionViewModel(0);
        UserProfile profile = new UserProfile("kim");
        List<String> progress = new ArrayList<>();
        viewModel.decryptProfile(profile, api.getFilesDir(), api, new Profiles.Listener() {
            @Override public void showProgress() {}
            @Override public void showProgress(String title) {}
            @Override public void updateProgress(String msg) { progress.add(msg); }
        });
        // A result or an error ends the wait; the error is asserted null next, so a failure shows
        // its cause instead of a timeout.
        OutputJobs.waitUntil(() -> viewModel.getDecryptProfileViewModel().getValue() != null || viewModel.getErrorNotifier().getValue() != null);

        assertNull(viewModel.getErrorNotifier().getValue());
        assertTrue(progress.toString(), progress.contains("Updating care guidelines..."));
        ConditionsProcedures e119 = api.getConditionsApi().getConditionsProceduresFor("E11.9");
        assertEquals(1, e119.getWarnings().size());
        assertEquals("Diabetes: annual HbA1c check recommended", e119.getWarnings().get(0).getDisplay());
        // The update date is moved forward to the time of this run.
        assertTrue(api.getSharedPreferencesUtils().getMyLastConditionUpdate().isAfter(new DateTime(2024, 1, 1, 0, 0)));
    }
}
