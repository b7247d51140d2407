/*
 * Builds hospitalization records from Medicare claim resources, collects procedures billed at a
 * fixed set of place-of-service codes, then links the two and fills in readable diagnosis names.
 * parse makes one Hospitalization per claim from its diagnosis codings, and parseProcedures makes
 * HospitalizationProcedures from claim items. Both append to the record lists held by the Api's
 * Medicare data wrapper and add NPIs to the caller's npiCodesRequiringLookup set.
 * matchCarrierRecords reads both lists, so it only attaches procedures after parse and
 * parseProcedures have filled them. updateConditions sees only procedures that matchCarrierRecords
 * has already attached.
 */
package com.valdanix.ibb.medicare.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Diagnosis;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.HospitalizationProcedures;
import com.valdanix.ibb.models.MedicareCondition;
import com.valdanix.ibb.models.MedicareRecords;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserHospitalizations {
    @SuppressWarnings("unused")
    private final static String TAG = MedicareParserHospitalizations.class.getSimpleName();
    private MedicareParserUtils mMedicareParserUtils;
    /**
     * Owned by the caller and shared with the other parsers; methods here only add NPIs to it and
     * never resolve them, and repeated NPIs collapse under the Set contract.
     */
    private Set<String> npiCodesRequiringLookup;
    private Api api;
    private Utils utils;
    /**
     * Built once in the constructor and only read afterwards, by parseProcedures.
     */
    private List<String> hospitalizationCodeList;
    /**
     * Passed unchanged to every MedicareParserUtils diagnosis getter; this class never reads or
     * changes it itself.
     */
    private List<CodeLookup> conditionsRequiringLookup;
    private boolean dev;
    /**
     * Accepts only strings shaped yyyy-MM-dd and compares at day granularity; in
     * matchCarrierRecords a period string in any other shape makes parseDateTime throw, and
     * nothing here catches it.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static final String HOSPITALIZATIONS_PLACE_OF_SERVICE = "21";
    public static final String HOSPITALIZATIONS_PLACE_OF_SERVICE2 = "51";
    public static final String HOSPITALIZATIONS_SNF_REHAB = "31";

    public MedicareParserHospitalizations(Api api, MedicareParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        hospitalizationCodeList = buildPlaceOfServiceCodesList();
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    /**
     * Holds six codes, three through the named constants and three as literals; parseProcedures
     * tests a coding's code with List.contains, so a match needs exact, case-sensitive string
     * equality.
     */
    private List<String> buildPlaceOfServiceCodesList() {
        List<String> codeList = new ArrayList<>();
        codeList.add(HOSPITALIZATIONS_PLACE_OF_SERVICE);
        codeList.add(HOSPITALIZATIONS_SNF_REHAB);
        codeList.add("32");
        codeList.add(HOSPITALIZATIONS_PLACE_OF_SERVICE2);
        codeList.add("54");
        codeList.add("61");
        return codeList;
    }

    /**
     * Builds one Hospitalization per non-cancelled claim and appends it to the shared
     * hospitalization list only if at least one diagnosis coding survives; cancelled claims return
     * before anything is queued or stored.
     */
    public void parse(Resource resource) throws HxException {
        if (resource.status != null && resource.status.equals("cancelled")) {
            return;
        }

        Hospitalization hospitalization = new Hospitalization();

        String facilityNpi = mMedicareParserUtils.getFacility(resource);
        if (facilityNpi != null) {
            hospitalization.setFacilityNpi(facilityNpi);
            // NPIs are queued before the diagnosis checks below, so they stay queued even when the
            // claim later turns out to have no conditions and is not stored.
            npiCodesRequiringLookup.add(facilityNpi);
        }

        String admittingPhysicianNpi = mMedicareParserUtils.getProviderNpi(resource);
        if (admittingPhysicianNpi != null) {
            hospitalization.setAdmittingPhysicianNpi(admittingPhysicianNpi);
            npiCodesRequiringLookup.add(admittingPhysicianNpi);
        }

        PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
        if (principalDiagnosis != null) {
            hospitalization.setPrincipalDiagnosis(principalDiagnosis);
        }

        AdmittingDiagnosis admittingDiagnosis = mMedicareParserUtils.getAdmittingDiagnosis(conditionsRequiringLookup, resource);
        if (admittingDiagnosis != null) {
            hospitalization.setAdmittingDiagnosis(admittingDiagnosis);
        }

        hospitalization.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(resource));

        // The claim id is copied onto the hospitalization and each of its conditions; procedures
        // carry it too, but matchCarrierRecords pairs records by date, not by this number.
        hospitalization.setClaimNumber(resource.id);
        hospitalization.setSource(Constants.SOURCE_MEDICARE);

        // A claim with no diagnosis array returns here, so the partly filled hospitalization is
        // dropped and nothing is appended.
        if (resource.diagnosis == null) return;
        for (Diagnosis diagnosis : resource.diagnosis) {
            if (diagnosis.diagnosisCodeableConcept != null && diagnosis.diagnosisCodeableConcept.coding != null) {
                for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {
                    // Codings missing a system or a code are skipped; every other coding becomes
                    // its own MedicareCondition, so a diagnosis carrying two codings yields two
                    // conditions.
                    if (coding.getSystem() != null && coding.getCode() != null) {
                        String code;
                        MedicareCondition medicareCondition = new MedicareCondition();
                        code = coding.getCode();
                        medicareCondition.setType(Api.ModelType.MEDICARE);
                        // The hash is a fresh random UUID on every parse; updateConditions later
                        // uses it to look up the matching ConditionCode.
                        medicareCondition.setHash(UUID.randomUUID().toString());

                        // The standard comes from the coding system URI: the ICD-9-CM URI gives
                        // icd9 and the ICD-10 URI gives icd10, each with the same code string.
                        if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                            medicareCondition.setCode(code);
                            medicareCondition.setStandard(Api.Standard.icd9);
                        }
                        if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {
                            medicareCondition.setCode(code);
                            medicareCondition.setStandard(Api.Standard.icd10);
                        }

                        medicareCondition.setClaimNumber(resource.id);
                        medicareCondition.setConditionPresent(HMContext.TRUE);
                        medicareCondition.setPrivateState(HMContext.FALSE);
                        // Both flags start false and are only turned on by the type check below.
                        medicareCondition.setPrincipal(false);
                        medicareCondition.setAdmitting(false);

                        if (diagnosis.type != null) {
                            // Only the first coding of the first type entry is examined, compared
                            // case-insensitively, so a type code of "PRINCIPAL" sets principal,
                            // and a single code can set at most one of the two flags.
                            if (diagnosis.type.size() > 0 && diagnosis.type.get(0) != null &&
                                    diagnosis.type.get(0).coding != null && diagnosis.type.get(0).coding.size() > 0
                                    && diagnosis.type.get(0).coding.get(0).getCode() != null) {
                                if (diagnosis.type.get(0).coding.get(0).getCode().equalsIgnoreCase("principal")) {
                                    medicareCondition.setPrincipal(true);
                                }
                                if (diagnosis.type.get(0).coding.get(0).getCode().equalsIgnoreCase("admitting")) {
                                    medicareCondition.setAdmitting(true);
                                }
                            }
                        }
                        hospitalization.getConditions().add(medicareCondition);
                    }
                }
            }
        }
        // Hospitalizations with zero conditions are not stored, so the shared list only ever gains
        // entries with at least one condition.
        if (hospitalization.getConditions().size() > 0) {
            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationList().add(hospitalization);
        }
    }

    /**
     * Creates one HospitalizationProcedures for every location coding whose system is the
     * line_place_of_srvc_cd URI and whose code is in hospitalizationCodeList, and appends each to
     * the shared procedure list.
     */
    public void parseProcedures(Resource resource) {
        for (Item item : resource.item) {
            if (item.locationCodeableConcept != null && item.locationCodeableConcept.coding != null) {
                for (Coding coding : item.locationCodeableConcept.coding) {
                    if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd")) {
                        // For example, a location code of "21" is accepted through the named
                        // constant, while any code outside the six entries skips the item's coding
                        // entirely.
                        if (hospitalizationCodeList.contains(coding.getCode())) {
                            HospitalizationProcedures hospitalizationProcedures = new HospitalizationProcedures();

                            if (item.servicedPeriod != null) {
                                hospitalizationProcedures.setServicedPeriod(item.servicedPeriod);
                            }

                            if (resource.careTeam != null) {
                                for (CareTeam careTeam : resource.careTeam) {
                                    // For each care team member, only the first role coding equal
                                    // to "primary" is acted on.
                                    for (Coding roleCoding : careTeam.role.coding) {
                                        if (roleCoding.getCode().equals("primary")) {
                                            if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                                String providerNpi = careTeam.provider.identifier.value;
                                                hospitalizationProcedures.setProviderNpi(careTeam.provider.identifier.value);
                                                npiCodesRequiringLookup.add(providerNpi);
                                            }
                                            // This break leaves only the role loop, so the
                                            // care-team loop keeps going and a later primary
                                            // member with a US NPI replaces the NPI set by an
                                            // earlier one, though both are queued.
                                            break;
                                        }
                                    }
                                }
                            }

                            // Every procedure from the same claim gets the principal diagnosis
                            // computed from the whole claim, not from the item.
                            PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
                            if (principalDiagnosis != null) {
                                hospitalizationProcedures.setPrincipalDiagnosis(principalDiagnosis);
                            }


                            // Takes the first HCPCS service coding whose ConditionsProcedures
                            // passes conditionInvalid; codes that fail are skipped, and if none
                            // pass, the procedure code and name stay unset.
                            if (item.service != null) {
                                for (Coding coding2 : item.service.coding) {
                                    if (coding2.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding2.getCode());
                                        if (!mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                                            hospitalizationProcedures.setProcedureCode(coding2.getCode());
                                            hospitalizationProcedures.setProcedure(conditionsProcedures.getDisplayText());
                                            break;
                                        }
                                    }
                                }
                            }

                            hospitalizationProcedures.setClaimNumber(resource.id);

                            // Appended whether or not a period, provider or procedure was found;
                            // an item with two accepted location codings is appended twice.
                            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationProcedures().add(hospitalizationProcedures);
                        }
                    }

                }
            }
        }
    }

    /**
     * Attaches each stored procedure to every hospitalization whose billable period fully contains
     * the procedure's serviced period.
     */
    public void matchCarrierRecords(MedicareRecords medicareRecords) {
        for (Hospitalization hospitalization : medicareRecords.getHospitalizationList()) {
            Log.d(TAG, "hospitalization claimNumber" + hospitalization.getClaimNumber());

            Log.d(TAG, "hospitalization.getBillablePeriod.start=" + hospitalization.getBillablePeriod().start);
            Log.d(TAG, "hospitalization.getBillablePeriod.end=" + hospitalization.getBillablePeriod().end);

            String hospitalizationStart = hospitalization.getBillablePeriod().start;
            String hospitalizationEnd = hospitalization.getBillablePeriod().end;

            // Matching looks only at dates, not claim numbers, so one procedure can be attached to
            // several hospitalizations whose periods cover it.
            for (HospitalizationProcedures hospitalizationProcedures : medicareRecords.getHospitalizationProcedures()) {
                Log.d(TAG, "procedure claimNumber=" + hospitalizationProcedures.getClaimNumber());

                ServicedPeriod servicedPeriod = hospitalizationProcedures.getServicedPeriod();
                // Procedures without a serviced period are never attached, and for them the
                // hospitalization dates are not parsed at all.
                if (servicedPeriod != null) {

                    DateTime proceduredStartDateTime = formatter.parseDateTime(servicedPeriod.start);
                    DateTime procedureEndDateTime = formatter.parseDateTime(servicedPeriod.end);

                    DateTime hospitalizationStartDateTime = formatter.parseDateTime(hospitalizationStart);
                    DateTime hospitalizationEndDateTime = formatter.parseDateTime(hospitalizationEnd);

                    // Both ends are inclusive: for a stay from day 1 to day 5, a procedure from
                    // day 5 to day 5 is attached, while one from day 0 to day 2 fails the start
                    // test and one from day 4 to day 6 fails the end test.
                    if (proceduredStartDateTime.isEqual(hospitalizationStartDateTime) ||
                            proceduredStartDateTime.isAfter(hospitalizationStartDateTime)) {
                        if ((procedureEndDateTime.isEqual(hospitalizationEndDateTime)) ||
                                (procedureEndDateTime.isBefore(hospitalizationEndDateTime))) {
                            hospitalization.getHospitalizationProcedures().add(hospitalizationProcedures);
                        }
                    }
                }
            }

        }
    }

    /**
     * Walks the new list; for each item the existing list contains, its annotated fields are
     * copied onto the existing copy, and items the existing list lacks are removed from the new
     * list afterwards. Both contains and indexOf rely on Hospitalization.equals.
     */
    public void updateAnnotations(List<Hospitalization> list, List<Hospitalization> existing) {
        List<Hospitalization> discontinued = new ArrayList<>();
        for (Hospitalization hospitalization : list) {
            if (existing.contains(hospitalization)) {
                Hospitalization existingHospitalization = existing.get(existing.indexOf(hospitalization));
                existingHospitalization.copyAnnotatedFieldsOnlyFrom(hospitalization);
            } else {
                // Removal is deferred to after the loop because removing from list while iterating
                // it would throw ConcurrentModificationException.
                discontinued.add(hospitalization);
            }
        }
        if (discontinued.size() > 0) {
            list.removeAll(discontinued);
        }
    }

    /**
     * Fills display text for the admitting diagnosis, principal diagnosis, conditions and attached
     * procedures' principal diagnoses of every stored hospitalization, using ConditionCode entries
     * looked up by hash through ConditionCode.equals.
     */
    public void updateConditions(List<ConditionCode> conditionCodeList) {
        for (Hospitalization hospitalization : api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHospitalizationList()) {
            AdmittingDiagnosis admittingDiagnosis = hospitalization.getAdmittingDiagnosis();
            if (admittingDiagnosis != null) {

                // find in conditionCodeList, update description

                int position2 = conditionCodeList.indexOf(new ConditionCode(admittingDiagnosis.getHash()));
                // When no entry matches, the raw code becomes the diagnosis text, so this field is
                // overwritten on both branches.
                if (position2 == -1) {
                    admittingDiagnosis.setDiagnosis(admittingDiagnosis.getCode());
                } else {
                    String name = conditionCodeList.get(position2).getDisplayName();
                    admittingDiagnosis.setDiagnosis(name);
                }

            }

            PrincipalDiagnosis principalDiagnosis = hospitalization.getPrincipalDiagnosis();
            if (principalDiagnosis != null) {
                int position3 = conditionCodeList.indexOf(new ConditionCode(principalDiagnosis.getHash()));
                if (position3 == -1) {
                    principalDiagnosis.setDiagnosis(principalDiagnosis.getCode());
                } else {
                    String name = conditionCodeList.get(position3).getDisplayName();
                    principalDiagnosis.setDiagnosis(name);
                }
            }

            // A matched condition gets both name and warnings from its ConditionCode; an unmatched
            // one gets its code as name and keeps whatever warnings it already had.
            for (Condition condition : hospitalization.getConditions()) {
                int position = conditionCodeList.indexOf(new ConditionCode(condition.getHash()));
                if (position == -1) {
                    condition.setName(condition.getCode());
                } else {
                    ConditionCode cc = conditionCodeList.get(position);
                    condition.setName(cc.getDisplayName());
                    condition.setWarnings(cc.getWarnings());
                }
            }

            // Only procedures already attached by matchCarrierRecords are reached here; procedures
            // left in the shared list but attached to no hospitalization keep their previous
            // diagnosis text.
            for (HospitalizationProcedures hospitalizationProcedures : hospitalization.getHospitalizationProcedures()) {
                if (hospitalizationProcedures.getPrincipalDiagnosis() != null) {
                    int position = conditionCodeList.indexOf(new ConditionCode(hospitalizationProcedures.getPrincipalDiagnosis().getHash()));
                    if (position == -1) {
                        hospitalizationProcedures.getPrincipalDiagnosis().setDiagnosis(hospitalizationProcedures.getPrincipalDiagnosis().getCode());
                    } else {
                        ConditionCode cc = conditionCodeList.get(position);
                        hospitalizationProcedures.getPrincipalDiagnosis().setDiagnosis(cc.getDisplayName());
                    }
                }
            }
        }

    }
}
