/*
 * Turns each usable diagnosis coding on an EOB resource into a HealthPartnersCondition in the HP
 * data manager's condition collection. For each ICD-9 or ICD-10 code it also adds a CodeLookup to
 * the shared list given at construction. The lookup and the condition share one random hash, and
 * updateConditions later uses that hash to match returned ConditionCode entries back to
 * conditions. updateAnnotations merges annotations from newly parsed conditions into existing ones
 * matched by source, type, code, standard and billable period.
 */
package com.valdanix.ibb.hp.parsers;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Diagnosis;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.HealthPartnersCondition;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserConditions {
	private HpParserUtils mHpParserUtils;
	private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

	private Api api;
	private Set<String> npiCodesRequiringLookup;
	private Utils utils;
	/**
	 * Shared with the caller; parse appends one entry for each ICD-9 or ICD-10 coding it turns
	 * into a condition.
	 */
	private List<CodeLookup> conditionsRequiringLookup;

	public MedicareParserConditions(Api api, HpParserUtils hpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils,
									  List<CodeLookup> conditionsRequiringLookup) {
		mHpParserUtils = hpParserUtils;
		this.api = api;
		this.npiCodesRequiringLookup = npiCodesRequiringLookup;
		this.utils = utils;
		this.conditionsRequiringLookup = conditionsRequiringLookup;
	}

	/**
	 *
	 * Parse each diagnosis entry in an EOB and add each one to the set of Condition objects.
 	 */
	public void parse(Resource eob, CareService service, HpAuth auth) throws HxException {
		try {
			if (eob.diagnosis == null) {
				return;
			}

			// Facility and provider NPIs are resolved once per resource and then applied to every
			// condition that resource produces.
			String facilityNpi = null;

			if (eob.provider != null && eob.provider.reference != null) {
				List<String> facilityNpiList = mHpParserUtils.getNpiFacility(service, auth.getAccess_token(), eob.provider.reference, npiCodesRequiringLookup);
				if (facilityNpiList.size() > 0) {
					// Only the first facility NPI is stored on conditions, but the whole list is
					// added to the lookup set.
					facilityNpi = facilityNpiList.get(0);
					npiCodesRequiringLookup.addAll(facilityNpiList);
				}
			}

			String providerNpi = null;
			if (eob.careTeam != null) {
				List<String> npiList = mHpParserUtils.getNpisFromCareTeam(service, auth.getAccess_token(), eob.careTeam, npiCodesRequiringLookup);
				if (npiList.size() > 0) {
					providerNpi = npiList.get(0);  // We're only storing the first provider.
					npiCodesRequiringLookup.addAll(npiList);
				}
			}
			// Don't include bad data.
			for (Diagnosis diagnosis : eob.diagnosis) {
				if (diagnosis.diagnosisCodeableConcept == null || diagnosis.diagnosisCodeableConcept.coding == null) {
					continue;
				}
				for (Coding coding : diagnosis.diagnosisCodeableConcept.coding) {
					if (coding.system == null || coding.code == null) {
						continue;
					}

					// The lookup uses the code alone, whatever its system. Codings that
					// conditionInvalid rejects are dropped before any condition is built.
					ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.code);
					if (mHpParserUtils.conditionInvalid(conditionsProcedures)) {
						continue;
					}

					HealthPartnersCondition condition = new HealthPartnersCondition();
					condition.setType(Api.ModelType.HEALTH_PARTNERS);
					condition.setSource(Constants.SOURCE_HEALTH_PARTNERS);
					condition.setHash(UUID.randomUUID().toString());
					condition.setCode(coding.code);

					// Any system other than icd-9-cm, icd-10 or icd-10-cm leaves the standard null
					// and adds no lookup.
					if (coding.system.equals("http://hl7.org/fhir/sid/icd-9-cm")) {
						condition.setStandard(Api.Standard.icd9);
						CodeLookup lookup = new CodeLookup(coding.code, condition.getHash(), condition.getStandard());
						conditionsRequiringLookup.add(lookup);
					} else if (coding.system.equals("http://hl7.org/fhir/sid/icd-10") || coding.system.equals("http://hl7.org/fhir/sid/icd-10-cm")){
						condition.setStandard(Api.Standard.icd10);
						CodeLookup lookup = new CodeLookup(coding.code, condition.getHash(), condition.getStandard());
						conditionsRequiringLookup.add(lookup);
					}
					// With a null standard the condition is still added below, but it has no claim
					// number, billable period or NPIs.
					if (condition.getStandard() != null) {
						condition.setClaimNumber(eob.id);
						condition.setSource((Constants.SOURCE_HEALTH_PARTNERS));
						condition.setBillablePeriod(mHpParserUtils.getBillablePeriod(eob));
						if (facilityNpi != null) {
							condition.setFacilityNpi(facilityNpi);
						}
						if (providerNpi != null) {
							condition.setProviderNpi(providerNpi);
						}
					}
					api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getConditions().add(condition);

				}
			}

		} catch (Exception e) {
			throw new HxException(HxException.UNKNOWN, e.getMessage());
		}
	}


	/**
	 * Builds one BaseCondition key per existing condition in the same order, so index i in
	 * newBaseConditionSet refers to existingConditions.get(i). indexOf returns the first equal
	 * key, so the earliest matching existing condition gets the annotations. New conditions with
	 * no matching key are removed from newConditions.
	 */
	public void updateAnnotations(List<Condition> newConditions, List<Condition> existingConditions) {

		List<BaseCondition> newBaseConditionSet = new ArrayList<BaseCondition>();

		// Loop through existing records and create a base condition for each
		for (Condition condition: existingConditions) {
			newBaseConditionSet.add(new BaseCondition(condition.getSource(), condition.getType(), condition.getCode(), condition.getStandard(), condition.getBillablePeriod()));
		}
		List<Condition> listToRemove = new ArrayList<Condition>();

		for (Condition record: newConditions) {

			BaseCondition newBase = new BaseCondition(record.getSource(), record.getType(), record.getCode(), record.getStandard(), record.getBillablePeriod());

			if (newBaseConditionSet.contains(newBase)) {
				// Depends on the two lists staying parallel; a change to existingConditions after
				// the keys were built would copy onto the wrong record.
				Condition existingRecord = existingConditions.get(newBaseConditionSet.indexOf(newBase));
				existingRecord.copyAnnotatedFieldsOnlyFrom(record);
			}else {
				listToRemove.add(record);
			}
		}
		if (listToRemove.size() > 0) {
			// Removal waits until after the loop so newConditions is not modified while it is
			// being iterated.
			newConditions.removeAll(listToRemove);
		}
	}


	/**
	 * Reads from the HP manager, where parse writes its conditions. Unmatched conditions
	 * fall back to their code as the name, and their warnings are left unchanged.
	 */
	public void updateConditions(List<ConditionCode> conditionCodes) {
		Collection<Condition> conditions = api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getConditions();
		Iterator<Condition> conditionIter = conditions.iterator();
		while (conditionIter.hasNext()) {
			Condition condition = conditionIter.next();
			// Serves only as a search key for indexOf; the matching entry supplies both the name
			// and the warnings.
			ConditionCode tmpCode= new ConditionCode(condition.getHash());
			int idx = conditionCodes.indexOf(tmpCode);
			if (idx == -1) {
				condition.setName(condition.getCode());
			} else {
				tmpCode = conditionCodes.get(idx);
				condition.setName(tmpCode.getDisplayName());
				condition.setWarnings(tmpCode.getWarnings());
			}
		}

	}




}
