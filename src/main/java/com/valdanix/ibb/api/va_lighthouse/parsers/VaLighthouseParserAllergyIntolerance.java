/*
 * Turns DSTU2 AllergyIntolerance resources into VA Lighthouse allergy records and appends each one
 * to the data manager's record list. Each record also queues a CodeLookup, keyed by the allergy's
 * random hash, in the shared list passed to the constructor. After the lookups resolve,
 * updateConditions matches the returned ConditionCode entries back by that same hash to set each
 * allergy's substance name. updateAnnotations separately pairs parsed allergies with previously
 * annotated ones. parse adds to getRecords() with no null check, so the wrapper must already hold
 * a records object.
 */
package com.valdanix.ibb.api.va_lighthouse.parsers;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.fhirdstu2.AdverseReaction;
import com.valdanix.ibb.api.models.fhirdstu2.AllergyIntolerance;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.fhirdstu2.Manifestation;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.BaseAllergy;
import com.valdanix.ibb.models.CodeLookup;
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

public class VaLighthouseParserAllergyIntolerance {

    private static final String TAG = VaLighthouseParserAllergyIntolerance.class.getSimpleName();

    /**
     * Prints dates as yyyy-MM-dd, for example 2019-03-04; one instance serves every parse call.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    private VaLighthouseParserUtils parserUtils;
    private Api api;
    private Set<String> npiCodesRequiringLookup;
    private Utils utils;
    /**
     * Holds the caller's list itself, not a copy, so every lookup that parse queues is visible to
     * the caller.
     */
    private List<CodeLookup> conditionsRequiringLookup;


    public VaLighthouseParserAllergyIntolerance(VaAuthInfo vaAuthInfo, Api api, VaLighthouseParserUtils parserUtils, Set<String> loadSet, Utils utils, List<CodeLookup> allRequiredCodes) {
        this.parserUtils = parserUtils;
        this.api = api;
        npiCodesRequiringLookup= loadSet;
        this.utils = utils;
        conditionsRequiringLookup = allRequiredCodes;
    }

    /**
     * Builds at most one allergy per resource; a null resource, a missing substance or a substance
     * without text adds nothing and queues no lookup.
     */
    public void parse(AllergyIntolerance allergyAndIntolerance) {

        if(allergyAndIntolerance == null) {
            return;
        }

        if(allergyAndIntolerance.substance != null) {
            VaLighthouseAllergy allergy = new VaLighthouseAllergy();
            allergy.setType(Api.ModelType.VA_LIGHTHOUSE);
            allergy.setSource(Constants.SOURCE_VA_LIGHTHOUSE);
            // A new random UUID on every call, so parsing the same resource twice yields two
            // allergies with different hashes; this hash is the only link between the queued
            // CodeLookup and the allergy.
            allergy.setHash(UUID.randomUUID().toString());

            // A null status or "active" in any letter case marks the allergy present; any other
            // status leaves the flag at the model's default.
            if(allergyAndIntolerance.status == null) {
                allergy.setConditionPresent(HMContext.TRUE);
            } else if (allergyAndIntolerance.status.toLowerCase().equals("active")) {
                allergy.setConditionPresent(HMContext.TRUE);
            }

            allergy.setStandard(Api.Standard.text);
            if(allergyAndIntolerance.substance.text == null) {
                return;
            }

            allergy.setCode(allergyAndIntolerance.substance.text);

            BillablePeriod billablePeriod = new BillablePeriod();
            // Without a note time, only end is set to the placeholder date and the period is
            // never attached to the allergy.
            if(allergyAndIntolerance.note == null || allergyAndIntolerance.note.time == null) {
                billablePeriod.end = "1930-01-01";
                billablePeriod.end = "1930-01-01";
            } else {
                // DateTime.parse keeps the offset written in the string, so
                // "2019-03-04T23:30:00-05:00" gives 2019-03-04 for both start and end, not the
                // next UTC day; a badly formed time throws out of parse.
                billablePeriod.end = formatter.print(DateTime.parse(allergyAndIntolerance.note.time));
                billablePeriod.start = formatter.print(DateTime.parse(allergyAndIntolerance.note.time));
                allergy.setBillablePeriod(billablePeriod);
            }

            // Gathers every manifestation display across the reactions, each followed by a comma,
            // so "Hives" then "Rash" give "Hives,Rash," with the trailing comma kept.
            StringBuffer stringbuffer = new StringBuffer();
            if(allergyAndIntolerance.reaction != null) {
                for (AdverseReaction reaction: allergyAndIntolerance.reaction) {
                    if(reaction.manifestation == null) {
                        // break rather than continue: the first reaction without manifestations
                        // ends the whole scan, and later reactions are never read.
                        break;
                    }
                    for (Manifestation manifestation: reaction.manifestation) {
                        if(manifestation.coding != null) {
                            for (Coding coding : manifestation.coding) {
                                if(coding.display != null) {
                                    stringbuffer.append(coding.display); stringbuffer.append(",");
                                }
                            }
                        }
                    }
                }
            }

            // With no display text the reaction stays unset rather than an empty string.
            if(stringbuffer.length() > 0) {
                allergy.setReaction(stringbuffer.toString());
            }

            if(allergy.getCode() == null) {
                return;
            }

            if(allergy.getHash() == null) {
                return;
            }

            if(allergy.getStandard() == null) {
                return;
            }


            // The lookup sends the substance text as the code under the text standard, keyed by
            // the allergy's hash.
            CodeLookup cl = new CodeLookup(allergy.getCode(), allergy.getHash(), allergy.getStandard());
            conditionsRequiringLookup.add(cl);
            api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getAllergies().add(allergy);
        }
    }

