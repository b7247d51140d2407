/*
 * Converts diagnosis codings on EOB resources into allergy records and appends them to the allergy
 * collection of the HP data manager, but only when the code is in the ICD-9 or ICD-10 allergy
 * table. parse is the entry point. For each matching coding it also adds the provider NPI to the
 * shared lookup set and appends a ConditionsProcedures entry with the raw code to the shared list
 * given at construction. updateConditions later walks that same allergy collection and fills in
 * substance names from lookup results matched by hash. updateAnnotations merges user annotations
 * from freshly parsed records into existing ones.
 */
package com.valdanix.ibb.hp.parsers;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Diagnosis;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Turns ICD-9 and ICD-10 diagnosis codings on EOB resources into MedicareAllergy records, keeping
 * only codes found in the fixed table of their system built at construction.
 */
public class MedicareParserAllergies {
	private HpParserUtils mHpParserUtils;
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

	/**
	 * ICD-9-CM codes written without a decimal point, each mapped to its description. Lookups use
	 * the exact string, so a coding of "995.60" would not match the key "99560", and "v071" would
	 * not match "V071".
	 */
	private Map<String, String> documentedAllergySet;
	/** The ICD-10-CM codes of the same allergies, keyed the same way. */
	private Map<String, String> documentedIcd10AllergySet;
	private Api api;
	/**
	 * Shared with the caller; parse only adds to it, one provider NPI per allergy it creates when
	 * the NPI is known.
	 */
	private Set<String> npiCodesRequiringLookup;
	private Utils utils;
	/**
	 * Shared list that receives one ConditionsProcedures entry per allergy parse creates; the
	 * entry holds the raw code, not the description.
	 */
	private List<ConditionsProcedures> conditionsProceduresList;

	public MedicareParserAllergies(Api api, HpParserUtils hpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils,
									 List<ConditionsProcedures> conditionsProceduresList) {
		mHpParserUtils = hpParserUtils;
		this.api = api;
		this.npiCodesRequiringLookup = npiCodesRequiringLookup;
		this.utils = utils;
		// Built once per instance, so every parse call checks against the same tables.
		documentedAllergySet = buildDocumentedAllergiesSet();
		// The ICD-10 table comes from a static builder on the class of the same name in the
		// medicare parsers package.
		documentedIcd10AllergySet = com.valdanix.ibb.medicare.parsers.MedicareParserAllergies.buildDocumentedIcd10AllergiesSet();
		this.conditionsProceduresList = conditionsProceduresList;
	}


	/**
	 * Sets each stored allergy's substance name from the ConditionCode that indexOf finds for a
	 * ConditionCode built from the allergy's hash, which is the UUID parse assigned. With no match
	 * the name falls back to getCode, which after parse holds the table description (for example
	 * "Allergy to peanuts" for V1501), not the raw code.
	 */
	public void updateConditions(List<ConditionCode> conditionCodes) {
		Collection<MedicareAllergy> allergies = api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getAllergies();
		Iterator<MedicareAllergy> allergyIter = allergies.iterator();
		while (allergyIter.hasNext()) {

			MedicareAllergy allergy = allergyIter.next();
			int idx = conditionCodes.indexOf(new ConditionCode(allergy.getHash()));
			if (idx == -1) {
				allergy.setSubstanceOrDrug(allergy.getCode());
			} else {
				allergy.setSubstanceOrDrug(conditionCodes.get(idx).getDisplayName());
			}

		}
	}

