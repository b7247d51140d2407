/*
 * Turns claim resources into OutpatientVisit records and appends them to the outpatient visits
 * list held by the api's medicare data manager. An id starting with "outpatient-" gives one visit
 * per claim, built from every item. An id containing "carrier-" gives a visit only when some
 * item's place-of-service coding is in the code list, and its services come only from those
 * matching items. Both paths add provider and facility NPIs to the set the caller passes in, and
 * take services from HCPCS codings looked up through the conditions api. updateAnnotations later
 * reconciles fresh visits with stored ones.
 */
package com.valdanix.ibb.medicare.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.OutpatientVisitsService;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Medicare twin of hp.parsers.MedicareParserOutpatientVisits, over the CMS eob claim model.
 * Builds outpatient visit records from outpatient claims, and from carrier claims whose line
 * place-of-service code is in the list below.
 */
public class MedicareParserOutpatientVisits {
    private static final String TAG = "MedicareParserOutpatientVisits";
    /**
     * Place-of-service codes accepted on carrier claim lines. They are compared as exact strings,
     * so the leading zero of the two-digit form matters.
     */
    private List<String> outpatientVisitCodeList;
    private Utils utils;
    private Api api;
    /**
     * Supplied by the caller and only ever added to here; as a Set it holds each NPI once, however
     * many claims name it.
     */
    private Set<String> npiCodesRequiringLookup;

    private MedicareParserUtils mMedicareParserUtils;
    /**
     * When true, addHcpcsChildren appends a text message to outpatientVisitsLogger for each
     * rejected HCPCS code.
     */
    private boolean dev;
    private List<String> outpatientVisitsLogger;
    /**
     * Passed to getPrincipalDiagnosis with every claim, in both the outpatient and carrier paths.
     */
    private List<CodeLookup> conditionsRequiringLookup;

