/*
 * Builds immunization records from the service codings on a claim's items and stores them in the
 * Medicare records held by the data manager. parse checks HCPCS codings through the conditions API
 * and keeps only those typed as immunizations; NDC codings are kept without any lookup. Both paths
 * fill in a serviced period and the provider and facility NPIs, and queue those NPIs in a
 * caller-owned set. updateAnnotations afterwards carries annotated fields from new immunizations
 * onto equal existing ones and drops the unmatched new ones.
 */
package com.valdanix.ibb.humana.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareImmunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HumanaParserImmunizations {

    private static final String TAG = "MedicareImmunization";

    private HumanaParserUtils mMedicareParserUtils;

    private Api api;

    /**
     * Caller-owned set collecting provider and facility NPIs from both coding paths; duplicates
     * collapse.
     */
    private Set<String> npiCodesRequiringLookup;

    private Utils utils;

    private List<Medication> immunizationMedications;

    private boolean dev = false;

    private List<String> unprocessedClaims;

    public HumanaParserImmunizations(Api api, HumanaParserUtils mMedicareParserUtils,
                                     Set<String> npiCodesRequiringLookup, Utils utils,
                                     List<Medication> immunizationMedications) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.immunizationMedications = immunizationMedications;
    }

    public void parse(Resource resource) throws HxException {
        try {
            if (resource.item == null) {
                return;
            }

            for (Item item : resource.item) {
                if (item.service == null) {
                    continue;
                }
                if (item.service.coding == null) {
                    continue;
                }
                // Only codings under the HCPCS or NDC system produce immunizations; codings under
                // any other system are passed over.
                for (Coding coding : item.service.coding) {
                    if (coding.getSystem() == null) {
                        continue;
                    }
                    if (coding.getCode() == null) {
                        continue;
                    }

                    if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                        // HCPCS codes are kept only when the lookup is valid and its API type is
                        // exactly "immunization", so procedure codes on the same claim are ignored
                        // here.
                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());

                        if (mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                            continue;
                        }

                        if (!conditionsProcedures.getApiType().equals("immunization")) {
                            continue;
                        }

                        MedicareImmunization immunization = new MedicareImmunization();

                        immunization.setCode(coding.getCode());
                        immunization.setName(conditionsProcedures.getDisplayShortText());

                        immunization.setClaimNumber(resource.id);
                        // Set from the item first and replaced below only when the item carries no
                        // period of its own.
                        immunization.setServicedPeriod(item.servicedPeriod);

                        // fall back to serviced date, then billable period, then a placeholder date
                        if (item.servicedPeriod == null) {
                            if (item.servicedDate == null) {
                                if (resource.billablePeriod == null) {
                                    ServicedPeriod servicedPeriod = new ServicedPeriod();
                                    servicedPeriod.end = "1930-01-01";
                                    servicedPeriod.start = "1930-01-01";
                                    immunization.setServicedPeriod(servicedPeriod);
                                } else {
                                    ServicedPeriod servicedPeriod = new ServicedPeriod();
                                    servicedPeriod.end = resource.billablePeriod.end;
                                    servicedPeriod.start = resource.billablePeriod.start;
                                    immunization.setServicedPeriod(servicedPeriod);
                                }
                            } else {
                                ServicedPeriod servicedPeriod = new ServicedPeriod();
                                // A single serviced date becomes a period whose start and end are
                                // both that date.
                                servicedPeriod.end = item.servicedDate;
                                servicedPeriod.start = item.servicedDate;
                                immunization.setServicedPeriod(servicedPeriod);
                            }
                        }

                        // Provider and facility NPIs go to separate fields here, and both are
                        // queued for lookup.
                        String providerNPI = mMedicareParserUtils.getProviderNpi(resource);
                        if (providerNPI != null) {
                            immunization.setProviderNpi(providerNPI);
                            npiCodesRequiringLookup.add(providerNPI);
                        }

                        String facilityNPI = mMedicareParserUtils.getFacility(resource);
                        if (facilityNPI != null) {
                            immunization.setFacilityNpi(facilityNPI);
                            npiCodesRequiringLookup.add(facilityNPI);
                        }

                        // Tagged as Medicare data and stored in the Medicare manager's records,
                        // not the Humana ones used by the other parsers in this package.
                        immunization.setSource(Constants.SOURCE_MEDICARE);
                        immunization.setType(Api.ModelType.MEDICARE);
                        immunization.setAcode(conditionsProcedures.getACode());
                        immunization.setAcodeLongDescription(conditionsProcedures.getDisplayText());
                        immunization.setAcodeVaccineName(conditionsProcedures.getDisplayText());
                        // Random per record, so reparsing the same claim yields new hashes.
                        immunization.setHash(UUID.randomUUID().toString());
                        immunization.setCvxShortDescription(conditionsProcedures.getCvxShortDescription());
                        immunization.setCvxLongDescription(conditionsProcedures.getCvxLongDescription());
                        // Enum valueOf throws IllegalArgumentException when the lookup's standard
                        // string names no Api.Standard constant; the catch below turns that into
                        // an HxException and stops parsing this resource.
                        immunization.setStandard(Api.Standard.valueOf(conditionsProcedures.getStandard()));

                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations().add(immunization);

                    } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/ndc")) {

                        // NDC codings skip the conditions API, so they are kept without a validity
                        // or type check and get no name, A-code or CVX descriptions.
                        MedicareImmunization immunization = new MedicareImmunization();

                        immunization.setCode(coding.getCode());
                        immunization.setClaimNumber(resource.id);

                        // There is no billable-period fallback on this path; with no item period
                        // or date, both ends hold a marker text instead of a date.
                        if (item.servicedPeriod != null) {
                            immunization.setServicedPeriod(item.servicedPeriod);
                        } else if (item.servicedDate != null) {
                            ServicedPeriod servicedPeriod = new ServicedPeriod();
                            servicedPeriod.start = item.servicedDate;
                            servicedPeriod.end = item.servicedDate;
                            immunization.setServicedPeriod(servicedPeriod);
                        } else {
                            ServicedPeriod servicedPeriod = new ServicedPeriod();
                            servicedPeriod.start = "No date found";
                            servicedPeriod.end = "No date found";
                            immunization.setServicedPeriod(servicedPeriod);
                        }

                        String providerNPI = mMedicareParserUtils.getProviderNpi(resource);
                        if (providerNPI != null) {
                            immunization.setProviderNpi(providerNPI);
                            npiCodesRequiringLookup.add(providerNPI);
                        }

                        String facilityNPI = mMedicareParserUtils.getFacility(resource);
                        if (facilityNPI != null) {
                            immunization.setFacilityNpi(facilityNPI);
                            npiCodesRequiringLookup.add(facilityNPI);
                        }

                        immunization.setSource(Constants.SOURCE_MEDICARE);
                        immunization.setType(Api.ModelType.MEDICARE);
                        immunization.setStandard(Api.Standard.ndc);
                        immunization.setHash(UUID.randomUUID().toString());

                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations().add(immunization);

                    }
                }
            }
        } catch (Exception e) {
            // Logs, then wraps every exception; immunizations added before the failure remain in
            // the records.
            Log.d(TAG, "e=" + e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN, e.getMessage());  //catch any and all
        }
    }

    /**
     * Pairs new and existing immunizations by Immunization equality rather than a key object.
     * Annotated fields are copied into the first equal existing entry, and unmatched new ones are
     * removed from newImmunizations after the loop.
     */
    public void updateAnnotations(List<Immunization> newImmunizations, List<Immunization> existingImmunizations) {
        List<Immunization> removeFromNew = new ArrayList<>();
        for (Immunization immunization : newImmunizations) {
            if (existingImmunizations.contains(immunization)) {
                int index = existingImmunizations.indexOf(immunization);
                existingImmunizations.get(index).copyAnnotatedFieldsOnlyFrom(immunization);
            } else {
                removeFromNew.add(immunization);
            }
        }
        if (removeFromNew.size() > 0) {
            newImmunizations.removeAll(removeFromNew);
        }

    }
}
