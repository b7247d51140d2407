/*
 * Checks that opening a profile through DecryptionViewModel brings stale stored knowledge up to
 * date. Each test first stores records whose warnings were emptied and sets a 2020 last-update
 * date. It then replaces the in-memory data with empty holders, so decryptProfile has to reload
 * everything from storage. Each test runs decryption and idles the main looper until either a
 * decrypted profile or an error is posted. It then asserts that the warnings are back, for a
 * condition in one test and for two drugs in the other.
 */
package com.valdanix.ibb.jobs.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.medicare.MedicareDataWrapper;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.MedicareMedication;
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
        // The condition is added and looked up at the knowledge service, so the stored conditions
        // list gets an entry for E11.9 with that service's warnings.
        OutputJobs.addCondition(api, "E11.9");
        api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
        // the profile's knowledge dates from 2020, before the service added the diabetes guideline
        List<ConditionsProcedures> old = new ArrayList<>(api.getDataManager().getConditionsProcedures());
        // Emptying the warnings of the condition added above makes the stored knowledge look as it
        // did before the guideline existed.
        old.get(0).setWarnings(new ArrayList<>());
        api.getConditionsApi().saveConditionsProcedures(api.getGson().toJson(old));
        api.getSharedPreferencesUtils().setMyLastConditionUpdate(new DateTime(2020, 1, 1, 0, 0));
        api.getDataManager().getMedicareManager().setDataWrapper(new MedicareDataWrapper());
        // With the in-memory wrapper and list empty, anything the assertions find must have come
        // from decryption reading storage, not from the setup above.
        api.getDataManager().setConditionsProcedures(new ArrayList<>());

        DecryptionViewModel viewModel = new DecryptionViewModel(0);
        UserProfile profile = new UserProfile("kim");
        List<String> progress = new ArrayList<>();
        viewModel.decryptProfile(profile, api.getFilesDir(), api, new Profiles.Listener() {
            @Override public void showProgress() {}
            @Override public void showProgress(String title) {}
            @Override public void updateProgress(String msg) { progress.add(msg); }
        });
        OutputJobs.waitUntil(() -> viewModel.getDecryptedProfile().getValue() != null || viewModel.getErrorNotifier().getValue() != null);

        assertNull(viewModel.getErrorNotifier().getValue());
        assertTrue(progress.toString(), progress.contains("Updating care guidelines..."));
        ConditionsProcedures e119 = api.getConditionsApi().getConditionsProceduresFor("E11.9");
        assertEquals(1, e119.getWarnings().size());
        assertEquals("Diabetes: annual HbA1c check recommended", e119.getWarnings().get(0).getDisplay());
        // The old 2020 value would fail this check, so it passes only if the update wrote a new
        // timestamp.
        assertTrue(api.getSharedPreferencesUtils().getMyLastConditionUpdate().isAfter(new DateTime(2024, 1, 1, 0, 0)));
    }

    /** The same drug on two Medicare claims: the update reaches the drug of each, each keeping its own medication's hash. */
    @Test
    public void openingAProfileUpdatesTheDrugOfEachMedication() throws Exception {
        Api api = OutputJobs.profile("lee");
        List<DrugLookup> lookups = new ArrayList<>();
        // Both fills share code 860975 and differ only in hash. Each DrugLookup carries its own
        // fill's hash, so the looked-up drugs stay tied to separate medications.
        for (String hash : new String[] {"hash-fill-1", "hash-fill-2"}) {
            MedicareMedication fill = new MedicareMedication();
            fill.setType(Api.ModelType.MEDICARE);
            fill.setHash(hash);
            fill.setCode("860975");
            fill.setStandard(Api.Standard.rxnorm);
            fill.setName("metFORMIN 500 MG");
            fill.setServicedDate("2020-01-05");
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedications().add(fill);
            lookups.add(new DrugLookup("860975", hash, Api.Standard.rxnorm, "drug", "metFORMIN 500 MG", true, "2020-01-05"));
        }
        api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
        // looked up in 2020, before the service added the drug's warning
        List<Drug> drugs = api.getDrugApi().getDrugsWrapperFor(lookups).drugs;
        // The cast is there because setWarnings is called through BaseDrug. Clearing the warnings
        // on every drug makes both copies stale before saving.
        for (Drug drug : drugs) ((BaseDrug) drug).setWarnings(new ArrayList<>());
        api.getDrugApi().saveDrugsList(drugs);
        api.getSharedPreferencesUtils().setMyLastDrugUpdate(new DateTime(2020, 1, 1, 0, 0));
        api.getDataManager().getMedicareManager().setDataWrapper(new MedicareDataWrapper());
        // As in the first test, the Medicare wrapper and the drug list are emptied so the result
        // has to come from storage.
        api.getDataManager().setDrugList(new ArrayList<>());

        DecryptionViewModel viewModel = new DecryptionViewModel(0);
        viewModel.decryptProfile(new UserProfile("lee"), api.getFilesDir(), api, new Profiles.Listener() {
            @Override public void showProgress() {}
            @Override public void showProgress(String title) {}
            @Override public void updateProgress(String msg) {}
        });
        OutputJobs.waitUntil(() -> viewModel.getDecryptedProfile().getValue() != null || viewModel.getErrorNotifier().getValue() != null);

        assertNull(viewModel.getErrorNotifier().getValue());
        for (String hash : new String[] {"hash-fill-1", "hash-fill-2"}) {
            // Looking each hash up separately fails if the update merged the two fills into one
            // drug or kept the warning on only one of them.
            Drug drug = api.getDrugApi().findDrugInList(hash);
            assertNotNull(hash, drug);
            assertTrue(hash, api.getDrugApi().hasDrugWarning(drug, false));
        }
    }
}
