/*
 * Turns the service codings on one claim resource into immunization records and appends them to
 * the immunization list held by the Medicare data wrapper. HCPCS codings are looked up through the
 * conditions API. They are kept only when the lookup is valid and typed "immunization", and the
 * lookup supplies their names, ACode and CVX texts. NDC codings become records directly, with no
 * lookup. Every provider and facility NPI found on the claim is set on the record and added to the
 * caller's shared set so it can be resolved later. updateAnnotations reconciles a freshly parsed
 * list against an existing one by equality.
 */
package com.valdanix.ibb.medicare.parsers;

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

public class MedicareParserImmunizations {
    private static final String TAG = "MedicareImmunization";
    private Api api;
    private MedicareParserUtils mMedicareParserUtils;
    private Utils utils;
    /**
     * Supplied by the caller, and parse only ever adds to it. Because it is a Set, an NPI cited by
     * many claims or items is kept once.
     */
    private Set<String> npiCodesRequiringLookup;
    private boolean dev;
    private List<String> unprocessedClaims;
    private List<Medication> immunizationMedications;

    public MedicareParserImmunizations(Api api,
                                       MedicareParserUtils medicareParserUtils,
                                       Set<String> npiCodesRequiringLookup,
                                       Utils utils,
                                       List<Medication> immunizationMedications) {
        this.mMedicareParserUtils = medicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.immunizationMedications = immunizationMedications;
    }

