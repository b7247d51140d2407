/*
 * Turns the NDC codings on prescription claims into medication records and appends them to the
 * medication list held by the Medicare data wrapper. A claim is processed only when one of its
 * type codings has code "PDE". Quantity and days supply come from the item's extensions. Every
 * care-team provider NPI and the facility NPI are read straight from the claim and added to the
 * caller's shared lookup set. updateAnnotations matches new medications to existing ones on a key
 * built from source, type, code, standard and serviced date.
 */
package com.valdanix.ibb.medicare.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Extension;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserMedications {
    private static final String TAG = "MedicareParserMedications";
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private Api api;
    private MedicareParserUtils mMedicareParserUtils;
    private Utils utils;
    private Set<String> npiCodesRequiringLookup;


    public MedicareParserMedications(Api api, MedicareParserUtils medicareParserUtils,
                                     Set<String> npiCodesRequiringLookup,
                                     Utils utils) {
        this.mMedicareParserUtils = medicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
    }

    /**
     * Produces one record per NDC coding on each item. Any exception abandons the rest of the
     * claim as an HxException, and records added before it stay in the shared list.
     */
    public void parse(Resource eob) throws HxException {
        try {
            // the claim type can be one of many kinds; only prescription (PDE) claims are processed here
            if ((eob.type == null) || (eob.type.coding == null)) {
                return;
            }

            List<Coding> typeCodingList = eob.type.coding;
            if ((typeCodingList == null) || (typeCodingList.size() <= 0)) {
                return;
            }
            boolean isPrescription = false;
            for (Coding coding : typeCodingList) {
                // A coding with a null code throws here, and the catch turns that into an
                // HxException, so every type coding needs a code.
                if (coding.getCode().equals("PDE")) {
                    isPrescription = true;
                    break;
                }
            }
            if (!isPrescription) {
                return;
            }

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

                    // The code itself is not null-checked, so a coding with a system but no code
                    // still produces a record.
                    if (!coding.getSystem().equals("http://hl7.org/fhir/sid/ndc")) {
                        continue; // only NDC codings are prescriptions
                    }

                    MedicareMedication medicareMedication = new MedicareMedication();
                    medicareMedication.setCode(coding.getCode());
                    medicareMedication.setStandard(Api.Standard.ndc);
                    // The hash is derived from the code and the string form of the ndc standard,
                    // so the same drug on two claims gets the same hash; a null code would give
                    // the text "null" followed by the standard.
                    medicareMedication.setHash(coding.getCode() + Api.Standard.ndc.toString());
                    medicareMedication.setType(Api.ModelType.MEDICARE);
                    medicareMedication.setServicedDate(item.servicedDate);
                    medicareMedication.setSource(Constants.SOURCE_MEDICARE);
                    medicareMedication.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(eob));
                    medicareMedication.setClaimNumber(eob.id);
                    // This replaces the source set a few lines above, so the stored source is the
                    // name of the MEDICARE model type.
                    medicareMedication.setSource(Api.ModelType.MEDICARE.name());

                    // The quantity takes the item quantity value when a fill number extension is
                    // present; the days supply takes the value of its own extension.
                    if (item.quantity != null) {
                        // Extensions are read only when the item has a quantity, so a days-supply
                        // extension on an item without one is ignored. Each extension needs a
                        // non-null url, and a days-supply extension needs a valueQuantity.
                        if (item.extension != null) {
                            for (Extension extension : item.extension) {
                                if (extension.url.equals("https://bluebutton.cms.gov/resources/variables/fill_num")) {
                                    medicareMedication.setQuantity(item.quantity.value);
                                }
                                if (extension.url.equals("https://bluebutton.cms.gov/resources/variables/days_suply_num")) {
                                    medicareMedication.setDaysSupply(extension.valueQuantity.value);
                                }
                            }
                        }
                    }

                    // supervising provider npi
                    if (eob.careTeam != null) {
                        // Every care-team entry with an NPI identifier is added to the lookup set,
                        // but each one overwrites the record's provider NPI, so the last such
                        // entry on the claim is the one kept.
                        for (CareTeam careTeam : eob.careTeam) {
                            if (careTeam.provider == null) {
                                continue;
                            }

                            if (careTeam.provider.identifier == null) {
                                continue;
                            }

                            if (careTeam.provider.identifier.system == null) {
                                continue;
                            }

                            if (careTeam.provider.identifier.value == null) {
                                continue;
                            }

                            if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                medicareMedication.setProviderNpi(careTeam.provider.identifier.value);
                                npiCodesRequiringLookup.add(careTeam.provider.identifier.value);
                            }
                        }
                    }

                    // rendering entity or facility
                    {
                        // Reads the facility NPI directly from the claim instead of going through
                        // the utils, and keeps it only when its identifier system is the US NPI
                        // system.
                        if (eob.facility != null) {
                            if (eob.facility.identifier != null) {
                                if (eob.facility.identifier.system != null) {
                                    if (eob.facility.identifier.value != null) {
                                        if (eob.facility.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                            medicareMedication.setFacilityNpi(eob.facility.identifier.value);
                                            npiCodesRequiringLookup.add(eob.facility.identifier.value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedications().add(medicareMedication);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "e=" + e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }

    public void updateAnnotations(List<Medication> medications, List<Medication> existingMedications) {
        // match on a lookup key that doesn't include the derived hash
        List<BaseMedication> baseMedications = new ArrayList<>();
        // Builds one key per existing entry in the same order, so a key's index in baseMedications
        // is also its entry's index in existingMedications.
        for (Medication medication : existingMedications) {
            BaseMedication baseMedication = new BaseMedication(medication.getSource(), medication.getType(), medication.getCode(),
                    medication.getStandard(), medication.getServicedDate());
            baseMedications.add(baseMedication);
        }

        List<Medication> toRemove = new ArrayList<>();
        for (Medication medication : medications) {
            BaseMedication baseMedication = new BaseMedication(medication.getSource(), medication.getType(), medication.getCode(),
                    medication.getStandard(), medication.getServicedDate());
            if (baseMedications.contains(baseMedication)) {
                // indexOf returns the first equal key, so when several existing medications share
                // a key only the first receives the copied annotations. New entries with no
                // matching key are removed from medications after the loop.
                Medication existing = existingMedications.get(baseMedications.indexOf(baseMedication));
                existing.copyAnnotatedFieldsOnlyFrom(medication);
            } else {
                toRemove.add(medication);
            }
        }
        if (toRemove.size() > 0) {
            medications.removeAll(toRemove);
        }
    }

}
