/*
 * Each test builds EOB claims as JSON strings and reads them into a Bundle through the Api's Gson.
 * It puts that bundle in the Medicare data wrapper, runs MedicareDataParser.parse(), and reads
 * MedicareRecords back from the same wrapper. parse() returns an ApiError, and the tests treat
 * null as success. Before each test, setUp starts StandIn, sets the user id, creates that user's
 * folders and registers the MEDICARE care service. claim() gives the base claim, and the other
 * tests build variants from it with string replacements.
 */
package com.valdanix.ibb.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.medicare.parsers.MedicareDataParser;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.MedicareRecords;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** J9: a downloaded Medicare EOB bundle is parsed by MedicareDataParser into records stored for the profile. */
@RunWith(RobolectricTestRunner.class)
public class MedicareImportJobTest {

    private Api api;
    /**
     * This collects every message the parser passes to updateProgress.
     */
    private final List<String> progress = new ArrayList<>();

    /**
     * Every other callback does nothing, and failures are checked through the value that parse()
     * returns.
     */
    private final MedicareActivityHelper.MedicareListener listener = new MedicareActivityHelper.MedicareListener() {
        @Override public void showProgress() {}
        @Override public void updateProgress(String progressMessage) { progress.add(progressMessage); }
        @Override public void cancelProgress() {}
        @Override public void cancelProgress(ApiError apiError) {}
        @Override public void onFailure(ApiError apiError) {}
        @Override public void onCmsResponseUserDeniedApp(ApiError apiError) {}
        @Override public void onDataRetrieved() {}
    };

    /** One claim with a primary provider, one ICD-10 diagnosis and one line at the given place of service. */
    static String claim(String id, String status, String date, String icd10, String placeOfService) {
        // The claim has a primary care-team provider with NPI 1234567893, one diagnosis and one
        // item of sequence 1 with HCPCS 99213. The same date is used for the billable and serviced
        // periods.
        return "{\"resource\":{\"resourceType\":\"ExplanationOfBenefit\",\"id\":\"" + id + "\",\"status\":\"" + status + "\","
                + "\"billablePeriod\":{\"start\":\"" + date + "\",\"end\":\"" + date + "\"},"
                + "\"careTeam\":[{\"sequence\":1,\"provider\":{\"identifier\":{\"system\":\"http://hl7.org/fhir/sid/us-npi\",\"value\":\"1234567893\"}},"
                + "\"role\":{\"coding\":[{\"system\":\"http://hl7.org/fhir/claimcareteamrole\",\"code\":\"primary\"}]}}],"
                + "\"diagnosis\":[{\"sequence\":1,\"diagnosisCodeableConcept\":{\"coding\":[{\"system\":\"http://hl7.org/fhir/sid/icd-10\",\"code\":\"" + icd10 + "\"}]}}],"
                + "\"item\":[{\"sequence\":1,\"servicedPeriod\":{\"start\":\"" + date + "\",\"end\":\"" + date + "\"},"
                + "\"locationCodeableConcept\":{\"coding\":[{\"system\":\"https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd\",\"code\":\"" + placeOfService + "\"}]},"
                + "\"service\":{\"coding\":[{\"system\":\"https://bluebutton.cms.gov/resources/codesystem/hcpcs\",\"code\":\"99213\"}]}}]}}";
    }

    private Bundle bundle(String... claims) {
        // The claims are joined with commas into a bundle with id b1, and the Api's own Gson maps
        // the JSON onto the Bundle model.
        return api.getGson().fromJson("{\"resourceType\":\"Bundle\",\"id\":\"b1\",\"entry\":[" + String.join(",", claims) + "]}", Bundle.class);
    }