    /**
     * Walks every item's service codings on one claim, using a coding only when both its system
     * and its code are set; any system other than the two handled here is ignored. Each accepted
     * coding adds one record, so an item with several matching codings yields several records for
     * the same claim number.
     */
    public void parse(Resource eob) throws HxException {
        try {
            if (eob.item == null) {
                return;
            }

            for (Item item : eob.item) {
                if (item.service == null) {
                    continue;
                }

                if (item.service.coding == null) {
                    continue;
                }

                for (Coding coding : item.service.coding) {
                    if (coding.getSystem() == null) {
                        continue;
                    }

                    if (coding.getCode() == null) {
                        continue;
                    }

                    if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                        // The lookup result decides whether the code is kept at all, and it also
                        // supplies the display texts, ACode, CVX descriptions and standard copied
                        // onto the record below.
                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());
                        if (mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                            continue;
                        }
                        if (!conditionsProcedures.getApiType().equals("immunization")) { // this is effectively a procedure if its not marked as an immunization
                            continue;
                        }

                        MedicareImmunization medicareImmunization = new MedicareImmunization();
                        medicareImmunization.setCode(coding.getCode());
                        medicareImmunization.setName(conditionsProcedures.getDisplayShortText());
                        medicareImmunization.setClaimNumber(eob.id);
                        medicareImmunization.setServicedPeriod(item.servicedPeriod);
                        // The item's own period is used as is when present. Otherwise a new period
                        // is built: an item with only a serviced date D gets start = end = D, and
                        // an item with neither falls back to the claim's billable period start and
                        // end.
                        if (item.servicedPeriod == null) {
                            // no serviced period on the item: fall back to the serviced date, then the billable period
                            if (item.servicedDate == null) {
                                if (eob.billablePeriod == null) {
                                    // no date known at all, use a placeholder date
                                    ServicedPeriod servicedPeriod = new ServicedPeriod();
                                    servicedPeriod.end = "1930-01-01";
                                    servicedPeriod.start = "1930-01-01";
                                    medicareImmunization.setServicedPeriod(servicedPeriod);
                                } else {
                                    ServicedPeriod servicedPeriod = new ServicedPeriod();
                                    servicedPeriod.end = eob.billablePeriod.end;
                                    servicedPeriod.start = eob.billablePeriod.start;
                                    medicareImmunization.setServicedPeriod(servicedPeriod);
                                }
                            } else {
                                ServicedPeriod servicedPeriod = new ServicedPeriod();
                                servicedPeriod.end = item.servicedDate;
                                servicedPeriod.start = item.servicedDate;
                                medicareImmunization.setServicedPeriod(servicedPeriod);
                            }
                        }

                        // supervising provider npi
                        {
                            // The NPI is read from the claim rather than the item, so every record
                            // built from one claim gets the same provider, and the shared set
                            // ignores the repeats.
                            String key = mMedicareParserUtils.getProviderNpi(eob);
                            if (key != null) {
                                medicareImmunization.setProviderNpi(key);
                                npiCodesRequiringLookup.add(key);
                            }
                        }

                        // rendering entity or facility
                        {
                            String key = mMedicareParserUtils.getFacility(eob);
                            if (key != null) {
                                medicareImmunization.setFacilityNpi(key);
                                npiCodesRequiringLookup.add(key);
                            }
                        }

                        medicareImmunization.setSource(Constants.SOURCE_MEDICARE);
                        medicareImmunization.setType(Api.ModelType.MEDICARE);
                        medicareImmunization.setAcode(conditionsProcedures.getACode());
                        medicareImmunization.setAcodeLongDescription(conditionsProcedures.getDisplayText());
                        medicareImmunization.setAcodeVaccineName(conditionsProcedures.getDisplayText());
                        // A fresh random UUID means parsing the same claim twice yields records
                        // with different hashes, unlike the medication parser, whose hash comes
                        // from the code.
                        medicareImmunization.setHash(UUID.randomUUID().toString());
                        medicareImmunization.setCvxShortDescription(conditionsProcedures.getCvxShortDescription());
                        medicareImmunization.setCvxLongDescription(conditionsProcedures.getCvxLongDescription());
                        // valueOf needs the lookup's standard string to match an enum constant
                        // name exactly; any other value, or null, throws, and the catch below
                        // turns that into an HxException.
                        medicareImmunization.setStandard(Api.Standard.valueOf(conditionsProcedures.getStandard()));

                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations().add(medicareImmunization);
                    } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/ndc")) {
                        MedicareImmunization medicareImmunization = new MedicareImmunization();
                        medicareImmunization.setCode(coding.getCode());
                        medicareImmunization.setClaimNumber(eob.id);

                        // Unlike the HCPCS branch there is no billable-period fallback. With
                        // neither a period nor a date, start and end hold literal text rather than
                        // a date, so code that parses them cannot assume a valid date string.
                        if (item.servicedPeriod != null) {
                            medicareImmunization.setServicedPeriod(item.servicedPeriod);
                        } else {
                            if (item.servicedDate != null) {
                                ServicedPeriod servicedPeriod = new ServicedPeriod();
                                servicedPeriod.start = item.servicedDate;
                                servicedPeriod.end = item.servicedDate;
                                medicareImmunization.setServicedPeriod(servicedPeriod);
                            } else {
                                ServicedPeriod servicedPeriod = new ServicedPeriod();
                                servicedPeriod.start = "No date found";
                                servicedPeriod.end = "No date found";
                                medicareImmunization.setServicedPeriod(servicedPeriod);
                            }
                        }

                        // supervising provider npi
                        {
                            String key = mMedicareParserUtils.getProviderNpi(eob);
                            if (key != null) {
                                medicareImmunization.setProviderNpi(key);
                                npiCodesRequiringLookup.add(key);
                            }
                        }

                        // rendering entity or facility
                        {
                            String key = mMedicareParserUtils.getFacility(eob);
                            if (key != null) {
                                medicareImmunization.setFacilityNpi(key);
                                npiCodesRequiringLookup.add(key);
                            }
                        }

                        medicareImmunization.setSource(Constants.SOURCE_MEDICARE);
                        medicareImmunization.setType(Api.ModelType.MEDICARE);
                        medicareImmunization.setStandard(Api.Standard.ndc);
                        medicareImmunization.setHash(UUID.randomUUID().toString());

                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImmunizations().add(medicareImmunization);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a null pointer from a missing field, ends processing of the
            // whole claim. Records already added to the shared list before the failure stay there.
            Log.d(TAG, "e=" + e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Keeps in immunizations only entries that equal some entry of existingImmunizations, and
     * copies their annotated fields onto the first equal existing entry; unmatched new entries are
     * dropped. For example, with new [a, b] and existing [a2] where a equals a2, a2 receives a's
     * annotations and immunizations becomes [a].
     */
    public void updateAnnotations(List<Immunization> immunizations, List<Immunization> existingImmunizations) {
        List<Immunization> toRemove = new ArrayList<>();
        for (Immunization immunization : immunizations) {
            if (existingImmunizations.contains(immunization)) {
                Immunization existing = existingImmunizations.get(existingImmunizations.indexOf(immunization));
                existing.copyAnnotatedFieldsOnlyFrom(immunization);
            } else {
                toRemove.add(immunization);
            }
        }
        // Removals are collected during the loop and applied afterwards, because changing a
        // standard list while a for-each iterates over it throws ConcurrentModificationException.
        if (toRemove.size() > 0) {
            immunizations.removeAll(toRemove);
        }
    }
}
