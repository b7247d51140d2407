/*
 * Extracts diagnostic tests from an EOB resource in two independent passes. One pass follows care
 * team members whose provider specialty coding is 69; the other follows items whose
 * place-of-service coding is 81. Each candidate's HCPCS code is checked with the conditions API,
 * and accepted tests are appended to the HP data manager's diagnostic test list. Provider NPIs are
 * added to the shared set. updateAnnotations later merges annotations from new tests into existing
 * equal ones.
 */
package com.valdanix.ibb.hp.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.hp.eob.CareTeam;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserDiagnosticsTests {

	private static final String TAG = MedicareParserDiagnosticsTests.class.getSimpleName();
	private HpParserUtils mHpParserUtils;
	private Api api;
	private boolean dev = false;
	private Set<String> npiCodesRequiringLookup;
	private Utils utils;
	private List<CodeLookup> conditionsRequiringLookup;

	private static final String PLACE_OF_SERVICE_INDEPENDENT_LABORATORY = "81";
	private static final String PROVIDER_SPECIALTY = "69";

	public MedicareParserDiagnosticsTests(Api api, HpParserUtils hpParserUtils, Set<String> npiCodesRequiringLookup,
	                                      Utils utils, List<CodeLookup> conditionsRequiringLookup) {
		mHpParserUtils = hpParserUtils;
		this.api = api;
		this.npiCodesRequiringLookup = npiCodesRequiringLookup;
		this.utils = utils;
		this.conditionsRequiringLookup = conditionsRequiringLookup;
	}


	/**
	 * Fills the test from the first item that yields a HCPCS value and returns that value, or null
	 * when no item does; items after the first hit are not examined. eob.item must be non-null,
	 * which parse checks before calling.
	 */
	private String getHcpcs(DiagnosticTest test, Resource eob) {
		String code = null;
		for (Item item: eob.item) {
			code = mHpParserUtils.getHcpcsValue(eob, item);
			if (code == null) continue;

			test.setTest(code);
			// The NPI comes from the resource, not the item, so it is the same whichever item
			// matches.
			String npi = mHpParserUtils.getProviderNpi(eob);
			if (npi != null) {

				npiCodesRequiringLookup.add(npi);
				test.setProviderNpi(npi);
			}
			test.setSource(Constants.SOURCE_MEDICARE);
			test.setServicedPeriod(item.servicedPeriod);

			break;


		}
		return code;

	}

	/**
	 * Adds a diagnostic test for each care team member with provider specialty 69 and
	 * for each item whose place of service is an independent laboratory (81).
	 */
	public void parse(Resource eob) throws HxException {
		try {
			//Don't process cancelled claims
			if (eob.status != null && eob.status.equals("cancelled")) return;

			if (eob.careTeam != null) {
				for (CareTeam careTeam : eob.careTeam) {
					if (careTeam.qualification != null && careTeam.qualification.coding != null) {
						for (Coding coding : careTeam.qualification.coding) {
							// System and code must both match exactly, and a member with two
							// matching codings yields two tests.
							if (coding.system != null && coding.code != null
									&& coding.system.equals("https://bluebutton.cms.gov/resources/variables/prvdr_spclty")
									&& coding.code.equals(PROVIDER_SPECIALTY)) {

								DiagnosticTest test = new DiagnosticTest();
								test.setClaimNumber(eob.id);
								test.setSource(Constants.SOURCE_MEDICARE);

								PrincipalDiagnosis diagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, eob);

								String npi = mHpParserUtils.getProviderNpi(eob);
								// Uses isEmpty, so an empty NPI is skipped here, while the item
								// pass only checks for null. Here the NPI is stored as the
								// facility NPI, and getHcpcs may also set it as the provider NPI.
								if (!TextUtils.isEmpty(npi)) {
									npiCodesRequiringLookup.add(npi);
									test.setFacilityNpi(npi);
								}

								if (diagnosis.getCode() != null) {
									test.setReasonForTest(diagnosis.getDiagnosis());
								}
								test.setType(Api.ModelType.MEDICARE);
								// getHcpcs returns the code and also writes the test name,
								// provider NPI, source and serviced period into the test.
								String hcpcs = eob.item != null ? getHcpcs(test, eob) : null;

								if (hcpcs != null) {

									ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(hcpcs);
									// Drops the test when the lookup is null or the code is not
									// found. It also drops the test when the apiType is
									// "procedure" and the displayType is "no-display". A
									// "procedure" with any other display type, or any other
									// apiType, keeps it.
									if (conditionsProcedures != null && conditionsProcedures.getFound() && (!conditionsProcedures.getApiType().equals("procedure") || !conditionsProcedures.getDisplayType().equals("no-display"))) {
										api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getDiagnosticTestList().add(test);
									}
								}
							}
						}
					}
				}
			}
			// Runs whatever the care team pass found, so one claim can contribute tests from both
			// passes.
			if (eob.item != null) {
				for (Item item : eob.item) {
					if (item.locationCodeableConcept != null && item.locationCodeableConcept.coding != null) {
						for (Coding coding : item.locationCodeableConcept.coding) {
							if (coding.system != null && coding.code != null &&
									coding.system.equals("https://bluebutton.cms.gov/resources/variables/line_place_of_srvc_cd")
									&& coding.code.equals(PLACE_OF_SERVICE_INDEPENDENT_LABORATORY)) {

								// The code is null when the item has no HCPCS value. The lookup is
								// still made with it, and setTest below is skipped.
								String code = mHpParserUtils.getHcpcsValue(eob, item);
								ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(code);
								if (conditionsProcedures != null && conditionsProcedures.getFound() && (!conditionsProcedures.getApiType().equals("procedure") || !conditionsProcedures.getDisplayType().equals("no-display"))) {

									DiagnosticTest test = new DiagnosticTest();
									test.setClaimNumber(eob.id);
									test.setSource(Constants.SOURCE_MEDICARE);

									PrincipalDiagnosis diagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, eob);

									if (diagnosis.getCode() != null) {
										test.setReasonForTest(diagnosis.getDiagnosis());
									}
									if (code != null) {

										test.setTest(code);
									}
									String npi = mHpParserUtils.getProviderNpi(eob);
									if (npi != null) {

										npiCodesRequiringLookup.add(npi);
										test.setProviderNpi(npi);
									}
									test.setSource(Constants.SOURCE_MEDICARE);
									test.setServicedPeriod(item.servicedPeriod);

									api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getDiagnosticTestList().add(test);

								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The HxException carries only the message, not the original exception, so the log
			// line is the only place the local message is recorded here.
			Log.d(TAG, "e=" + e.getLocalizedMessage());
			throw new HxException(HxException.UNKNOWN, e.getMessage());
		}

	}


	/**
	 * Annotations go from each new test to the equal existing test found by indexOf. New tests
	 * without an equal existing one are collected and removed from newTests after the loop.
	 */
	public void updateAnnotations(List<DiagnosticTest> newTests, List<DiagnosticTest> existingTests) {



		List<DiagnosticTest> listToRemove = new ArrayList<DiagnosticTest>();
		for (DiagnosticTest record: newTests) {
			if (existingTests.contains(record)) {
				DiagnosticTest existingRecord = existingTests.get(existingTests.indexOf(record));
				existingRecord.copyAnnotatedFieldsOnlyFrom(record);
			}else {
				listToRemove.add(record);
			}
		}
		if (listToRemove.size() > 0) {
			newTests.removeAll(listToRemove);
		}
	}


}