    /**
     * This is static so other test classes can set up a profile the same way.
     */
    static Api profileApi(String userid) throws Exception {
        StandIn.start();
        // The Api comes from the application object, so the parser and this test share it.
        Api api = ((TheApplication) RuntimeEnvironment.getApplication()).getApi();
        api.setUserId(userid);
        // This creates the user's folders under the files dir; the write-failure test deletes them
        // again.
        new Utils().checkForFileDirs(api.getFilesDir(), userid);
        // Registers the care service under the source id MEDICARE, with the base, authorize and
        // token URLs.
        api.getSourceIdCareServicesMap().put("MEDICARE", new CareService("Medicare", "MEDICARE", null, null,
                "https://api.bluebutton.cms.gov/v1/fhir/", "https://api.bluebutton.cms.gov/v1/o/authorize/",
                "https://api.bluebutton.cms.gov/v1/o/token/", null, true, "Medicare", "medicare-1"));
        return api;
    }

    /**
     * A set, so the assertion ignores order and duplicate codes.
     */
    private static Set<String> codes(List<Condition> conditions) {
        Set<String> codes = new HashSet<>();
        for (Condition c : conditions) codes.add(c.getCode());
        return codes;
    }

    /**
     * A list, so the assertion checks both order and count.
     */
    private static List<String> claims(List<OutpatientVisit> visits) {
        List<String> ids = new ArrayList<>();
        for (OutpatientVisit v : visits) ids.add(v.getClaimNumber());
        return ids;
    }

    static void assertNoError(ApiError error) {
        // Reports the error's code and message, so a failing test shows why the parse failed.
        if (error != null) throw new AssertionError("ApiError " + error.getCode() + ": " + error.getMessage());
    }

    @Before
    public void setUp() throws Exception {
        api = profileApi("jane");
    }

