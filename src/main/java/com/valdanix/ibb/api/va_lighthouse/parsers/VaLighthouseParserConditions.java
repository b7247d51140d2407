/*
 * Turns DSTU2 Condition resources into VA Lighthouse condition records and appends them to the
 * data manager's record list. One record is made per coding whose code the conditions API accepts.
 * Each record gets a random hash, and SNOMED codings also queue a CodeLookup under that hash in
 * the shared list passed to the constructor. updateConditions later matches the returned
 * ConditionCode entries by hash to set names and warnings. updateAnnotations pairs parsed
 * conditions with earlier annotated ones by source, type, code, standard and billable period.
 */
package com.valdanix.ibb.api.va_lighthouse.parsers;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionResource;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseCondition;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;
import com.valdanix.ibb.va_lighthouse.VaLighthouseParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VaLighthouseParserConditions {

    private static final String TAG = VaLighthouseParserConditions.class.getSimpleName();

    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    private VaLighthouseParserUtils parserUtils;
    private Api api;
    private Set<String> npiCodesRequiringLookup;
    private Utils utils;
    /**
     * Holds the caller's list itself; parse appends only SNOMED lookups to it.
     */
    private List<CodeLookup> conditionsRequiringLookup;



    public VaLighthouseParserConditions(Api api, VaLighthouseParserUtils parserUtils, Set<String> loadSet, Utils utils, List<CodeLookup> allRequiredCodes) {
        this.parserUtils = parserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = loadSet;
        this.utils = utils;
        conditionsRequiringLookup = allRequiredCodes;
    }


    /**
     * clinicalStatus must be non-null, because toLowerCase is called on it before any other guard;
     * a null status throws NullPointerException.
     */
    public void parse(ConditionResource resource) {

        // Only active and resolved conditions are kept
        if(resource.clinicalStatus.toLowerCase().equals("active") || resource.clinicalStatus.toLowerCase().equals("resolved")) {

        } else {
            return;
        }

        if(resource.code == null) {
            return;
        }

        if(resource.code.coding == null) {
            return;
        }

        // Each coding is handled on its own, so a resource coded in both ICD-10 and SNOMED can
        // produce two records with different hashes.
        for (Coding coding: resource.code.coding) {


            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.code);

            // conditionInvalid is checked first, so getFound and getStandard are read only on
            // results that passed it.
            if(!parserUtils.conditionInvalid(conditionsProcedures)) {
                VaLighthouseCondition cond = new VaLighthouseCondition();
                cond.setType(Api.ModelType.VA_LIGHTHOUSE);
                cond.setSource(Constants.SOURCE_VA_LIGHTHOUSE);
                cond.setHash(UUID.randomUUID().toString());

                if(conditionsProcedures.getFound()) {

                    // Standard strings other than these two leave the standard unset unless the
                    // exact SNOMED check below sets it.
                    if(conditionsProcedures.getStandard().equals("icd-10-cm")) {
                        cond.setStandard(Api.Standard.icd10);
                    } else if(conditionsProcedures.getStandard().equals("icd-9-cm")) {
                        cond.setStandard(Api.Standard.icd9);
                    }
                    cond.setName(conditionsProcedures.getDisplayText());
                }

                // Only "resolved" sets present to FALSE; "active" leaves the model's default.
                if(resource.clinicalStatus.toLowerCase().equals("resolved")) {
                    cond.setConditionPresent(HMContext.FALSE);
                }

                // Any system containing "snomed" lets the resource's free text replace the API
                // display name; coding.system must be non-null, or this line throws.
                if(coding.system.indexOf("snomed") != -1 && resource.code.text != null) {
                    cond.setName(resource.code.text);
                }
                cond.setCode(coding.code);

                // Only these two exact URLs set the SNOMED standard and queue a lookup; a system
                // that merely contains "snomed" gets the text name above but no SNOMED standard.
                if(coding.system.equals("https://www.snomed.org/snomed-ct") || coding.system.equals("https://snomed.info/sct")) {
                    cond.setStandard(Api.Standard.snomed);
                    CodeLookup cl = new CodeLookup(coding.code, cond.getHash(), cond.getStandard());
                    conditionsRequiringLookup.add(cl);
                }

                if(cond.getStandard() != null) {

                    cond.setClaimNumber(resource.id);
                    if(cond.getName() == null) {
                        cond.setName(coding.display);
                    }

                    BillablePeriod billablePeriod = new BillablePeriod();
                    // dateRecorded is copied as written, not reformatted like the onset date, so
                    // start and end keep whatever format the resource used.
                    billablePeriod.end = resource.dateRecorded;
                    billablePeriod.start = resource.dateRecorded;
                    cond.setBillablePeriod(billablePeriod);

                    // A missing onsetDateTime leaves the onset date unset; DateTime.parse throws
                    // on a badly formed one, and the exception is not caught here.
                    if(resource.onsetDateTime != null) {
                        DateTime s = DateTime.parse(resource.onsetDateTime);
                        cond.setOnsetDate(formatter.print(s));
                    }

                    // Added to the held wrapper's records, which must not be null.
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getConditions().add(cond);
                }
            }
        }


    }

    /**
     * Same pairing rule as the allergy parser: conditions with no matching BaseCondition key among
     * the annotations are removed, and each matched condition copies its annotated fields into the
     * first annotation with that key.
     */
    public void updateAnnotations(List<Condition> conditions, List<Condition> conditionAnnotations) {
        List<BaseCondition> conditionAnnoatationBaseList = new ArrayList<>();
        for(Condition cond: conditionAnnotations)
            conditionAnnoatationBaseList.add(new BaseCondition(
                    cond.getSource(),cond.getType(), cond.getCode(), cond.getStandard(),
                    cond.getBillablePeriod()
            ));
        // Instead of removeAll we will update the list to copy all annotated info
        List<Condition> conditionRejectList = new ArrayList<>();
        for(Condition cond: conditions) {
            BaseCondition condBase = new BaseCondition(
                    cond.getSource(),
                    cond.getType(),
                    cond.getCode(),
                    cond.getStandard(),
                    cond.getBillablePeriod()
            );

            if(conditionAnnoatationBaseList.contains(condBase)) {
                Condition baseCopyTo = conditionAnnotations.get(conditionAnnoatationBaseList.indexOf(condBase));
                baseCopyTo.copyAnnotatedFieldsOnlyFrom(cond);
            } else {
                conditionRejectList.add(cond);
            }
        }
        if(conditionRejectList.size() > 0) {
            // Done after the loop, so the for-each over conditions is never changed while it is
            // iterating.
            conditions.removeAll(conditionRejectList);
        }

    }

    /**
     * Reads the VA Lighthouse manager's conditions; conditions with no
     * lookup match fall back to their code as the name.
     */
    public void updateConditions(List<ConditionCode> conditionCodes) {


        // Covers every held condition, including ICD ones; this class queues lookups only for
        // SNOMED, so an ICD condition whose hash is absent from conditionCodes has its API display
        // name overwritten by its code.
        List<Condition> conditions = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getConditions();
        for (Condition cond: conditions) {
            // Search for code:
            int index = conditionCodes.indexOf(new ConditionCode(cond.getHash()));
            if(index == -1) {
                cond.setName(cond.getCode()); continue;
            }
            ConditionCode conditionCode_Match = conditionCodes.get(index);
            cond.setName(conditionCode_Match.getDisplayName());
            // Only a match replaces the warnings; the unmatched branch leaves them as they were.
            cond.setWarnings(conditionCode_Match.getWarnings());

        }

    }

}
