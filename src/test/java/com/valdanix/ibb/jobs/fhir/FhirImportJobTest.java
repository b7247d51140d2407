package com.valdanix.ibb.jobs.fhir;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.AuthUtils;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseDataRecords;
import com.valdanix.ibb.api.va_lighthouse.parsers.VaLighthouseParserAllergyIntolerance;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.summary.lab_results.AnalyteDetails;
import com.valdanix.ibb.summary.lab_results.LabResults;
import com.valdanix.ibb.summary.lab_results.PanelDetails;
import com.valdanix.ibb.summary.lab_results.PanelResults;
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSigns;
import com.valdanix.ibb.summary.lab_results.vital_signs.VitalSignsPanelDetails;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo;
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo;
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo;
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo;
import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.jobs.cms.CmsJobs;
import com.valdanix.ibb.refresh.authorize.EpicRecords;
import com.valdanix.ibb.refresh.authorize.VaRecords;
import com.valdanix.ibb.refresh.authorize.caresource.CareSourceRecords;
import com.valdanix.ibb.refresh.authorize.healthpartners.HealthPartnersViewModel2;
import com.valdanix.android.hxservices.public_models.healthpartners.HealthPartnersAuth;
import com.valdanix.android.hxservices.public_models.common.ProgressListener;
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth;
import com.valdanix.ibb.refresh.authorize.united_health_care.UnitedHealthCareRecords;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.util.Utils;


