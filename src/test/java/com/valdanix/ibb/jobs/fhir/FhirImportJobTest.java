package com.valdanix.ibb.jobs.fhir;

import static org.junit.Assert.assertTrue;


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
import com.valdanix.ibb.refresh.authorize.united_health_care.UnitedHealthCareRecords;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;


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
        api = FhirJobs.profile("ann");
    }

    @Test
    public void unitedHealthcareSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        CareService careService = FhirJobs.careService("UNITEDHEALTHCARE");

        FhirJobs.importFrom(api, careService, UnitedHealthCareRecords.class);

        // the member and the provider of the member's claims
        String stored = FhirJobs.storedJson(api, "united_healthcare_records.enc");
        assertTrue(stored, stored.contains("\"id\":\"uhc-patient-1\"") && stored.contains("\"npiCode\":\"1234567893\""));
        assertTrue(api.getSharedPreferencesUtils().getLastUpdatedList().containsKey(careService.getId()));
    }

    @Test
    public void careSourceSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setCareSourceClientInfo(new CareSourceClientInfo("standin-caresource", BuildConfig.CARESOURCE_REDIRECTOR, null));
        CareService careService = FhirJobs.careService("CARE_SOURCE");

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
    public void epicSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setEpicClientInfo(new EpicClientInfo("standin-epic", null, BuildConfig.EPIC_SCOPE, BuildConfig.EPIC_REDIRECT_URI));
        CareService careService = FhirJobs.careService("EPIC");
        // another provider's observations are held when the Epic download starts
        HxServices.INSTANCE.setUnitedHealthcareClientInfo(new UnitedHealthcareClientInfo("standin-uhc", "standin-uhc-secret",
                BuildConfig.UNITEDHEALTHCARE_REDIRECTOR, null, 50));
        FhirJobs.importFrom(api, FhirJobs.careService("UNITEDHEALTHCARE"), UnitedHealthCareRecords.class);

        FhirJobs.importFrom(api, careService, EpicRecords.class);

        // the SNOMED problems and the CVX immunizations of the chart
        FhirJobs.assertStored(api, "epic_records.enc", "44054006", "38341003", "140", "208");
        // the profile opens again, its stored observations read back
        CmsJobs.reopenFromProfiles();
    }

    @Test
    public void vaLighthouseSignInDownloadsAndStoresTheRecords() throws Exception {
        HxServices.INSTANCE.setVaClientInfo(new VaClientInfo("standin-va", "standin-va-secret", BuildConfig.VA_LIGHTHOUSE_REDIRECTOR, 3));
        // the user comes to the providers list from the Summary, which loads the lab report template
        Robolectric.buildActivity(Summary.class, new Intent(RuntimeEnvironment.getApplication(), Summary.class)
                .putExtra("userid", "ann")).setup();

        FhirJobs.importFrom(api, FhirJobs.careService("VA_LIGHTHOUSE"), VaRecords.class);

        // the CVX immunizations (the app services' condition table knows no SNOMED problem, so the look-up drops them)
        FhirJobs.assertStored(api, "va_lighthouse_records.enc", "140", "208");
    }
}
