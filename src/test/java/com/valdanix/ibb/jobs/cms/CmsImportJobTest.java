/*
 * End-to-end Robolectric tests that import claims from Medicare, HealthPartners and Humana for
 * profile "bob" and check what is stored and shown. setUp creates the profile and makes the care
 * services known through CmsJobs. importFrom drives the UI: the providers list, the provider's
 * records screen, the browser sign-in, and the redirect handed back to that screen. It then waits
 * until the screen finishes, or fails on an error dialog. The tests then read the encrypted files
 * and decrypted data back, and reopen the profile from Profiles to check the Summary. A few tests
 * call key storage or a parser directly without the UI.
 */
package com.valdanix.ibb.jobs.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.android.hxservices.public_models.hp.HpClientInfo;
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo;
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth;
import com.valdanix.android.hxservices.public_models.medicare.MedicareClientInfo;
import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.hp.parsers.HpParserUtils;
import com.valdanix.ibb.hp.parsers.MedicareParserDiagnosticsTests;
import com.valdanix.ibb.humana.parsers.HumanaParserConditions;
import com.valdanix.ibb.jobs.fhir.FhirJobs;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.refresh.UpdateRecords;
import com.valdanix.ibb.refresh.authorize.HumanaRecords;
import com.valdanix.ibb.refresh.authorize.MedicareRecords;
import com.valdanix.ibb.refresh.authorize.hp.HpRecords;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.summary.medical_history.MedicalHistory;
import com.valdanix.ibb.summary.medical_history.hospitalizations.HospitalizationsDetails;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J9 Medicare, J14(a) HealthPartners and J11 Humana: from the providers list, through the provider's
 * sign-in in the browser, to the downloaded claims parsed, stored for the profile and listed on its Summary when it is
 * opened again from Profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsImportJobTest {
    /**
     * Display names that assertListed compares against the Summary's Conditions rows.
     */
    static final String DIABETES = "Type 2 diabetes mellitus without complications";
    static final String HYPERTENSION = "Essential (primary) hypertension";
    static final String HYPERLIPIDEMIA = "Hyperlipidemia, unspecified";
    static final String ASTHMA = "Unspecified asthma, uncomplicated";
    /** The providers of NPIs 1234567893 and 1942788757, named as the NPI registry lists them. */
    static final String RIVERA = "Alex Rivera, MD";
    /**
     * The second provider name expected under Providers, alongside RIVERA.
     */
    static final String CLINIC = "Springfield Community Clinic";
    /**
     * A fresh Api for profile "bob", created in setUp before each test.
     */
    private Api api;

    @Before
    public void setUp() throws Exception {
        api = CmsJobs.profile("bob");
        CmsJobs.knowCareServices(api);
    }

    /** Taps the provider in My Providers, signs in through the browser, and waits for the import screen to close. */
    private void importFrom(CareService careService, Class<? extends Activity> recordsScreen) throws Exception {
        // The saved list holds only this care service, so it is the row at adapter position 0.
        api.getSharedPreferencesUtils().saveMyCareServicesList(new Gson().toJson(Collections.singletonList(careService)));
        UpdateRecords providers = Robolectric.buildActivity(UpdateRecords.class).setup().get();
        RecyclerView list = providers.findViewById(R.id.recycler_view);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its rows; without a
        // layout pass findViewHolderForAdapterPosition(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root).performClick();
        Intent records = CmsJobs.nextStarted(providers);
        // The row must open the records screen of the provider under test, for example
        // MedicareRecords for "MEDICARE".
        assertEquals(recordsScreen.getName(), records.getComponent().getClassName());

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(recordsScreen, records).setup();
        Activity screen = controller.get();
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] browser = new Intent[1];
        CmsJobs.await(() -> (browser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // CmsJobs.browse turns the browser intent into the redirect Uri that the provider's
        // sign-in would send back.
        Uri redirect = CmsJobs.browse(browser[0]);

        // newIntent hands the redirect to the already running screen, as the browser's return
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        // Any showing dialog with an "OK" button counts as a failed import. The thrown message
        // starts with "import failed", which the failure tests look for.
        CmsJobs.await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing() && CmsJobs.texts(shown.getWindow().getDecorView()).contains("OK")) {
                throw new AssertionError("import failed: " + CmsJobs.texts(shown.getWindow().getDecorView()));
            }
            // Success is the records screen finishing on its own.
            return screen.isFinishing();
        });
        // A last-updated entry keyed by the care service id confirms the import was recorded.
        assertTrue(api.getSharedPreferencesUtils().getLastUpdatedList().containsKey(careService.getId()));
    }

    /**
     * A TreeSet sorts and removes duplicates, so the comparison ignores order and repeats; codes
     * E119, I10, E119 give {E119, I10}.
     */
    private static Set<String> codes(List<? extends Condition> conditions) {
        Set<String> codes = new TreeSet<>();
        for (Condition c : conditions) codes.add(c.getCode());
        return codes;
    }

    private File record(String name) {
        // Files live under <filesDir>/bob/my_records/, the folder the failure tests delete.
        return new File(api.getFilesDir(), "bob/my_records/" + name);
    }

    @Test
    public void medicareSignInDownloadsAndStoresTheClaims() throws Exception {
        HxServices.INSTANCE.setMedicareClientInfo(new MedicareClientInfo("standin-medicare", "standin-medicare-secret",
                BuildConfig.CMS_OAUTH_REDIRECT_URI));

        importFrom(CmsJobs.careService("MEDICARE"), MedicareRecords.class);
        // the laboratory lines (specialty 69, place of service 81) and the radiology lines (70010-79000)
        FhirJobs.assertSummaryShows("bob", new SummaryButton.RecordType[] {SummaryButton.RecordType.DiagnosticTests,
                SummaryButton.RecordType.ImagingStudies}, "Comprehensive metabolic panel", "Hemoglobin A1c test",
                "X-ray exam of chest, 2 views", "Screening mammography, both breasts");

        // Either of the two Medicare file names is accepted.
        assertTrue(record("medicare_records.enc2").exists() || record("medicare_records.enc").exists());
        // conditions come from the carrier claims only; J45909 is on the outpatient claim; E78.5 is coded ICD-10-CM
        assertEquals(new TreeSet<>(Arrays.asList("E119", "E78.5", "E785", "I10")), codes(
                api.getDataManager().getMedicareManager().getUnencryptedCmsData(api.getAesEncrypter()).getRecords().getConditions()));
        // reopenFromProfiles opens the profile again from Profiles, so the Summary below is built
        // from the stored files.
        Summary summary = CmsJobs.reopenFromProfiles();
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Conditions, DIABETES, HYPERTENSION, HYPERLIPIDEMIA);
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Providers, RIVERA, CLINIC);
        // the carrier lines at the inpatient hospital, on the stay they fall in: Medical History → Hospital and rehab → See more
        ViewGroup buttons = summary.findViewById(R.id.button_container);
        // Clicks the Summary button whose texts include the Medical History title, then opens the
        // screen that click started.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (CmsJobs.texts(buttons.getChildAt(i)).contains(summary.getString(R.string.medical_history_title))) buttons.getChildAt(i).performClick();
        }
        MedicalHistory history = Robolectric.buildActivity(MedicalHistory.class, CmsJobs.nextStarted(summary)).setup().get();
        List<View> seeMore = new ArrayList<>();
        // Each pass opens the Hospitalizations button if it is still closed and lays the window
        // out 4000 px tall so every row is bound. It then gathers the visible See more links,
        // polling until there are two.
        CmsJobs.await(() -> {
            for (int i = 0; i < ((ViewGroup) history.findViewById(R.id.button_container)).getChildCount(); i++) {
                View b = ((ViewGroup) history.findViewById(R.id.button_container)).getChildAt(i);
                if (b instanceof SummaryButton && ((SummaryButton) b).getRecordType() == SummaryButton.RecordType.Hospitalizations
                        && !((SummaryButton) b).isOpen()) b.performClick();
            }
            View decor = history.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 4000);
            // Cleared on each pass so links found in an earlier layout are not counted twice.
            seeMore.clear();
            collect(decor, R.id.see_more_tv, seeMore);
            return seeMore.size() == 2;
        });
        List<String> procedures = new ArrayList<>();
        // Each See more starts HospitalizationsDetails; the texts of its cpt_container are pooled,
        // so the check below does not depend on which stay holds which procedure.
        for (View v : seeMore) {
            v.performClick();
            Activity details = Robolectric.buildActivity(HospitalizationsDetails.class, CmsJobs.nextStarted(history)).setup().get();
            procedures.addAll(CmsJobs.texts(details.findViewById(R.id.cpt_container)));
        }
        assertTrue(procedures.toString(), procedures.containsAll(Arrays.asList("Upper GI endoscopy with biopsy",
                "Echocardiography, transthoracic, complete")));
    }

    /**
     * Depth-first search that adds each view with the id whose own visibility is VISIBLE. Children
     * are visited even when a parent is hidden, so only the view's own visibility counts.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    @Test
    public void healthPartnersSignInDownloadsAndStoresTheClaims() throws Exception {
        HxServices.INSTANCE.setHpClientInfo(new HpClientInfo("standin-hp", "standin-hp-secret", BuildConfig.CMS_OAUTH_REDIRECT_URI));

        importFrom(CmsJobs.careService("HEALTH_PARTNERS"), HpRecords.class);

        assertTrue(record("health_partners_records.enc").exists());
        assertEquals(new TreeSet<>(Arrays.asList("E119", "E785", "I10", "J45909")), codes(
                api.getDataManager().getHpDataManager().getUnencryptedHpData(api.getAesEncrypter()).getRecords().getConditions()));
        // both Part D events supply 30 days, one of 30 tablets and one of 60
        Set<Double> daysSupply = new TreeSet<>();
        // Each stored medication is cast to HealthPartnersMedication to read its days supply; any
        // other Medication type would throw here.
        for (Medication m : api.getDataManager().getHpDataManager().getUnencryptedHpData(api.getAesEncrypter()).getRecords().getMedications()) {
            daysSupply.add(((HealthPartnersMedication) m).getDaysSupply());
        }
        // A set of just {30.0} means every Part D event reported a 30-day supply.
        assertEquals(Collections.singleton(30.0), daysSupply);
        Summary summary = CmsJobs.reopenFromProfiles();
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Conditions, DIABETES, HYPERTENSION, HYPERLIPIDEMIA, ASTHMA);
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Providers, RIVERA, CLINIC);
    }

    /** The profile's records folder is gone: the HealthPartners import cannot store the claims and says so. */
    @Test
    public void healthPartnersClaimsThatCannotBeStoredFailTheImport() throws Exception {
        HxServices.INSTANCE.setHpClientInfo(new HpClientInfo("standin-hp", "standin-hp-secret", BuildConfig.CMS_OAUTH_REDIRECT_URI));
        // Deleting bob's files removes the records folder, so storing the downloaded claims has
        // nowhere to go.
        new Utils().deleteUserIdFiles(RuntimeEnvironment.getApplication(), "bob");
        AssertionError failed = null;
        // importFrom reports an import error dialog as an AssertionError, which is caught here as
        // the expected outcome.
        try {
            importFrom(CmsJobs.careService("HEALTH_PARTNERS"), HpRecords.class);
        } catch (AssertionError e) {
            failed = e;
        }
        // Only an error starting with "import failed" passes, so an AssertionError with any other
        // message from importFrom fails the test.
        assertTrue("the import reported no failure", failed != null && failed.getMessage().startsWith("import failed"));
    }

    /** A stored token reads back whole, and a HealthPartners token is stored under the key that its sign-in reads, not over the Medicare token. */
    @Test
    public void healthPartnersAuthIsStoredUnderItsOwnKey() throws Exception {
        api.getSharedPreferencesUtilsKeys().storeMedicareAuth("bob", api.getAesEncrypter(), new MedicareAuth("cms-token", 3600L, null, null, null, null, null, false));
        // Both tokens are stored one after the other for the same profile; the reads below show
        // the second store left the first one in place.
        api.getSharedPreferencesUtilsKeys().storeHpAuth("bob", api.getAesEncrypter(), new HpAuth("hp-token", 3600L, null, null, null, null, null, false));

        assertEquals("cms-token", api.getSharedPreferencesUtilsKeys().getStoredMedicareAuth("bob", api.getAesEncrypter()).getAccess_token());
        // "hp_auth_info" is the key read back, cast to HpAuth.
        assertEquals("hp-token", ((HpAuth) api.getSharedPreferencesUtilsKeys().getAuth("hp_auth_info", "bob", api.getAesEncrypter(), HpAuth.class)).getAccess_token());
    }

    /** A HealthPartners claim's line at an independent laboratory (place of service 81) is a test of the HealthPartners records. */
    @Test
    public void healthPartnersLaboratoryLineIsStoredWithTheHealthPartnersRecords() throws Exception {
        // Procedure 80053 is marked found with apiType "lab", so the parser treats a line with
        // that code as a diagnostic test.
        ConditionsProcedures panel = new ConditionsProcedures("80053");
        panel.setFound(true);
        panel.setApiType("lab");
        api.getDataManager().setConditionsProcedures(Collections.singletonList(panel));
        // One carrier claim: diagnosis I10 and a single line with HCPCS 80053 at place of service
        // 81.
        Resource claim = api.getGson().fromJson("{\"id\":\"carrier--1004\",\"status\":\"active\",\"diagnosis\":[{\"diagnosisCodeableConcept\":"
                + "{\"coding\":[{\"system\":\"http://hl7.org/fhir/sid/icd-10\",\"code\":\"I10\"}]},\"type\":[{\"coding\":[{\"code\":\"principal\"}]}]}],"
                + "\"item\":[{\"locationCodeableConcept\":{\"coding\":[{\"system\":\"https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd\","
                + "\"code\":\"81\"}]},\"productOrService\":{\"coding\":[{\"system\":\"https://bluebutton.cms.gov/resources/codesystem/hcpcs\",\"code\":\"80053\"}]}}]}",
                Resource.class);

        // The parser gets HpParserUtils, so the assertions below show the test lands in the
        // HealthPartners records and not the Medicare ones.
        new MedicareParserDiagnosticsTests(api, new HpParserUtils(api), new TreeSet<>(), null, new ArrayList<>()).parse(claim);

        assertEquals(1, api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getDiagnosticTestList().size());
        assertEquals(0, api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getDiagnosticTestList().size());
    }

    @Test
    public void humanaSignInAfterMedicareDownloadsAndStoresTheClaims() throws Exception {
        // Both Medicare and Humana client infos are set, because this test runs a Medicare import
        // before the Humana one.
        HxServices.INSTANCE.setMedicareClientInfo(new MedicareClientInfo("standin-medicare", "standin-medicare-secret",
                BuildConfig.CMS_OAUTH_REDIRECT_URI));
        HxServices.INSTANCE.setHumanaClientInfo(new HumanaClientInfo("standin-humana", "standin-humana-secret", BuildConfig.HUMANA_REDIRECTOR));
        importFrom(CmsJobs.careService("MEDICARE"), MedicareRecords.class);

        importFrom(CmsJobs.careService("HUMANA"), HumanaRecords.class);

        assertTrue(record("humana_records.enc").exists());
        // E11.9 is coded ICD-10-CM
        assertEquals(new TreeSet<>(Arrays.asList("E11.9", "E119", "I10")), codes(
                api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions()));
        // a lookup result for a Humana condition names that condition
        Condition humana = api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions().get(0);
        // The lookup result carries the Humana condition's hash; the assertion below shows
        // updateConditions renames the condition with that hash.
        ConditionCode looked = new ConditionCode(humana.getHash());
        looked.setDisplayName("Looked-up name");
        new HumanaParserConditions(api, null, null, null, null).updateConditions(Collections.singletonList(looked));
        assertEquals("Looked-up name", humana.getName());
        // both patients' records, read back from the stored files: conditions of one code show as one row, providers once a source
        Summary summary = CmsJobs.reopenFromProfiles();
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Conditions, DIABETES, HYPERTENSION, HYPERLIPIDEMIA);
        // Each provider is listed twice, once for the Medicare source and once for the Humana one.
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Providers, RIVERA, RIVERA, CLINIC, CLINIC);
    }
}
