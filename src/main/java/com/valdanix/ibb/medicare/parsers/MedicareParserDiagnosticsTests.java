/*
 * Turns one claim resource into diagnostic-test records and appends them to the shared Medicare
 * record list. parse skips cancelled claims, then makes a record for each care-team qualification
 * coding that matches PROVIDER_SPECIALTY. It then makes a record for each claim line whose
 * place-of-service coding matches PLACE_OF_SERVICE_INDEPENDENT_LABORATORY, skipping claims the
 * first pass already added. Both passes keep a record only when the conditions API finds its HCPCS
 * code and it is not a procedure marked "no-display". Provider NPIs go into the caller's
 * npiCodesRequiringLookup set, and diagnosis lookups use the caller's conditionsRequiringLookup
 * list. updateAnnotations reconciles a newly parsed list against existing records.
 */
package com.valdanix.ibb.medicare.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserDiagnosticsTests {
    private static final String TAG = "MedicareParserDiagnosticsTests";
    /**
     * Shared helper that pulls HCPCS codes, NPIs and diagnoses out of a claim resource.
     */
    private MedicareParserUtils mMedicareParserUtils;
    private Api api;
    /**
     * Owned by the caller and filled as a side effect of parsing, so the caller can resolve every
     * NPI seen; being a set, repeated NPIs collapse to one entry.
     */
    private Set<String> npiCodesRequiringLookup;
    private Utils utils;
    private boolean dev;
    /**
     * Caller-owned list passed to getPrincipalDiagnosis for each record built.
     */
    private List<CodeLookup> conditionsRequiringLookup;
    /**
     * Compared with String.equals against the coding code, so only the exact same string matches;
     * a padded or reformatted code would not.
     */
    private static final String PLACE_OF_SERVICE_INDEPENDENT_LABORATORY = "81";
    private static final String PROVIDER_SPECIALTY = "69";


    public MedicareParserDiagnosticsTests(Api api,
                                          MedicareParserUtils mMedicareParserUtils,
                                          Set<String> npiCodesRequiringLookup,
                                          Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
        dev = false;
    }

    /**
     * Walks the claim lines in order and stops at the first one for which getHcpcsValue returns
     * non-null. That line supplies the test code and serviced period; the NPI comes from the claim
     * as a whole. It returns null, leaving diagnosticTest without a test, when no line yields a
     * code.
     */
    private String getHcpcs(DiagnosticTest diagnosticTest, Resource resource) {
        String hcpcs = null;
        // resource.item must be non-null here; parse checks it before the call.
        for (Item i : resource.item) {
            hcpcs = mMedicareParserUtils.getHcpcsValue(resource, i);
            if (hcpcs != null) {
                diagnosticTest.setTest(hcpcs);
                String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                if (providerNpi != null) {
                    // Unlike the caller, this branch skips only a null NPI, so an empty string is
                    // still added.
                    npiCodesRequiringLookup.add(providerNpi);
                    diagnosticTest.setProviderNpi(providerNpi);
                }
                diagnosticTest.setSource(Constants.SOURCE_MEDICARE);
                diagnosticTest.setServicedPeriod(i.servicedPeriod);
                // Only the first coded line is used, so a claim with three coded lines still gives
                // one test here.
                break;
            }
        }
        return hcpcs;
    }


    /**
     * Any exception inside, including failures from the conditions API, is rethrown as
     * HxException.UNKNOWN. Records appended before the failure stay in the shared list.
     */
    public void parse(Resource resource) throws HxException {

        ArrayList<String> claimNumbers;

        try {

            // A null status counts as not cancelled.
            if (resource.status!=null&&resource.status.equals("cancelled")){
                return;
            }
            // Holds the claim ids added by the specialty pass, so that the place-of-service pass
            // below can skip them.
            claimNumbers = new ArrayList<String>();
            if (resource.careTeam != null) {
                for (CareTeam careTeam : resource.careTeam) {
                    if (careTeam.qualification != null  && careTeam.qualification.coding != null) {
                        for (Coding coding : careTeam.qualification.coding) {
                            if (coding.getSystem() != null && coding.getCode() != null) {
                                // Each matching coding builds its own record, so two matching
                                // care-team entries produce two records for the same claim.
                                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/prvdr_spclty") && coding.getCode().equals(PROVIDER_SPECIALTY)) {
                                    DiagnosticTest diagnosticTest = new DiagnosticTest();

                                    diagnosticTest.setClaimNumber(resource.id);
                                    diagnosticTest.setSource(Constants.SOURCE_MEDICARE);
                                    PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
                                    String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                                    // The claim's NPI is stored here as the facility NPI; getHcpcs
                                    // later stores the same value as the provider NPI.
                                    if (!TextUtils.isEmpty(providerNpi)) {
                                        npiCodesRequiringLookup.add(providerNpi);
                                        diagnosticTest.setFacilityNpi(providerNpi);
                                    }
                                    // The reason for the test is filled only when the principal
                                    // diagnosis carries a code.
                                    if (principalDiagnosis.getCode() != null) {
                                        diagnosticTest.setReasonForTest(principalDiagnosis.getDiagnosis());
                                    }
                                    diagnosticTest.setType(Api.ModelType.MEDICARE);

                                    // getHcpcs is only called when the claim has lines, which
                                    // meets its precondition.
                                    String hcpcs = resource.item != null ? getHcpcs(diagnosticTest, resource) : null;
                                    if (hcpcs != null) {
                                        ConditionsProcedures conditionsProcedures = null;
                                        conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(hcpcs);
                                        // A record is kept when the code is found and is either
                                        // not a procedure or not "no-display". For example, a
                                        // found procedure with display type "no-display" is
                                        // rejected, while a found non-procedure with "no-display"
                                        // is kept.
                                        if (conditionsProcedures != null && conditionsProcedures.getFound() && (!conditionsProcedures.getApiType().equals("procedure") || !conditionsProcedures.getDisplayType().equals("no-display"))) {
                                            //found as code or found as procedure, not no-display
                                            Log.d("test", diagnosticTest.getTest());
                                            // These logs tolerate a serviced period without a
                                            // start or an end.
                                            Log.d("test", String.valueOf(diagnosticTest.getServicedPeriod().start));
                                            Log.d("test", String.valueOf(diagnosticTest.getServicedPeriod().end));
                                            Log.d("test", diagnosticTest.getClaimNumber());
                                            Log.d("test", "added diagnosticTest.getClaimNumber()=" + diagnosticTest.getClaimNumber());
                                            // Lets the place-of-service pass skip this claim.
                                            claimNumbers.add(resource.id);
                                            // Appended straight to the shared list; this method
                                            // does not check for duplicates.
                                            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getDiagnosticTestList().add(diagnosticTest);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // independent laboratory place of service on the claim lines
            String hcpcs = null;
            // Second pass: a claim can qualify through the place of service on its lines even when
            // no care-team specialty matched.
            if (resource.item != null) {

                for (Item i : resource.item) {
                    if (i.locationCodeableConcept != null  && i.locationCodeableConcept.coding != null) {
                        for (Coding coding : i.locationCodeableConcept.coding) {
                            if (coding.getSystem() != null && coding.getCode() != null) {
                                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") && coding.getCode().equals(PLACE_OF_SERVICE_INDEPENDENT_LABORATORY)
                                ) {
                                    // The code comes from this matching line and is looked up
                                    // before any null check.
                                    hcpcs = mMedicareParserUtils.getHcpcsValue(resource, i);
                                    ConditionsProcedures conditionsProcedures = null;
                                    conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(hcpcs);

                                    if (conditionsProcedures != null && conditionsProcedures.getFound() && (!conditionsProcedures.getApiType().equals("procedure") || !conditionsProcedures.getDisplayType().equals("no-display"))) {
                                        //found as code or found as procedure, not no-display

                                        // see if we added on spclty
                                        if (claimNumbers.contains(resource.id)) {
                                            Log.d("test", "already added resource.id=" + resource.id);
                                            continue;
                                        }

                                        DiagnosticTest diagnosticTest = new DiagnosticTest();

                                        diagnosticTest.setClaimNumber(resource.id);
                                        diagnosticTest.setSource(Constants.SOURCE_MEDICARE);
                                        PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);

                                        if (principalDiagnosis.getCode() != null) {
                                            diagnosticTest.setReasonForTest(principalDiagnosis.getDiagnosis());
                                        }
                                        if (hcpcs != null) {
                                            diagnosticTest.setTest(hcpcs);
                                        }
                                        String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                                        if (providerNpi != null) {
                                            npiCodesRequiringLookup.add(providerNpi);
                                            diagnosticTest.setProviderNpi(providerNpi);
                                        }
                                        diagnosticTest.setSource(Constants.SOURCE_MEDICARE);
                                        // Here the serviced period comes from the matching line
                                        // itself, not from the first line that has a code as in
                                        // getHcpcs.
                                        diagnosticTest.setServicedPeriod(i.servicedPeriod);
                                        Log.d("test", String.valueOf(diagnosticTest.getTest()));
                                        Log.d("test", String.valueOf(diagnosticTest.getServicedPeriod().start));
                                        Log.d("test", String.valueOf(diagnosticTest.getServicedPeriod().end));
                                        Log.d("test", diagnosticTest.getClaimNumber());
                                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getDiagnosticTestList().add(diagnosticTest);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "e=" + e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Matching relies on DiagnosticTest.equals. Annotated fields are copied from each new record
     * onto its equal existing record, and new records with no equal existing record are removed
     * from diagnosticTests. Both lists are changed in place.
     */
    public void updateAnnotations(List<DiagnosticTest> diagnosticTests, List<DiagnosticTest> existingDiagnosticTests) {
        /*
            Carry annotations over to matching existing records; drop records without an existing match.
             */
        List<DiagnosticTest> removeList = new ArrayList<>();
        for (DiagnosticTest j : diagnosticTests) {
            if (existingDiagnosticTests.contains(j)) {
                // indexOf returns the first equal element, so only that one existing record is
                // updated when duplicates exist.
                DiagnosticTest foundDiagnosticTest = existingDiagnosticTests.get(existingDiagnosticTests.indexOf(j));
                foundDiagnosticTest.copyAnnotatedFieldsOnlyFrom(j);
            } else {
                removeList.add(j);
            }
        }
        // Removal is deferred until after the loop, because removing inside the for-each would
        // throw ConcurrentModificationException. removeAll drops every element equal to a listed
        // one.
        if (removeList.size() > 0) {
            diagnosticTests.removeAll(removeList);
        }
    }

}
