/*
 * Turns parsed FHIR-style claim bundles into the app's own models: it reads diagnoses, NPIs,
 * facility and specialty values out of a single Resource, builds code lists for condition,
 * procedure and drug lookup, and assembles emergency-visit records with per-provider services.
 * Each method that creates a diagnosis model also appends a CodeLookup to a list the caller
 * supplies, so that list passes through parseForErVisitOrphans, addServicesForOrphandClaims and
 * the diagnosis getters and grows with every call. A set of comparators sharing one year-month-day
 * formatter sorts record lists newest first. Methods that read or write through the Api field need
 * the one-argument constructor, and two methods fetch identifiers over HTTP and collect the NPI
 * values into a caller's set.
 */
package com.valdanix.ibb.hp.parsers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.Get;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.HxProcedure;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.hp.eob.Bundle;
import com.valdanix.ibb.api.models.hp.eob.CareTeam;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Diagnosis;
import com.valdanix.ibb.api.models.hp.eob.Entry;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.MedicareProcedure;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.api.models.hp.eob.Type;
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
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state beyond the Api reference and the formatter, so one instance can be
 * reused across many resources; results come back through return values and through the lists and
 * sets the caller passes in.
 */
public class HpParserUtils {
    private static final String TAG = "HpParserUtils";
    
    /**
     * Null when the no-argument constructor is used; every method that reaches the data managers,
     * the NPI provider cache or the conditions API dereferences it and throws NullPointerException
     * in that case.
     */
    private Api api;

    /**
     * Compared against qualification codings in getProviderType; only a coding whose code string
     * equals this value exactly is returned.
     */
    private static final String PROVIDER_SPECIALTY = "30";

    public HpParserUtils(Api api) {
        this.api = api;
    }

    /**
     * Leaves api null, so on such an instance only the pure extraction, sorting and date helpers
     * work.
     */
    public HpParserUtils() {
    }

    /**
     * Never returns null: when the item has no serviced period, a fresh ServicedPeriod with the
     * same fixed default date as both start and end is returned, so callers can read start and end
     * without a null check and see that default date for such items.
     */
    public ServicedPeriod getServicedPeriod(Item item) {
        if (item.servicedPeriod != null) {
            return item.servicedPeriod;
        } else {
            ServicedPeriod servicedPeriod = new ServicedPeriod("1930-01-01", "1930-01-01");
            return servicedPeriod;
        }
    }

    /**
     * Unlike getServicedPeriod, a missing billing period is passed back as null, so callers must
     * check before reading start or end.
     */
    public BillablePeriod getBillablePeriod(Resource resource) {
        if (resource.billablePeriod != null) {
            return resource.billablePeriod;
        }
        return null;
    }

