/*
 * Turns FHIR-style claim bundles, whose entries carry diagnoses, procedures, care teams and items,
 * into the app's own models: diagnoses with matching CodeLookup records, provider and facility
 * NPIs, ER visits and ConditionsProcedures code lists. All the sorting helpers share one
 * yyyy-MM-dd formatter and a set of comparators that put the newest date first.
 * getCodesForConditionsProceduresList walks the bundle list held by the data manager and collects
 * codes from diagnoses, procedures and items. It also fetches each referenced procedure over the
 * network and appends the results to the caller's list. parseForErVisitOrphans picks out matching
 * claims and builds them into ErVisit objects with the diagnosis and NPI getters, then adds each
 * one to the stored records.
 */
package com.valdanix.ibb.humana.parsers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth;
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.humana.HumanaApiKotlin;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.HxProcedure;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.Bundle;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Diagnosis;
import com.valdanix.ibb.api.models.eob.Entry;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.MedicareProcedure;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.eob.Type;
import com.valdanix.ibb.api.models.humana.Procedure;
import com.valdanix.ibb.common.MedicareActivityHelper;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.ConditionData;
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.OtherDiagnosis;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;
import com.valdanix.ibb.models.SortableBillablePeriod;
import com.valdanix.ibb.models.SortableServicedDate;
import com.valdanix.ibb.models.SortableServicedPeriod;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HumanaParserUtils {

    /**
     * Tag passed to api.trace and Log.d, so every trace line from this class can be filtered
     * together.
     */
    private static final String TAG = "HumanaParserUtils";

    /**
     * Joda formatters are immutable, so all the comparators and createDateTime can share this one.
     * Input must match yyyy-MM-dd in full. A string with a time part after the date makes
     * parseDateTime throw IllegalArgumentException, and that exception leaves Collections.sort
     * partway through.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Orders by billable period end with the arguments swapped (second compared to first), so
     * later end dates sort first. A claim ending in March comes before one ending in January. Each
     * element needs a non-null billable period with a parseable end.
     */
    private Comparator<SortableBillablePeriod> byBillablePeriod = (serviceStep1, serviceStep2) -> {

        DateTime step1Date = formatter.parseDateTime(serviceStep1.getBillablePeriod().end);
        DateTime step2Date = formatter.parseDateTime(serviceStep2.getBillablePeriod().end);

        if (step1Date != null && step2Date != null) {
            // The date-only comparator ignores the time of day, so two ends on the same calendar
            // day compare equal and keep their input order.
            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);
        }

        // Returned only when a parsed date is null, which makes the pair compare as equal.
        return 0;

    };

    /**
     * Same newest-first order as byBillablePeriod, keyed on the serviced period's end. No fallback
     * is applied, so every element needs a serviced period with an end.
     */
    private Comparator<SortableServicedPeriod> byServicedPeriod = (serviceStep1, serviceStep2) -> {

        DateTime step1Date = formatter.parseDateTime(serviceStep1.getServicedPeriod().end);
        DateTime step2Date = formatter.parseDateTime(serviceStep2.getServicedPeriod().end);

        if (step1Date != null && step2Date != null) {
            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);
        }

        return 0;

    };

    /**
     * Newest-first order on the plain serviced date string of each element.
     */
    private Comparator<SortableServicedDate> byServicedDate = (serviceStep1, serviceStep2) -> {

        DateTime step1Date = formatter.parseDateTime(serviceStep1.getServicedDate());
        DateTime step2Date = formatter.parseDateTime(serviceStep2.getServicedDate());

        if (step1Date != null && step2Date != null) {
            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);
        }

        return 0;

    };

    /**
     * Casts each Medication to SortableServicedDate, so every element of a sorted list must
     * implement that interface, or the sort throws ClassCastException. A missing serviced date is
     * replaced by a fixed early fallback date, which places undated medications after every dated
     * one that is later.
     */
    private Comparator<Medication> byMedication = (serviceStep1, serviceStep2) -> {

        SortableServicedDate step1Sortable = (SortableServicedDate) serviceStep1;
        SortableServicedDate step2Sortable = (SortableServicedDate) serviceStep2;

        // The fallback keeps the parser from receiving null. Without it the comparison would fail
        // instead of sorting the entry last.
        String step1String = (step1Sortable.getServicedDate() != null) ? step1Sortable.getServicedDate() : "1930-01-01";
        String step2String = (step2Sortable.getServicedDate() != null) ? step2Sortable.getServicedDate() : "1930-01-01";

        DateTime step1Date = formatter.parseDateTime(step1String);
        DateTime step2Date = formatter.parseDateTime(step2String);

        if (step1Date != null && step2Date != null) {
            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);
        }

        return 0;

    };

    /**
     * Uses the full-instant DateTimeComparator instead of the date-only one. Both dates come from
     * date-only strings that parse to midnight, so the order is still newest day first. Missing
     * dates take the same early fallback.
     */
    private Comparator<DeduplicatedMedication> byDeduplicatedMedication = (dupedMed1, dupedMed2) -> {

        String date1 = (dupedMed1.getServicedDate() != null) ? dupedMed1.getServicedDate() : "1930-01-01";
        String date2 = (dupedMed2.getServicedDate() != null) ? dupedMed2.getServicedDate() : "1930-01-01";

        DateTime step1Date = formatter.parseDateTime(date1);
        DateTime step2Date = formatter.parseDateTime(date2);

        if (step1Date != null && step2Date != null) {

            DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();

            return dateTimeComparator.compare(step2Date.toDateTime(), step1Date.toDateTime());
        }

        return 0;

    };

    /**
     * Orders deduplicated conditions by billable period end, newest first. A null period takes the
     * early fallback date, but a period whose end is null still goes to the parser as null.
     */
    private Comparator<DeduplicatedCondition> byDeduplicatedCondition = (dupedCond1, dupedCond2) -> {

        String date1 = (dupedCond1.getBillablePeriod() != null) ? dupedCond1.getBillablePeriod().end : "1930-01-01";
        String date2 = (dupedCond2.getBillablePeriod() != null) ? dupedCond2.getBillablePeriod().end : "1930-01-01";

        DateTime step1Date = formatter.parseDateTime(date1);
        DateTime step2Date = formatter.parseDateTime(date2);

        if (step1Date != null && step2Date != null) {

            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);

        }

        return 0;

    };

    /**
     * Conditions are cast to SortableBillablePeriod, so each one in the list must implement it.
     * Otherwise it follows the same newest-first rule, with the same fallback for a missing
     * period.
     */
    private Comparator<Condition> byCondition = (dupedCond1, dupedCond2) -> {

        SortableBillablePeriod cond1Sortable = (SortableBillablePeriod) dupedCond1;
        SortableBillablePeriod cond2Sortable = (SortableBillablePeriod) dupedCond2;

        String date1 = (cond1Sortable.getBillablePeriod() != null) ? cond1Sortable.getBillablePeriod().end : "1930-01-01";
        String date2 = (cond2Sortable.getBillablePeriod() != null) ? cond2Sortable.getBillablePeriod().end : "1930-01-01";

        DateTime step1Date = formatter.parseDateTime(date1);
        DateTime step2Date = formatter.parseDateTime(date2);

        if (step1Date != null && step2Date != null) {

            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);

        }

        return 0;

    };

    /**
     * Same rule as byCondition, applied to allergies, which must also implement
     * SortableBillablePeriod.
     */
    private Comparator<Allergy> byAllergy = (dupedAllg1, dupedAllg2) -> {

        SortableBillablePeriod allg1Sortable = (SortableBillablePeriod) dupedAllg1;
        SortableBillablePeriod allg2Sortable = (SortableBillablePeriod) dupedAllg2;

        String date1 = (allg1Sortable.getBillablePeriod() != null) ? allg1Sortable.getBillablePeriod().end : "1930-01-01";
        String date2 = (allg2Sortable.getBillablePeriod() != null) ? allg2Sortable.getBillablePeriod().end : "1930-01-01";

        DateTime step1Date = formatter.parseDateTime(date1);
        DateTime step2Date = formatter.parseDateTime(date2);

        if (step1Date != null && step2Date != null) {

            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);

        }

        return 0;

    };

    /**
     * Newest-first order for HxProcedure on its date string. There is no fallback, so each
     * procedure needs a parseable date.
     */
    private Comparator<HxProcedure> byDate = (procedure1, procedure2) -> {

        DateTime step1Date = formatter.parseDateTime(procedure1.getDate());
        DateTime step2Date = formatter.parseDateTime(procedure2.getDate());

        if (step1Date != null && step2Date != null) {
            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);
        }

        return 0;

    };

    /**
     * Immunizations must implement SortableServicedPeriod. They are ordered by serviced period
     * end, newest first, and there is no fallback for a missing period.
     */
    private Comparator<Immunization> byImmunization = (dupedImmunization1, dupedImmunization2) -> {

        SortableServicedPeriod immunization1Sortable = (SortableServicedPeriod) dupedImmunization1;
        SortableServicedPeriod immunization2Sortable = (SortableServicedPeriod) dupedImmunization2;

        DateTime step1Date = formatter.parseDateTime(immunization1Sortable.getServicedPeriod().end);
        DateTime step2Date = formatter.parseDateTime(immunization2Sortable.getServicedPeriod().end);

        if (step1Date != null && step2Date != null) {

            return DateTimeComparator.getDateOnlyInstance().compare(step2Date, step1Date);

        }

        return 0;

    };

    /**
     * Specialty code that getProviderType compares against care-team qualification codings.
     */
    private static final String PROVIDER_SPECIALTY = "30";

    /**
     * Set only by the one-argument constructor. The no-argument constructor leaves it null, so
     * getNpiProvider, getDrugsFor, parseForErVisitOrphans and the orphan-service helper need an
     * instance built with an Api.
     */
    private Api api;

    public HumanaParserUtils(Api api) {

        this.api = api;

    }

    /**
     * Returns the first coding code that equals "professional" once lowercased with the default
     * locale, lowercased again before return, so "Professional" yields "professional". Returns
     * null when the coding list is null or has no match. A coding with a null code throws.
     */
    public String getType(Type type) {

        if (type.coding == null) return null;
        for (int i = 0 ; i < type.coding.size() ; i++) {
            Coding coding = type.coding.get(i);
            if (coding.getCode().toLowerCase(Locale.getDefault()).equals("professional")) {
                return coding.getCode().toLowerCase(Locale.getDefault());
            }

        }
        return null;
    }

    /**
     * Leaves the api field null, so only the methods that never touch the field work on an
     * instance built this way.
     */
    public HumanaParserUtils() {

    }

    /**
     * Falls back to a period whose start and end are both the fixed early date. Callers and the
     * serviced-period comparators always get a parseable end, and undated items sort last.
     */
    public ServicedPeriod getServicedPeriod(Item item) {

        if (item.servicedPeriod != null) {
            return item.servicedPeriod;
        }

        return new ServicedPeriod("1930-01-01", "1930-01-01");

    }

    /**
     * Passes the field through unchanged, so callers must still handle null.
     */
    public BillablePeriod getBillablePeriod(Resource resource) {

        if (resource.billablePeriod != null) {

            return resource.billablePeriod;

        }

        return null;

    }

    /**
     * Looks for a diagnosis whose type codings include one with the exact code "principal". Within
     * that diagnosis it takes the first coding in either the ICD-10 or ICD-9-CM system. The result
     * goes back to the caller, and a CodeLookup for it is appended to codeLookups as a side
     * effect. Returns null when nothing matches. resource.diagnosis must be non-null, and a
     * principal diagnosis must carry a codeable concept.
     */
    public PrincipalDiagnosis getPrincipalDiagnosis(List<CodeLookup> codeLookups, Resource resource) {

        for (Diagnosis diagnosis : resource.diagnosis) {

            if (diagnosis.type != null) {

                for (Type type : diagnosis.type) {

                    if (type.coding != null) {

                        for (Coding coding : type.coding) {

                            // The match is case-sensitive, so "Principal" is not recognised.
                            if (coding.getCode().equals("principal")) {

                                // When no coding here is in either ICD system, the search moves on
                                // to the remaining type codings and diagnoses instead of
                                // returning.
                                for (Coding innerCoding : diagnosis.diagnosisCodeableConcept.coding) {

                                    if (innerCoding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {

                                        PrincipalDiagnosis diag = new PrincipalDiagnosis();

                                        diag.setType(Api.ModelType.HUMANA);
                                        // Every call draws a fresh random hash to link the
                                        // diagnosis to its CodeLookup. Calling twice on the same
                                        // resource therefore appends two lookups with different
                                        // hashes for the same code.
                                        diag.setHash(UUID.randomUUID().toString());
                                        diag.setStandard(Api.Standard.icd10);
                                        diag.setCode(innerCoding.getCode());

                                        // The lookup is appended before the return, so the
                                        // caller's list grows even if the returned diagnosis is
                                        // dropped.
                                        codeLookups.add(new CodeLookup(diag.getCode(), diag.getHash(), diag.getStandard()));

                                        return diag;

                                    }

                                    if (innerCoding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {

                                        PrincipalDiagnosis diag = new PrincipalDiagnosis();

                                        diag.setType(Api.ModelType.HUMANA);
                                        diag.setHash(UUID.randomUUID().toString());
                                        diag.setStandard(Api.Standard.icd9);
                                        diag.setCode(innerCoding.getCode());

                                        codeLookups.add(new CodeLookup(diag.getCode(), diag.getHash(), diag.getStandard()));


                                        return diag;

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        return null;

    }

    /**
     * Same search as getPrincipalDiagnosis, but for a type coding of exactly "admitting". It takes
     * the first ICD-10 or ICD-9-CM coding, records a CodeLookup, and returns null when there is no
     * match.
     */
    public AdmittingDiagnosis getAdmittingDiagnosis(List<CodeLookup> codeLookups, Resource resource) {

        for (Diagnosis diagnosis : resource.diagnosis) {

            if (diagnosis.type != null) {

                for (Type type : diagnosis.type) {

                    if (type.coding != null) {

                        for (Coding coding : type.coding) {

                            if (coding.getCode().equals("admitting")) {

                                for (Coding innerCoding : diagnosis.diagnosisCodeableConcept.coding) {

                                    // The code is read before the system check, so codings in
                                    // other systems are passed over without being used.
                                    String code = innerCoding.getCode();

                                    if (innerCoding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {

                                        AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
                                        admittingDiagnosis.setType(Api.ModelType.HUMANA);
                                        admittingDiagnosis.setHash(UUID.randomUUID().toString());
                                        admittingDiagnosis.setCode(code);
                                        admittingDiagnosis.setStandard(Api.Standard.icd10);

                                        codeLookups.add(new CodeLookup(admittingDiagnosis.getCode(), admittingDiagnosis.getHash(), admittingDiagnosis.getStandard()));

                                        return admittingDiagnosis;

                                    }

                                    if (innerCoding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {

                                        AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
                                        admittingDiagnosis.setType(Api.ModelType.HUMANA);
                                        admittingDiagnosis.setHash(UUID.randomUUID().toString());
                                        admittingDiagnosis.setCode(code);
                                        admittingDiagnosis.setStandard(Api.Standard.icd9);

                                        codeLookups.add(new CodeLookup(admittingDiagnosis.getCode(), admittingDiagnosis.getHash(), admittingDiagnosis.getStandard()));

                                        return admittingDiagnosis;

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        return null;

    }

    /**
     * Collects diagnoses that have no type, meaning they carry no principal or admitting role.
     * Each of their codings becomes a separate OtherDiagnosis labelled "Other" with its own
     * CodeLookup. For example, one untyped diagnosis with an ICD-9 and an ICD-10 coding yields two
     * entries.
     */
    public List<OtherDiagnosis> getOtherDiagnosis(List<CodeLookup> codeLookups, Resource resource) {

        List<OtherDiagnosis> otherDiagnosis = new ArrayList<>();

        for (Diagnosis diagnosis : resource.diagnosis) {

            for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {

                // The type check sits inside the coding loop but gives the same result for every
                // coding of a diagnosis, so typed diagnoses add nothing.
                if (diagnosis.type == null) {

                    OtherDiagnosis diag = new OtherDiagnosis();

                    String code = coding.getCode();

                    diag.setType(Api.ModelType.HUMANA);
                    diag.setHash(UUID.randomUUID().toString());
                    diag.setDiagnosis("Other");

                    // A coding in neither ICD system is still added, but its code and standard
                    // stay at whatever OtherDiagnosis holds by default.
                    if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {

                        diag.setCode(code);
                        diag.setStandard(Api.Standard.icd9);

                    }

                    if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {

                        diag.setCode(code);
                        diag.setStandard(Api.Standard.icd10);

                    }

                    // The lookup is recorded for every coding, including ones whose code was left
                    // unset.
                    codeLookups.add(new CodeLookup(diag.getCode(), diag.getHash(), diag.getStandard()));

                    otherDiagnosis.add(diag);

                }

            }

        }

        return otherDiagnosis;

    }

    /**
     * Returns the identifier value of the first care-team member that has a provider, whatever
     * identifier system it uses. That provider must have a non-null identifier. Returns null
     * without a care team.
     */
    public String getLaboratoryNpi(Resource resource) {

        if (resource.careTeam != null) {

            for (CareTeam careTeam : resource.careTeam) {

                if (careTeam.provider != null) {

                    return careTeam.provider.identifier.value;

                }

            }

        }

        return null;

    }

    /**
     * Returns the code of the first item service coding in the HCPCS system, or null when the item
     * has no service or no codings. A coding with a null system throws.
     */
    public String getHcpcsValue(Resource resource, Item item) {

        if (item.service != null && item.service.coding != null) {

            for (Coding coding : item.service.coding) {

                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {

                    return coding.getCode();

                }

            }

        }

        return null;

    }

    /**
     * Walks the care team for the first member with a role coding of exactly "primary". Its value
     * is returned only when its identifier system is the US NPI system. Otherwise the break moves
     * on to the next member, so if member A is primary with another system and member B is primary
     * with an NPI, B's NPI is returned.
     */
    public String getProviderNpi(Resource resource) {

        if (resource.careTeam != null) {

            for (CareTeam careTeam : resource.careTeam) {

                for (Coding coding : careTeam.role.coding) {

                    if (coding.getCode().equals("primary")) {

                        if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {

                            return careTeam.provider.identifier.value;

                        }

                        // Stops checking this member's other role codings once a primary role has
                        // been seen.
                        break;

                    }

                }

            }

        }

        return null;

    }

    /**
     * Returns the facility identifier only when its system is the US NPI system. An absent
     * facility or another system yields null.
     */
    public String getFacility(Resource resource) {

        if (resource.facility != null && resource.facility.identifier != null) {

            if (resource.facility.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {

                return resource.facility.identifier.value;

            }

        }

        return null;

    }

    /**
     * Returns the display text of the first qualification coding that is in the provider-specialty
     * system and whose code equals PROVIDER_SPECIALTY. Returns null when no care-team member
     * qualifies.
     */
    public String getProviderType(Resource resource) {

        if (resource.careTeam != null) {

            for (CareTeam careTeam : resource.careTeam) {

                if (careTeam.qualification != null) {

                    for (Coding coding : careTeam.qualification.coding) {

                        if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/prvdr_spclty") && coding.getCode().equals(PROVIDER_SPECIALTY)) {

                            return coding.getDisplay();

                        }

                    }

                }

            }

        }

        return null;

    }

    /**
     * Sorts in place, newest end date first. Collections.sort is stable, so entries with equal
     * dates keep their original relative order.
     */
    public void sortByBillablePeriod(List<SortableBillablePeriod> services) {
        Collections.sort(services, byBillablePeriod);
    }

    /**
     * In-place, stable, newest first by serviced period end.
     */
    public void sortByServicedPeriod(List<SortableServicedPeriod> services) {
        Collections.sort(services, byServicedPeriod);
    }

    /**
     * In-place, stable, newest first by serviced date.
     */
    public void sortByServicedDate(List<SortableServicedDate> dates) {
        Collections.sort(dates, byServicedDate);

    }

    /**
     * Every Medication in the list must also be a SortableServicedDate, or byMedication throws
     * during the sort.
     */
    public void sortMedication(List<Medication> dates) {
        Collections.sort(dates, byMedication);

    }

    /**
     * Undated medications take the early fallback date and end up at the tail.
     */
    public void sortDeduplicatedMedications(List<DeduplicatedMedication> medications) {
        Collections.sort(medications, byDeduplicatedMedication);
    }

    /**
     * Orders deduplicated conditions by billable period end, newest first, with undated ones last.
     */
    public void sortDeduplicatedConditions(List<DeduplicatedCondition> medications) {
        Collections.sort(medications, byDeduplicatedCondition);
    }

    /**
     * Each Condition must implement SortableBillablePeriod for the cast in byCondition.
     */
    public void sortCondition(List<Condition> conditions) {
        Collections.sort(conditions, byCondition);
    }

    /**
     * Each Immunization must implement SortableServicedPeriod and have a serviced period end.
     */
    public void sortImmunizations(List<Immunization> immunizations) {
        Collections.sort(immunizations, byImmunization);
    }

    /**
     * Each Allergy must implement SortableBillablePeriod for the cast in byAllergy.
     */
    public void sortAllergies(List<Allergy> allergies) {
        Collections.sort(allergies, byAllergy);
    }

    /**
     * Orders HxProcedure entries by date, newest first.
     */
    public void sortProcedures(List<HxProcedure> procedures) {
        Collections.sort(procedures, byDate);
    }

    /**
     * Builds a probe with only the NPI filled in, then searches the provider list with contains
     * and indexOf. Both go through NpiProvider.equals, so a match depends on how that equality
     * treats the probe's fields. On a match the stored entry, with its full details, is returned.
     * Otherwise the result is null.
     */
    public NpiProvider getNpiProvider(String npi) {

        NpiProvider test = new NpiProvider(null, npi,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null);

        List<NpiProvider> providers = api.getNpiProviders();
        // contains and indexOf each scan the list, so a hit costs two linear passes.
        if (providers.contains(test)) {

            return providers.get(providers.indexOf(test));

        }

        return null;

    }

    /**
     * Parses a yyyy-MM-dd string into midnight of that day in the default time zone. Any other
     * shape throws IllegalArgumentException.
     */
    public DateTime createDateTime(String date) {

        return formatter.parseDateTime(date);

    }

    /**
     * Loads two asset files and decodes each as a JSON array of strings into the keys and cond_1
     * fields. Any exception is printed and swallowed, so a failure on the second file still
     * returns data with keys already filled in.
     */
    public ConditionData getConditionData(Context context) {

        ConditionData data = new ConditionData();

        try {

            InputStream input = context.getResources().getAssets().open("cond_keys.xml");

            // The buffer is sized from available(), filled by a single read, and decoded with the
            // platform default charset.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            String json = new String(buffer);
            // new String[0].getClass() is String[].class, which tells Gson to produce a string
            // array.
            data.keys = new Gson().fromJson(json, new String[0].getClass());

            input = context.getResources().getAssets().open("cond_1.xml");

            size = input.available();
            buffer = new byte[size];
            input.read(buffer);
            input.close();
            json = new String(buffer);
            data.cond_1 = new Gson().fromJson(json, new String[0].getClass());


        } catch (Exception e) {

            e.printStackTrace();

        }

        return data;

    }

    /**
     * Appends ConditionsProcedures entries to codes and returns a running count that grows once
     * per entry in every non-empty bundle. The api parameter, not the field, handles tracing and
     * the data manager. Any exception escaping the outer try comes back as ApiException code -3,
     * and entries already added stay in the caller's list.
     */
    public int getCodesForConditionsProceduresList(Api api, CareService careService, HumanaAuth humanaAuth, String source, List<ConditionsProcedures> codes, MedicareActivityHelper.MedicareListener listener) throws ApiException {

        try {

            api.trace(TAG, "getting bundle");

            // Reads the bundle list from the data manager rather than from a parameter, so it must
            // be loaded before this call.
            List<Bundle> bundleList = api.getDataManager().getHumanaManager().getDataWrapper().getBundleList();

            int bundleCountForReturning = 0;

            // Numbers the progress messages for referenced procedures. It starts at 1 and keeps
            // counting across every bundle and entry.
            int linkCount = 1;

            for (Bundle bundle : bundleList) {

                // A bundle with a null or empty entry list is skipped; later bundles are still read.
                if ((bundle.entry == null) || (bundle.entry.size() == 0)) {
                    api.trace(TAG, "bundle size is null or empty skipping");
                    continue;
                }

                for (Entry entry : bundle.entry) {

                    // The date is reset to the early fallback once per entry but is not reset per
                    // item. If one item sets it from its serviced period and the next has no date,
                    // the next item reuses the earlier date.
                    String date = "1930-01-01";

                    if (entry.resource != null && entry.resource.billablePeriod != null && entry.resource.billablePeriod.start != null) {

                        date = entry.resource.billablePeriod.start;

                        // Keeps only the first ten characters, so a timestamp shrinks to its
                        // yyyy-MM-dd prefix, while a string already in that form is untouched.
                        if (date.length() > 10) {

                            date = date.substring(0, 10);

                        }

                    }

                    if (entry.resource != null && entry.resource.diagnosis != null) {

                        for (Diagnosis diagnosis : entry.resource.diagnosis) {

                            if (diagnosis.diagnosisCodeableConcept != null && diagnosis.diagnosisCodeableConcept.coding != null) {

                                for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {

                                    if (coding.getCode() != null) {

                                        String code = coding.getCode();

                                        // The code-only probe and the full-object check both go
                                        // through ConditionsProcedures.equals. The coding is
                                        // skipped as soon as equality reports a match against
                                        // something already in codes.
                                        ConditionsProcedures testCode = new ConditionsProcedures(code);

                                        if (!codes.contains(testCode)) {

                                            // Diagnosis systems are matched exactly. ICD-9-CM maps
                                            // to "icd-9-cm". The ICD-10 system, the ICD-10-CM
                                            // system and the ICD-10 value set all map to
                                            // "icd-10-cm", and SNOMED maps to "snomed". Codings in
                                            // any other system are ignored.
                                            if (coding.getSystem() != null && coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-9-cm", source);

                                                if (!codes.contains(additionalCode)) {

                                                    codes.add(additionalCode);

                                                }

                                            } else if (coding.getSystem() != null && (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10") || coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10-cm"))) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-10-cm", source);

                                                if (!codes.contains(additionalCode)) {

                                                    codes.add(additionalCode);

                                                }

                                            } else if (coding.getSystem() != null && coding.getSystem().equals("http://hl7.org/fhir/ValueSet/icd-10")) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-10-cm", source);

                                                if (!codes.contains(additionalCode)) {

                                                    codes.add(additionalCode);

                                                }

                                            } else if (coding.getSystem() != null && coding.getSystem().equals("https://snomed.info/sct")) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "snomed", source);

                                                if (!codes.contains(additionalCode)) {

                                                    codes.add(additionalCode);

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                    // Procedure systems are matched by substring, checking "icd-9" before
                    // "icd-10". Any system containing icd-9 is tagged "icd-9-cm-vol-iii" and any
                    // containing icd-10 "icd-10-pcs". Unlike the diagnosis loop, a null code is
                    // not filtered out first.
                    if (entry.resource != null && entry.resource.procedure != null) {

                        for (MedicareProcedure proc : entry.resource.procedure) {

                            if (proc.procedureCodeableConcept != null && proc.procedureCodeableConcept.coding != null) {

                                for (Coding coding : proc.procedureCodeableConcept.coding) {

                                    String code = coding.getCode();

                                    ConditionsProcedures testCode = new ConditionsProcedures(code);

                                    if (!codes.contains(testCode)) {

                                        if (coding.getSystem() != null && coding.getSystem().indexOf("icd-9") != -1) {

                                            ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-9-cm-vol-iii", source);

                                            if (!codes.contains(additionalCode)) {

                                                codes.add(additionalCode);

                                            }

                                        } else if (coding.getSystem() != null && coding.getSystem().indexOf("icd-10") != -1) {

                                            ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-10-pcs", source);

                                            if (!codes.contains(additionalCode)) {

                                                codes.add(additionalCode);

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                    // A second pass over the same procedures follows references instead of inline
                    // codings. Each reference costs a blocking network round trip and sends one
                    // progress update to the listener.
                    if (entry.resource != null && entry.resource.procedure != null) {

                        for (MedicareProcedure proc : entry.resource.procedure) {

                            if (proc.procedureReference != null && proc.procedureReference.reference != null) {

                                String refUrl = proc.procedureReference.reference;

                                listener.updateProgress("Getting referenced link for procedure " + linkCount);

                                ++linkCount;

                                api.trace(TAG, "getting reference link(1)");

                                try {

                                    // Client info and deleteMedicareRecords run once per
                                    // reference, before the fetch. A failure in either lands in
                                    // the outermost catch here and skips only this reference.
                                    HumanaClientInfo clientInfo = HxServices.INSTANCE.getHumanaApi().getClientInfo();

                                    api.getHumanaApi().deleteMedicareRecords();

                                    HumanaApiKotlin humanaApi = new HumanaApiKotlin();

                                    // The link is the service base and the relative reference
                                    // joined with a slash, so base B and reference Procedure/42
                                    // give B/Procedure/42.
                                    String linkHandle = careService.getBase() + "/" + refUrl;

                                    try {

                                        // The pair's first value is checked against 200 and traced
                                        // as the response code. The second is parsed as Procedure
                                        // JSON.
                                        Pair<Integer, String> pair = humanaApi.getResultForLink(careService, clientInfo, humanaAuth, linkHandle);

                                        // The auth object's updated flag is only traced here and
                                        // changes nothing in the flow.
                                        if (humanaAuth.getUpdated()) {

                                            api.trace(TAG, "auth updated");

                                        }

                                        api.trace(TAG, "after getting reference link code=" + pair.getFirst());

                                        if (pair.getFirst() == 200) {

                                            try {

                                                // Bodies of five characters or fewer are treated as
                                                // empty and not parsed.
                                                if (pair.getSecond() != null && pair.getSecond().length() > 5) {

                                                    api.trace(TAG, "length > 5");

                                                    Gson gson2 = new Gson();

                                                    Procedure procedure = gson2.fromJson(pair.getSecond(), Procedure.class);

                                                    if (procedure != null) {

                                                        api.trace("HumanaParserUtuils", "proc is not null ");

                                                        // The procedure needs at least one code coding, a
                                                        // performed period with a start, an id, and a
                                                        // care-service id. Only the first coding is used,
                                                        // its start date is taken untruncated, and the
                                                        // standard is recorded as "cpt".
                                                        if (procedure.getCode() != null && procedure.getCode().getCoding() != null && procedure.getCode().getCoding().size() > 0) {

                                                            if (procedure.getPerformedPeriod() != null && procedure.getPerformedPeriod().start != null) {

                                                                api.trace("HumanaParserUtuils", "adding conditions procedures " );

                                                                if (procedure.getId() != null && procedure.getPerformedPeriod() != null && procedure.getPerformedPeriod().start != null && careService.getId() != null) {

                                                                    // The source here is the care service's id, not the
                                                                    // source parameter the other branches use.
                                                                    ConditionsProcedures additionalCode = new ConditionsProcedures(procedure.getId(), procedure.getPerformedPeriod().start, procedure.getCode().getCoding().get(0).getCode(), "cpt", careService.getId());

                                                                    api.trace("HumanaParserUtuils", "code=" + procedure.getCode().getCoding().get(0).getCode());

                                                                    if (!codes.contains(additionalCode)) {

                                                                        api.trace("HumanaParserUtuils", "adding to codes" );

                                                                        codes.add(additionalCode);

                                                                    } else {

                                                                        api.trace("HumanaParserUtuils", "code already contained" );

                                                                    }

                                                                }

                                                            }

                                                        }

                                                    }

                                                }

                                            } catch (Exception ex) {

                                                // Parse errors are traced and swallowed, so one
                                                // malformed body does not stop the remaining
                                                // references.
                                                api.trace(TAG, "Exception ocurred parsing Procedure code: " + ex.getMessage());

                                            }

                                        }

                                    } catch (Exception ex) {

                                        // Fetch failures are traced with the full link and
                                        // swallowed, and the loop moves to the next reference.
                                        api.trace(TAG, "Exception getting reference link: " + careService.getBase() + "/" + refUrl);

                                    }

                                } catch (Exception ex) {

                                    api.trace(TAG, "Exception getting reference link: " + careService.getBase() + "/" + refUrl);

                                }

                            }

                        }

                    }

                    // Item services refine the shared date. A serviced period start comes first
                    // and a serviced date second, both untruncated. When an item has neither, the
                    // date last set for this entry stays.
                    if (entry.resource != null && entry.resource.item != null) {

                        for (Item item : entry.resource.item) {

                            if (item.service != null) {

                                if (item.servicedPeriod != null && item.servicedPeriod.start != null) {

                                    date = item.servicedPeriod.start;

                                } else if (item.servicedDate != null) {

                                    date = item.servicedDate;

                                }

                                if (item.service.coding != null) {

                                    for (Coding coding : item.service.coding) {

                                        // Both system and code must be present. HCPCS is matched
                                        // exactly, while ICD-10 and ICD-9-CM are matched by
                                        // substring and tagged "icd-10-pcs" and
                                        // "icd-9-cm-vol-iii".
                                        if (coding.getSystem() != null && coding.getCode() != null) {

                                            if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "hcpcs", source);

                                                if (!codes.contains(additionalCode)) {

                                                    api.trace(TAG, "adding hcpcs coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);
                                                    codes.add(additionalCode);

                                                } else {

                                                    api.trace(TAG, "already contained coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);

                                                }

                                            } else if (coding.getSystem().indexOf("icd-10") != -1) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-10-pcs", source);

                                                if (!codes.contains(additionalCode)) {

                                                    api.trace(TAG, "adding icd-10-pcs coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);
                                                    codes.add(additionalCode);

                                                } else {

                                                    api.trace(TAG, "already contained icd-10-pcs coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);

                                                }

                                            } else if (coding.getSystem().indexOf("icd-9-cm") != -1) {

                                                ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "icd-9-cm-vol-iii", source);

                                                if (!codes.contains(additionalCode)) {

                                                    api.trace(TAG, "adding icd-9-cm coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);
                                                    codes.add(additionalCode);

                                                } else {

                                                    api.trace(TAG, "already contained icd-9-cm coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                            // For each location coding, one "hcpcs" candidate is built per HCPCS
                            // service coding on the same item, using the location coding's code.
                            // Two location codings and one HCPCS service coding give two
                            // candidates before the contains check.
                            if (item.locationCodeableConcept != null) {

                                if (item.servicedPeriod != null && item.servicedPeriod.start != null) {

                                    date = item.servicedPeriod.start;

                                } else if (item.servicedDate != null) {

                                    date = item.servicedDate;

                                }

                                if (item.locationCodeableConcept.coding != null) {

                                    for (Coding coding : item.locationCodeableConcept.coding) {

                                        if (item.service != null && item.service.coding != null) {

                                            for (Coding itemCoding : item.service.coding) {

                                                if (itemCoding.getSystem() != null && itemCoding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {

                                                    // The code comes from the outer location coding, not
                                                    // from itemCoding.
                                                    ConditionsProcedures additionalCode = new ConditionsProcedures(entry.resource.id, date, coding.getCode(), "hcpcs", source);

                                                    if (!codes.contains(additionalCode)) {

                                                        api.trace(TAG, "adding hcpcs coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);
                                                        codes.add(additionalCode);

                                                    } else {

                                                        api.trace(TAG, "already contained hcpcs coding.getCode()=" + coding.getCode() + " , date=" + date + " resource.id=" + entry.resource.id + " for source=" + source);

                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            }

                        }

                    }

                    try {

                        // The count is added inside the entry loop, one for each entry, so a
                        // bundle of n entries adds n in total.
                        if ((bundle.entry != null) && (bundle.entry.size() > 0)) {

                            bundleCountForReturning = bundleCountForReturning + 1;

                        }

                    } catch (Exception ex) {

                        // A failure in the count check is traced and does not stop the entry loop.
                        api.trace(TAG, "checking the bundle.entry.size caused an exception");

                    }

                }

            }

            // With the counter bumped once per entry, two bundles of 3 and 2 entries plus one
            // empty bundle return 5.
            return bundleCountForReturning;

        } catch (Exception ex) {

            // Any failure not caught by an inner handler ends the whole walk here, and the message
            // is carried into the ApiException.
            api.trace(TAG, "Exception ocurred parsing codes: " + ex.getMessage());

            throw new ApiException(-3, "Something went wrong parsing " + ex.getMessage());

        }

    }

    /**
     * True for a missing definition, one marked not found, or one whose display type is
     * "no-display". The orphan-claim helper adds a service only when this returns false.
     */
    public boolean conditionInvalid(ConditionsProcedures procedureDefinition) {

        return (procedureDefinition == null ||
                (procedureDefinition.getFound() == false) ||
                ((procedureDefinition.getDisplayType() != null) && (procedureDefinition.getDisplayType().equals("no-display")))
        );

    }

    public void addPrimaryDiagnosis(Resource resource) {

    }

    /**
     * Gathers distinct NDC codes from the Medicare bundle list. Each lookup gets a fresh random
     * hash, so contains only dedupes if CodeLookup equality ignores the hash. Empty bundles are
     * skipped.
     */
    public final List<CodeLookup> getDrugsFor() {

        List<CodeLookup> drugs = new ArrayList<>();

        // This list comes from the Medicare manager, not the one read by
        // getCodesForConditionsProceduresList.
        for (Bundle bundle : api.getDataManager().getMedicareManager().getDataWrapper().getBundleList()) {

            if ((bundle.entry == null) || (bundle.entry.size() == 0)) {
                continue;
            }

            for (Entry entry : bundle.entry) {

                // entry.resource is dereferenced without a check, so each entry in a non-empty
                // bundle must carry a resource.
                if (entry.resource.item != null) {

                    for (Item item : entry.resource.item) {

                        if (item.service != null && item.service.coding != null) {

                            for (Coding coding : item.service.coding) {

                                // Only NDC codings are collected. A coding with a null system
                                // throws here.
                                if (coding.getSystem().equals("http://hl7.org/fhir/sid/ndc")) {

                                    CodeLookup newLookup = new CodeLookup(coding.getCode(), UUID.randomUUID().toString(), Api.Standard.ndc);

                                    if (!drugs.contains(newLookup)) {

                                        drugs.add(newLookup);

                                    }

                                }

                            }

                        }

                    }

                }

            }

        }

        return drugs;

    }

    /**
     * Builds an ErVisit for each entry whose id starts with "carrier-", whose status is not
     * "cancelled", and whose id appears in claimNumbers. Each visit collects facility and provider
     * NPIs into npis and diagnosis lookups into lookups, then is added to the stored records.
     * Unlike the other walks, entries are not skipped when missing, so bundle.entry, resource,
     * status, billablePeriod and item must all be non-null for every claim processed.
     */
    public void parseForErVisitOrphans(List<Bundle> bundleList, List<String> claimNumbers, List<CodeLookup> lookups, Set<String> npis) {

        for (Bundle bundle : bundleList) {

            Log.d(TAG, "bundle=" + bundle.id);

            for (Entry entry : bundle.entry) {

                Log.d(TAG, "entry=" + entry.resource.id);

                // indexOf returning 0 is a prefix test, so "carrier-" must start the id.
                if (entry.resource.id.indexOf("carrier-") == 0) {

                    if (!entry.resource.status.equals("cancelled")) {

                        if (claimNumbers.contains(entry.resource.id)) {

                            // Orphaned claim: record it as an ER visit.

                            if (entry.resource.billablePeriod.start.equals("2020-05-17")) {

                                Log.d("record", "re");

                            }

                            ErVisit visit = new ErVisit();
                            // The visit holds the claim's own billable period object.
                            visit.setBillablePeriod(entry.resource.billablePeriod);
                            visit.setClaimNumber(entry.resource.id);
                            visit.setType(Api.ModelType.HUMANA);
                            visit.setSource(Api.ModelType.HUMANA.name());

                            String facility = getFacility(entry.resource);

                            // Empty or null facility NPIs are neither stored on the visit nor
                            // added to the set.
                            if (!TextUtils.isEmpty(facility)) {

                                npis.add(facility);
                                visit.setFacilityNpi(facility);

                            }

                            // Get principle and admitting diagnosis.
                            visit.setPrincipalDiagnosis(getPrincipalDiagnosis(lookups, entry.resource));
                            // Each getter appends a CodeLookup to lookups when it finds a match,
                            // and leaves the visit field null when it does not.
                            visit.setAdmittingDiagnosis(getAdmittingDiagnosis(lookups, entry.resource));

                            // Get the provider NPI.
                            String providerNpi = getProviderNpi(entry.resource);
                            // A null provider NPI stays off the visit and out of the set.
                            if (providerNpi != null) {
                                visit.setProviderNpi(providerNpi);
                                npis.add(providerNpi);
                            }

                            // Each item may add services. Items with no HCPCS coding whose
                            // definition passes the validity check add nothing.
                            for (Item item: entry.resource.item) {

                                addServicesForOrphandClaims(lookups, visit, entry.resource, item);

                            }

                            // The visit is stored even if no item added a service provider.
                            api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getErVisits().add(visit);

                        }

                    }

                }

            }

        }

    }

    /**
     * Groups the item's valid HCPCS services under a ServiceProvider keyed by the claim's primary
     * provider NPI, which may be null. The definition comes from the conditions API, and
     * conditionInvalid filters out unusable ones. Each accepted service rebuilds the principal and
     * other diagnoses, so the lookups list grows by one set per service.
     */
    private void addServicesForOrphandClaims(List<CodeLookup> codeLookups, ErVisit visit, Resource claim, Item item) {

        if (item.service != null && item.service.coding != null) {

            for (Coding coding : item.service.coding) {

                // A coding with a null system throws here. Only the HCPCS system leads to a
                // definition lookup.
                if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {

                    if (coding.getCode() != null) {

                        ConditionsProcedures procDef = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());
                        String providerNpi = getProviderNpi(claim);

                        if (!conditionInvalid(procDef)) {

                            List<ServiceProvider> serviceProviders = visit.getServiceProviders();

                            // Matching goes through ServiceProvider.equals on a probe that holds
                            // only the NPI. Later services from the same provider join the
                            // existing group instead of creating a new one.
                            if (serviceProviders.contains(new ServiceProvider(providerNpi))) {

                                int index = serviceProviders.indexOf(new ServiceProvider(providerNpi));

                                ErVisitService newService = new ErVisitService();
                                ServiceDiagnosis newServiceDiagnosis = new ServiceDiagnosis();

                                newServiceDiagnosis.setPrincipalDiagnosis(getPrincipalDiagnosis(codeLookups, claim));
                                newServiceDiagnosis.setOtherDiagnosis(getOtherDiagnosis(codeLookups, claim));

                                newService.setService(procDef.getDisplayText());
                                newService.setClaimNumber(claim.id);
                                // The item's raw serviced period is stored, without the fallback
                                // from getServicedPeriod, so it may be null.
                                newService.setServicePeriod(item.servicedPeriod);
                                newService.setServiceCode(coding.getCode());
                                newService.setStandard(procDef.getStandard());

                                serviceProviders.get(index).getErVisitServices().add(newService);
                                serviceProviders.get(index).setProviderNpi(providerNpi);
                                // The provider's service diagnosis is replaced on each added
                                // service, so it holds the one built for the latest service.
                                serviceProviders.get(index).setServiceDiagnosis(newServiceDiagnosis);

                            } else {

                                ServiceProvider newServiceProvider = new ServiceProvider();
                                ErVisitService newService = new ErVisitService();
                                ServiceDiagnosis newServiceDiagnosis = new ServiceDiagnosis();

                                newServiceDiagnosis.setPrincipalDiagnosis(getPrincipalDiagnosis(codeLookups, claim));
                                newServiceDiagnosis.setOtherDiagnosis(getOtherDiagnosis(codeLookups, claim));

                                newService.setService(procDef.getDisplayText());
                                newService.setClaimNumber(claim.id);
                                newService.setServicePeriod(item.servicedPeriod);
                                newService.setServiceCode(coding.getCode());
                                newService.setStandard(procDef.getStandard());

                                newServiceProvider.getErVisitServices().add(newService);
                                newServiceProvider.setProviderNpi(providerNpi);
                                newServiceProvider.setServiceDiagnosis(newServiceDiagnosis);

                                // A new provider group is created only when no existing group
                                // matched the probe.
                                visit.getServiceProviders().add(newServiceProvider);

                            }

                        }

                    }

                }

            }

        }

    }


}
