/*
 * Turns the diagnosis codings on one claim resource into HumanaCondition records, then names them
 * from code-lookup results and carries user annotations across refreshes. parse walks each
 * diagnosis coding and checks it through the conditions API. For recognised ICD systems it gives
 * the condition a random hash, appends it to the Humana records, and queues a CodeLookup and any
 * NPIs into caller-owned collections. updateConditions must run after parse, once those lookups
 * have produced ConditionCode results keyed by the same hashes. updateAnnotations copies annotated
 * fields from freshly parsed conditions onto matching existing ones.
 */
package com.valdanix.ibb.humana.parsers;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Diagnosis;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.HumanaCondition;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HumanaParserConditions {

    /**
     * Supplies the validity check, billable period and provider and facility NPIs that parse
     * copies onto each condition.
     */
    private HumanaParserUtils mMedicareParserUtils;

    private Api api;

    /**
     * Caller-owned set that parse adds NPIs to; because it is a set, an NPI seen on many claims is
     * queued once.
     */
    private Set<String> npiCodesRequiringLookup;

    private Utils utils;

    /**
     * Caller-owned list that gets one CodeLookup per kept condition, each carrying the condition's
     * hash so lookup results can later be matched back in updateConditions.
     */
    private List<CodeLookup> conditionsRequiringLookup;

    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public HumanaParserConditions(Api api, HumanaParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup,
                                  Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    public void parse(Resource resource) throws HxException {

        try {

            if (resource.diagnosis == null) {
                return;
            }

            for (Diagnosis diagnosis : resource.diagnosis) {
                if (diagnosis.diagnosisCodeableConcept == null) {
                    continue;
                }
                if (diagnosis.diagnosisCodeableConcept.coding == null) {
                    continue;
                }
                for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {
                    if (coding.getSystem() == null) {
                        continue;
                    }
                    if (coding.getCode() == null) {
                        continue;
                    }

                    // Every coding with a system and a code is checked against the conditions API
                    // first, and codes the utils class judges invalid are dropped before any
                    // condition is built.
                    ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());

                    if (mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                        continue;
                    }

                    HumanaCondition condition = new HumanaCondition();

                    condition.setType(Api.ModelType.HUMANA);
                    condition.setSource(Constants.SOURCE_HUMANA);
                    // A fresh UUID per condition, so the same code parsed twice gets two different
                    // hashes; the hash is the only link between a condition and its queued
                    // CodeLookup.
                    condition.setHash(UUID.randomUUID().toString());
                    condition.setName(coding.getDisplay());
                    condition.setCode(coding.getCode());

                    // Four system URIs are recognised: the ICD-9-CM one maps to icd9 and the three
                    // ICD-10 variants all map to icd10, and each queues a lookup keyed by this
                    // condition's hash; any other system leaves the standard null.
                    if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                        condition.setStandard(Api.Standard.icd9);
                        CodeLookup codeLookup = new CodeLookup(coding.getCode(),
                                condition.getHash(),
                                condition.getStandard());
                        conditionsRequiringLookup.add(codeLookup);
                    } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {
                        condition.setStandard(Api.Standard.icd10);
                        CodeLookup codeLookup = new CodeLookup(coding.getCode(),
                                condition.getHash(),
                                condition.getStandard());
                        conditionsRequiringLookup.add(codeLookup);
                    } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10-cm")) {
                        condition.setStandard(Api.Standard.icd10);
                        CodeLookup codeLookup = new CodeLookup(coding.getCode(),
                                condition.getHash(),
                                condition.getStandard());
                        conditionsRequiringLookup.add(codeLookup);
                    } else if (coding.getSystem().equals("http://hl7.org/fhir/ValueSet/icd-10")) {
                        condition.setStandard(Api.Standard.icd10);
                        CodeLookup codeLookup = new CodeLookup(coding.getCode(),
                                condition.getHash(),
                                condition.getStandard());
                        conditionsRequiringLookup.add(codeLookup);
                    }

                    // Taken straight from the claim's provider reference when it is an NPI; the
                    // utils-derived NPIs below may overwrite it.
                    if (resource.provider != null
                            && resource.provider.identifier != null
                            && "http://hl7.org/fhir/sid/us-npi".equals(resource.provider.identifier.system)
                            && resource.provider.identifier.value != null) {
                        condition.setProviderNpi(resource.provider.identifier.value);
                    }

                    // only conditions with a recognised code standard are kept
                    if (condition.getStandard() == null) {
                        // Lookups are queued only in the recognised branches above, so a condition
                        // skipped here leaves no CodeLookup behind.
                        continue;
                    }


                    condition.setSource(Constants.SOURCE_HUMANA);
                    condition.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(resource));

                    // Provider and facility NPIs found by the utils class are stored on the
                    // condition and queued for lookup when present.
                    String providerNPI = mMedicareParserUtils.getProviderNpi(resource);
                    if (providerNPI != null) {
                        condition.setProviderNpi(providerNPI);
                        npiCodesRequiringLookup.add(providerNPI);
                    }

                    String facilityNPI = mMedicareParserUtils.getFacility(resource);
                    if (facilityNPI != null) {
                        condition.setProviderNpi(facilityNPI);
                        npiCodesRequiringLookup.add(facilityNPI);
                    }

                    // Stored in the Humana records, which updateConditions reads.
                    api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions().add(condition);
                }
            }


        } catch (Exception e) {
            // Any failure, such as a null pointer deep in the claim, ends parsing of this
            // resource; conditions already added to the records stay there.
            throw new HxException(HxException.UNKNOWN, e.getMessage());  //catch any and all
        }
    }

    /**
     * Matches each new condition to an existing one by source, type, code, standard and billable
     * period and copies its annotated fields into the existing match. Unmatched entries are
     * stripped from newConditions, so afterwards that list holds only matched conditions.
     */
    public void updateAnnotations(List<Condition> newConditions, List<Condition> existingConditions) {
        // Keys are built in the same order as existingConditions, so a key's index is also the
        // index of its condition.
        List<BaseCondition> existingBaseConditions = new ArrayList<>();
        for (Condition existingCondition : existingConditions) {
            BaseCondition c = new BaseCondition(
                    existingCondition.getSource(),
                    existingCondition.getType(),
                    existingCondition.getCode(),
                    existingCondition.getStandard(),
                    existingCondition.getBillablePeriod());
            existingBaseConditions.add(c);
        }

        List<Condition> removeFromNew = new ArrayList<>();
        for (Condition newCondition : newConditions) {
            BaseCondition c = new BaseCondition(newCondition.getSource(),
                    newCondition.getType(),
                    newCondition.getCode(),
                    newCondition.getStandard(),
                    newCondition.getBillablePeriod());
            if (existingBaseConditions.contains(c)) {
                // indexOf returns the first equal key, so when two existing conditions share a key
                // only the first receives the annotations.
                int index = existingBaseConditions.indexOf(c);
                existingConditions.get(index).copyAnnotatedFieldsOnlyFrom(newCondition);
            } else {
                removeFromNew.add(newCondition);
            }
        }
        if (removeFromNew.size() > 0) {
            // Removal waits until the loop ends because removing from the list being iterated
            // would throw ConcurrentModificationException.
            newConditions.removeAll(removeFromNew);
        }

    }

    /**
     * Names each Humana condition from the lookup result whose hash matches. A condition with no
     * result falls back to its raw code as its name and keeps its warnings.
     */
    public void updateConditions(List<ConditionCode> conditionCodeList) {
        // Reads the conditions parse stored, so this must run after parse and after the lookups
        // queued in conditionsRequiringLookup have produced conditionCodeList.
        List<Condition> conditions = api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getConditions();
        for (Condition condition : conditions) {
            // The probe ConditionCode is built from the hash alone and is matched through
            // ConditionCode equality; -1 means no lookup result came back for this condition.
            int index = conditionCodeList.indexOf(new ConditionCode(condition.getHash()));
            if (index == -1) {
                condition.setName(condition.getCode());

            } else {
                ConditionCode conditionCode = conditionCodeList.get(index);
                condition.setName(conditionCode.getDisplayName());
                condition.setWarnings(conditionCode.getWarnings());
            }

        }
    }
}