    /**
     * The place-of-service list is built once per parser instance, and every parse call reuses it.
     */
    public MedicareParserOutpatientVisits(Api api, MedicareParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.outpatientVisitCodeList = buildPlaceOfServiceCodesList();
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    /**
     * Returns 34 two-digit codes in a plain list. contains on it is a linear scan, run once per
     * location coding.
     */
    private List<String> buildPlaceOfServiceCodesList() {
        List<String> placeOfServiceCodes = new ArrayList<>();
        placeOfServiceCodes.add("01");
        placeOfServiceCodes.add("02");
        placeOfServiceCodes.add("03");
        placeOfServiceCodes.add("04");
        placeOfServiceCodes.add("05");
        placeOfServiceCodes.add("07");
        placeOfServiceCodes.add("09");
        placeOfServiceCodes.add("11");
        placeOfServiceCodes.add("12");
        placeOfServiceCodes.add("13");
        placeOfServiceCodes.add("14");
        placeOfServiceCodes.add("15");
        placeOfServiceCodes.add("16");
        placeOfServiceCodes.add("17");
        placeOfServiceCodes.add("18");
        placeOfServiceCodes.add("19");
        placeOfServiceCodes.add("22");
        placeOfServiceCodes.add("24");
        placeOfServiceCodes.add("25");
        placeOfServiceCodes.add("33");
        placeOfServiceCodes.add("41");
        placeOfServiceCodes.add("42");
        placeOfServiceCodes.add("49");
        placeOfServiceCodes.add("50");
        placeOfServiceCodes.add("52");
        placeOfServiceCodes.add("53");
        placeOfServiceCodes.add("55");
        placeOfServiceCodes.add("56");
        placeOfServiceCodes.add("57");
        placeOfServiceCodes.add("60");
        placeOfServiceCodes.add("62");
        placeOfServiceCodes.add("65");
        placeOfServiceCodes.add("71");
        placeOfServiceCodes.add("72");
        return placeOfServiceCodes;
    }

    /**
     * Returns without effect when the id is null, when the claim is a cancelled outpatient claim,
     * or when the id matches neither pattern. Any exception inside is rethrown as an HxException,
     * but by then the NPI set and the records list may already have been changed.
     */
    public void parse(Resource resource) throws HxException {
        try {
            if (resource.id == null)
                return;
            // indexOf == 0 means the id starts with "outpatient-", while the carrier test below
            // accepts its text anywhere in the id.
            if (resource.id.indexOf("outpatient-") == 0) {
                // Only this path checks status, so cancelled carrier claims are still parsed.
                if (resource.status != null && resource.status.equals("cancelled"))
                    return;
                OutpatientVisit OutpatientVisitsObj = new OutpatientVisit();
                String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                if (providerNpi != null) {
                    OutpatientVisitsObj.setProviderNpi(providerNpi);
                    npiCodesRequiringLookup.add(providerNpi);
                }

                String facilityNpi = mMedicareParserUtils.getFacility(resource);
                if (facilityNpi != null) {
                    OutpatientVisitsObj.setFacilityNpi(facilityNpi);
                    npiCodesRequiringLookup.add(facilityNpi);
                }
                OutpatientVisitsObj.setSource(Constants.SOURCE_MEDICARE);

                //set the diagnosis
                PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup,resource);
                if (principalDiagnosis!=null)
                    OutpatientVisitsObj.setPrincipalDiagnosis(principalDiagnosis);

                OutpatientVisitsObj.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(resource));

                // The full resource id, prefix included, becomes the claim number.
                OutpatientVisitsObj.setClaimNumber(resource.id);

                // Every item adds its HCPCS services here, with no place-of-service filter.
                if (resource.item != null) {
                    for (Item item : resource.item) {
                        addHcpcsChildren(OutpatientVisitsObj, item);
                    }
                }

                // The visit is appended only after all items are processed, so an exception above
                // leaves no partial visit in this path.
                api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getOutpatientVisitsList().add(OutpatientVisitsObj);
            } else {
                if (resource.id.indexOf("carrier-") != -1) {
                    // Created on the first qualifying line, so a carrier claim yields at most one
                    // visit, and none when no line qualifies.
                    OutpatientVisit OutpatientVisitsObj = null;
                    // check the item object for a location
                    if (resource.item == null) {
                    } else {
                        for (Item item : resource.item) {
                            if (item.locationCodeableConcept == null || item.locationCodeableConcept.coding == null)
                                continue;
                            for (Coding coding : item.locationCodeableConcept.coding) {
                                // Codings without a system or code are skipped, so the equals call
                                // below never sees a null system.
                                if (coding.getSystem() == null || coding.getCode() == null)
                                    continue;
                                Log.d(TAG,"coding="+coding.getSystem());
                                Log.d(TAG,"coding="+coding.getCode());


                                // Both system and code must match; a listed code under any other
                                // system does not count.
                                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd") && outpatientVisitCodeList.contains(coding.getCode())) {
                                    // Visit-level fields are filled from the whole claim once, and
                                    // later qualifying lines only add services.
                                    if (OutpatientVisitsObj == null) {
                                        //create the outpatient object
                                        OutpatientVisitsObj = new OutpatientVisit();
                                        String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                                        if (providerNpi != null) {
                                            OutpatientVisitsObj.setProviderNpi(providerNpi);
                                            npiCodesRequiringLookup.add(providerNpi);
                                        }

                                        String facilityNpi = mMedicareParserUtils.getFacility(resource);
                                        if (facilityNpi != null) {
                                            OutpatientVisitsObj.setFacilityNpi(facilityNpi);
                                            npiCodesRequiringLookup.add(facilityNpi);
                                        }
                                        OutpatientVisitsObj.setSource(Constants.SOURCE_MEDICARE);

                                        //set the diagnosis
                                        PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup,resource);
                                        if (principalDiagnosis!=null)
                                            OutpatientVisitsObj.setPrincipalDiagnosis(principalDiagnosis);

                                        OutpatientVisitsObj.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(resource));

                                        OutpatientVisitsObj.setClaimNumber(resource.id);
                                        Log.i(TAG, "data" + OutpatientVisitsObj);

                                        // Unlike the outpatient path, the visit is appended before
                                        // its services are added. An exception in addHcpcsChildren
                                        // therefore leaves it in the list with only some of its
                                        // services.
                                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getOutpatientVisitsList().add(OutpatientVisitsObj);
                                    }
                                    // Runs once per qualifying location coding, so an item with
                                    // two qualifying codings has its services added twice.
                                    addHcpcsChildren(OutpatientVisitsObj, item);
                                }
                            }
                        }
                        }