import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J10 VA Lighthouse, J12 UnitedHealthcare, J13 CareSource and J15 Epic: from the providers list, through
 * the provider's sign-in in the browser, to the FHIR records the SDK downloads stored for the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FhirImportJobTest {
    private Api api;

    @Before
    public void setUp() throws Exception {
        api = CmsJobs.profile("ann");
    }

    @Test
    public void unitedHealthcareSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        CareService careService = CmsJobs.careService("UNITEDHEALTHCARE");

        FhirJobs.importFrom(api, careService, UnitedHealthCareRecords.class);

        // the member and the provider of the member's claims
        String stored = FhirJobs.storedJson(api, "united_healthcare_records.enc");
        assertTrue(stored, stored.contains("\"id\":\"uhc-patient-1\"") && stored.contains("\"npiCode\":\"1234567893\""));
        assertTrue(api.getSharedPreferencesUtils().getLastUpdatedList().containsKey(careService.getId()));
        // the claims' diagnoses and pharmacy lines and the R4 immunizations (UHC reads no allergies)
        FhirJobs.assertSummaryShows("ann", new SummaryButton.RecordType[] {SummaryButton.RecordType.Conditions,
                SummaryButton.RecordType.Medications, SummaryButton.RecordType.Immunizations},
                "diabetes", "hypertens", "lisinopril", "influenza", "covid");
        // the lab observation, in the profile opened again: Lab Results → Endocrine Panel → the dated panel → the HbA1c, once
        api.resetAll();
        Summary summary = CmsJobs.reopenFromProfiles();
        PanelResults panel = openEndocrinePanel(summary);
        row(panel, 0).performClick();
        PanelDetails details = Robolectric.buildActivity(PanelDetails.class, next(panel, PanelDetails.class)).setup().get();
        List<String> analytes = CmsJobs.texts(layout(details));
        assertEquals("times the HbA1c is listed in " + analytes, 1,
                analytes.stream().filter("Hemoglobin A1c/Hemoglobin.total in Blood"::equals).count());
    }

    /** The profile's records folder is gone: the UnitedHealthcare import cannot store the records and says so. */
    @Test
    public void unitedHealthcareRecordsThatCannotBeStoredFailTheImport() throws Exception {
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        assertImportFailsWithoutTheRecordsFolder(CmsJobs.careService("UNITEDHEALTHCARE"), UnitedHealthCareRecords.class);
    }

    private void assertImportFailsWithoutTheRecordsFolder(CareService careService, Class<? extends Activity> recordsScreen) throws Exception {
        new Utils().deleteUserIdFiles(RuntimeEnvironment.getApplication(), "ann");
        AssertionError failed = null;
        try {
            FhirJobs.importFrom(api, careService, recordsScreen);
        } catch (AssertionError e) {
            failed = e;
        }
        assertTrue("the import reported no failure", failed != null && failed.getMessage().startsWith("import failed"));
    }

    @Test
    public void signInAfterACancelledDownloadStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        FhirJobs.importFrom(api, CmsJobs.careService("UNITEDHEALTHCARE"), UnitedHealthCareRecords.class);
        // the user cancels that download as its last request ends, then signs in to Epic
        HxServices.INSTANCE.cancelAllRequests();
        shadowOf(Looper.getMainLooper()).idle();
        HxServices.INSTANCE.setEpicClientInfo(new EpicClientInfo("standin-epic", null, BuildConfig.EPIC_SCOPE, BuildConfig.EPIC_REDIRECT_URI));

        FhirJobs.importFrom(api, CmsJobs.careService("EPIC"), EpicRecords.class);

        FhirJobs.assertStored(api, "epic_records.enc", "44054006");
    }

    @Test
    public void careSourceSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setCareSourceClientInfo(new CareSourceClientInfo("standin-caresource", BuildConfig.CARESOURCE_REDIRECTOR, null));
        CareService careService = CmsJobs.careService("CARE_SOURCE");

        FhirJobs.importFrom(api, careService, CareSourceRecords.class);

        // the CVX immunization and the ICD-10 diagnoses of the claims
        FhirJobs.assertStored(api, "care_source_records.enc", "140", "E11.9", "I10");
        assertTrue(api.getSharedPreferencesUtils().getLastUpdatedList().containsKey(careService.getId()));
        Summary summary = CmsJobs.reopenFromProfiles();
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Conditions, "Type 2 diabetes mellitus without complications",
                "Essential (primary) hypertension", "Hyperlipidemia, unspecified", "Unspecified asthma, uncomplicated");
        // the organization that entered the immunization
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Providers, "Columbus Family Practice");
    }

    @Test
    public void careSourceRecordsThatCannotBeStoredFailTheImport() throws Exception {
        HxServices.INSTANCE.setCareSourceClientInfo(new CareSourceClientInfo("standin-caresource", BuildConfig.CARESOURCE_REDIRECTOR, null));
        assertImportFailsWithoutTheRecordsFolder(CmsJobs.careService("CARE_SOURCE"), CareSourceRecords.class);
    }

    /** On a phone set to Turkish, "Immunization" lowercases with a dotless i: the CVX immunizations are still stored. */
    @Test
    public void careSourceImportOnATurkishPhoneStoresTheImmunizations() throws Exception {
        HxServices.INSTANCE.setCareSourceClientInfo(new CareSourceClientInfo("standin-caresource", BuildConfig.CARESOURCE_REDIRECTOR, null));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            FhirJobs.importFrom(api, CmsJobs.careService("CARE_SOURCE"), CareSourceRecords.class);
        } finally {
            Locale.setDefault(locale);
        }

        FhirJobs.assertStored(api, "care_source_records.enc", "140", "208");
    }

    /** A HealthPartners sync leaves the stored sign-in of another provider (Humana) in place. */
    @Test
    public void healthPartnersSyncKeepsTheHumanaSignIn() throws Exception {
        HumanaAuth humana = new HumanaAuth();
        humana.setAccess_token("humana-token");
        api.getSharedPreferencesUtilsKeys().storeAuth(humana, "humana_auth_info", api.getUserid(), api.getAesEncrypter(), HumanaAuth.class);
        HxServices.INSTANCE.getApi().getHealthPartnersApi().setMock("{\"request\":{\"entry\":[]},\"response\":{\"codes\":{},\"resolved_providers\":{}}}");
        HealthPartnersViewModel2 model = new HealthPartnersViewModel2(RuntimeEnvironment.getApplication());
        model.getData(new HealthPartnersAuth(), CmsJobs.careService("HEALTH_PARTNERS"), api, new ProgressListener() {
            @Override public void progress(int emrKey, String message) { }
            @Override public void downloadProgress(int emrKey, int messageType) { }
            @Override public void parsingProgress(int emrKey, int messageType) { }
            @Override public void transformProgress(int emrKey, int messageType) { }
            @Override public void complete(int emrKey) { }
        });
        CmsJobs.await(() -> model.getLoadDataSuccessNotifier().getValue() != null || model.getLoadDataErrorNotifier().getValue() != null);

        assertEquals(String.valueOf(model.getLoadDataErrorNotifier().getValue()), Boolean.TRUE, model.getLoadDataSuccessNotifier().getValue());
        assertNotNull(api.getSharedPreferencesUtilsKeys().getAuth("humana_auth_info", api.getUserid(), api.getAesEncrypter(), HumanaAuth.class));
    }

    @Test
    public void epicSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setEpicClientInfo(new EpicClientInfo("standin-epic", null, BuildConfig.EPIC_SCOPE, BuildConfig.EPIC_REDIRECT_URI));
        CareService careService = CmsJobs.careService("EPIC");
        // another provider's observations are held when the Epic download starts
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        FhirJobs.importFrom(api, CmsJobs.careService("UNITEDHEALTHCARE"), UnitedHealthCareRecords.class);

        FhirJobs.importFrom(api, careService, EpicRecords.class);

        // the SNOMED problems and the CVX immunizations of the chart
        FhirJobs.assertStored(api, "epic_records.enc", "44054006", "38341003", "140", "208");
        FhirJobs.assertSummaryShows("ann", new SummaryButton.RecordType[] {SummaryButton.RecordType.Conditions,
                SummaryButton.RecordType.Medications, SummaryButton.RecordType.Immunizations, SummaryButton.RecordType.Allergies},
                "diabetes", "hypertens", "lisinopril", "influenza", "covid", "penicillin", "aspirin");
        // the app starts again: Profiles → the profile → Summary, from the stored files; Providers lists the chart's
        // physicians (Rivera also as the UnitedHealthcare provider), the endocrine panel and Vital Signs the Epic readings
        api.resetAll();
        Summary summary = CmsJobs.reopenFromProfiles();
        CmsJobs.assertListed(summary, SummaryButton.RecordType.Providers, "Alex Rivera, MD", "Alex Rivera, MD", "Sam Chen");
        String epic = careService.getDisplayName();
        PanelResults panel = openEndocrinePanel(summary);
        assertTrue(CmsJobs.texts(layout(panel)).toString(), CmsJobs.texts(layout(panel)).contains(epic));
        summaryButton(summary, R.string.vital_signs).performClick();
        VitalSigns vitals = Robolectric.buildActivity(VitalSigns.class, next(summary, VitalSigns.class)).setup().get();
        RecyclerView dates = layout(vitals).findViewById(R.id.recycler_view);
        for (int i = 0; i < dates.getChildCount(); i++) {
            if (CmsJobs.texts(dates.getChildAt(i)).contains(epic)) dates.getChildAt(i).performClick();
        }
        VitalSignsPanelDetails weight = Robolectric.buildActivity(VitalSignsPanelDetails.class, next(vitals, VitalSignsPanelDetails.class)).setup().get();
        assertTrue(CmsJobs.texts(layout(weight)).toString(), CmsJobs.texts(layout(weight)).contains("72.5"));
    }

    @Test
    public void epicRecordsThatCannotBeStoredFailTheImport() throws Exception {
        HxServices.INSTANCE.setEpicClientInfo(new EpicClientInfo("standin-epic", null, BuildConfig.EPIC_SCOPE, BuildConfig.EPIC_REDIRECT_URI));
        assertImportFailsWithoutTheRecordsFolder(CmsJobs.careService("EPIC"), EpicRecords.class);
    }

    @Test
    public void vaLighthouseSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setVaClientInfo(new VaClientInfo("standin-va", "standin-va-secret", BuildConfig.VA_LIGHTHOUSE_REDIRECTOR, 3));
        // the user comes to the providers list from the Summary, which loads the lab report template
        Robolectric.buildActivity(Summary.class, new Intent(RuntimeEnvironment.getApplication(), Summary.class)
                .putExtra("userid", "ann")).setup();

        FhirJobs.importFrom(api, CmsJobs.careService("VA_LIGHTHOUSE"), VaRecords.class);

        // the Summary shows the ICD-10 problems, the referenced medications of the statements and orders (albuterol's
        // written on a completed lisinopril statement's effective date), the CVX immunizations and the allergies, one of
        // them (latex) with a note that has no time
        Summary summary = Robolectric.buildActivity(Summary.class, new Intent(RuntimeEnvironment.getApplication(), Summary.class)
                .putExtra("userid", "ann")).setup().get();
        FhirJobs.assertListed(summary, SummaryButton.RecordType.Conditions, "diabetes", "hypertension", "hyperlipidemia", "asthma");
        FhirJobs.assertListed(summary, SummaryButton.RecordType.Medications, "glucophage", "lisinopril", "atorvastatin", "albuterol");
        FhirJobs.assertListed(summary, SummaryButton.RecordType.Immunizations, "influenza", "covid");
        FhirJobs.assertListed(summary, SummaryButton.RecordType.Allergies, "penicillin", "cashew", "latex");
        // the atorvastatin order written on the metformin statement's effective date gives the metformin none of its instructions
        assertEquals("Take 1 tablet by mouth twice daily", api.getDataManager().getVaLighthouseDataManager().getDataWrapper()
                .getRecords().getMedications().stream().filter(m -> "860975".equals(m.getCode())).findFirst().get().getInstructions());
        // a lookup result for an allergy names that allergy and leaves the conditions' names as they are
        VaLighthouseDataRecords va = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords();
        VaLighthouseAllergy allergy = (VaLighthouseAllergy) va.getAllergies().get(0);
        String conditionName = va.getConditions().get(0).getName();
        ConditionCode looked = new ConditionCode(allergy.getHash());
        looked.setDisplayName("Looked-up name");
        new VaLighthouseParserAllergyIntolerance(null, api, null, null, null, null).updateConditions(Collections.singletonList(looked));
        assertEquals("Looked-up name", allergy.getSustanceOrDrug());
        assertEquals(conditionName, va.getConditions().get(0).getName());
    }

    /**
     * J32 + J33: the VA observations that Summary fetches after the import are stored; the profile opened again from
     * Profiles shows them: Lab Results opens the endocrine panel down to the HbA1c analyte, Vital Signs the blood
     * pressure, in red over the saved targets.
     */
    @Test
    public void vaObservationsShowInLabResultsAndVitalSignsOfTheReopenedProfile() throws Exception {
        HxServices.INSTANCE.setVaClientInfo(new VaClientInfo("standin-va", "standin-va-secret", BuildConfig.VA_LIGHTHOUSE_REDIRECTOR, 3));
        // the Summaries of earlier tests in this JVM stay registered in the process-wide LocalBroadcastManager
        // and would take the import's broadcast for their own profiles: this run's app starts with a fresh one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.buildActivity(Summary.class, new Intent(RuntimeEnvironment.getApplication(), Summary.class)
                .putExtra("userid", "ann")).setup();
        FhirJobs.importFrom(api, CmsJobs.careService("VA_LIGHTHOUSE"), VaRecords.class);
        File observations = new File(api.getFilesDir(), "ann/my_records/key_va_lighthouse_observations");
        CmsJobs.await(() -> {
            try {
                return observations.length() > 0 && DataStore.decrypt(api.getAesEncrypter(), observations).contains("4548-4");
            } catch (Exception notYet) {
                return false;
            }
        });
        api.getSharedPreferencesUtils().saveSelfEnteredBloodPressure("{\"systolic\":\"130\",\"diastolic\":\"85\"}");

        // the app starts again: Profiles → the profile → Summary
        api.resetAll();
        Profiles profiles = Robolectric.buildActivity(Profiles.class, new Intent()).setup().get();
        CmsJobs.await(() -> ((ViewGroup) profiles.findViewById(R.id.list_panel)).getChildCount() == 1);
        ((ViewGroup) profiles.findViewById(R.id.list_panel)).getChildAt(0).findViewById(R.id.picture_iv).performClick();
        Summary summary = Robolectric.buildActivity(Summary.class, next(profiles, Summary.class)).setup().get();

        // Lab Results → Endocrine Panel → the dated panel → the HbA1c plot → its readings
        PanelResults panel = openEndocrinePanel(summary);
        row(panel, 0).performClick();
        PanelDetails details = Robolectric.buildActivity(PanelDetails.class, next(panel, PanelDetails.class)).setup().get();
        assertTrue(CmsJobs.texts(layout(details)).toString(), CmsJobs.texts(layout(details)).contains("Hemoglobin A1c/Hemoglobin.total in Blood"));
        row(details, 0).findViewById(R.id.plot_button_container).performClick();
        AnalyteDetails analyte = Robolectric.buildActivity(AnalyteDetails.class, next(details, AnalyteDetails.class)).setup().get();
        List<String> readings = CmsJobs.texts(layout(analyte));
        assertTrue(readings.toString(), readings.toString().contains("6.8") && readings.toString().contains("7.2"));
        // Lab Results opened again from a new Summary: the panel whose count is unchanged is not marked new
        Summary again = Robolectric.buildActivity(Summary.class, new Intent(RuntimeEnvironment.getApplication(), Summary.class)
                .putExtra("userid", "ann")).setup().get();
        summaryButton(again, R.string.lab_results_title).performClick();
        LabResults labsAgain = Robolectric.buildActivity(LabResults.class, next(again, LabResults.class)).setup().get();
        assertEquals(View.VISIBLE, labsAgain.findViewById(R.id.endocrine_container).getVisibility());
        assertEquals(View.GONE, labsAgain.findViewById(R.id.new_icon_endocrine).getVisibility());

        // Vital Signs → the latest date → blood pressure 138/88, both over the targets 130/85
        summaryButton(summary, R.string.vital_signs).performClick();
        VitalSigns vitals = Robolectric.buildActivity(VitalSigns.class, next(summary, VitalSigns.class)).setup().get();
        row(vitals, 0).performClick();
        VitalSignsPanelDetails vitalDetails = Robolectric.buildActivity(VitalSignsPanelDetails.class, next(vitals, VitalSignsPanelDetails.class)).setup().get();
        View bp = null;
        RecyclerView list = layout(vitalDetails).findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (CmsJobs.texts(list.getChildAt(i)).contains("138")) bp = list.getChildAt(i);
        }
        assertNotNull(CmsJobs.texts(list).toString(), bp);
        assertTrue(CmsJobs.texts(bp).toString(), CmsJobs.texts(bp).contains("88"));
        int red = vitalDetails.getColor(R.color.solid_red);
        assertEquals(red, ((TextView) bp.findViewById(R.id.reading_tv)).getCurrentTextColor());
        assertEquals(red, ((TextView) bp.findViewById(R.id.reading2_tv)).getCurrentTextColor());
    }

    /** A VA token that the server refuses is refreshed at the token endpoint with the VA client that the app configured. */
    @Test
    public void vaLighthouseRefusedTokenIsRefreshedWithTheConfiguredClient() throws Exception {
        HxServices.INSTANCE.setVaClientInfo(new VaClientInfo("standin-va", "standin-va-secret", BuildConfig.VA_LIGHTHOUSE_REDIRECTOR, 3));
        CareService careService = CmsJobs.careService("VA_LIGHTHOUSE");
        HxServices.INSTANCE.getVaApi().setCareService(careService);
        Uri redirect = CmsJobs.browse(new Intent(Intent.ACTION_VIEW, HxServices.INSTANCE.getVaApi().createOauthIntentBuilder("s", "openid")));
        VaAuthInfo auth = new Gson().fromJson(HxServices.INSTANCE.getVaApi().getAuthFor(redirect).getSecond(), VaAuthInfo.class);
        auth.setAccessToken("refused");

        new AuthUtils(api).checkAndReAuth(auth, 401, careService);

        assertNotEquals("refused", auth.getAccessToken());
        assertNotNull(auth.getAccessToken());
    }

    /** Summary → Lab Results → Endocrine Panel: the panel's dated results. */
    private static PanelResults openEndocrinePanel(Summary summary) throws InterruptedException {
        summaryButton(summary, R.string.lab_results_title).performClick();
        LabResults labs = Robolectric.buildActivity(LabResults.class, next(summary, LabResults.class)).setup().get();
        labs.findViewById(R.id.endocrine_container).performClick();
        return Robolectric.buildActivity(PanelResults.class, next(labs, PanelResults.class)).setup().get();
    }

    /** The next intent the screen started for the given screen (the app's started intents are one queue: others are passed over). */
    private static Intent next(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        CmsJobs.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                && screen.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }

    private static View layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        return decor;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = layout(activity).findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The Summary's Lab Results or Vital Signs button (they carry their title, not a record type). */
    private static View summaryButton(Summary summary, int title) {
        ViewGroup container = layout(summary).findViewById(R.id.button_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (CmsJobs.texts(container.getChildAt(i)).contains(summary.getString(title))) return container.getChildAt(i);
        }
        throw new AssertionError("no button " + summary.getString(title));
    }

    /** CareSource answers the sign-in's code exchange 401 with a refresh token: the refreshed sign-in stores the records. */
    @Test
    public void careSourceSignInRefreshedAfterA401StoresTheRecords() throws Exception {
        HxServices.INSTANCE.setCareSourceClientInfo(new CareSourceClientInfo("standin-caresource-refused", BuildConfig.CARESOURCE_REDIRECTOR, null));

        FhirJobs.importFrom(api, CmsJobs.careService("CARE_SOURCE"), CareSourceRecords.class);

        FhirJobs.assertStored(api, "care_source_records.enc", "140", "E11.9", "I10");
    }

    /** UnitedHealthcare answers the sign-in's code exchange 401 with a refresh token: the refreshed sign-in stores the records. */
    @Test
    public void unitedHealthcareSignInRefreshedAfterA401StoresTheRecords() throws Exception {
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc-refused", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));

        FhirJobs.importFrom(api, CmsJobs.careService("UNITEDHEALTHCARE"), UnitedHealthCareRecords.class);

        String stored = FhirJobs.storedJson(api, "united_healthcare_records.enc");
        assertTrue(stored, stored.contains("\"id\":\"uhc-patient-1\""));
    }
}
