/*
 * Gathers coded health items from the VA Lighthouse data held by the Api's data manager into a
 * caller's list of ConditionsProcedures. It covers conditions, immunization recommendations and
 * allergies. Each item is tagged with a coding standard and the id of the care service mapped to
 * "VA_LIGHTHOUSE". An item is added only when the list does not already contain an equal one. The
 * method returns a running total built from entry-list sizes. conditionInvalid separately judges a
 * single item.
 */
package com.valdanix.ibb.va_lighthouse;

import android.text.TextUtils;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceEntry;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntoleranceRecord;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionEntry;
import com.valdanix.ibb.api.models.fhirdstu2.ConditionRecord;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationEntry;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendationRecord;
import com.valdanix.ibb.models.ConditionsProcedures;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VaLighthouseParserUtils {

    private static final String PROVIDER_SPECIALTY = "30";
    private final static String TAG = "VaLighthouseParserUtils";
    /**
     * Needed by getCodesForConditionsProceduresList for the care service map and the stored
     * records.
     */
    private Api api;
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public VaLighthouseParserUtils(Api api) {
        this.api = api;
    }

    /**
     * Leaves api unset, so only conditionInvalid can be used on an instance made this way.
     */
    public VaLighthouseParserUtils() {}

    /**
     * Appends to the list passed in, which is changed in place. Items already present, as judged
     * by contains, are not added twice.
     */
    public int getCodesForConditionsProceduresList(List<ConditionsProcedures> conditionsProcedures) {
        int totalCount = 0;
        // Looked up once; its id is stamped on every item this call adds.
        CareService careService = api.getSourceIdCareServicesMap().get("VA_LIGHTHOUSE");

        List<ConditionRecord> conditionRecords = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getConditionRecords();
        for(ConditionRecord conditionRecord : conditionRecords) {
            if (conditionRecord.entry == null || conditionRecord.entry.size() == 0) {
                // A record with no entries is skipped and the scan moves on to later
                // condition records.
                continue;
            }

            List<ConditionEntry> records = conditionRecord.entry;
            for (ConditionEntry rec : records) {
                // Keeps an entry only when its resourceType starts with "condition" in any case
                // and its clinicalStatus is active or resolved, ignoring case, and when it has
                // codings. So "Condition" with "Active" passes, while "inactive" is skipped.
                if (rec.resource.resourceType.toLowerCase().indexOf("Condition".toLowerCase()) != 0
                        || (!rec.resource.clinicalStatus.toLowerCase().equals("active") && !rec.resource.clinicalStatus.toLowerCase().equals("resolved"))
                        || rec.resource.code == null
                        || rec.resource.code.coding == null) {
                    continue;
                }

                // Each matching coding yields its own item, so a condition coded in both SNOMED
                // and ICD-10 adds two items sharing id and date.
                for (Coding coding : rec.resource.code.coding) {
                    // Both SNOMED system URIs map to the "snomed" standard.
                    if(coding.system.equals("https://www.snomed.org/snomed-ct") || coding.system.equals("https://snomed.info/sct")) {
                        ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.dateRecorded,
                                coding.code, "snomed", careService.getId());
                        if (!conditionsProcedures.contains(conditionsProcedure)) {
                            conditionsProcedures.add(conditionsProcedure);
                        }

                    } else if(coding.system.equals("http://hl7.org/fhir/sid/icd-10") || coding.system.equals("http://hl7.org/fhir/sid/icd-10-cm")) {
                        // The plain and -cm ICD-10 systems are both labeled "icd-10-cm".
                        ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.dateRecorded,
                                coding.code, "icd-10-cm", careService.getId());
                        if (!conditionsProcedures.contains(conditionsProcedure)) {
                            conditionsProcedures.add(conditionsProcedure);
                        }

                    } else if(coding.system.equals("http://hl7.org/fhir/sid/icd-9") || coding.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                        // The plain and -cm ICD-9 systems are both labeled "icd-9-cm"; codings
                        // from any other system add nothing.
                        ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.dateRecorded,
                                coding.code, "icd-9-cm", careService.getId());
                        if (!conditionsProcedures.contains(conditionsProcedure)) {
                            conditionsProcedures.add(conditionsProcedure);
                        }
                    }
                }
            }
            // Adds the full entry count, skipped entries included. A record with 3 entries, one
            // filtered out, still adds 3.
            totalCount += records.size();
        }

        List<ImmunizationRecommendationRecord> immunizationRecommendationRecords = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getImmunizationRecommendationRecords();
        for(ImmunizationRecommendationRecord immunizationRecommendationRecord : immunizationRecommendationRecords){
            if(immunizationRecommendationRecord.entry == null || immunizationRecommendationRecord.entry.size() == 0)
                continue;

            List<ImmunizationRecommendationEntry> records = immunizationRecommendationRecord.entry;
            for(ImmunizationRecommendationEntry rec : records) {
                // An entry without a vaccine code or codings contributes no items.
                if (rec.resource.vaccineCode == null || rec.resource.vaccineCode.coding == null){
                    continue;
                }
                for(Coding coding : rec.resource.vaccineCode.coding) {
                    // A CVX coding with a null or empty code falls back to the vaccine's text
                    // under the text standard. A non-empty code takes the next branch instead.
                    if (coding.system.equals("http://hl7.org/fhir/sid/cvx") && TextUtils.isEmpty(coding.code)) {
                        ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.date,
                                rec.resource.vaccineCode.text, Api.Standard.text.name(), careService.getId());
                        if (!conditionsProcedures.contains(conditionsProcedure)) {
                            conditionsProcedures.add(conditionsProcedure);
                        }
                    } else if (coding.system.equals("http://hl7.org/fhir/sid/cvx")) {
                        // CVX codings with a code use that code under the cvx standard.
                        ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.date,
                                coding.code, Api.Standard.cvx.name(), careService.getId());
                        if (!conditionsProcedures.contains(conditionsProcedure)) {
                            conditionsProcedures.add(conditionsProcedure);
                        }
                    }
                }
                totalCount += records.size();
            }
        }
 
        List<AllergyIntoleranceRecord> allergyIntoleranceRecords = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getAllergyIntoleranceRecords();
        for (AllergyIntoleranceRecord allergyIntoleranceRecord : allergyIntoleranceRecords) {
            if (allergyIntoleranceRecord.entry == null || allergyIntoleranceRecord.entry.size() == 0) {
                continue;
            }
            List<AllergyIntoleranceEntry> records = allergyIntoleranceRecord.entry;
            for (AllergyIntoleranceEntry rec : records) {
                // Allergies are stored by substance text under the text standard, dated by
                // recordedDate; an entry without a substance adds no item.
                if (rec.resource.substance != null) {
                    ConditionsProcedures conditionsProcedure = new ConditionsProcedures(rec.resource.id, rec.resource.recordedDate,
                            rec.resource.substance.text, Api.Standard.text.name(), careService.getId());
                    if (!conditionsProcedures.contains(conditionsProcedure)) {
                        conditionsProcedures.add(conditionsProcedure);
                    }
                }
                totalCount += records.size();
            }
        }

        return totalCount;
    }

    /**
     * True for a null item, one whose found flag is false, or one whose display type is exactly
     * "no-display"; a null display type alone does not make it invalid.
     */
    public boolean conditionInvalid(ConditionsProcedures cp){
        return cp == null || !cp.getFound() || (cp.getDisplayType() != null && cp.getDisplayType().equals("no-display"));
    }

}