	/**
	 * Builds a fresh map on each call, and every key put here is distinct, so no entry overwrites
	 * another.
	 */
	private Map<String, String> buildDocumentedAllergiesSet () {
		Map<String, String> documentedAllergies = new HashMap<String, String>();


		documentedAllergies.put("52566", "Allergy to existing dental restorative material");
		documentedAllergies.put("6931", "Dermatitis due to food taken internally");
		documentedAllergies.put("9950", "Other anaphylactic reaction");
		documentedAllergies.put("99527", "Other drug allergy");
		documentedAllergies.put("9953", "Allergy, unspecified, not elsewhere classified");
		documentedAllergies.put("99560", "Anaphylactic reaction due to unspecified food");
		documentedAllergies.put("99561", "Anaphylactic reaction due to peanuts");
		documentedAllergies.put("99562", "Anaphylactic reaction due to crustaceans");
		documentedAllergies.put("99563", "Anaphylactic reaction due to fruits and vegetables");
		documentedAllergies.put("99564", "Anaphylactic reaction due to tree nuts and seeds");
		documentedAllergies.put("99565", "Anaphylactic reaction due to fish");
		documentedAllergies.put("99566", "Anaphylactic reaction due to food additives");
		documentedAllergies.put("99567", "Anaphylactic reaction due to milk products");
		documentedAllergies.put("99568", "Anaphylactic reaction due to eggs");
		documentedAllergies.put("99569", "Anaphylactic reaction due to other specified food");
		documentedAllergies.put("V071", "Need for desensitization to allergens");
		documentedAllergies.put("V140", "Personal history of allergy to penicillin");
		documentedAllergies.put("V141", "Personal history of allergy to other antibiotic agent");
		documentedAllergies.put("V142", "Personal history of allergy to sulfonamides");
		documentedAllergies.put("V143", "Personal history of allergy to other anti-infective agent");
		documentedAllergies.put("V144", "Personal history of allergy to anesthetic agent");
		documentedAllergies.put("V145", "Personal history of allergy to narcotic agent");
		documentedAllergies.put("V146", "Personal history of allergy to analgesic agent");
		documentedAllergies.put("V147", "Personal history of allergy to serum or vaccine");
		documentedAllergies.put("V148", "Personal history of allergy to other specified medicinal agents");
		documentedAllergies.put("V149", "Personal history of allergy to unspecified medicinal agent");

		documentedAllergies.put("V1501", "Allergy to peanuts");
		documentedAllergies.put("V1502", "Allergy to milk products");
		documentedAllergies.put("V1503", "Allergy to eggs");
		documentedAllergies.put("V1504", "Allergy to seafood");
		documentedAllergies.put("V1505", "Allergy to other foods");
		documentedAllergies.put("V1506", "Allergy to insects and arachnids");
		documentedAllergies.put("V1507", "Allergy to latex");
		documentedAllergies.put("V1508", "Allergy to radiographic dye");
		documentedAllergies.put("V1509", "Other allergy, other than to medicinal agents");

		documentedAllergies.put("V196", "Family history of allergic disorders");
		documentedAllergies.put("V6404", "Vaccination not carried out because of allergy to vaccine or component");

		documentedAllergies.put("4771", "Allergic rhinitis due to food");
		documentedAllergies.put("4772", "Allergic rhinitis due to animal (cat) (dog) hair and dander");
		documentedAllergies.put("4778", "Allergic rhinitis due to other allergen");
		documentedAllergies.put("4779", "Allergic rhinitis, cause unspecified");
		return documentedAllergies;
	}



