/*
 * Converts each diagnosis coding of a Medicare claim into a condition record unless the conditions
 * API marks its code invalid, and stores the records in the Medicare data wrapper's condition
 * list. Codings under one of four recognised ICD system URIs get a standard and a CodeLookup
 * queued in the caller's list, keyed by the record's random hash. updateConditions later takes
 * resolved ConditionCode entries and sets each record's name and warnings by that same hash. NPIs
 * of stored records go into the caller's shared set, and updateAnnotations carries annotations
 * over to stored conditions.
 */
package com.valdanix.ibb.medicare.parsers;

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
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("all")
public class MedicareParserConditions {
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

  private MedicareParserUtils mMedicareParserUtils;
  private Api                 api;
  private Set<String>         npiCodesRequiringLookup;
  /**
   * Caller-owned; receives one CodeLookup per stored condition, tied back to it by the condition's
   * hash.
   */
  private List<CodeLookup>    conditionsRequiringLookup;
  private Utils               utils;

  public MedicareParserConditions(Api api,
                                  MedicareParserUtils medicareParserUtils,
                                  Set<String> npiCodesRequiringLookup,
                                  Utils utils,
                                  List<CodeLookup> conditionsRequiringLookup) {
    this.mMedicareParserUtils = medicareParserUtils;
    this.api = api;
    this.npiCodesRequiringLookup = npiCodesRequiringLookup;
    this.utils = utils;
    this.conditionsRequiringLookup = conditionsRequiringLookup;
  }

  public void parse(Resource eob) throws HxException {
    try {
      if (eob.diagnosis == null) return;

      for (Diagnosis currentDiagnosis : eob.diagnosis) {
        if (currentDiagnosis.diagnosisCodeableConcept == null) continue;
        if (currentDiagnosis.diagnosisCodeableConcept.coding == null) continue;
        for (Coding coding : currentDiagnosis.diagnosisCodeableConcept.coding) {
          if (coding.getSystem() == null) continue;
          if (coding.getCode() == null) continue;

          //Skip codes that the conditions lookup marks as invalid.

          ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());
          // The API lookup runs for every coding that has a system and a code, before the system
          // is checked, so codings from unrecognised systems are looked up too.
          if(mMedicareParserUtils.conditionInvalid(conditionsProcedures)){
            continue;
          }

          // A record is built for every valid coding, but it is kept only if one of the branches
          // below sets a standard.
          MedicareCondition medicareCondition = new MedicareCondition();
          medicareCondition.setType(Api.ModelType.MEDICARE);
          medicareCondition.setSource(Constants.SOURCE_MEDICARE);
          medicareCondition.setHash(UUID.randomUUID().toString());
          medicareCondition.setCode(coding.getCode());

          // The icd-10, icd-10-cm and ValueSet icd-10 URIs all map to the icd10 standard; any
          // other URI leaves the standard null, so neither a record nor a CodeLookup is kept.
          if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {
            medicareCondition.setStandard(Api.Standard.icd9);

            CodeLookup codeLookup = new CodeLookup(coding.getCode(), medicareCondition.getHash(),
                medicareCondition.getStandard());
            conditionsRequiringLookup.add(codeLookup);
          } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {
            medicareCondition.setStandard(Api.Standard.icd10);

            CodeLookup codeLookup = new CodeLookup(coding.getCode(), medicareCondition.getHash(),
                medicareCondition.getStandard());
            conditionsRequiringLookup.add(codeLookup);
          } else if(coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10-cm")){
            medicareCondition.setStandard(Api.Standard.icd10);

            CodeLookup codeLookup = new CodeLookup(coding.getCode(), medicareCondition.getHash(),
                medicareCondition.getStandard());
            conditionsRequiringLookup.add(codeLookup);

          } else if(coding.getSystem().equals("http://hl7.org/fhir/ValueSet/icd-10")){
            medicareCondition.setStandard(Api.Standard.icd10);

            CodeLookup codeLookup = new CodeLookup(coding.getCode(), medicareCondition.getHash(),
                medicareCondition.getStandard());
            conditionsRequiringLookup.add(codeLookup);
          }

          if (medicareCondition.getStandard() != null) {
            medicareCondition.setClaimNumber(eob.id);
            medicareCondition.setSource(Constants.SOURCE_MEDICARE);
            medicareCondition.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(eob));
            String providerNpi = mMedicareParserUtils.getProviderNpi(eob);

            if (providerNpi != null) {
              medicareCondition.setProviderNpi(providerNpi);
              npiCodesRequiringLookup.add(providerNpi);
            }

            // When both are present, the facility NPI replaces the provider NPI on the record, yet
            // both go into the lookup set; with provider A and facility B, the record holds B and
            // A and B are queued.
            String facilityNpi = mMedicareParserUtils.getFacility(eob);

            if (facilityNpi != null) {
              medicareCondition.setProviderNpi(facilityNpi);
              npiCodesRequiringLookup.add(facilityNpi);
            }

            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions().add(medicareCondition);
          }
        }
      }
    } catch (Exception e) {
      throw new HxException(HxException.UNKNOWN, e.getMessage());
    }
  }

  /**
   * Copies annotated fields from each entry of annotatables into the entry of annotatedSet
   * with the same source, type, code, standard and billable period, and removes entries
   * without a match from annotatables.
   */
  public void updateAnnotations(List<Condition> annotatables, List<Condition> annotatedSet) {
    // Parallel list: annotated.get(i) is built from annotatedSet.get(i), so an index found in
    // annotated is valid in annotatedSet.
    List<BaseCondition> annotated = new ArrayList<>();
    for (Condition condition : annotatedSet) {
      BaseCondition bc = new BaseCondition(condition.getSource(),
          condition.getType(),
          condition.getCode(),
          condition.getStandard(),
          condition.getBillablePeriod());
      annotated.add(bc);
    }

    // Removal waits until after the loop so that annotatables is not changed while it is being
    // iterated.
    List<Condition> idsToRemove = new ArrayList<>();
    for (Condition annotatable : annotatables) {
      BaseCondition bc = new BaseCondition(annotatable.getSource(),
          annotatable.getType(),
          annotatable.getCode(),
          annotatable.getStandard(),
          annotatable.getBillablePeriod());
      // contains and indexOf use BaseCondition.equals; if several stored conditions match, indexOf
      // picks the first.
      if (annotated.contains(bc)) {
        Condition existingAnnotated = annotatedSet.get(annotated.indexOf(bc));
        existingAnnotated.copyAnnotatedFieldsOnlyFrom(annotatable);
      } else {
        idsToRemove.add(annotatable);
      }
    }
    if (idsToRemove.size() > 0) {
      annotatables.removeAll(idsToRemove);
    }
  }

  /**
   * Each stored condition is matched to a resolved code through ConditionCode.equals on its hash.
   * With no match the name falls back to the raw code, e.g. "J309", and the warnings are left
   * unchanged.
   */
  public void updateConditions(List<ConditionCode> codes) {
    List<Condition> conditions = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getConditions();
    for (Condition condition : conditions) {
      ConditionCode conditionCode = new ConditionCode(condition.getHash());
      int index = codes.indexOf(conditionCode);
      if (index == -1) {
        condition.setName(condition.getCode());
        continue;
      }
      conditionCode = codes.get(index);
      condition.setName(conditionCode.getDisplayName());
      condition.setWarnings(conditionCode.getWarnings());
    }
  }
}