    /**
     * Keeps in allergies only the entries that match an annotation by BaseAllergy key (source,
     * type, code, standard, billable period), and copies each matched allergy's annotated fields
     * into that annotation; when several annotations share a key, only the first, found by
     * indexOf, receives them.
     */
    public void updateAnnotations(List<Allergy> allergies, List<Allergy> allergiesAnnotations) {
        List<BaseAllergy> allergiesAnnotationsBaseList = new ArrayList<>();
        for(Allergy allergy: allergiesAnnotations)
            allergiesAnnotationsBaseList.add(new BaseAllergy(
                    allergy.getSource(),allergy.getType(), allergy.getCode(), allergy.getStandard(),
                    allergy.getBillablePeriod()
            ));
        // Instead of removeAll we will update the list to copy all annotated info
        List<Allergy> allergiesRejectList = new ArrayList<>();
        for(Allergy allergy: allergies) {
            BaseAllergy allergyBase = new BaseAllergy(
                    allergy.getSource(),
                    allergy.getType(),
                    allergy.getCode(),
                    allergy.getStandard(),
                    allergy.getBillablePeriod()
            );

            if(allergiesAnnotationsBaseList.contains(allergyBase)) {
                Allergy allergyCopyTo = allergiesAnnotations.get(allergiesAnnotationsBaseList.indexOf(allergyBase));
                allergyCopyTo.copyAnnotatedFieldsOnlyFrom(allergy);
            } else {
                allergiesRejectList.add(allergy);
            }
        }
        if(allergiesRejectList.size() > 0) {
            // Removal waits until after the loop so the list is not changed while the for-each is
            // iterating it.
            allergies.removeAll(allergiesRejectList);
        }

    }


    /**
     * For each held allergy, a ConditionCode matching its hash (the same UUID parse put in the
     * CodeLookup) supplies the substance name; otherwise the raw substance text is used.
     */
    public void updateConditions(List<ConditionCode> conditionCodes) {

        List<Allergy> allergies = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getAllergies();
        for (Allergy a: allergies) {
            // Assumes every entry in the records' allergy list is a VaLighthouseAllergy; any other
            // Allergy subtype throws ClassCastException here.
            VaLighthouseAllergy allergy = (VaLighthouseAllergy) a;
            // Search for code:
            int index = conditionCodes.indexOf(new ConditionCode(allergy.getHash()));
            if(index == -1) {
                allergy.setSubstanceOrDrug(allergy.getCode()); continue;
            }
            ConditionCode conditionCode_Match = conditionCodes.get(index);
            allergy.setSubstanceOrDrug(conditionCode_Match.getDisplayName());

        }
    }
}
