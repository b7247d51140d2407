/*
 * Builds ER visit records by matching each claim resource against carrier claims in the bundle
 * list. For each resource it creates an ErVisit from the billable period, facility, provider and
 * diagnoses. It then scans every non-cancelled entry whose id starts with "carrier-" for lines
 * with an ER place-of-service code. A line whose carrier billable period lies within the visit's
 * period adds its HCPCS services through addServicesForItem. Visits with at least one such match
 * go to the shared ER visit list. Carrier claims that had an ER line but fit no visit are
 * afterwards passed to parseForErVisitOrphans.
 */
package com.valdanix.ibb.medicare.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Entry;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserErVisits {
    private MedicareParserUtils medicareParserUtils;
    private Api api;
    /**
     * Caller-owned set that collects facility and provider NPIs for later lookup.
     */
    private Set<String> npiCodesRequiringLookup;
    /**
     * Caller-owned list passed to the diagnosis helpers for each visit and service.
     */
    private List<CodeLookup> conditionsRequiringLookup;
    private Utils utils;
    private static final String ER_PLACE_OF_SERVICE_20 = "20";
    private static final String ER_PLACE_OF_SERVICE_23 = "23";
    private static final String TAG = "MedicareParserErVisits";
    private boolean dev;

    public MedicareParserErVisits(Api api, MedicareParserUtils medicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.medicareParserUtils = medicareParserUtils;
        this.api = api;
        this.utils = utils;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }




    /**
     * Matching relies on ErVisit.equals; indexOf picks the first equal existing visit. Both lists
     * are changed in place, and removal waits until after the loop to avoid
     * ConcurrentModificationException.
     */
    public void updateAnnotations(List<ErVisit> erVisits, List<ErVisit> existingErVisits) {
        /*
            Carry annotations over to matching existing records; drop records without an existing match.
             */
        List<ErVisit> removeList = new ArrayList<>();
        for (ErVisit j : erVisits) {
            if (existingErVisits.contains(j)) {
                //We have the record and some annotations need to be carried over
                ErVisit foundErVisit = existingErVisits.get(existingErVisits.indexOf(j));
                foundErVisit.copyAnnotatedFieldsOnlyFrom(j);
            } else {
                // No existing match, so it gets dropped
                removeList.add(j);
            }
        }
        if (removeList.size() > 0) erVisits.removeAll(removeList);
    }


    /**
     * Every resource needs an id and billable start and end dates in yyyy-MM-dd form. The same
     * holds for each matching carrier claim. A parse failure throws and is rethrown as
     * HxException.UNKNOWN, ending the run, while visits already appended remain in the shared
     * list.
     */
    public void parse(List<Resource> resourceList, List<Bundle> bundleList) throws HxException {

        try {
            // Ids of carrier claims that fell within at least one visit's period.
            List<String> matchedBundleIds = new ArrayList<>();
            // Despite the name, this collects every carrier claim id that has an ER line, matched
            // or not. Subtracting matchedBundleIds at the end leaves the orphans.
            List<String> claimWithNoMatches = new ArrayList<>();
            // Ids of the resources seen, each kept once.
            List<String> claimNumbers = new ArrayList<>();
            List<String> orphanBundleIds = new ArrayList<>();
            // A date-only pattern: Joda's parseDateTime throws on values that carry a time part or
            // use another layout.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");

            for (Resource j : resourceList) {
                if (j.id.equals("inpatient-4888095098")) {
                    Log.d(TAG, "found");
                }
                if (!claimNumbers.contains(j.id)) {
                    claimNumbers.add(j.id);
                }
                String providerNpi;
                String facilityNpi;

                // The visit's billable bounds, against which each carrier claim is tested.
                DateTime rBillableStart = fmt.parseDateTime(j.billablePeriod.start);
                DateTime rBillableEnd = fmt.parseDateTime(j.billablePeriod.end);
                ErVisit erVisit = new ErVisit();
                erVisit.setBillablePeriod(j.billablePeriod);

                erVisit.setClaimNumber(j.id);
                erVisit.setType(Api.ModelType.MEDICARE);
                erVisit.setSource(Api.ModelType.MEDICARE.name());
                facilityNpi = medicareParserUtils.getFacility(j);
                if (!TextUtils.isEmpty(facilityNpi)) {
                    npiCodesRequiringLookup.add(facilityNpi);
                    erVisit.setFacilityNpi(facilityNpi);
                }
                erVisit.setPrincipalDiagnosis(medicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, j));
                erVisit.setAdmittingDiagnosis(medicareParserUtils.getAdmittingDiagnosis(conditionsRequiringLookup, j));
                // Set once any carrier line is attached; it decides whether the visit is kept.
                boolean matchExists = false;
                providerNpi = medicareParserUtils.getProviderNpi(j);
                if (providerNpi != null) {
                    erVisit.setProviderNpi(providerNpi);
                    npiCodesRequiringLookup.add(providerNpi);
                }

                // Every visit rescans all bundles, so the work grows with visits times bundle
                // entries times lines times codings.
                for (Bundle b : bundleList) {
                    Log.d(TAG, "bundle=" + b.id);
                    // b.entry is iterated without a null check, so each bundle must carry an entry
                    // list.
                    for (Entry entry : b.entry) {
                        if (entry.resource == null || entry.resource.id == null) {
                            continue;
                        }
                        Log.d(TAG, "entry=" + entry.resource.id);
                        // indexOf equal to 0 means the id starts with "carrier-"; all other claim
                        // types are skipped.
                        if (!(entry.resource.id.indexOf("carrier-") == 0)) {
                            continue;
                        }

                        if (entry.resource.status != null && entry.resource.status.equals("cancelled")) {
                            continue;
                        }
                        if (entry.resource.item == null) {
                            continue;
                        }

                        for (Item i : entry.resource.item) {
                            {
                                if (i.locationCodeableConcept == null || i.locationCodeableConcept.coding == null) {
                                    continue;
                                }


                                for (Coding coding : i.locationCodeableConcept.coding) {
                                    if (coding.getSystem() == null || coding.getCode() == null) {
                                        continue;
                                    }
                                    Log.d(TAG, "coding=" + coding.getSystem());
                                    Log.d(TAG, "coding=" + coding.getCode());
                                    // A coding passes when its system is the place-of-service
                                    // system and its code equals ER_PLACE_OF_SERVICE_20, or when
                                    // its code equals ER_PLACE_OF_SERVICE_23 under any system. For
                                    // example, code 23 under another system passes, but code 20
                                    // under another system is skipped.
                                    if (!(coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") && coding.getCode().equals(ER_PLACE_OF_SERVICE_20))) {
                                        if (!(coding.getCode().equals(ER_PLACE_OF_SERVICE_23))) continue;
                                    }
                                    // Recorded before the date test, so an ER carrier claim that
                                    // fits no visit's period ends up an orphan.
                                    if (!claimWithNoMatches.contains(entry.resource.id)) {
                                        claimWithNoMatches.add(entry.resource.id);
                                    }
                                    DateTime cBillableStart = fmt.parseDateTime(entry.resource.billablePeriod.start);
                                    DateTime cBillableEnd = fmt.parseDateTime(entry.resource.billablePeriod.end);
                                    // carrier billable period must lie within the visit's billable period
                                    if ((cBillableStart.isEqual(rBillableStart) || cBillableStart.isAfter(rBillableStart)) && (cBillableEnd.isEqual(rBillableEnd) || cBillableEnd.isBefore(rBillableEnd))) {

                                        // A carrier line that fits several visits' periods is
                                        // added to each of them.
                                        addServicesForItem(conditionsRequiringLookup, erVisit, entry.resource, i);
                                        matchExists = true;
                                        if (!matchedBundleIds.contains(entry.resource.id)) {
                                            matchedBundleIds.add(entry.resource.id);
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
                Log.d(TAG, "testing boolean");

                if (matchExists) {
                    // Only visits with at least one matching carrier line reach the shared list.
                    api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getErVisits()
                            .add(erVisit);
                }

            }
            // Worked out over all resources, so a carrier claim matched by any visit is not an
            // orphan.
            claimWithNoMatches.removeAll(matchedBundleIds);
            for (String i : claimWithNoMatches) {
                orphanBundleIds.add(i);
            }

            if (orphanBundleIds.size() > 0) {
                // The orphan pass reads the data manager's bundle list, not the bundleList
                // argument.
                medicareParserUtils.parseForErVisitOrphans(api.getDataManager().getMedicareManager().getDataWrapper().getBundleList(), orphanBundleIds, conditionsRequiringLookup, npiCodesRequiringLookup);
            }
        } catch (Exception e) {
            Log.d(TAG, "e=" + e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }

    /**
     * For each HCPCS coding on the carrier line, looks the code up and, if conditionInvalid
     * rejects it, skips it. Otherwise it adds an ErVisitService under the visit's ServiceProvider
     * for the carrier claim's NPI, creating that provider when none is equal to one built from the
     * NPI.
     */
    private void addServicesForItem(List<CodeLookup> conditions, ErVisit erVisit, Resource j, Item i) {
        if (i.service == null || i.service.coding == null) {
            return;
        }

        for (Coding coding : i.service.coding) {
            // Codings without a system are skipped.
            if (coding.getSystem() != null && coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")
                    && coding.getCode() != null) {
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());

                // The NPI comes from the carrier claim j, so services are grouped by the carrier
                // provider, not the visit's provider.
                String providerNpi = medicareParserUtils.getProviderNpi(j);
                if (!medicareParserUtils.conditionInvalid(conditionsProcedures)) {
                    if (erVisit.getServiceProviders().contains(new ServiceProvider(providerNpi))) {
                        // Lookup depends on ServiceProvider equality with an instance built from
                        // the NPI alone.
                        int providerIndex = erVisit.getServiceProviders().indexOf(new ServiceProvider(providerNpi));
                        ErVisitService erVisitService = new ErVisitService();
                        ServiceDiagnosis serviceDiagnosis = new ServiceDiagnosis();
                        serviceDiagnosis.setPrincipalDiagnosis(medicareParserUtils.getPrincipalDiagnosis(conditions, j));
                        serviceDiagnosis.setOtherDiagnosis(medicareParserUtils.getOtherDiagnosis(conditions, j));
                        erVisitService.setService(conditionsProcedures.getDisplayText());
                        erVisitService.setClaimNumber(j.id);
                        erVisitService.setServicePeriod(i.servicedPeriod);
                        erVisitService.setServiceCode(coding.getCode());
                        erVisitService.setStandard(conditionsProcedures.getStandard());
                        erVisit.getServiceProviders().get(providerIndex).getErVisitServices().add(erVisitService);

                        erVisit.getServiceProviders().get(providerIndex).setProviderNpi(providerNpi);
                        // Replaces the provider's diagnosis, so it reflects the last carrier claim
                        // whose service was added.
                        erVisit.getServiceProviders().get(providerIndex).setServiceDiagnosis(serviceDiagnosis);
                    } else {
                        // First service for this NPI in the visit: the provider entry is built,
                        // filled and appended.
                        ServiceProvider serviceProvider = new ServiceProvider();
                        ErVisitService erVisitService = new ErVisitService();
                        ServiceDiagnosis serviceDiagnosis = new ServiceDiagnosis();
                        serviceDiagnosis.setPrincipalDiagnosis(medicareParserUtils.getPrincipalDiagnosis(conditions, j));
                        serviceDiagnosis.setOtherDiagnosis(medicareParserUtils.getOtherDiagnosis(conditions, j));
                        erVisitService.setService(conditionsProcedures.getDisplayText());
                        erVisitService.setClaimNumber(j.id);
                        erVisitService.setServicePeriod(i.servicedPeriod);
                        erVisitService.setServiceCode(coding.getCode());
                        erVisitService.setStandard(conditionsProcedures.getStandard());
                        serviceProvider.getErVisitServices().add(erVisitService);

                        serviceProvider.setProviderNpi(providerNpi);
                        serviceProvider.setServiceDiagnosis(serviceDiagnosis);
                        erVisit.getServiceProviders().add(serviceProvider);
                    }
                }
            }
        }

    }

}
