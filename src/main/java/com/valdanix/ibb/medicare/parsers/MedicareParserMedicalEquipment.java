/*
 * Builds medical equipment records from the HCPCS codings on a claim's items and appends them to
 * the equipment list held by the Medicare data wrapper. A coding is kept only when its conditions
 * lookup is valid and typed "procedure". Each record takes its text from the lookup, the claim's
 * principal diagnosis, the item's serviced period from the shared utils and the claim's provider
 * NPI as supplier. That NPI is also added to the caller's shared lookup set. updateAnnotations
 * reconciles a freshly parsed list against an existing one by equality.
 */
package com.valdanix.ibb.medicare.parsers;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserMedicalEquipment {
    private Api api;
    private MedicareParserUtils mMedicareParserUtils;
    private Utils utils;
    private Set<String> npiCodesRequiringLookup;
    private boolean dev;
    /**
     * Passed to the utils with each claim when the principal diagnosis is read.
     */
    private List<CodeLookup> conditionsRequiringLookup;

    public MedicareParserMedicalEquipment(Api api,
                                          MedicareParserUtils medicareParserUtils,
                                          Set<String> npiCodesRequiringLookup,
                                          Utils utils,
                                          List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = medicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
        dev = false;
    }

    /**
     * Nothing here is wrapped in a try, so any runtime exception, such as one from a null status,
     * reaches the caller unwrapped instead of as an HxException.
     */
    public void parse(Resource eob) {
        if (eob.item == null) {
            return;
        }

        // status is dereferenced whenever items exist, so a claim with items needs a non-null
        // status. A cancelled claim adds nothing.
        if (eob.status.equals("cancelled")) {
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

                // variables and objects that we will use throughout
                ConditionsProcedures conditionsProcedures = null;
                MedicalEquipment medicalEquipment = new MedicalEquipment(); //empty instance to use as needed

                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                    conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());
                    medicalEquipment.setCode(coding.getCode()); // we always need a primary key
                } else {
                    continue; // only HCPCS codings describe equipment
                }

                if (mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                    continue;
                }

                // The immunization parser keeps only apiType "immunization" and this one keeps
                // only "procedure", so a given HCPCS code lands in at most one of the two lists.
                if (!conditionsProcedures.getApiType().equals("procedure")) {
                    continue;
                }
                medicalEquipment.setEquipment(conditionsProcedures.getDisplayText());
                medicalEquipment.setSource(Constants.SOURCE_MEDICARE);
                PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, eob);
                // A null diagnosis from the utils leaves the field untouched instead of storing
                // null.
                if (principalDiagnosis != null) {
                    medicalEquipment.setPrincipalDiagnosis(principalDiagnosis);
                }
                // Unlike the immunization parser, which builds its fallback period inline, the
                // period here comes entirely from the utils.
                medicalEquipment.setServicedPeriod(mMedicareParserUtils.getServicedPeriod(item));
                medicalEquipment.setClaimNumber(eob.id);

                // supplier Npi
                {
                    String key = mMedicareParserUtils.getProviderNpi(eob);
                    if (key != null) {
                        npiCodesRequiringLookup.add(key);
                        medicalEquipment.setSupplierNpi(key);
                    }
                }

                api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getMedicalEquipmentList().add(medicalEquipment);
                if (conditionsProcedures != null) {
                    if (conditionsProcedures.getFound()) {
                        String valueToProcessLater = conditionsProcedures.getDisplayText();
                        valueToProcessLater = null;
                    }
                }

            }
        }
    }

    /**
     * New entries equal to an existing one give their annotated fields to the first such existing
     * entry and stay in the list. All others are removed from medicalEquipmentList after the loop,
     * so the iteration is never disturbed.
     */
    public void updateAnnotations(List<MedicalEquipment> medicalEquipmentList, List<MedicalEquipment> existingMedicalEquipmentList) {
        List<MedicalEquipment> toRemove = new ArrayList<>();
        for (MedicalEquipment medicalEquipment : medicalEquipmentList) {
            if (existingMedicalEquipmentList.contains(medicalEquipment)) {
                MedicalEquipment existing = existingMedicalEquipmentList.get(existingMedicalEquipmentList.indexOf(medicalEquipment));
                existing.copyAnnotatedFieldsOnlyFrom(medicalEquipment);
            } else {
                toRemove.add(medicalEquipment);
            }
        }
        if (toRemove.size() > 0) {
            medicalEquipmentList.removeAll(toRemove);
        }
    }
}
