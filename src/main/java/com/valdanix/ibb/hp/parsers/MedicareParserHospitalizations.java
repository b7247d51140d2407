/*
 * Turns Medicare claim resources into Hospitalization and HospitalizationProcedures records and
 * appends both to the shared records held by the Api data manager. parse builds one
 * hospitalization per non-cancelled claim, with its NPIs, diagnoses and coded conditions.
 * parseProcedures builds a procedure for each line item whose place-of-service code is in the
 * accepted list. matchCarrierRecords then attaches procedures to hospitalizations by date, so it
 * must run after both parsers have filled the records. Every NPI seen is added to the caller's
 * npiCodesRequiringLookup set. updateConditions later fills display names from looked-up condition
 * codes, and updateAnnotations carries annotations over to stored records.
 */
package com.valdanix.ibb.hp.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.hp.eob.CareTeam;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Diagnosis;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.Resource;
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

    private static final String TAG = MedicareParserHospitalizations.class.getSimpleName();
    /**
     * Used only by matchCarrierRecords to parse billable and serviced period strings. Joda's
     * parseDateTime throws IllegalArgumentException for text that does not fit the pattern.
     */
    private final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static final String HOSPITALIZATIONS_PLACE_OF_SERVICE = "21";
    public static final String HOSPITALIZATIONS_PLACE_OF_SERVICE2 = "51";
    public static final String HOSPITALIZATIONS_SNF_REHAB = "31";
    private boolean dev;
    /**
     * Supplied and owned by the caller. This class only adds to it, and being a Set, an NPI seen
     * on many claims is kept once.
     */
    private Set<String> npiCodesRequiringLookup;
    private Utils utils;
    private Api api;
    private HpParserUtils mHpParserUtils;
    private List<String> hospitalizationCodeList;
    /**
     * Passed unchanged to the HpParserUtils diagnosis getters, which receive it together with the
     * claim.
     */
    private List<CodeLookup> conditionsRequiringLookup;

    public MedicareParserHospitalizations(Api api, HpParserUtils hpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        super();
        this.mHpParserUtils = hpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        // Built once per instance. parseProcedures only ever calls contains on it.
        this.hospitalizationCodeList = buildPlaceOfServiceCodesList();
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    /**
     * Returns the six place-of-service codes that parseProcedures accepts. Only membership
     * matters, so their order is irrelevant.
     */
    private List<String> buildPlaceOfServiceCodesList() {
        List<String> codes = new ArrayList<>();
        codes.add(HOSPITALIZATIONS_PLACE_OF_SERVICE);
        codes.add(HOSPITALIZATIONS_SNF_REHAB);
        codes.add("32");
        codes.add(HOSPITALIZATIONS_PLACE_OF_SERVICE2);
        codes.add("54");
        codes.add("61");
        return codes;
    }

    /**
     * The hospitalization is stored only when resource.diagnosis is non-null and at least one
     * diagnosis coding has both a system and a code. NPIs are added to the lookup set before that
     * check, so a claim that is later dropped still contributes its NPIs.
     */
    public void parse(Resource resource) throws HxException {
        // A null status counts as not cancelled and is parsed normally.
        if (resource.status != null && resource.status.equals("cancelled")) {
            return;
        } else {
            Hospitalization hosp = new Hospitalization();

            // set facility NPI
            String facilityNPI = mHpParserUtils.getFacility(resource);
            if (facilityNPI != null) {
                hosp.setFacilityNpi(facilityNPI);
                // Recorded so the caller can resolve names for every facility NPI seen across all
                // claims.
                npiCodesRequiringLookup.add(facilityNPI);
            }

            // set physician NPI
            String providerNpi = mHpParserUtils.getProviderNpi(resource);
            if (providerNpi != null) {
                hosp.setAdmittingPhysicianNpi(providerNpi);
                npiCodesRequiringLookup.add(providerNpi);
            }

            // set principal diagnosis
            PrincipalDiagnosis principalDiagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
            if (principalDiagnosis != null) {
                hosp.setPrincipalDiagnosis(principalDiagnosis);
            }

            // set admitting diagnosis
            AdmittingDiagnosis admittingDiagnosis = mHpParserUtils.getAdmittingDiagnosis(conditionsRequiringLookup, resource);
            if (admittingDiagnosis != null) {
                hosp.setAdmittingDiagnosis(admittingDiagnosis);
            }

            // set billable info
            hosp.setBillablePeriod(mHpParserUtils.getBillablePeriod(resource));

            hosp.setClaimNumber(resource.id);
            hosp.setSource(Constants.SOURCE_MEDICARE);


            // parse conditions
            if (resource.diagnosis == null) return;

            for (Diagnosis diagnosis : resource.diagnosis) {
                // A diagnosis with no coding contributes no condition.
                if (diagnosis.diagnosisCodeableConcept == null || diagnosis.diagnosisCodeableConcept.coding == null) continue;

                for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {
                    if (coding.system == null || coding.code == null) continue;

                    MedicareCondition medCondition = new MedicareCondition();
                    String code = coding.code;
                    medCondition.setType(Api.ModelType.MEDICARE);
                    // A fresh random hash is made on each parse. updateConditions finds the
                    // condition's display name by building a ConditionCode from this hash.
                    medCondition.setHash(UUID.randomUUID().toString());

                    // A system that is neither ICD-9-CM nor ICD-10 leaves the code and standard
                    // unset, yet the condition is still added below.
                    if (coding.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                        medCondition.setCode(code);
                        medCondition.setStandard(Api.Standard.icd9);
                    }
                    if (coding.system.equals("http://hl7.org/fhir/sid/icd-10")) {
                        medCondition.setCode(code);
                        medCondition.setStandard(Api.Standard.icd10);
                    }

                    medCondition.setClaimNumber(resource.id);
                    medCondition.setConditionPresent(HMContext.TRUE);
                    medCondition.setPrivateState(HMContext.FALSE);
                    medCondition.setPrincipal(false);
                    medCondition.setAdmitting(false);
                    // Each link of the chain is null- or size-checked, and only the first coding
                    // of the first type entry is read. For example, a type coding of "Principal"
                    // matches case-insensitively and sets principal; any other code leaves both
                    // flags false.
                    if (diagnosis.type != null && diagnosis.type.size() > 0 && diagnosis.type.get(0) != null && diagnosis.type.get(0).coding != null && diagnosis.type.get(0).coding.size() > 0 && diagnosis.type.get(0).coding.get(0).code != null) {
                        if (diagnosis.type.get(0).coding.get(0).code.equalsIgnoreCase("principal")) {
                            medCondition.setPrincipal(true);
                        }
                        if (diagnosis.type.get(0).coding.get(0).code.equalsIgnoreCase("admitting")) {
                            medCondition.setAdmitting(true);
                        }
                    }

                    hosp.getConditions().add(medCondition);
                }
            }
            // Appended to the shared hospitalization list that matchCarrierRecords and
            // updateConditions later read.
            if (hosp.getConditions().size() > 0) {
                api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getHospitalizationList().add(hosp);
            }
        }
    }

    /**
     * One procedure is made per matching location coding, so an item carrying two accepted
     * place-of-service codings yields two procedures. A procedure is stored whether or not parse
     * kept a hospitalization for the same claim.
     */
    public void parseProcedures(Resource resource){

        for (Item item : resource.item) {
            if(item.locationCodeableConcept!=null && item.locationCodeableConcept.coding!=null){
                for (Coding coding : item.locationCodeableConcept.coding) {
                    if(coding.system.equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd")&&hospitalizationCodeList.contains(coding.code)){
                        // Check for the serviced date
                        HospitalizationProcedures hProcedure = new HospitalizationProcedures();
                        // Left null when absent, in which case matchCarrierRecords never attaches
                        // this procedure.
                        if (item.servicedPeriod != null) {
                            hProcedure.setServicedPeriod(item.servicedPeriod);
                        }
                        // Check for the careteam
                        if (resource.careTeam != null) {
                            // break leaves only the role-coding loop, so every care team member is
                            // examined. If several members have a primary role with an NPI
                            // identifier, the last one sets the provider NPI.
                            for (CareTeam careTeam : resource.careTeam) {
                                for(Coding c : careTeam.role.coding){
                                    if(c.code.equals("primary")){
                                        // Check if provider is there
                                        if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                            String providerNpi = careTeam.provider.identifier.value;
                                            hProcedure.setProviderNpi(careTeam.provider.identifier.value);
                                            npiCodesRequiringLookup.add(providerNpi);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // set principal diagnosis
                        PrincipalDiagnosis principalDiagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
                        if (principalDiagnosis != null) {
                            hProcedure.setPrincipalDiagnosis(principalDiagnosis);
                        }

                        if(item.productOrService != null){
                            // Only the first HPCS-system coding that the conditions API resolves
                            // to a valid entry sets the code and display text. If none is valid,
                            // both stay unset.
                            for(Coding productCoding : item.productOrService.coding) if(productCoding.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                                ConditionsProcedures sp = api.getConditionsApi().getConditionsProceduresFor(productCoding.code);
                                if(!mHpParserUtils.conditionInvalid(sp)) {
                                    hProcedure.setProcedureCode(productCoding.code);
                                    hProcedure.setProcedure(sp.getDisplayText());
                                    break;
                                }
                            }
                        }
                        hProcedure.setClaimNumber(resource.id);
                        // Held in the shared procedure list until matchCarrierRecords copies
                        // matching entries into hospitalizations.
                        api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getHospitalizationProcedures().add(hProcedure);
                    }
                }
            }
        }
    }

    /**
     * Compares every hospitalization with every procedure by date only; claim numbers are logged
     * but not compared. A procedure whose period lies inside two hospitalizations is added to
     * both.
     */
    public void matchCarrierRecords(MedicareRecords medicareRecords) {
        for (Hospitalization hp : medicareRecords.getHospitalizationList()) {
            Log.d(TAG, "hospitalization claimNumber" + hp.getClaimNumber());
            Log.d(TAG, "hospitalization.getBillablePeriod.start=" + hp.getBillablePeriod().start);
            Log.d(TAG, "hospitalization.getBillablePeriod.end=" + hp.getBillablePeriod().end);

            String hpStart = hp.getBillablePeriod().start;
            String hpEndDate = hp.getBillablePeriod().end;

            for (HospitalizationProcedures procedure : medicareRecords.getHospitalizationProcedures()) {
                Log.d(TAG, "procedure claimNumber=" + procedure.getClaimNumber());
                ServicedPeriod servicePeriod = procedure.getServicedPeriod();
                // Procedures without a serviced period are never attached.
                if(servicePeriod!=null) {
                    // Procedure must lie within the hospitalization's billable period
                    DateTime procedureStart = formatter.parseDateTime(servicePeriod.start);
                    DateTime procedureEnd = formatter.parseDateTime(servicePeriod.end);
                    // The containment check is inclusive at both ends. A procedure starting on the
                    // billable start day and ending on the billable end day is attached; one
                    // starting a day before the start is not.
                    DateTime hpStartFormarted = formatter.parseDateTime(hpStart);
                    DateTime hpEndDateFormarted = formatter.parseDateTime(hpEndDate);
                    if ((procedureStart.isEqual(hpStartFormarted) || procedureStart.isAfter(hpStartFormarted)) && (procedureEnd.isEqual(hpEndDateFormarted) || procedureEnd.isBefore(hpEndDateFormarted))) {
                        hp.getHospitalizationProcedures().add(procedure);
                    }
                }
            }
        }
    }

    /**
     * For each parsed hospitalization that is equal to an entry in dbList, the annotated fields
     * are copied from the parsed one onto that database entry. Parsed hospitalizations with no
     * equal entry are removed from the passed list, so afterwards it holds only those also present
     * in dbList.
     */
    public void updateAnnotations(List<Hospitalization> hospitalizations, List<Hospitalization> dbList) {

        List<Hospitalization> killList = new ArrayList<>();
        for (Hospitalization o : hospitalizations) {
            if (dbList.contains(o)) {
                dbList.get(dbList.indexOf(o)).copyAnnotatedFieldsOnlyFrom(o);
            } else {
                killList.add(o);
            }
        }

        // for all hospitalizations in the list which are not in the database, remove them one batch at a time
        if (killList.size() > 0) {
            // Removing after the loop avoids a ConcurrentModificationException from changing the
            // list during the for-each. removeAll matches by equals, so every entry equal to one
            // in killList is dropped.
            hospitalizations.removeAll(killList);
        }
    }

    /**
     * Works on the shared hospitalization list, not on a parameter. Each diagnosis or condition is
     * looked up by its hash. When no match is found, its raw code becomes the shown text; for
     * example, an admitting diagnosis whose hash is absent from conditionCodes displays its code.
     */
    public void updateConditions(List<ConditionCode> conditionCodes) {

        List<Hospitalization> listToProcess = api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getHospitalizationList();
        for (Hospitalization hospitalization : listToProcess) {

            // update admitting diagnosis, principal diagnosis and conditions
            // admitting diagnosis first
            AdmittingDiagnosis admittingDiagnosis = hospitalization.getAdmittingDiagnosis();
            if (admittingDiagnosis != null) {
                ConditionCode code = new ConditionCode(admittingDiagnosis.getHash());
                int index = conditionCodes.indexOf(code);
                if (index == -1) {
                    admittingDiagnosis.setDiagnosis(admittingDiagnosis.getCode());
                } else {
                    admittingDiagnosis.setDiagnosis(conditionCodes.get(index).getDisplayName());
                }
            }

            // next the same for principal diagnosis
            PrincipalDiagnosis principalDiagnosis = hospitalization.getPrincipalDiagnosis();
            if (principalDiagnosis != null) {
                ConditionCode code = new ConditionCode(principalDiagnosis.getHash());
                int index = conditionCodes.indexOf(code);
                if (index == -1) {
                    principalDiagnosis.setDiagnosis(principalDiagnosis.getCode());
                } else {
                    principalDiagnosis.setDiagnosis(conditionCodes.get(index).getDisplayName());
                }
            }

            // if there are conditions, repeat
            for (Condition condition : hospitalization.getConditions()) {
                ConditionCode code = new ConditionCode(condition.getHash());
                int index = conditionCodes.indexOf(code);
                if (index == -1) {
                    condition.setName(condition.getCode());
                } else {
                    ConditionCode codeFound = conditionCodes.get(index);
                    condition.setName(codeFound.getDisplayName());
                    condition.setWarnings(codeFound.getWarnings());
                }
            }

            // Reaches only procedures that matchCarrierRecords has already attached, so that call
            // must come first. Only the principal diagnosis text is updated; warnings are not
            // copied here.
            for (HospitalizationProcedures hospitalizationProcedures : hospitalization.getHospitalizationProcedures()) {
                if (hospitalizationProcedures.getPrincipalDiagnosis() != null) {
                    ConditionCode code = new ConditionCode(hospitalizationProcedures.getPrincipalDiagnosis().getHash());
                    int index = conditionCodes.indexOf(code);
                    if (index == -1) {
                        hospitalizationProcedures.getPrincipalDiagnosis().setDiagnosis(hospitalizationProcedures.getPrincipalDiagnosis().getCode());
                    } else {
                        ConditionCode codeFound = conditionCodes.get(index);
                        hospitalizationProcedures.getPrincipalDiagnosis().setDiagnosis(codeFound.getDisplayName());
                    }
                }
            }
        }

    }
}
