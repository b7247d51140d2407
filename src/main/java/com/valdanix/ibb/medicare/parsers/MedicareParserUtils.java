/*
 * Turns Medicare explanation-of-benefit claim bundles into app models and keeps them in date
 * order. Per-claim helpers pull diagnoses, NPIs, HCPCS codes and a provider specialty out of one
 * Resource, and the diagnosis helpers also append a CodeLookup to the caller's list for every
 * model they build, linking its code to a fresh random hash. Whole-data passes read the bundle
 * list held by the Api's Medicare data wrapper to collect condition, procedure and drug codes, or
 * to build ER visits from carrier claims and add them to that wrapper's records. The sort methods
 * reorder lists in place, newest first, through comparators that share one yyyy-MM-dd formatter.
 * Methods that reach the Api need the constructor that takes it.
 */
package com.valdanix.ibb.medicare.parsers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.ibb.api.Api;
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
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserUtils {

	/**
	 * Supplies the bundle list, the NPI provider list, the condition lookups and the record store
	 * that ER visits are added to; it must be set before getNpiProvider, the code collectors or
	 * the ER visit pass are called.
	 */
	private Api api;
	private static final String TAG = "MedicareParserUtils";

	public MedicareParserUtils(Api api) {
		this.api = api;
	}

	/**
	 * Leaves api null, so only the methods that never touch it are usable: the per-claim
	 * extractors, the sorts, createDateTime, conditionInvalid and getConditionData.
	 */
	public MedicareParserUtils() {
		super();
	}

	/**
	 * Never returns null. A missing period becomes 1930-01-01 to 1930-01-01, the same date the
	 * comparators use for missing ends, so such items sort as the oldest.
	 */
	public ServicedPeriod getServicedPeriod(Item item){
		if (item.servicedPeriod != null){
			return item.servicedPeriod;
		} else {
			return new ServicedPeriod("1930-01-01", "1930-01-01");
		}
	}

	/**
	 * Unlike getServicedPeriod there is no placeholder here; callers get null and must handle it
	 * themselves.
	 */
	public BillablePeriod getBillablePeriod(Resource resource){
		if (resource.billablePeriod != null){
			return resource.billablePeriod;
		} else {
			return null;
		}
	}

	/**
	 * Walks the diagnoses in order and returns the first one whose type codings include the code
	 * "principal" and whose concept has an ICD-10 or ICD-9-CM coding. It returns null when no
	 * diagnosis qualifies.
	 */
	public PrincipalDiagnosis getPrincipalDiagnosis(List<CodeLookup> codeLookups,  Resource resource) {
		for(Diagnosis diagnosis : resource.diagnosis){
			if (diagnosis.type != null) {
				for (Type type : diagnosis.type) {
					if (type.coding != null) {
						for (Coding coding : type.coding) {
							if(coding.getCode().equals("principal")){
								// Only the first coding in one of the two ICD systems is used;
								// codings in any other system are passed over, and if none match,
								// the search moves on to the next type coding and then the next
								// diagnosis.
								for(com.valdanix.ibb.api.models.eob.Coding codeData :  diagnosis.diagnosisCodeableConcept.coding){
									if(codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-10")){
										PrincipalDiagnosis principalDiagnosis = new PrincipalDiagnosis();
										principalDiagnosis.setType(Api.ModelType.MEDICARE);
										// A fresh random hash is made on every call, so two calls
										// on the same claim give two models and two lookups with
										// different hashes.
										principalDiagnosis.setHash(UUID.randomUUID().toString());
										principalDiagnosis.setStandard(Api.Standard.icd10);
										principalDiagnosis.setCode(codeData.getCode());
										// The lookup is appended to the caller's list before
										// returning, so this method changes codeLookups as well as
										// building the model.
										codeLookups.add(new CodeLookup(principalDiagnosis.getCode(), principalDiagnosis.getHash(), principalDiagnosis.getStandard()));
										return principalDiagnosis;
									} else if(codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")){
										PrincipalDiagnosis principalDiagnosis = new PrincipalDiagnosis();
										principalDiagnosis.setType(Api.ModelType.MEDICARE);
										principalDiagnosis.setHash(UUID.randomUUID().toString());
										principalDiagnosis.setStandard(Api.Standard.icd9);
										principalDiagnosis.setCode(codeData.getCode());
										codeLookups.add(new CodeLookup(principalDiagnosis.getCode(), principalDiagnosis.getHash(), principalDiagnosis.getStandard()));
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
	 * Works like getPrincipalDiagnosis but matches the type code "admitting"; the first ICD-10 or
	 * ICD-9-CM coding of the first such diagnosis wins, and a null return means none was found.
	 */
	public AdmittingDiagnosis getAdmittingDiagnosis(List<CodeLookup> codeLookups, Resource resource) {
		for(Diagnosis diagnosis : resource.diagnosis){
			if (diagnosis.type != null) {
				for (Type type : diagnosis.type) {
					if (type.coding != null) {
						for (Coding coding : type.coding) {
							if(coding.getCode().equals("admitting")){
								for(com.valdanix.ibb.api.models.eob.Coding codeData :  diagnosis.diagnosisCodeableConcept.coding){
									String code = codeData.getCode();
									if(codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-10")){
										AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
										admittingDiagnosis.setType(Api.ModelType.MEDICARE);
										admittingDiagnosis.setHash(UUID.randomUUID().toString());
										admittingDiagnosis.setCode(code);
										admittingDiagnosis.setStandard(Api.Standard.icd10);
										codeLookups.add(new CodeLookup(admittingDiagnosis.getCode(), admittingDiagnosis.getHash(), admittingDiagnosis.getStandard()));
										return admittingDiagnosis;
									} else if(codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")){
										AdmittingDiagnosis admittingDiagnosis = new AdmittingDiagnosis();
										admittingDiagnosis.setType(Api.ModelType.MEDICARE);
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
	 * Builds one "Other" diagnosis for every coding of every diagnosis that has no type at all, so
	 * typed diagnoses such as principal or admitting never appear here. An empty list comes back
	 * when every diagnosis is typed.
	 */
	public List<OtherDiagnosis> getOtherDiagnosis(List<CodeLookup> codeLookups, Resource resource) {
		List<OtherDiagnosis> otherDiagnosis = new ArrayList<>();
		for(Diagnosis diagnosis : resource.diagnosis){
			for(com.valdanix.ibb.api.models.eob.Coding codeData :  diagnosis.diagnosisCodeableConcept.coding) {
				// The type test sits inside the coding loop, so an untyped diagnosis with three
				// codings yields three entries.
				if (diagnosis.type == null) {
					OtherDiagnosis otherDx = new OtherDiagnosis();
					String code = codeData.getCode();
					otherDx.setType(Api.ModelType.MEDICARE);
					otherDx.setHash(UUID.randomUUID().toString());
					otherDx.setDiagnosis("Other");
					// The ICD-9-CM and ICD-10 checks are independent ifs; a coding in another
					// system leaves code and standard as the new object holds them.
					if(codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")){
						otherDx.setCode(code);
						otherDx.setStandard(Api.Standard.icd9);
					}
					if (codeData.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {
						otherDx.setCode(code);
						otherDx.setStandard(Api.Standard.icd10);
					}
					// A lookup is added for every entry built here, including those whose system
					// matched neither ICD check.
					codeLookups.add(new CodeLookup(otherDx.getCode(), otherDx.getHash(), otherDx.getStandard()));
					otherDiagnosis.add(otherDx);
				}
			}
		}
		return otherDiagnosis;
	}

	/**
	 * Returns the identifier value of the first care team member that has a provider, whatever
	 * identifier system it uses; null when there is no care team or no member has a provider.
	 */
	public String getLaboratoryNpi(Resource resource){
		if (resource.careTeam != null){
			for(CareTeam careTeam : resource.careTeam){
				if(careTeam.provider != null){
					return careTeam.provider.identifier.value;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the code of the first HCPCS coding on the item's service, or null when the service
	 * or its codings are missing or none is HCPCS; the resource argument is not read.
	 */
	public String getHcpcsValue(Resource resource, Item item) {
		if (item.service != null && item.service.coding != null){
			for(com.valdanix.ibb.api.models.eob.Coding coding : item.service.coding){
				if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")){
					return coding.getCode();
				}
			}
		}
		return null;
	}

	/**
	 * Scans care team members for a role coding of "primary" and returns that member's identifier
	 * value only when its system is US NPI.
	 */
	public String getProviderNpi(Resource resource) {
		if (resource.careTeam != null){
			for(CareTeam careTeam2 : resource.careTeam){
				for(com.valdanix.ibb.api.models.eob.Coding coding : careTeam2.role.coding){
					if (coding.getCode().equals("primary")){
						if (careTeam2.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")){
							return careTeam2.provider.identifier.value;
						}
						// This break leaves only the role loop, so a primary member without an NPI
						// identifier is skipped and the next member is still checked; a later
						// primary member with an NPI can still be returned.
						break;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Returns the facility identifier only when its system is US NPI; a facility identified in
	 * another system gives null.
	 */
	public String getFacility(Resource resource) {
		if (resource.facility != null && resource.facility.identifier != null && resource.facility.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")){
			return resource.facility.identifier.value;
		}
		return null;
	}

	/**
	 * Returns the display text of the first qualification coding, across all care team members,
	 * that is in the provider specialty system and has the code PROVIDER_SPECIALTY; null
	 * otherwise.
	 */
	public String getProviderType(Resource resource) {
		if (resource.careTeam != null){
			for(CareTeam careTeam2 : resource.careTeam){
				if (careTeam2.qualification != null){
					for(com.valdanix.ibb.api.models.eob.Coding coding : careTeam2.qualification.coding){
						if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/prvdr_spclty") && coding.getCode().equals(PROVIDER_SPECIALTY)){
							return coding.getDisplay();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each sort method reorders the given list in place with its matching comparator, newest date
	 * first.
	 */
	public void sortByBillablePeriod(List<? extends SortableBillablePeriod> list){
		Collections.sort(list, byBillablePeriod);
	}

	public void sortByServicedPeriod(List<? extends SortableServicedPeriod> list){
		Collections.sort(list, byServicedPeriod);
	}

	public void sortByServicedDate(List<? extends SortableServicedDate> list){
		Collections.sort(list, byServicedDate);
	}

	public void sortMedication(List<Medication> list){
		Collections.sort(list, byMedication);
	}

	public void sortDeduplicatedMedications(List<DeduplicatedMedication> list){
		Collections.sort(list, byDeduplicatedMedication);
	}

	public void sortDeduplicatedConditions(List<DeduplicatedCondition> list){
		Collections.sort(list, byDeduplicatedCondition);
	}

	public void sortCondition(List<Condition> list){
		Collections.sort(list, byCondition);
	}

	public void sortImmunizations(List<Immunization> list){
		Collections.sort(list, byImmunization);
	}

	public void sortAllergies(List<Allergy> list){
		Collections.sort(list, byAllergy);
	}

	public void sortProcedures(List<HxProcedure> list){
		Collections.sort(list, byDate);
	}

	/**
	 * Orders records by the end of their billable period, latest first.
	 */
	private Comparator<SortableBillablePeriod> byBillablePeriod = new Comparator<SortableBillablePeriod>() {

		@Override
		public int compare(SortableBillablePeriod lhs, SortableBillablePeriod rhs) {

			// A record without an end date sorts as the oldest, on 1930-01-01.
			DateTime one  = formatter.parseDateTime(lhs.getBillablePeriod().end != null ? lhs.getBillablePeriod().end : "1930-01-01");
			DateTime two = formatter.parseDateTime(rhs.getBillablePeriod().end != null ? rhs.getBillablePeriod().end : "1930-01-01");

			if(one != null && two != null){

				// The date-only comparator ignores the time of day, so two records on the same day
				// compare equal and keep their relative order under Collections.sort.
				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				// Arguments are swapped to sort descending: with lhs ending 2021-03-01 and rhs
				// ending 2019-07-15, compare(2019, 2021) is negative, so lhs comes first.
				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Same ordering as byBillablePeriod, applied to the end of the serviced period, with the same
	 * 1930-01-01 fallback.
	 */
	private Comparator<SortableServicedPeriod> byServicedPeriod = new Comparator<SortableServicedPeriod>() {

		@Override
		public int compare(SortableServicedPeriod lhs, SortableServicedPeriod rhs) {

			// A record without an end date sorts as the oldest, on 1930-01-01.
			DateTime one  = formatter.parseDateTime(lhs.getServicedPeriod().end != null ? lhs.getServicedPeriod().end : "1930-01-01");
			DateTime two = formatter.parseDateTime(rhs.getServicedPeriod().end != null ? rhs.getServicedPeriod().end : "1930-01-01");

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Orders by serviced date, latest first; unlike the other comparators there is no 1930-01-01
	 * default, so the date string is parsed exactly as given.
	 */
	private Comparator<SortableServicedDate> byServicedDate = new Comparator<SortableServicedDate>() {

		@Override
		public int compare(SortableServicedDate lhs, SortableServicedDate rhs) {

			DateTime one  = formatter.parseDateTime(lhs.getServicedDate());
			DateTime two = formatter.parseDateTime(rhs.getServicedDate());

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Sorts medications by serviced date, latest first, with missing dates treated as 1930-01-01.
	 * The casts require every Medication in the list to implement SortableServicedDate.
	 */
	private Comparator<Medication> byMedication = new Comparator<Medication>() {

		@Override
		public int compare(Medication lhs, Medication rhs) {

			String lh = "1930-01-01";
			String rh = "1930-01-01";

			if(((SortableServicedDate) lhs).getServicedDate() != null){
				lh = ((SortableServicedDate) lhs).getServicedDate();
			}

			if(((SortableServicedDate) rhs).getServicedDate() != null){
				rh = ((SortableServicedDate) rhs).getServicedDate();
			}

			DateTime one  = formatter.parseDateTime(lh);
			DateTime two = formatter.parseDateTime(rh);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * The same newest-first order by serviced date, but compared with the full comparator; since
	 * the formatter yields midnight for every yyyy-MM-dd value, the result matches a date-only
	 * comparison.
	 */
	private Comparator<DeduplicatedMedication> byDeduplicatedMedication = new Comparator<DeduplicatedMedication>() {

		@Override
		public int compare(DeduplicatedMedication lhs, DeduplicatedMedication rhs) {

			String lh = "1930-01-01";
			String rh = "1930-01-01";

			if(lhs.getServicedDate() != null){
				lh = lhs.getServicedDate();
			}

			if(rhs.getServicedDate() != null){
				rh = rhs.getServicedDate();
			}

			DateTime one  = formatter.parseDateTime(lh);
			DateTime two = formatter.parseDateTime(rh);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getInstance();

				return c.compare(two.toDateTime(),one.toDateTime());
			}
			return 0;
		}
	};

	/**
	 * Uses the billable period's end; only a missing period falls back to 1930-01-01, and when a
	 * period is present its end is used as it stands.
	 */
	private Comparator<DeduplicatedCondition> byDeduplicatedCondition = new Comparator<DeduplicatedCondition>() {

		@Override
		public int compare(DeduplicatedCondition lhs, DeduplicatedCondition rhs) {

			String lh = "1930-01-01";
			String rh = "1930-01-01";

			if(lhs.getBillablePeriod() != null){
				lh = lhs.getBillablePeriod().end;
			}

			if(rhs.getBillablePeriod() != null){
				rh = rhs.getBillablePeriod().end;
			}

			DateTime one  = formatter.parseDateTime(lh);
			DateTime two = formatter.parseDateTime(rh);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Same rule as byDeduplicatedCondition; the casts require every Condition to implement
	 * SortableBillablePeriod.
	 */
	private Comparator<Condition> byCondition = new Comparator<Condition>() {

		@Override
		public int compare(Condition lhs, Condition rhs) {

			String lh = "1930-01-01";
			String rh = "1930-01-01";

			if(((SortableBillablePeriod) lhs).getBillablePeriod() != null){
				lh = ((SortableBillablePeriod) lhs).getBillablePeriod().end;
			}

			if(((SortableBillablePeriod) rhs).getBillablePeriod() != null){
				rh = ((SortableBillablePeriod) rhs).getBillablePeriod().end;
			}

			DateTime one  = formatter.parseDateTime(lh);
			DateTime two = formatter.parseDateTime(rh);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Same rule as byCondition for allergies; each Allergy must implement SortableBillablePeriod
	 * for the casts to succeed.
	 */
	private Comparator<Allergy> byAllergy = new Comparator<Allergy>() {

		@Override
		public int compare(Allergy lhs, Allergy rhs) {

			String lh = "1930-01-01";
			String rh = "1930-01-01";

			if(((SortableBillablePeriod) lhs).getBillablePeriod() != null){
				lh = ((SortableBillablePeriod) lhs).getBillablePeriod().end;
			}

			if(((SortableBillablePeriod) rhs).getBillablePeriod() != null){
				rh = ((SortableBillablePeriod) rhs).getBillablePeriod().end;
			}

			DateTime one  = formatter.parseDateTime(lh);
			DateTime two = formatter.parseDateTime(rh);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Orders procedures by their date string, latest first, with no default for a missing date.
	 */
	private Comparator<HxProcedure> byDate = new Comparator<HxProcedure>() {

		@Override
		public int compare(HxProcedure lhs, HxProcedure rhs) {

			DateTime one  = formatter.parseDateTime(lhs.getDate());
			DateTime two = formatter.parseDateTime(rhs.getDate());

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Orders immunizations by serviced period end, latest first; the casts require each
	 * Immunization to implement SortableServicedPeriod, and there is no default for a missing end.
	 */
	private Comparator<Immunization> byImmunization = new Comparator<Immunization>() {

		@Override
		public int compare(Immunization lhs, Immunization rhs) {

			DateTime one  = formatter.parseDateTime(((SortableServicedPeriod) lhs).getServicedPeriod().end);
			DateTime two = formatter.parseDateTime(((SortableServicedPeriod) rhs).getServicedPeriod().end);

			if(one != null && two != null){

				DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();

				return c.compare(two,one);
			}
			return 0;
		}
	};

	/**
	 * Declared after the comparators yet safe to use there, because they read this field only when
	 * compare runs, long after construction. Joda formatters are immutable and can be shared.
	 */
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * Builds a probe carrying only the NPI and finds a match through the list's equals-based
	 * contains and indexOf, so the result depends on how NpiProvider equality treats a probe with
	 * every other field null. Returns null when nothing matches.
	 */
	public NpiProvider getNpiProvider(String npi) {
		NpiProvider npiProvider = new NpiProvider(null, npi, null, null, null,
				null, null, null, null, null, null, null, null, null, null);
		List<NpiProvider> list = api.getNpiProviders();
		return list.contains(npiProvider) ? list.get(list.indexOf(npiProvider)) : null;
	}

	/**
	 * Parses strict yyyy-MM-dd text; Joda throws IllegalArgumentException for other shapes, such
	 * as a value that still has a time part.
	 */
	public DateTime createDateTime(String date) {
		return formatter.parseDateTime(date);
	}

	/**
	 * The qualification code that getProviderType looks for.
	 */
	private static final String PROVIDER_SPECIALTY = "30";

	/**
	 * Fills the list with condition and procedure codes from every claim that has items, tagging
	 * each with its claim id, a date and a standard name, and stamps each with the given
	 * source, the care service id.
	 */
	public int getCodesForConditionsProceduresList(String source, List<ConditionsProcedures> list) {


		int num = 0;
		// A bundle with an empty or null entry list is skipped; the later bundles are still read.
		for(Bundle bundle : api.getDataManager().getMedicareManager().getDataWrapper().getBundleList()){
			if (bundle.entry == null || bundle.entry.size() == 0){
				continue;
			}else{
				for (Entry entry : bundle.entry) {
					// Only claims that have items are read; a claim without items contributes no
					// diagnosis or procedure codes either.
					if (entry.resource.item != null){
						String bp = "1930-01-01";

						if(entry.resource.billablePeriod != null && entry.resource.billablePeriod.start != null){
							bp = entry.resource.billablePeriod.start;
							// Trims a timestamp to its date, for example 2019-03-04T10:00:00
							// becomes 2019-03-04, so the value fits the yyyy-MM-dd format used
							// elsewhere.
							if(bp.length() > 10){
								bp = bp.substring(0,10);
							}
						}

						if (entry.resource.diagnosis != null){
							for(Diagnosis diagnosis : entry.resource.diagnosis){

								if(diagnosis.diagnosisCodeableConcept != null && diagnosis.diagnosisCodeableConcept.coding != null){
									for(com.valdanix.ibb.api.models.eob.Coding code : diagnosis.diagnosisCodeableConcept.coding){

										if(!list.contains(code.getCode())) {
											// Diagnosis codings are tagged by exact system:
											// ICD-9-CM, either ICD-10 system (both labelled
											// icd-10-cm), or SNOMED; any other system is ignored.
											if (code.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {
												ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, bp, code.getCode(),"icd-9-cm", source);
												// The duplicate check relies on ConditionsProcedures
												// equality, and continue moves on to the next coding
												// rather than leaving the loop.
												if (list.contains(conditionsProcedures)){
													continue;
												}
												list.add(conditionsProcedures);
											} else if (code.getSystem().equals("http://hl7.org/fhir/sid/icd-10") || code.getSystem().equals("http://hl7.org/fhir/sid/icd-10-cm")) {
												ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, bp, code.getCode(),"icd-10-cm", source);
												if (list.contains(conditionsProcedures)){
													continue;
												}
												list.add(conditionsProcedures);
											} else if (code.getSystem().equals("https://snomed.info/sct")) {
												ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, bp, code.getCode(),"snomed", source);
												if (list.contains(conditionsProcedures)){
													continue;
												}
												list.add(conditionsProcedures);
											}
										}
									}
								}
							}
						}

						if (entry.resource.procedure != null){
							for (MedicareProcedure procedure : entry.resource.procedure){

								if(procedure.procedureCodeableConcept != null &&  procedure.procedureCodeableConcept.coding != null){
									for(Coding coding : procedure.procedureCodeableConcept.coding){

										if(!list.contains(coding.getCode())) {
											// Procedure systems are matched by substring, icd-9
											// first, then icd-10, so any system name containing
											// those fragments qualifies.
											if (coding.getSystem().indexOf("icd-9") != -1) {
												ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, bp, coding.getCode(), "icd-9-cm-vol-iii", source);
												if (list.contains(conditionsProcedures)){
													continue;
												}
												list.add(conditionsProcedures);

											} else if (coding.getSystem().indexOf("icd-10") != -1) {
												ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, bp, coding.getCode(), "icd-10-pcs", source);
												if (list.contains(conditionsProcedures)){
													continue;
												}
												list.add(conditionsProcedures);
											}
										}
									}
								}
							}
						}

						// the service date carries over to later items that have no date of their own
						String sp = bp;
						for (Item item : entry.resource.item){

							if (item.service != null){
								if(item.servicedPeriod != null && item.servicedPeriod.start != null){
									sp = item.servicedPeriod.start;
								}else if (item.servicedDate != null){
									sp = item.servicedDate;
								}

								if (item.service != null && item.service.coding != null){
									for(Coding coding : item.service.coding){

										// HCPCS is matched exactly and checked first; the ICD
										// tests after it are substring matches, icd-10 before
										// icd-9-cm.
										if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")){
											ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, sp, coding.getCode(), "hcpcs", source);
											if (list.contains(conditionsProcedures)){
												continue;
											}
											list.add(conditionsProcedures);
										}else if(coding.getSystem().indexOf("icd-10") != -1){
											ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, sp, coding.getCode(), "icd-10-pcs", source);
											if (list.contains(conditionsProcedures)){
												continue;
											}
											list.add(conditionsProcedures);
										}else if(coding.getSystem().indexOf("icd-9-cm") != -1){
											ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, sp, coding.getCode(), "icd-9-cm-vol-iii", source);
											if (list.contains(conditionsProcedures)){
												continue;
											}
											list.add(conditionsProcedures);
										}
									}
								}
							}

							// The date is refreshed here too, so an item with a location but no
							// service still moves sp forward for the items after it.
							if (item.locationCodeableConcept != null){
								if(item.servicedPeriod != null && item.servicedPeriod.start != null){
									sp = item.servicedPeriod.start;
								}else if (item.servicedDate != null){
									sp = item.servicedDate;
								}

								if (item.locationCodeableConcept.coding != null){
									for(Coding locationCoding : item.locationCodeableConcept.coding){
										if (item.service != null && item.service.coding != null){
											for(Coding coding : item.service.coding){
												if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")){
													// Stores the location coding's code, tagged hcpcs,
													// once for each HCPCS coding on the service; the
													// equality check then drops repeats of the same
													// claim, date and code.
													ConditionsProcedures conditionsProcedures = new ConditionsProcedures(entry.resource.id, sp, locationCoding.getCode(), "hcpcs", source);
													if (list.contains(conditionsProcedures)){
														continue;
													}
													list.add(conditionsProcedures);
												}
											}
										}
									}
								}
							}
						}
					}

					num += bundle.entry.size();
				}
			}
		}

		return num;
	}

	/**
	 * True for a missing lookup, one marked not found, or one whose display type is no-display; a
	 * null display type alone does not make it invalid.
	 */
	public boolean conditionInvalid(ConditionsProcedures code) {
		return code == null || !code.getFound() || (code.getDisplayType() != null && code.getDisplayType().equals("no-display"));
	}


	/**
	 * Loads two asset files whole into memory and parses each as a JSON array of strings into the
	 * returned object.
	 */
	public ConditionData getConditionData(Context context){
		ConditionData data = new ConditionData();
		try
		{
			InputStream keysIs = context.getResources().getAssets().open("cond_keys.xml");
			int keysSize = keysIs.available();
			byte[] keysBuffer = new byte[keysSize];
			keysIs.read(keysBuffer);
			keysIs.close();
			// The bytes are decoded with the platform default charset before Gson reads them.
			data.keys = new Gson().fromJson(new String(keysBuffer), new String[0].getClass());

			InputStream cond1Is = context.getResources().getAssets().open("cond_1.xml");
			int cond1Size = cond1Is.available();
			byte[] cond1Buffer = new byte[cond1Size];
			cond1Is.read(cond1Buffer);
			cond1Is.close();
			data.cond_1 = new Gson().fromJson(new String(cond1Buffer), new String[0].getClass());

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return data;
	}

	/**
	 * Collects each distinct NDC code from item services across all bundles, each with a new
	 * random hash. Bundles without entries are skipped, as above.
	 */
	public final List<CodeLookup> getDrugsFor() {
		List<CodeLookup> list = new ArrayList<CodeLookup>();

		for(Bundle bundle : api.getDataManager().getMedicareManager().getDataWrapper().getBundleList()){

			if (bundle.entry == null || bundle.entry.size() == 0){
				continue;
			}else{
				for (Entry entry : bundle.entry) {
					if (entry.resource.item != null){
						for (Item item : entry.resource.item){

							if (item.service != null && item.service.coding != null){
								for(Coding coding : item.service.coding){
									// Only service codings in the NDC system become drug lookups;
									// each candidate gets a new random hash before the duplicate
									// check against the list.
									if (coding.getSystem().equals("http://hl7.org/fhir/sid/ndc")){
										CodeLookup codeLookup = new CodeLookup(coding.getCode(), UUID.randomUUID().toString(), Api.Standard.ndc);
										if(!list.contains(codeLookup)){
											list.add(codeLookup);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return list;
	}

	public void addPrimaryDiagnosis(Resource resource) {
	}

	/**
	 * Builds one ErVisit for each selected carrier claim in the given bundles and adds it to the
	 * shared records, collecting facility and provider NPIs into npiCodes and diagnosis lookups
	 * into codeLookups along the way.
	 */
	public void parseForErVisitOrphans(List<Bundle> bundleList, List<String> claimIds, List<CodeLookup> codeLookups, Set<String> npiCodes) {

		for (Bundle bundle : bundleList) {
			Log.d(TAG, "bundle=" + bundle.id);
			for (Entry entry : bundle.entry) {
				Log.d(TAG, "entry=" + entry.resource.id);
				// only do carrier claims
				if (
						!(entry.resource.id.indexOf("carrier-") == 0)
						|| entry.resource.status.equals("cancelled")
						|| !(claimIds.contains(entry.resource.id))
				) {
					// Skips entries whose id lacks the carrier- prefix, that are cancelled, or
					// whose id is not in claimIds; the caller's list therefore decides which
					// carrier claims become visits.
					continue;
				}

				if(entry.resource.billablePeriod != null && "2020-05-17".equals(entry.resource.billablePeriod.start)){
					Log.d("record", "re");
				}

				// A new visit per claim, so services from different claims never share a visit.
				ErVisit boltOn = new ErVisit();
				boltOn.setBillablePeriod(entry.resource.billablePeriod);

				boltOn.setClaimNumber(entry.resource.id);
				boltOn.setType(Api.ModelType.MEDICARE);
				boltOn.setSource(Api.ModelType.MEDICARE.name());
				String npi = null;
				npi = getFacility(entry.resource);
				// Empty and null facility NPIs are both left out of the visit and the NPI set.
				if (!TextUtils.isEmpty(npi)) {
					npiCodes.add(npi);
					boltOn.setFacilityNpi(npi);
				}

				// Each call appends its own lookup to codeLookups with a new hash, even for a
				// claim already seen.
				boltOn.setPrincipalDiagnosis(getPrincipalDiagnosis(codeLookups, entry.resource));
				boltOn.setAdmittingDiagnosis(getAdmittingDiagnosis(codeLookups, entry.resource));
				npi = getProviderNpi(entry.resource);
				if (null != npi) {
					boltOn.setProviderNpi(npi);
					npiCodes.add(npi);
				}
				// Every item of the claim is passed on; items without an HCPCS service coding add
				// nothing.
				for (Item item : entry.resource.item) {
					addServicesForOrphandClaims(codeLookups, boltOn, entry.resource, item);
				}
				// The visit is stored in the data wrapper's records, so this method changes shared
				// state rather than returning its results.
				api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getErVisits().add(boltOn);

			}


		}


	}

	/**
	 * Adds one ER visit service for each HCPCS coding on the item that the conditions API resolves
	 * to a valid entry, grouping services under a ServiceProvider keyed by the claim's provider
	 * NPI.
	 */
	private void addServicesForOrphandClaims(List<CodeLookup> codeLookups, ErVisit errVisit, Resource resource, Item item) {
		if(item.service == null || item.service.coding == null) {
			return;
		}
		for (Coding coding : item.service.coding) {
			if (
					coding.getSystem() != null && coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")
							&& coding.getCode() != null) {
				// Looks up the display text and standard for the HCPCS code; conditionInvalid then
				// drops codes that were not found or are marked no-display.
				ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());
				// The NPI comes from the claim, not the item, so every service of one claim goes
				// to the same provider entry when ServiceProvider equality matches on it.
				String providerNpi = getProviderNpi(resource);
				if (!conditionInvalid(conditionsProcedures)) {
					List<ServiceProvider> serviceProviders = errVisit.getServiceProviders();
					// Matching uses ServiceProvider equality against a probe built from the NPI; a
					// hit appends the service to the existing provider instead of adding a second
					// one.
					if (serviceProviders.contains(new ServiceProvider(providerNpi))) {
						int index = serviceProviders.indexOf(new ServiceProvider(providerNpi));
						ErVisitService errVisitService = new ErVisitService();
						ServiceDiagnosis serviceDiagnosis = new ServiceDiagnosis();
						// The diagnoses are rebuilt for every service, so each one appends fresh
						// entries to codeLookups, and the provider's diagnosis is replaced by the
						// latest copy.
						serviceDiagnosis.setPrincipalDiagnosis(getPrincipalDiagnosis(codeLookups, resource));
						serviceDiagnosis.setOtherDiagnosis(getOtherDiagnosis(codeLookups, resource));
						errVisitService.setService(conditionsProcedures.getDisplayText());
						errVisitService.setClaimNumber(resource.id);
						errVisitService.setServicePeriod(item.servicedPeriod);
						errVisitService.setServiceCode(coding.getCode());
						errVisitService.setStandard(conditionsProcedures.getStandard());
						serviceProviders.get(index).getErVisitServices().add(errVisitService);
						serviceProviders.get(index).setProviderNpi(providerNpi);
						serviceProviders.get(index).setServiceDiagnosis(serviceDiagnosis);
					} else {
						ServiceProvider serviceProvider = new ServiceProvider();
						ErVisitService errVisitService = new ErVisitService();
						ServiceDiagnosis serviceDiagnosis = new ServiceDiagnosis();
						serviceDiagnosis.setPrincipalDiagnosis(getPrincipalDiagnosis(codeLookups, resource));
						serviceDiagnosis.setOtherDiagnosis(getOtherDiagnosis(codeLookups, resource));
						errVisitService.setService(conditionsProcedures.getDisplayText());
						errVisitService.setClaimNumber(resource.id);
						errVisitService.setServicePeriod(item.servicedPeriod);
						errVisitService.setServiceCode(coding.getCode());
						errVisitService.setStandard(conditionsProcedures.getStandard());
						serviceProvider.getErVisitServices().add(errVisitService);
						serviceProvider.setProviderNpi(providerNpi);
						serviceProvider.setServiceDiagnosis(serviceDiagnosis);
						// A claim with three items, each carrying one valid HCPCS code, ends with
						// this new provider holding three services if the probe then matches it.
						errVisit.getServiceProviders().add(serviceProvider);
					}
				}
			}
		}

	}
}
