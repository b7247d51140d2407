/*
 * Turns the vaccine codings of one claim resource into immunization records, and merges user
 * annotations between a new and a stored list of immunizations. parse walks each coding in turn. A
 * CVX code is resolved through the conditions lookup and kept only when the lookup reports an
 * immunization, while an NDC code becomes a record directly without any lookup. Each record is
 * appended to the shared records held by the data manager. Every provider or facility NPI a record
 * carries is also added to the caller's lookup set, so the caller can resolve those NPIs after
 * parsing.
 */
package com.valdanix.ibb.hp.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.hp.HpImmunization;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MedicareParserImmunizations {
    private static final String TAG = "MedicareImmunization";
    private Utils utils;
    private List<String> unprocessedClaims;
    private Api api;
    /**
     * Owned by the caller, and parse only adds to it; being a Set, it keeps each NPI once however
     * many records cite it.
     */
    private Set<String> npiCodesRequiringLookup;
    private List<Medication> immunizationMedications;

    private HpParserUtils mHpParserUtils;
    private boolean dev;

    public MedicareParserImmunizations(Api api, HpParserUtils mHpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<Medication> immunizationMedications) {
        this.mHpParserUtils = mHpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.immunizationMedications = immunizationMedications;
    }

    /**
     * Adds zero or more records, one per qualifying coding, so a resource with both a CVX and an
     * NDC coding yields two records. A null vaccineCode adds nothing. A null coding list, or any
     * other runtime failure, is rethrown as an HxException with code UNKNOWN, and any records
     * added before the failure stay in the list.
     */
    public void parse(Resource resource, CareService careService, HpAuth hpAuthRecord) throws HxException {
        try {
            if (resource.vaccineCode != null) {
                List<com.valdanix.ibb.api.models.fhirdstu2.Coding> codingList = resource.vaccineCode.coding;
                for (Coding coding : codingList) {
                    // Codings without a system or code are skipped first, because the equals calls
                    // below would throw on a null system.
                    if (coding.system == null || coding.code == null)
                        continue;
                    if (coding.system.equals("http://hl7.org/fhir/sid/cvx")) {
                        // possible match
                        ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(coding.code);
                        // Skips codes the lookup could not resolve, so cp has passed this check
                        // before any of its getters are used.
                        if (mHpParserUtils.conditionInvalid(cp)) {
                            continue;
                        }
                        // Only lookup results typed as immunization become records; a CVX code
                        // mapped to any other type is dropped without a trace.
                        if (cp.getApiType().equals("immunization")) {
                            HpImmunization immunization = new HpImmunization();
                            // The single occurrence time becomes both start and end, giving a
                            // one-point period.
                            if (resource.occurrenceDateTime != null) {
                                ServicedPeriod period = new ServicedPeriod();
                                period.start = resource.occurrenceDateTime;
                                period.end = resource.occurrenceDateTime;
                                immunization.setServicedPeriod(period);
                            }else{
                                // no occurrence date: fall back to a fixed placeholder date
                                ServicedPeriod period = new ServicedPeriod();
                                period.start = "1930-01-01";
                                period.end = "1930-01-01";
                                immunization.setServicedPeriod(period);
                            }
                            immunization.setCode(coding.code);
                            immunization.setName(cp.getDisplayShortText());
                            immunization.setClaimNumber(resource.id);
                            // Provider and facility NPIs are optional. Each non-null one is stored
                            // on the record and queued in the shared set for a later lookup.
                            String provNpi = mHpParserUtils.getProviderNpi(resource);
                            if (provNpi!=null) {

                                immunization.setProviderNpi(provNpi);
                                npiCodesRequiringLookup.add(provNpi);
                            }
                            String facilityNpi = mHpParserUtils.getFacility(resource);
                            if (facilityNpi!=null) {
                                immunization.setFacilityNpi(facilityNpi);
                                npiCodesRequiringLookup.add(facilityNpi);
                            }
                            immunization.setAcode(cp.getACode());
                            immunization.setAcodeLongDescription(cp.getDisplayText());
                            immunization.setAcodeVaccineName(cp.getDisplayText());
                            // A fresh random hash per record, so parsing the same resource twice
                            // gives records with different hashes.
                            immunization.setHash(UUID.randomUUID().toString());
                            immunization.setCvxShortDescription(cp.getCvxShortDescription());
                            immunization.setCvxLongDescription(cp.getCvxLongDescription());

                            immunization.setSource(Constants.SOURCE_HEALTH_PARTNERS);
                            immunization.setType(Api.ModelType.HEALTH_PARTNERS);
                            immunization.setStandard(Api.Standard.cvx);


                            // The standard reported by the lookup replaces the cvx value set just
                            // above. valueOf throws IllegalArgumentException for a name with no
                            // matching enum constant, and the catch below turns that into an
                            // HxException.
                            immunization.setStandard(Api.Standard.valueOf(cp.getStandard()));

                            // Appends to the shared record list. parse itself does no duplicate
                            // check, so each call on the same resource adds another record.
                            api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getImmunizations().add(immunization);

                        }
                    } else if (coding.system.equals("http://hl7.org/fhir/sid/ndc")) {
                        // start building the immunization object
                        HpImmunization immunization = new HpImmunization();
                        // NDC codings get no lookup, name, claim number or serviced period. Only
                        // the code, NPIs, source, type, standard and hash are set.
                        immunization.setCode(coding.code);
                        String provNpi = mHpParserUtils.getProviderNpi(resource);
                        if (provNpi!=null) {

                            immunization.setProviderNpi(provNpi);
                            npiCodesRequiringLookup.add(provNpi);
                        }
                        String facilityNpi = mHpParserUtils.getFacility(resource);
                        if (facilityNpi!=null) {
                            immunization.setFacilityNpi(facilityNpi);
                            npiCodesRequiringLookup.add(facilityNpi);
                        }
                        immunization.setSource(Constants.SOURCE_HEALTH_PARTNERS);
                        immunization.setType(Api.ModelType.HEALTH_PARTNERS);
                        immunization.setStandard(Api.Standard.ndc);



                        immunization.setHash(UUID.randomUUID().toString());
                        api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getImmunizations().add(immunization);
                    }
                }
            }
        } catch (Exception e) {
            // Catches every exception, runtime ones included, and rethrows it as HxException
            // UNKNOWN carrying the original message.
            Log.d(TAG,"e="+e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN,e.getMessage());
        }
    }

    /**
     * Matches each new entry against the master list by equals. On a match, the first equal master
     * entry takes the annotated fields from the new entry; a new entry with no match is removed
     * from newEntryList. Example: new [A, B] and master [A'], with A equal to A', copies A's
     * annotations into A' and leaves new as [A].
     */
    public void updateAnnotations(List<Immunization> newEntryList, List<Immunization> masterEntryList) {
       //stash the new elements in a list which is bound for removal
            List<Immunization> toBeRemoved = new ArrayList<>();

            for (Immunization immunization : newEntryList) {
                if (masterEntryList.contains(immunization)) {
                    masterEntryList.get(masterEntryList.indexOf(immunization)).copyAnnotatedFieldsOnlyFrom(immunization);
                }else{
                    // Removal waits until after the loop, since removing from newEntryList while
                    // iterating it would throw ConcurrentModificationException.
                    toBeRemoved.add(immunization);
                }
            }


            //clear out the newIncoming elements that need to be deleted
            if (toBeRemoved.size()>0)
                newEntryList.removeAll(toBeRemoved);
    }
}