	/**
	 * Adds one allergy per coding whose code is in its system's table. Every failure, including a
	 * null pointer, is rethrown as HxException with code -2.
	 */
	public void parse(Resource eob) throws HxException {
		try {
			// A resource with no diagnosis list yields no allergies and leaves both shared
			// collections untouched.
			if (eob.diagnosis == null) {
				return;
			}
			for (Diagnosis diagnosis : eob.diagnosis) {
				// Diagnoses and codings that lack a required part are skipped, so one bad entry
				// does not fail the whole resource.
				if (diagnosis.diagnosisCodeableConcept == null || diagnosis.diagnosisCodeableConcept.coding == null) {
					continue;
				}
				for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {
					if (coding.system == null || coding.code == null) {
						continue;
					}
					// The system must match exactly. Both ICD-9 and ICD-10 records go to the HP
					// data manager.
					if (coding.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
						// Codes missing from the table are ignored, so diagnoses on the same claim
						// that are not allergies produce nothing here.
						if (documentedAllergySet.containsKey(coding.code)) {
							String allergyName = documentedAllergySet.get(coding.code);

							MedicareAllergy allergy = new MedicareAllergy();
							allergy.setSource(Constants.SOURCE_MEDICARE);
							allergy.setCode(coding.code);
							allergy.setClaimNumber(eob.id);
							// A random UUID per record, so parsing the same claim twice gives
							// different hashes. This hash links the allergy to its
							// ConditionsProcedures entry and to the ConditionCode results used in
							// updateConditions.
							allergy.setHash(UUID.randomUUID().toString());
							String npi = mHpParserUtils.getProviderNpi(eob);
							allergy.setType(Api.ModelType.MEDICARE);
							if (npi != null) {
								allergy.setProviderNpi(npi);
								npiCodesRequiringLookup.add(npi);
							}


							// eob.billablePeriod is set here, but the getBillablePeriod call below
							// then replaces it, so in this branch the helper's value is the one
							// kept.
							if (eob.billablePeriod != null) {
								allergy.setBillablePeriod(eob.billablePeriod);
							}

							allergy.setSource(Constants.SOURCE_MEDICARE);
							allergy.setReaction("");
							allergy.setBillablePeriod(mHpParserUtils.getBillablePeriod(eob));
							allergy.setStandard(Api.Standard.icd9);
							allergy.setType(Api.ModelType.MEDICARE);
							// Built while getCode still returns the raw code, because setCode
							// swaps in the description on the next line. The entry therefore
							// carries "V1501" while the allergy ends up with "Allergy to peanuts".
							// getBillablePeriod() must be non-null at this point.
							ConditionsProcedures procedure = new ConditionsProcedures(allergy.getHash(),allergy.getBillablePeriod().start,allergy.getCode(),"icd-9-cm",allergy.getSource());
							conditionsProceduresList.add(procedure);
							allergy.setCode(allergyName);
							api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getAllergies().add(allergy);
						}
						// Keeps a coding already handled as ICD-9 from reaching the ICD-10 check.
						continue;
					}
					// Only the exact "icd-10" system is accepted here; codings tagged "icd-10-cm"
					// produce nothing in this parser.
					if (coding.system.equals("http://hl7.org/fhir/sid/icd-10")) {
						if (documentedIcd10AllergySet.containsKey(coding.code)) {
							MedicareAllergy allergy = new MedicareAllergy();
							allergy.setSource(Constants.SOURCE_MEDICARE);
							allergy.setCode(coding.code);
							allergy.setClaimNumber(eob.id);
							allergy.setHash(UUID.randomUUID().toString());
							String npi = mHpParserUtils.getProviderNpi(eob);
							String allergyName = documentedIcd10AllergySet.get(coding.code);

							if (npi != null) {
								allergy.setProviderNpi(npi);
								npiCodesRequiringLookup.add(npi);
							}
							// This is the reverse of the ICD-9 order: the helper's period is set
							// first and is replaced by eob.billablePeriod when that field is
							// present.
							allergy.setBillablePeriod(mHpParserUtils.getBillablePeriod(eob));

							if (eob.billablePeriod != null) {
								allergy.setBillablePeriod(eob.billablePeriod);
							}
							allergy.setPrivateState(HMContext.FALSE);
							allergy.setSource(Constants.SOURCE_MEDICARE);
							allergy.setReaction("");

							allergy.setStandard(Api.Standard.icd10);
							allergy.setType(Api.ModelType.MEDICARE);
							// As in the ICD-9 branch, the entry records the raw code, here with
							// the label "icd-10-cm", before the code is replaced by the
							// description.
							ConditionsProcedures procedure = new ConditionsProcedures(allergy.getHash(),allergy.getBillablePeriod().start,allergy.getCode(),"icd-10-cm",allergy.getSource());
							conditionsProceduresList.add(procedure);
							allergy.setCode(allergyName);

							api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getAllergies().add(allergy);
						}

					}
				}
			}
		} catch (Exception e) {
			throw new HxException(HxException.UNKNOWN, e.getMessage());
		}
	}

	/**
	 * Finds the equal existing record with contains and indexOf, so matching relies on
	 * MedicareAllergy.equals, and copies the new record's annotations onto it. New records with no
	 * equal existing record are removed, leaving newAllergies holding only matched records.
	 */
	public void updateAnnotations(List<MedicareAllergy> newAllergies, List<MedicareAllergy> existingAllergies) {

		// Removal waits until after the loop because removing from newAllergies inside the
		// for-each loop would throw ConcurrentModificationException.
		List<MedicareAllergy> listToRemove = new ArrayList<MedicareAllergy>();

		for (MedicareAllergy record: newAllergies) {

			if (existingAllergies.contains(record)) {
				MedicareAllergy existingRecord = existingAllergies.get(existingAllergies.indexOf(record));
				existingRecord.copyAnnotatedFieldsOnlyFrom(record);

			}else {
				listToRemove.add(record);
			}
		}
		if (listToRemove.size() > 0) {
			// removeAll drops every element equal to one in the list, so duplicates of an
			// unmatched record are removed as well.
			newAllergies.removeAll(listToRemove);
		}
	}



	/**
	 * Pairs a code with its description. equals checks null, type and identity, then compares
	 * codes with ==, ignoring the description.
	 */
	private class DocumentedAllergy {
		private String code;
		private String description;

		public DocumentedAllergy(String code, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public boolean equals(Object object) {
			boolean sameNotSame = false;

			if (object == null) {
				return false;
			} else if (((object instanceof DocumentedAllergy))== false) {
				return false;
			} else if (object == this) {
				sameNotSame = true;
			} else {
				DocumentedAllergy objectEvent = (DocumentedAllergy)object;
				if (this.getCode() == objectEvent.getCode()) sameNotSame = true;
			}
			return sameNotSame;
		}

		@Override
		public int hashCode() {
			// Computes (17*31 + code.hashCode())*31 + description.hashCode() with int wraparound,
			// so both fields must be non-null.
			int hash = 17;
			hash = hash * 31 + code.hashCode();
			hash = hash * 31 + description.hashCode();
			return hash;
		}

		public String getCode() {
			return code;
		}

		public String getDescription() {
			return description;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