    @Test
    public void cancelledClaimsUnknownCodesAndNonVisitPlacesGiveNoRecords() throws Exception {
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(
                claim("carrier--601", "cancelled", "2022-02-10", "E11.9", "11"),
                claim("carrier--602", "active", "2022-04-01", "Z99.99", "11"),
                claim("carrier--603", "active", "2022-05-01", "J45.909", "81"))));

        assertNoError(new MedicareDataParser(api, listener).parse());

        // Claim 601 is skipped whole. Claim 602 loses its unknown Z99.99 code but keeps its visit
        // at place 11. Claim 603 keeps J45.909 but makes no visit at place 81. That gives
        // conditions {J45.909} and visits [carrier--602].
        MedicareRecords records = api.getDataManager().getMedicareManager().getDataWrapper().getRecords();
        // the cancelled claim is skipped, a code the look-up does not know is dropped
        assertEquals(new HashSet<>(Arrays.asList("J45.909")), codes(records.getConditions()));
        // place of service 81 (laboratory) makes no outpatient visit, 11 (office) does
        assertEquals(Arrays.asList("carrier--602"), claims(records.getOutpatientVisitsList()));
    }

    @Test
    public void recordsThatCannotBeWrittenGiveAnError() throws Exception {
        // One valid claim, so there is a record to write.
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(
                claim("carrier--607", "active", "2022-05-01", "J45.909", "11"))));
        // the profile's folder is gone, so the records file cannot be written
        new Utils().deleteUserIdFiles(RuntimeEnvironment.getApplication(), "jane");

        // The failure comes back as a returned ApiError; an exception thrown here would fail the
        // test.
        assertNotNull(new MedicareDataParser(api, listener).parse());
    }

    @Test
    public void icd10AllergyDiagnosisGivesAnAllergy() throws Exception {
        // Z88.0, allergy status to penicillin
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(
                claim("carrier--606", "active", "2022-05-01", "Z880", "11"))));

        assertNoError(new MedicareDataParser(api, listener).parse());

        List<MedicareAllergy> allergies = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getAllergies();
        assertEquals(1, allergies.size());
        // The allergy's code holds the description text, not the ICD-10 code.
        assertEquals("Allergy status to penicillin", allergies.get(0).getCode());
    }

    @Test
    public void prescriptionTakesItsDaysSupplyFromTheExtension() throws Exception {
        // a Part D event: 60 tablets of lisinopril for 30 days
        String pde = claim("pde--605", "active", "2022-03-15", "I10", "01")
                .replace("\"status\"", "\"type\":{\"coding\":[{\"code\":\"PDE\"}]},\"status\"")
                .replace("\"service\":{\"coding\":[{\"system\":\"https://bluebutton.cms.gov/resources/codesystem/hcpcs\",\"code\":\"99213\"}]}",
                        "\"quantity\":{\"value\":60},\"extension\":[{\"url\":\"https://bluebutton.cms.gov/resources/variables/days_suply_num\","
                        + "\"valueQuantity\":{\"value\":30}}],\"service\":{\"coding\":[{\"system\":\"http://hl7.org/fhir/sid/ndc\",\"code\":\"00093-7146-56\"}]}");
        // The type PDE, the quantity, the days-supply extension and the NDC service are all added
        // to the base claim by the replacements above.
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(pde)));

        assertNoError(new MedicareDataParser(api, listener).parse());

        MedicareMedication medication = (MedicareMedication) api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedications().get(0);
        // The value is 30 from the extension, not the quantity of 60. It is boxed as
        // Double.valueOf(30) so that equals compares a Double with a Double.
        assertEquals(Double.valueOf(30), medication.getDaysSupply());
    }

    @Test
    public void imagingStudyKeepsItsFieldsThroughAParcel() throws Exception {
        // a chest x-ray line (HCPCS 71045) makes an imaging study, which a dialog receives as a parcelled argument
        String xray = imagingClaim("carrier--604", "2022-06-01", "71045");
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(xray)));

        assertNoError(new MedicareDataParser(api, listener).parse());

        ImagingStudy study = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImagingStudyList().get(0);
        // This is a round trip through a Parcel, as a dialog argument would take.
        Parcel parcel = Parcel.obtain();
        study.writeToParcel(parcel, 0);
        // The position goes back to 0, or reading would start after the written data.
        parcel.setDataPosition(0);
        ImagingStudy copy = (ImagingStudy) ImagingStudy.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The NPI comes from the claim's care team and must survive the parcel.
        assertEquals("1234567893", copy.getProviderNpi());
        // Whole-object equality, so every field that equals compares must survive the round trip.
        assertEquals(study, copy);
    }

    @Test
    public void levelIIImagingCodeGivesAnImagingStudy() throws Exception {
        // a screening mammography line coded with the alphanumeric level II code G0202
        String mammography = imagingClaim("carrier--608", "2022-07-01", "G0202");
        api.getDataManager().getMedicareManager().getDataWrapper().setBundleList(Arrays.asList(bundle(mammography)));

        assertNoError(new MedicareDataParser(api, listener).parse());

        List<ImagingStudy> studies = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImagingStudyList();
        assertEquals(1, studies.size());
        // The level II code is kept as the study's CPT code as it stands.
        assertEquals("G0202", studies.get(0).getCptCode());
        // The claim number is the claim's id.
        assertEquals("carrier--608", studies.get(0).getClaimNumber());
    }

    /** A carrier claim whose one line is typed as diagnostic radiology (service type 4) and coded with the given HCPCS code. */
    private static String imagingClaim(String claimNumber, String date, String hcpcs) {
        // Adds a category with service type 4 at the start of the item and swaps HCPCS 99213 for
        // the given code; the diagnosis stays J45.909 and the place of service stays 11.
        return claim(claimNumber, "active", date, "J45.909", "11")
                .replace("\"item\":[{\"sequence\":1,", "\"item\":[{\"sequence\":1,\"category\":{\"coding\":[{\"system\":"
                        + "\"https://bluebutton.cms.gov/resources/variables/line_cms_type_srvc_cd\",\"code\":\"4\"}]},")
                .replace("\"99213\"", "\"" + hcpcs + "\"");
    }
}