    /**
     * Finds the first diagnosis whose type codings include "principal" and returns a model for the
     * first coding of that diagnosis in the ICD-10 or ICD-9-CM system, in list order; codings in
     * other systems are skipped and the search goes on. Each success adds one CodeLookup with the
     * code, a fresh random UUID hash and the standard, so repeated calls on one resource add a new
     * lookup each time with a different hash. Returns null when no such coding exists.
     * resource.diagnosis must be non-null, and each coding's code and system too, because equals
     * is called on them.
     */
    public PrincipalDiagnosis getPrincipalDiagnosis(List<CodeLookup> codeLookups, Resource resource) {
        for (Diagnosis diagnosis : resource.diagnosis) {
            if (diagnosis.type != null) {
                for (Type type : diagnosis.type) {
                    if (type.coding != null) {
                        for (Coding codings : type.coding) {
                            if (codings.code.equals("principal")) {
                                // The type check only chooses which diagnosis to read; the code
                                // itself comes from diagnosisCodeableConcept, so a principal
                                // diagnosis with no ICD coding falls through to later types and
                                // diagnoses.
                                for (Coding c : diagnosis.diagnosisCodeableConcept
                                                    .coding) {
                                    if (c.system.equals("http://hl7.org/fhir/sid/icd-10")) {
                                        PrincipalDiagnosis principalDiagnosis = new PrincipalDiagnosis();
                                        principalDiagnosis.setType(Api.ModelType.MEDICARE);
                                        // The same hash is stored in the CodeLookup added below,
                                        // linking that lookup entry to this model instance.
                                        principalDiagnosis.setHash(UUID.randomUUID().toString());
                                        principalDiagnosis.setStandard(Api.Standard.icd10);
                                        principalDiagnosis.setCode(c.code);
                                        codeLookups.add
                                                (new CodeLookup
                                                        (principalDiagnosis.getCode(),
                                                         principalDiagnosis.getHash(),
                                                         principalDiagnosis.getStandard()));

                                        // Returning here means only the first matching coding is
                                        // used even when a diagnosis lists both an ICD-10 and an
                                        // ICD-9-CM code; whichever comes first in the coding list
                                        // wins.
                                        return principalDiagnosis;
                                    }

                                    if (c.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                                        PrincipalDiagnosis principalDiagnosis = new PrincipalDiagnosis();
                                        principalDiagnosis.setType(Api.ModelType.MEDICARE);
                                        principalDiagnosis.setHash(UUID.randomUUID().toString());
                                        principalDiagnosis.setStandard(Api.Standard.icd9);
                                        principalDiagnosis.setCode(c.code);
                                        codeLookups.add(new CodeLookup(
                                                    principalDiagnosis
                                                        .getCode(),
                                                    principalDiagnosis
                                                        .getHash(),
                                                    principalDiagnosis
                                                        .getStandard()));

                                        return principalDiagnosis;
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
     * Same search as getPrincipalDiagnosis but matching the "admitting" type code: it returns the
     * first ICD-10 or ICD-9-CM coding of the first matching diagnosis, appends one CodeLookup with
     * a fresh random hash, and returns null when nothing matches. The same non-null requirements
     * on the diagnosis list and on each coding's code and system apply.
     */
    public AdmittingDiagnosis getAdmittingDiagnosis(List<CodeLookup> codeLookups, Resource resource) {
        for (Diagnosis diagnosis : resource.diagnosis) {
            if (diagnosis.type != null) {
                for (Type type : diagnosis.type) {
                    if (type.coding != null) {
                        for (Coding codings : type.coding) {
                            if (codings.code.equals("admitting")) {
                                for (Coding c : diagnosis.diagnosisCodeableConcept
                                                    .coding) {
                                    // Read once before the system checks because both branches
                                    // build the model from this same code.
                                    String admitCode = c.code;
                                   
                                    if (c.system.equals("http://hl7.org/fhir/sid/icd-10")) {
                                        AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
                                        admittingDiagnosis.setType(Api.ModelType.MEDICARE);
                                        admittingDiagnosis.setHash(UUID.randomUUID().toString());
                                        admittingDiagnosis.setCode(admitCode);
                                        admittingDiagnosis.setStandard(Api.Standard.icd10);
                                        codeLookups.add
                                                (new CodeLookup
                                                        (admittingDiagnosis.getCode(),
                                                         admittingDiagnosis.getHash(),
                                                         admittingDiagnosis.getStandard()));
                                        return admittingDiagnosis;
                                    }

                                     if (c.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                                        AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
                                        admittingDiagnosis.setType(Api.ModelType.MEDICARE);
                                        admittingDiagnosis.setHash(UUID.randomUUID().toString());
                                        admittingDiagnosis.setCode(admitCode);
                                        admittingDiagnosis.setStandard(Api.Standard.icd9);
                                        codeLookups.add
                                                (new CodeLookup
                                                    (admittingDiagnosis.getCode(),
                                                     admittingDiagnosis.getHash(),
                                                     admittingDiagnosis.getStandard()));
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
     * Collects every coding of every diagnosis that has no type list, one OtherDiagnosis per
     * coding, so a typeless diagnosis carrying both an ICD-9-CM and an ICD-10 coding yields two
     * entries. Typed diagnoses, principal and admitting ones included, add nothing here. Each
     * entry also appends a CodeLookup with its own random hash, so the lookup list grows by
     * exactly the size of the returned list. An empty diagnosis list gives an empty result, but a
     * null one throws.
     */
    public List<OtherDiagnosis> getOtherDiagnosis
                                (List<CodeLookup> codeLookups, Resource resource) {
        List<OtherDiagnosis> otherDiagnosisList = new ArrayList<>();

        for (Diagnosis diagnosis : resource.diagnosis) {
            for (Coding codings : diagnosis.diagnosisCodeableConcept
                                                .coding) {
                // The type test sits inside the coding loop and is repeated for each coding, but
                // it depends only on the diagnosis, so all codings of one diagnosis get the same
                // outcome.
                if (diagnosis.type == null) {
                    // a diagnosis without a type counts as other diagnosis
                    String icd = "";
                    OtherDiagnosis oDiagnosis = new OtherDiagnosis();
                    icd = codings.code;
                    oDiagnosis.setType(Api.ModelType.MEDICARE);
                    oDiagnosis.setHash(UUID.randomUUID().toString());
                    oDiagnosis.setDiagnosis("Other");

                    // For a system that is neither ICD-9-CM nor ICD-10 neither branch runs: the
                    // entry keeps the model's default code and standard and is still added to both
                    // lists.
                    if (codings.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                        oDiagnosis.setCode(icd);
                        oDiagnosis.setStandard(Api.Standard.icd9);
                    }

                    if (codings.system.equals("http://hl7.org/fhir/sid/icd-10")) {
                        oDiagnosis.setCode(icd);
                        oDiagnosis.setStandard(Api.Standard.icd10);
                    }

                    codeLookups.add(new CodeLookup(
                                        oDiagnosis.getCode(),
                                        oDiagnosis.getHash(),
                                        oDiagnosis.getStandard()));

                    otherDiagnosisList.add(oDiagnosis);
                }
            }
        }

        return otherDiagnosisList;
    }

    /**
     * Returns the identifier value of the first care team member that has a provider, without
     * checking the identifier's system or the member's role; a provider with no identifier throws.
     * Null when there is no care team or no member has a provider.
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
     * Returns the code of the first item coding in the HCPCS system, or null when the item has no
     * product or service codings or none of them is HCPCS.
     */
    public String getHcpcsValue(Resource resource, Item item) {
        if (item.productOrService != null
                && item.productOrService.coding != null) {
            for (Coding code : item.productOrService.coding) {
                if (code.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                    return code.code;
                }
            }
        }

        return null;
    }

    /**
     * Looks for a care team member whose role codings include "primary" and returns that member's
     * provider identifier value when its system is the US NPI system. The break only leaves the
     * role loop: a primary member with a non-NPI identifier is passed over and the search moves to
     * the next member, so a later primary member with an NPI can still be returned. Every member
     * needs a role with codings and every primary member a provider identifier, or the
     * dereferences throw.
     */
    public String getProviderNpi(Resource resource) {
        if (resource.careTeam != null) {
            for (CareTeam careTeam : resource.careTeam) {
                for (Coding code : careTeam.role.coding) {
                    if (code.code.equals("primary")) {
                        if (careTeam.provider.identifier.system
                                .equals("http://hl7.org/fhir/sid/us-npi")) {
                            return careTeam.provider.identifier.value;
                        }
                        break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the facility identifier only when its system is the US NPI system; a facility
     * identified any other way, or no facility at all, gives null, which parseForErVisitOrphans
     * treats as having no facility NPI.
     */
    public String getFacility(Resource resource) {
        if (resource.facility != null && resource.facility.identifier != null
                && resource.facility.identifier.system
                        .equals("http://hl7.org/fhir/sid/us-npi")) {
            return resource.facility.identifier.value;
        } else {
            return null;
        }
    }

    /**
     * Scans each care team member's qualification codings for one in the provider-specialty system
     * whose code equals PROVIDER_SPECIALTY and returns its display text, which may itself be null.
     * Members without a qualification are skipped; a coding with a null system throws.
     */
    public String getProviderType(Resource resource) {
        if (resource.careTeam != null) {
            for (CareTeam careTeam : resource.careTeam) {
                if (careTeam.qualification != null) {

                    for (Coding code : careTeam.qualification.coding) {
                        if (code.system.equals
                            ("https://bluebutton.cms.gov/resources/variables/prvdr_spclty")
                                && code.code.equals(PROVIDER_SPECIALTY)) {
                            return code.display;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Shared by every comparator and by createDateTime; it accepts only year-month-day strings, so
     * a value with a time part or any other layout makes parseDateTime throw
     * IllegalArgumentException, which then propagates out of Collections.sort.
     */
    private DateTimeFormatter formatter
            = DateTimeFormat.forPattern("yyyy-MM-dd");

    /**
     * Orders by the end of each billing period with the arguments reversed so the latest end sorts
     * first: if s1 ends one day after s2, compare(b, a) sees b as earlier and returns a negative
     * value, placing s1 ahead. Only the date part is compared, so two periods ending on the same
     * day compare equal and keep their relative order, because Collections.sort is stable.
     */
    private Comparator<SortableBillablePeriod> byBillablePeriod
            = new Comparator<SortableBillablePeriod>() {
        @Override
        public int compare(SortableBillablePeriod s1,
                           SortableBillablePeriod s2) {
            DateTime a = formatter.parseDateTime
                                        (s1.getBillablePeriod().end);

            DateTime b = formatter.parseDateTime
                                        (s2.getBillablePeriod().end);

            if (a == null || b == null) {
                return 0;
            } else {
                return DateTimeComparator.getDateOnlyInstance()
                                         .compare(b, a);
            }
        }
    };

    /**
     * Sorts the caller's list in place, latest billing-period end first; each element's billing
     * period and its end must be present.
     */
    public void sortByBillablePeriod(List<SortableBillablePeriod> list) {
        Collections.sort(list, byBillablePeriod);
    }

    /**
     * Same latest-first ordering as byBillablePeriod, keyed on the end of the serviced period
     * instead of the billing period.
     */
    private Comparator<SortableServicedPeriod> byServicedPeriod
        = new Comparator<SortableServicedPeriod>() {
            @Override
            public int compare(SortableServicedPeriod s1,
                               SortableServicedPeriod s2) {
                DateTime a = formatter.parseDateTime
                                            (s1.getServicedPeriod().end);

                DateTime b = formatter.parseDateTime
                                            (s2.getServicedPeriod().end);

                if (a == null || b == null) {
                    return 0;
                } else {
                    return DateTimeComparator.getDateOnlyInstance()
                                             .compare(b, a);
                }
            }
        };

    /**
     * Sorts in place, latest serviced-period end first. A period from getServicedPeriod for an
     * item that had none ends on the fixed default date, so such items sort after every
     * later-dated one.
     */
    public void sortByServicedPeriod(List<SortableServicedPeriod> list) {
        Collections.sort(list, byServicedPeriod);
    }

    /**
     * Latest-first ordering keyed on a single serviced date string rather than on a period.
     */
    private Comparator<SortableServicedDate> byServicedDate
            = new Comparator<SortableServicedDate>() {
                @Override
                public int compare(SortableServicedDate s1,
                                   SortableServicedDate s2) {
                    DateTime a = formatter.parseDateTime
                                                (s1.getServicedDate());

                    DateTime b = formatter.parseDateTime
                                                (s2.getServicedDate());

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
    };

    /**
     * Sorts in place by serviced date, latest first; every date must be in year-month-day form.
     */
    public void sortByServicedDate(List<SortableServicedDate> list) {
        Collections.sort(list, byServicedDate);
    }

    /**
     * Medication is compared through the SortableServicedDate view, so every element must
     * implement that interface or the cast throws ClassCastException during sorting; otherwise the
     * rule is the same latest-first date comparison.
     */
    private Comparator<Medication> byMedication
            = new Comparator<Medication>() {
                @Override
                public int compare(Medication m1, Medication m2) {
                    DateTime a = formatter.parseDateTime
                                                (((SortableServicedDate) m1).getServicedDate());

                    DateTime b = formatter.parseDateTime
                                                (((SortableServicedDate) m2).getServicedDate());

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
            };

    /**
     * Sorts medications in place so the most recently served comes first.
     */
    public void sortMedication(List<Medication> list) {
        Collections.sort(list, byMedication);
    }

    /**
     * Same latest-first date rule as byServicedDate, read straight from DeduplicatedMedication
     * with no cast.
     */
    private Comparator<DeduplicatedMedication> byDeduplicatedMedication
            = new Comparator<DeduplicatedMedication>() {
                @Override
                public int compare(DeduplicatedMedication m1,
                                   DeduplicatedMedication m2) {
                    DateTime a = formatter.parseDateTime
                                                (m1.getServicedDate());

                    DateTime b = formatter.parseDateTime
                                                (m2.getServicedDate());

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
            };

    /**
     * Sorts in place, most recent serviced date first.
     */
    public void sortDeduplicatedMedications(List<DeduplicatedMedication> list) {
        Collections.sort(list, byDeduplicatedMedication);
    }

    /**
     * Keys on the billing-period end of each deduplicated condition, latest first; the billing
     * period and its end must be present.
     */
    private Comparator<DeduplicatedCondition> byDeduplicatedCondition
            = new Comparator<DeduplicatedCondition>() {
                @Override
                public int compare(DeduplicatedCondition c1,
                                   DeduplicatedCondition c2) {
                    DateTime a = formatter.parseDateTime
                                                (c1.getBillablePeriod().end);

                    DateTime b = formatter.parseDateTime
                                                (c2.getBillablePeriod().end);

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
           };

    /**
     * Sorts in place, latest billing-period end first.
     */
    public void sortDeduplicatedConditions(List<DeduplicatedCondition> list) {
        Collections.sort(list, byDeduplicatedCondition);
    }

    /**
     * Casts each Condition to SortableBillablePeriod, so the list may only hold conditions that
     * implement it; sorted latest billing-period end first.
     */
    private Comparator<Condition> byCondition
            = new Comparator<Condition>() {
                @Override
                public int compare(Condition c1, Condition c2) {
                    DateTime a = formatter.parseDateTime
                                                (((SortableBillablePeriod) c1).getBillablePeriod().end);

                    DateTime b = formatter.parseDateTime
                                                (((SortableBillablePeriod) c2).getBillablePeriod().end);

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
            };

    public void sortCondition(List<Condition> list) {
        Collections.sort(list, byCondition);
    }

    /**
     * Casts each Immunization to SortableServicedPeriod and orders by serviced-period end, latest
     * first; an element that does not implement the interface throws ClassCastException.
     */
    private Comparator<Immunization> byImmunization
        = new Comparator<Immunization>() {
            @Override
            public int compare(Immunization i1, Immunization i2) {
                DateTime a = formatter.parseDateTime
                                            (((SortableServicedPeriod) i1).getServicedPeriod().end);

                DateTime b = formatter.parseDateTime
                                            (((SortableServicedPeriod) i2).getServicedPeriod().end);

                if (a == null || b == null) {
                    return 0;
                } else {
                    return DateTimeComparator.getDateOnlyInstance()
                                             .compare(b, a);
                }
            }
        };

    public void sortImmunizations(List<Immunization> list) {
        Collections.sort(list, byImmunization);
    }

    /**
     * Casts each Allergy to SortableBillablePeriod and orders by billing-period end, latest first,
     * with the same cast requirement as byCondition.
     */
    private Comparator<Allergy> byAllergy
            = new Comparator<Allergy>() {
                @Override
                public int compare(Allergy a1, Allergy a2) {
                    DateTime a = formatter.parseDateTime
                                                (((SortableBillablePeriod) a1).getBillablePeriod().end);

                    DateTime b = formatter.parseDateTime
                                                (((SortableBillablePeriod) a2).getBillablePeriod().end);

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                    }
                }
            };

    public void sortAllergies(List<Allergy> list) {
        Collections.sort(list, byAllergy);
    }

     /**
      * Orders procedures by their plain date string, latest first; the key is read directly from
      * HxProcedure, with no cast.
      */
     private Comparator<HxProcedure> byDate
            = new Comparator<HxProcedure>() {
                @Override
                public int compare(HxProcedure a1,
                                   HxProcedure a2) {

                    DateTime a = formatter.parseDateTime
                                                (a1.getDate());

                    DateTime b = formatter.parseDateTime
                                                (a2.getDate());

                    if (a == null || b == null) {
                        return 0;
                    } else {
                        return DateTimeComparator.getDateOnlyInstance()
                                                 .compare(b, a);
                }
            }
        };

    /**
     * Sorts in place; every procedure date must parse with the shared year-month-day formatter.
     */
    public void sortProcedures(List<HxProcedure> list) {
        Collections.sort(list, byDate);
    }

    /**
     * Builds a probe NpiProvider carrying only the NPI and relies on NpiProvider.equals to match
     * it against the providers returned by api.getNpiProviders(). contains and indexOf each scan
     * the list, so the lookup is linear; the stored instance is returned, not the probe, and null
     * when no provider matches.
     */
    public NpiProvider getNpiProvider(String npi) {
        List<NpiProvider> npiProviders = api.getNpiProviders();
        int index = -1;
        NpiProvider target = new NpiProvider
                                    (null, npi, null, null, null, null,
                                     null, null, null, null, null, null, null,
                                     null, null);

        if (npiProviders.contains(target)) {
            index = npiProviders.indexOf(target);
            return npiProviders.get(index);
        } else {
            return null;
        }
    }

    /**
     * Parses a year-month-day string with the shared formatter and throws on any other layout.
     */
    public DateTime createDateTime(String date) {
        return formatter.parseDateTime(date);
    }

    /**
     * Reads two bundled asset files, each holding a JSON array of strings, into the keys and
     * cond_1 arrays of a new ConditionData. Any failure is printed and swallowed, so the caller
     * always gets an object back: if the first file fails, the second is never read and both
     * arrays keep whatever ConditionData starts with, while a failure on the second leaves keys
     * filled and cond_1 unset.
     */
    public ConditionData getConditionData(Context context) {
        ConditionData data = new ConditionData();

        try {
            InputStream inputStream =
                context.getResources().getAssets().open("cond_keys.xml");

            // The buffer is sized from available() and filled by one read call, so the whole asset
            // is taken from that single read; the bytes are then decoded with the platform default
            // charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String json = new String(buffer);
            Gson gson = new Gson();
            // Gson parses the text as String[]; new String[0].getClass() supplies that array type
            // as the target.
            data.keys = gson.fromJson(json, new String[0].getClass());
  
            inputStream =
                context.getResources().getAssets().open("cond_1.xml");
            
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer);
            data.cond_1 = gson.fromJson(json, new String[0].getClass());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return data;
    }

    /**
     * Walks every bundle held by the HP data manager and appends one ConditionsProcedures per
     * recognised code to the caller's list: CVX vaccine codes, diagnosis codes, procedure codes,
     * item product or service codes, and location codes paired with HCPCS or CPT items. Each
     * record holds the resource id, a date, the code, a standard tag and the source. Records are
     * added only when contains finds no equal record, so duplicate suppression follows
     * ConditionsProcedures.equals. The return value counts the entries visited in non-empty
     * bundles, whether or not they produced any codes.
     */
    public int getCodesForConditionsProceduresList(String source, List<ConditionsProcedures> conditionsList) {
        int entryCount = 0;

        // The bundles come from the data manager's wrapper rather than from a parameter, so the
        // result reflects whatever the wrapper holds at call time.
        List<Bundle> bundleList = api.getDataManager().getHpDataManager().getDataWrapper().getBundleList();

        for (Bundle currentBundle : bundleList) {
            // Bundles with a null or empty entry list are skipped before counting and add nothing
            // to the total.
            if (currentBundle.entry == null) {
                continue;
            }
            if (currentBundle.entry.size() == 0) {
                continue;
            }

            for (Entry currentEntry : currentBundle.entry) {

                // Reset for every entry; it is the date stamped on each claim record and is
                // overwritten below as billing-period and item dates are found. Vaccine records
                // use the same default literal directly, so they never carry a claim date.
                String servicePeriodEnd = "1930-01-01";

                // currentEntry.resource must be non-null here. Vaccine codings are taken only when
                // both system and code are present and the system is CVX; each becomes a record
                // tagged "cvx".
                if (currentEntry.resource.vaccineCode != null) {
                    for(com.valdanix.ibb.api.models.fhirdstu2.Coding localCoding :
                            currentEntry.resource.vaccineCode.coding)
                    {
                        if (localCoding.system != null && localCoding.code != null) {
                            if (localCoding.system.equals("http://hl7.org/fhir/sid/cvx")) {
                                ConditionsProcedures cond = new ConditionsProcedures(
                                        currentEntry.resource.id,
                                        "1930-01-01",
                                        localCoding.code,
                                        "cvx",
                                        source);

                                if (!conditionsList.contains(cond)) {
                                    conditionsList.add(cond);
                                }
                            }
                        }
                    }
                }
                // Claim-level codes are gathered only for resources with an item list; a resource
                // that has diagnoses or procedures but no items adds no diagnosis or procedure
                // records.
                if (currentEntry.resource.item != null) {
                    if (currentEntry.resource.billablePeriod != null) {
                        if (currentEntry.resource.billablePeriod.start != null) {
                            servicePeriodEnd = currentEntry.resource.billablePeriod.start;
                            // Keeps the first ten characters, the year-month-day part, when the
                            // start carries a time: a 25-character timestamp becomes its leading
                            // 10-character date, while a plain 10-character date is left
                            // unchanged.
                            if (servicePeriodEnd.length() > 10) {
                                servicePeriodEnd = servicePeriodEnd.substring(0,10);
                            }
                        }
                    }
                    if (currentEntry.resource.diagnosis != null ) {
                        for (Diagnosis diag : currentEntry.resource.diagnosis) {
                            if (diag.diagnosisCodeableConcept != null) {
                                if (diag.diagnosisCodeableConcept.coding != null) {
                                    // Diagnosis codings are not null-checked, so each must have a
                                    // non-null system. ICD-10 and ICD-10-CM systems are both
                                    // tagged "icd-10-cm", ICD-9-CM is tagged "icd-9-cm", SNOMED is
                                    // tagged "snomed", and any other system adds nothing.
                                    for (Coding localCoding : diag.diagnosisCodeableConcept.coding) {
                                        if (!conditionsList.contains(localCoding.code)) {
                                            if (localCoding.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
                                                ConditionsProcedures conditions = new ConditionsProcedures(
                                                        currentEntry.resource.id,
                                                        servicePeriodEnd,
                                                        localCoding.code,
                                                        "icd-9-cm",
                                                        source);
                                                if (!conditionsList.contains(conditions)) {
                                                    conditionsList.add(conditions);
                                                }

                                            } else if ((localCoding.system.equals("http://hl7.org/fhir/sid/icd-10")) ||
                                                    (localCoding.system.equals("http://hl7.org/fhir/sid/icd-10-cm"))) {
                                                ConditionsProcedures conditions = new ConditionsProcedures(
                                                        currentEntry.resource.id,
                                                        servicePeriodEnd,
                                                        localCoding.code,
                                                        "icd-10-cm",
                                                        source);
                                                if (!conditionsList.contains(conditions)) {
                                                    conditionsList.add(conditions);
                                                }
                                            }  else if (localCoding.system.equals("https://snomed.info/sct")) {
                                                // SNOMED-CT
                                                ConditionsProcedures conditions = new ConditionsProcedures(
                                                        currentEntry.resource.id,
                                                        servicePeriodEnd,
                                                        localCoding.code,
                                                        "snomed",
                                                        source);
                                                if (!conditionsList.contains(conditions)) {
                                                    conditionsList.add(conditions);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    if (currentEntry.resource.procedure != null ) {
                        for (MedicareProcedure proc : currentEntry.resource.procedure) {
                            if (proc.procedureCodeableConcept != null) {
                                if (proc.procedureCodeableConcept.coding != null) {
                                    for (Coding localCoding : proc.procedureCodeableConcept.coding) {
                                        // Procedure systems are matched by substring rather than
                                        // equality: any system containing "icd-9" is tagged
                                        // "icd-9-cm-vol-iii" and any containing "icd-10" is tagged
                                        // "icd-10-pcs", with the ICD-9 test made first; codings
                                        // missing a system or code are skipped.
                                        if ((localCoding.system != null) &&
                                            (localCoding.code != null)){
                                            if (!conditionsList.contains(localCoding.code)) {
                                                if (localCoding.system.indexOf("icd-9") != -1 ||
                                                    localCoding.system.indexOf("icd-9-cm") != -1) {
                                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                                            currentEntry.resource.id,
                                                            servicePeriodEnd,
                                                            localCoding.code,
                                                            "icd-9-cm-vol-iii",
                                                            source);
                                                    if (!conditionsList.contains(conditions)) {
                                                        conditionsList.add(conditions);
                                                    }
                                                } else if (localCoding.system.indexOf("icd-10") != -1 ||
                                                           localCoding.system.indexOf("icd-10-cm") != -1) {
                                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                                            currentEntry.resource.id,
                                                            servicePeriodEnd,
                                                            localCoding.code,
                                                            "icd-10-pcs",
                                                            source);
                                                    if (!conditionsList.contains(conditions)) {
                                                        conditionsList.add(conditions);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // servicePeriodEnd is not reset per item: an item with a product or service
                    // but no serviced-period start or serviced date keeps the previous item's
                    // date, or for the first item the truncated billing-period start. Item dates
                    // themselves are not cut to ten characters.
                    for (Item currentItem : currentEntry.resource.item) {
                        if (currentItem.productOrService != null) {
                            // A serviced-period start wins over servicedDate when both exist, and
                            // this update happens only for items that have a product or service.
                            if (currentItem.servicedPeriod != null && currentItem.servicedPeriod.start != null) {
                                servicePeriodEnd = currentItem.servicedPeriod.start;
                            } else if (currentItem.servicedDate != null) {
                                servicePeriodEnd = currentItem.servicedDate;
                            }
                        }

                        if (currentItem.productOrService != null &&
                              currentItem.productOrService.coding != null ) {
                            for (Coding localCoding : currentItem.productOrService.coding) {
                                // Codings missing a system or a code are logged and skipped so the
                                // rest of the item is still processed.
                                if (localCoding.system == null) {
                                    Log.d(TAG, "coding system is null for ");
                                    continue;
                                }
                                if (localCoding.code == null) {
                                    Log.d(TAG, "coding code is null for ");
                                    continue;
                                }
                                // Exact matches on the two HCPCS system URIs and the CPT URI all
                                // map to the "hcpcs" tag here; other systems fall back to
                                // substring tests, with ICD-10 checked before ICD-9-CM.
                                if ((localCoding.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) ||
                                    (localCoding.system.equals("http://www.cms.gov/Medicare/Coding/HCPCSReleaseCodeSets")) ||
                                    (localCoding.system.equals("http://www.ama-assn.org/go/cpt"))
                                   ) {
                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                            currentEntry.resource.id,
                                            servicePeriodEnd,
                                            localCoding.code,
                                            "hcpcs",
                                            source);

                                    if (!conditionsList.contains(conditions)) {
                                        conditionsList.add(conditions);
                                    }
                                } else if ((localCoding.system.indexOf("icd-10") != -1) ||
                                    (localCoding.system.indexOf("icd-10=cm") != -1)) {

                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                            currentEntry.resource.id,
                                            servicePeriodEnd,
                                            localCoding.code,
                                            "icd-10-pcs",
                                            source);

                                    if (!conditionsList.contains(conditions)) {
                                        conditionsList.add(conditions);
                                    }
                                } else if (localCoding.system.indexOf("icd-9-cm") != -1) {

                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                            currentEntry.resource.id,
                                            servicePeriodEnd,
                                            localCoding.code,
                                            "icd-9-cm-vol-iii",
                                            source);

                                    if (!conditionsList.contains(conditions)) {
                                        conditionsList.add(conditions);
                                    }
                                }
                            }
                        }
                        // Location codes are recorded too. The date is refreshed from the item
                        // again by the same serviced-period-then-serviced-date rule, so an item
                        // with a location but no product or service still gets its own date when
                        // it has one.
                        if (currentItem.locationCodeableConcept != null ) {
                            if (currentItem.servicedPeriod != null && currentItem.servicedPeriod.start != null) {
                                servicePeriodEnd = currentItem.servicedPeriod.start;
                            } else if (currentItem.servicedDate != null) {
                                servicePeriodEnd = currentItem.servicedDate;
                            }
                            if ( currentItem.locationCodeableConcept.coding != null) {
                                // Each location coding is paired with every HCPCS or CPT product
                                // coding, and the record stores the location code, tagged "hcpcs"
                                // or "cpt" by the product coding's system; one location coding
                                // with two HCPCS codings therefore builds two records with the
                                // same id, date, code and tag. Only the first HCPCS URI matches
                                // here, not the release-set URI used above.
                                for (Coding localCodingLocation
                                        : currentItem.locationCodeableConcept.coding) {
                                    if (currentItem.productOrService != null &&
                                        currentItem.productOrService.coding != null) {
                                        for (Coding localCodingProductOrSvc
                                                : currentItem.productOrService.coding) {
                                            if (localCodingProductOrSvc.system != null &&
                                                localCodingProductOrSvc.code != null) {
                                                if (localCodingProductOrSvc.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                                            currentEntry.resource.id,
                                                            servicePeriodEnd,
                                                            localCodingLocation.code,
                                                            "hcpcs",
                                                            source);

                                                    if (!conditionsList.contains(conditions)) {
                                                        conditionsList.add(conditions);
                                                    }
                                                }
                                                if (localCodingProductOrSvc.system.equals("http://www.ama-assn.org/go/cpt")) {
                                                    ConditionsProcedures conditions = new ConditionsProcedures(
                                                            currentEntry.resource.id,
                                                            servicePeriodEnd,
                                                            localCodingLocation.code,
                                                            "cpt",
                                                            source);

                                                    if (!conditionsList.contains(conditions)) {
                                                        conditionsList.add(conditions);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // One is added per entry, so a bundle of n entries adds n to the total.
                entryCount++;
            }
        }
        return entryCount;
    }

    /**
     * Returns true when a lookup result cannot be shown: a null result, one whose found flag is
     * false, or one whose display type is "no-display". A null display type is treated as valid,
     * so only those three cases are rejected.
     */
    public boolean conditionInvalid(ConditionsProcedures conditionsProcedures) {

        if (conditionsProcedures == null) {
            return true; // true == error
        }  else if (!conditionsProcedures.getFound()) {
            return true; // true == error
        } else if ((conditionsProcedures.getDisplayType() != null)) {
            if (conditionsProcedures.getDisplayType().equals("no-display")) {
                return true;  // true == error
            }
        }
        return false; // false == no error
    }

    /**
     * Gathers every NDC-system product or service coding from all items in the HP data manager's
     * bundles into CodeLookup entries tagged with the NDC standard. Each entry gets a new random
     * hash, so whether repeated codes are merged by contains depends on how CodeLookup.equals
     * treats that hash. Every coding must have a non-null system and every entry a non-null
     * resource.
     */
    public final List<CodeLookup> getDrugsFor() {
        List<CodeLookup> drugCodeList = new ArrayList<>();
        List<Bundle> bundleList = api.getDataManager().getHpDataManager().getDataWrapper().getBundleList();

        for (Bundle currentBundle : bundleList) {
            if (currentBundle.entry == null) {
                continue;
            }
            if (currentBundle.entry.size() == 0) {
                continue;
            }
            for (Entry currentEntry : currentBundle.entry) {
                if (currentEntry.resource.item != null) {
                    for (Item currentItem : currentEntry.resource.item) {
                        if (currentItem.productOrService != null &&
                            currentItem.productOrService.coding != null ) {
                            for (Coding localCoding : currentItem.productOrService.coding) {
                                if (localCoding.system.equals("http://hl7.org/fhir/sid/ndc")) {
                                    CodeLookup codeLookup
                                        = new CodeLookup
                                            (localCoding.code,
                                             UUID.randomUUID().toString(),
                                             Api.Standard.ndc);

                                    if (!drugCodeList.contains(codeLookup)) {
                                        drugCodeList.add(codeLookup);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return drugCodeList;
    }

    /**
     * Builds one ErVisit per carrier claim that is not cancelled and whose id is in claimIdList,
     * and appends it to the ER visit list of the Medicare manager's records. Facility and
     * primary-provider NPIs are added to npiSet, and the principal and admitting diagnoses, plus
     * the diagnoses attached to each service, append CodeLookup entries to codeLookup. Every
     * bundle needs a non-null entry list and every entry a non-null id, status and item list,
     * since none of these are checked.
     */
    public void parseForErVisitOrphans(List<com.valdanix.ibb.api.models.hp.eob.Bundle> bundleList,
                                       List<String> claimIdList,
                                       List<CodeLookup> codeLookup,
                                       Set<String> npiSet) {
        for (com.valdanix.ibb.api.models.hp.eob.Bundle currentBundle : bundleList) {
            Log.d(TAG, "bundle=" + currentBundle.id);

            for (com.valdanix.ibb.api.models.hp.eob.Entry currentEntry : currentBundle.entry) {

                Log.d(TAG, "entry=" + currentEntry.resource.id);

                // indexOf equal to 0 means the id starts with "carrier-"; ids that contain it
                // elsewhere, or not at all, are skipped.
                if (currentEntry.resource.id.indexOf("carrier-") != 0) {
                    continue;
                }

                if (currentEntry.resource.status.equals("cancelled")) {
                    continue;
                }

                if (!claimIdList.contains(currentEntry.resource.id)) {
                    continue;
                }

                if (currentEntry.resource.billablePeriod != null && "2020-05-17".equals(currentEntry.resource.billablePeriod.start)) {
                    Log.d("record", "re");
                }

                // The billing period and claim id are copied as they are; the source is stored as
                // the MEDICARE model type's name string.
                ErVisit currentVisit = new ErVisit();
                currentVisit.setBillablePeriod(currentEntry.resource.billablePeriod);
                currentVisit.setClaimNumber(currentEntry.resource.id);
                currentVisit.setType(Api.ModelType.MEDICARE);
                currentVisit.setSource(Api.ModelType.MEDICARE.name());

                String facility = getFacility(currentEntry.resource);

                // TextUtils.isEmpty covers both null and empty, so a facility without an NPI
                // leaves the visit's facility NPI unset and npiSet unchanged.
                if (!TextUtils.isEmpty(facility)) {
                    npiSet.add(facility);
                    currentVisit.setFacilityNpi(facility);
                }

                // Each of these calls adds at most one lookup to codeLookup, even if the visit
                // later gains no services.
                currentVisit.setPrincipalDiagnosis
                    (getPrincipalDiagnosis(codeLookup, currentEntry.resource));

                currentVisit.setAdmittingDiagnosis
                    (getAdmittingDiagnosis(codeLookup, currentEntry.resource));

                String tempProviderNpi = getProviderNpi(currentEntry.resource);
                if (tempProviderNpi != null) {
                    currentVisit.setProviderNpi(tempProviderNpi);
                    npiSet.add(tempProviderNpi);
                }

                // Items with no HCPCS code, or whose code the conditions API cannot resolve, leave
                // the visit unchanged, but the visit is still recorded below.
                for (Item currentItem : currentEntry.resource.item) {
                    addServicesForOrphandClaims(codeLookup, currentVisit, currentEntry.resource, currentItem);
                }

                api.getDataManager().getMedicareManager()
                        .getDataWrapper().getRecords().getErVisits().add(currentVisit);
            }
        }
    }

    /**
     * For every HCPCS coding with a code, asks the conditions API for its display data and, when
     * conditionInvalid does not reject it, adds an ErVisitService under the service provider
     * matching the claim's primary NPI, creating that provider when the visit has none equal to
     * it. Each added service rebuilds the principal and other diagnoses, so codeLookup grows by
     * one lookup for a principal match plus one per other-diagnosis coding for every service
     * added.
     */
    private void addServicesForOrphandClaims( final List<CodeLookup> codeLookup,
                                              final ErVisit currentVisit,
                                              final Resource currentResource,
                                              final Item currentItem) {
        if (currentItem.productOrService == null || currentItem.productOrService.coding == null) {
            return;
        }

        for (Coding localCoding : currentItem.productOrService.coding) {
            if ("https://bluebutton.cms.gov/resources/codesystem/hcpcs".equals(localCoding.system)) {
                if (localCoding.code != null) {
                    ConditionsProcedures conditionsProcedures =
                            api.getConditionsApi().getConditionsProceduresFor(localCoding.code);

                    // The NPI is the same for every item of the resource and is null when there is
                    // no primary NPI; a null NPI is passed to ServiceProvider as it is.
                    String tempProviderNpi = getProviderNpi(currentResource);

                    if (!conditionInvalid(conditionsProcedures)) {
                        List<ServiceProvider> sp = currentVisit.getServiceProviders();

                        // Matching relies on ServiceProvider.equals against a probe built from the
                        // NPI; contains and indexOf each scan the provider list.
                        if (sp.contains(new ServiceProvider(tempProviderNpi))) {
                            int index = sp.indexOf(new ServiceProvider(tempProviderNpi));

                            ErVisitService localService = new ErVisitService();
                            ServiceDiagnosis currentDiagnosis = new ServiceDiagnosis();
                            currentDiagnosis.setPrincipalDiagnosis
                                (getPrincipalDiagnosis(codeLookup, currentResource));
                            currentDiagnosis.setOtherDiagnosis
                                (getOtherDiagnosis(codeLookup, currentResource));

                            localService.setService(conditionsProcedures.getDisplayText());
                            localService.setClaimNumber(currentResource.id);
                            localService.setServicePeriod(currentItem.servicedPeriod);
                            localService.setServiceCode(localCoding.code);
                            localService.setStandard(conditionsProcedures.getStandard());
                            sp.get(index).getErVisitServices().add(localService);
                            sp.get(index).setProviderNpi(tempProviderNpi);
                            // The provider's diagnosis is replaced on every added service, so it
                            // holds the one built for the most recent service; all come from the
                            // same resource, so the codes agree but the lookup hashes differ.
                            sp.get(index).setServiceDiagnosis(currentDiagnosis);
                        } else {
                            ServiceProvider serviceProvider = new ServiceProvider();

                            ErVisitService localService = new ErVisitService();
                            ServiceDiagnosis currentDiagnosis = new ServiceDiagnosis();
                            currentDiagnosis.setPrincipalDiagnosis
                                    (getPrincipalDiagnosis(codeLookup, currentResource));
                            currentDiagnosis.setOtherDiagnosis
                                    (getOtherDiagnosis(codeLookup, currentResource));

                            localService.setService(conditionsProcedures.getDisplayText());
                            localService.setClaimNumber(currentResource.id);
                            localService.setServicePeriod(currentItem.servicedPeriod);
                            localService.setServiceCode(localCoding.code);
                            localService.setStandard(conditionsProcedures.getStandard());
                            serviceProvider.getErVisitServices().add(localService);
                            serviceProvider.setProviderNpi(tempProviderNpi);
                            serviceProvider.setServiceDiagnosis(currentDiagnosis);
                            currentVisit.getServiceProviders().add(serviceProvider);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the resource addressed by carePlanId with a Bearer token and collects every
     * identifier value whose system is the US NPI system into both the returned list and npiSet. A
     * null carePlanId or a non-200 status returns an empty list, and any exception is swallowed
     * without logging, returning whatever was gathered up to that point. An identifier with no
     * value adds an empty string.
     */
    public ArrayList<String> getNpiFacility(CareService careService, String accessToken, String carePlanId, Set<String> npiSet) {
        ArrayList<String> npiList = new ArrayList<>();

        if (carePlanId != null) {
            try {
                final String token = "Bearer " + accessToken;

                Get get = new Get(HxServices.INSTANCE.getApi());
                HashMap<String, String> headers = new HashMap<>();
                HashMap<String, String> authHeader = new HashMap<>();
                // The JSON content type and charset go in one header map and the Authorization
                // header in another; Get.execute receives both.
                headers.put("Content-Type", "application/json");
                headers.put("charset", "UTF-8");
                authHeader.put("Authorization", token);

                // The pair holds the HTTP status first and the response body second, as the status
                // check and JSON parsing below use them.
                Pair<Integer, String > response = get.execute(carePlanId, headers, authHeader);
                if (response.getFirst() == 200) {
                    JSONObject newJSON = new JSONObject(response.getSecond());
                    if (newJSON.has("identifier")) {
                        JSONArray localPractitionerIdentifierArray = newJSON.getJSONArray("identifier");
                        for (int i = 0; i < localPractitionerIdentifierArray.length(); i++) {
                            JSONObject localPractitionerIdentifierArrayObject = localPractitionerIdentifierArray.getJSONObject(i);
                            // Defaults to an empty string so an identifier without a system never
                            // matches the NPI system below.
                            String localPractitionerIdentifierArrayObjectSystem = "";
                            String localPractitionerIdentifierArrayObjectValue = "";
                            if (localPractitionerIdentifierArrayObject.has("system")) {
                                localPractitionerIdentifierArrayObjectSystem = localPractitionerIdentifierArrayObject.getString("system");
                            }
                            if (localPractitionerIdentifierArrayObject.has("value")) {
                                localPractitionerIdentifierArrayObjectValue = localPractitionerIdentifierArrayObject.getString("value");
                            }
                            if (localPractitionerIdentifierArrayObjectSystem.equals("http://hl7.org/fhir/sid/us-npi")) {
                                npiSet.add(localPractitionerIdentifierArrayObjectValue);
                                npiList.add(localPractitionerIdentifierArrayObjectValue);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "response not successfull");
                }
            } catch (Exception ex) {
            }
        }

        return npiList;
    }


    /**
     * Repeats the request of getNpiFacility for each care team member that has a provider
     * reference, using that reference as the request target, and gathers NPI identifier values
     * into the returned list and npiSet. The try sits inside the loop, so a failed request or bad
     * body only skips that member and the rest are still fetched. Requests run one after another,
     * each with its own Get.
     */
    public ArrayList<String> getNpisFromCareTeam(CareService careService, String accessToken, List<CareTeam> careTeams, Set<String> npiSet) {
        ArrayList<String> npiList = new ArrayList<>();

        for (int i = 0; i < careTeams.size(); i++) {
            try {
                CareTeam temp = careTeams.get(i);
                if (temp.provider != null && temp.provider.reference != null) {
                    String carePlanId = temp.provider.reference;

                    final String token = "Bearer " + accessToken;

                    Get get = new Get(HxServices.INSTANCE.getApi());
                    HashMap<String, String> headers = new HashMap<>();
                    HashMap<String, String> authHeader = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("charset", "UTF-8");
                    authHeader.put("Authorization", token);

                    Pair<Integer, String> response = get.execute(carePlanId, headers, authHeader);
                    // A non-200 status only logs and moves on to the next member; nothing is added
                    // for it.
                    if (response.getFirst() == 200) {
                        JSONObject newJSON = new JSONObject(response.getSecond());
                        if (newJSON.has("identifier")) {
                            JSONArray localPractitionerIdentifierArray = newJSON.getJSONArray("identifier");
                            for (int i1 = 0; i1 < localPractitionerIdentifierArray.length(); i1++) {
                                JSONObject localPractitionerIdentifierArrayObject = localPractitionerIdentifierArray.getJSONObject(i1);
                                String localPractitionerIdentifierArrayObjectSystem = "";
                                String localPractitionerIdentifierArrayObjectValue = "";
                                if (localPractitionerIdentifierArrayObject.has("system")) {
                                    localPractitionerIdentifierArrayObjectSystem = localPractitionerIdentifierArrayObject.getString("system");
                                }
                                if (localPractitionerIdentifierArrayObject.has("value")) {
                                    localPractitionerIdentifierArrayObjectValue = localPractitionerIdentifierArrayObject.getString("value");
                                }
                                if (localPractitionerIdentifierArrayObjectSystem.equals("http://hl7.org/fhir/sid/us-npi")) {
                                    npiSet.add(localPractitionerIdentifierArrayObjectValue);
                                    npiList.add(localPractitionerIdentifierArrayObjectValue);
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "response not successfull");
                    }
                }
            } catch (Exception ex) {
            }
        }

        return npiList;
    }

    public void addPrimaryDiagnosis(Resource currentResource) {

    }


}