                    Log.d(TAG, "test");

                }
            }
        } catch (Exception e) {
            Log.d(TAG,"e="+e.getLocalizedMessage());
            // Every failure, a NullPointerException included, surfaces as HxException.UNKNOWN
            // carrying only the original message, not the cause.
            throw new HxException(HxException.UNKNOWN,e.getMessage());
        }
    }

    /**
     * For each HCPCS coding on the item, looks up the code through the conditions api and adds one
     * service built from the lookup result and the item's serviced period. Codings under another
     * system are skipped, and so are codes that conditionInvalid rejects and codes whose api type
     * is not "procedure".
     */
    private void addHcpcsChildren(OutpatientVisit OutpatientVisitsObj, Item item) {
        if (item.service == null || item.service.coding==null)
            return;
        for (Coding coding : item.service.coding)
        {
            if (coding.getSystem()!=null && coding.getCode() != null && coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                if (coding.getCode()!=null)
                {
                    ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());

                    if (mMedicareParserUtils.conditionInvalid(cp)) {
                        if (dev) {
                            String msg = OutpatientVisitsObj.getClaimNumber() + "\n" + "FAILED" + "\n" + "date start=" + OutpatientVisitsObj.getBillablePeriod().start + "\n" + "date end= " + OutpatientVisitsObj.getBillablePeriod().end + "\n" + "item.locationCodeableConcept.coding.getSystem()  matched https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" + "\n" + "actual=" + coding.getSystem() + "\n not a procedure\n\n";
                            outpatientVisitsLogger.add(msg);
                        }
                        continue;
                    }
                    // The comparison against "procedure" is exact and case-sensitive.
                    if (!cp.getApiType().equals("procedure")) {
                        if (dev) {
                            String msg = OutpatientVisitsObj.getClaimNumber() + "\n" + "FAILED" + "\n" + "date start=" + OutpatientVisitsObj.getBillablePeriod().start + "\n" + "date end= " + OutpatientVisitsObj.getBillablePeriod().end + "\n" + "item.locationCodeableConcept.coding.getSystem() matched https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd" + "\n" + "actual=" + coding.getSystem() + "\n not a procedure\n\n";

                            outpatientVisitsLogger.add(msg);
                        }
                        continue;
                    }

                    // Display text and standard come from the lookup result, while the code comes
                    // from the claim coding.
                    OutpatientVisitsService svc = new OutpatientVisitsService();
                    svc.setService(cp.getDisplayText());
                    svc.setServicePeriod(item.servicedPeriod);
                    svc.setServiceCode(coding.getCode());
                    svc.setStandard(cp.getStandard());
                    OutpatientVisitsObj.getOutpatientVisitsService().add(svc);
                }
            }
        }

    }

    /**
     * A fresh visit equal to a stored one, by OutpatientVisit.equals and the first match from
     * indexOf, hands its annotated fields to that stored visit. A fresh visit with no stored match
     * is removed from newEntryList after the loop, which avoids ConcurrentModificationException.
     * An empty newEntryList changes nothing.
     */
    public void updateAnnotations(List<OutpatientVisit> newEntryList, List<OutpatientVisit> masterEntryList) {
            //stash bad entries in a list bound for removal.
            List<OutpatientVisit> toBeRemoved = new ArrayList<>();

            for (OutpatientVisit row : newEntryList) {
                if (masterEntryList.contains(row)) {
                    OutpatientVisit master = masterEntryList.get(masterEntryList.indexOf(row));
                    master.copyAnnotatedFieldsOnlyFrom(row);
                }else{
                    toBeRemoved.add(row);
                }
            }

                //clear out elements which need to be removed
                if (toBeRemoved.size()>0)
                    newEntryList.removeAll(toBeRemoved);


    }
}
