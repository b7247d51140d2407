/*
 * Turns an immunization recommendation resource into VA Lighthouse immunization records and
 * reconciles annotations on them. parse reads the vaccine codings and records each CVX entry's
 * code, or the free text when that code is empty, in the shared conditions/procedures list. It
 * then appends the summary to the immunization records held by the API's VA Lighthouse data
 * manager. updateAnnotations pairs newly parsed records with existing ones by source, type, code,
 * standard and serviced period, and copies annotated fields onto each existing match.
 */
package com.valdanix.ibb.va_lighthouse.parsers;

import android.text.TextUtils;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.fhirdstu2.ImmunizationRecommendation;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseImmunization;
import com.valdanix.ibb.models.BaseImmunization;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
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

public class VaLighthouseParserImmunizationRecommendation {
  private static final String TAG = "VaLighthouseParserConditions";
  private Api api;
  private VaLighthouseParserUtils parserUtils;

  private Set<String> npiCodesRequiringLookup;
  /**
   * Shared with the caller: the constructor replaces this empty initial list with the passed one,
   * so entries added in parse land in the caller's list, deduplicated through contains.
   */
  private List<ConditionsProcedures> conditionsProceduresList = new ArrayList<>();
  private Utils utils;
  /**
   * Prints only the calendar date, e.g. a parsed 2020-03-15T10:30:00Z becomes 2020-03-15, used for
   * both ends of the serviced period.
   */
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
  private VaAuthInfo authInfo;

  public VaLighthouseParserImmunizationRecommendation(VaAuthInfo authInfo, Api api, VaLighthouseParserUtils parserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<ConditionsProcedures> conditionsProceduresList) {
    this.parserUtils = parserUtils;
    this.api = api;
    this.npiCodesRequiringLookup = npiCodesRequiringLookup;
    this.utils = utils;
    this.conditionsProceduresList = conditionsProceduresList;
    this.authInfo = authInfo;
  }

  /**
   * Each call gets a fresh random UUID as hash, so the hash does not identify the resource across
   * parses; updateAnnotations matches on other fields instead.
   */
  public void parse(ImmunizationRecommendation claimObject) {
    VaLighthouseImmunization currentCareSummary = new VaLighthouseImmunization();

    currentCareSummary.setType(Api.ModelType.VA_LIGHTHOUSE);
    currentCareSummary.setSource(Constants.SOURCE_VA_LIGHTHOUSE);
    currentCareSummary.setHash(UUID.randomUUID().toString());


    String bearerToken = "Bearer " + authInfo.getAccessToken();
    currentCareSummary.setWasNotGiven(claimObject.wasNotGiven);
    currentCareSummary.setClaimNumber(claimObject.id);

    // Without a vaccine code nothing is added to the records, even though the summary has already
    // been partly filled.
    if(claimObject.vaccineCode == null) {
      return;
    }

    // Only codings whose system is the CVX URL add anything. Every matching coding appends the
    // same summary object again, so its fields end up from the last matching coding.
    for (Coding code : claimObject.vaccineCode.coding) {
      // An empty CVX code falls back to vaccineCode's free text as both code and name, under the
      // text standard.
      if(code.system.equals("http://hl7.org/fhir/sid/cvx") && TextUtils.isEmpty(code.code)) {
        currentCareSummary.setStandard(Api.Standard.text);
        currentCareSummary.setCode(claimObject.vaccineCode.text);
        currentCareSummary.setName(claimObject.vaccineCode.text);
        ConditionsProcedures proc = new ConditionsProcedures(claimObject.vaccineCode.text);
        proc.setStandard(Api.Standard.text.name());
        if(!conditionsProceduresList.contains(proc)) {
          conditionsProceduresList.add(proc);
        }

        // Without a date the serviced period stays unset; with one, start and end are the same
        // day.
        if(claimObject.date != null) {
          DateTime dateTimeStart = DateTime.parse(claimObject.date);

          ServicedPeriod servicedPeriod = new ServicedPeriod();
          servicedPeriod.start = formatter.print(dateTimeStart);
          servicedPeriod.end = formatter.print(dateTimeStart);
          currentCareSummary.setServicedPeriod(servicedPeriod);
        }

        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getImmunizations().add(currentCareSummary);
      }
      else if (code.system.equals("http://hl7.org/fhir/sid/cvx")) {
        currentCareSummary.setStandard(Api.Standard.cvx);
        currentCareSummary.setCode(code.code);
        currentCareSummary.setName(claimObject.vaccineCode.text);
        ConditionsProcedures proc = new ConditionsProcedures(code.code);
        proc.setStandard(Api.Standard.cvx.name());
        if(!conditionsProceduresList.contains(proc)) {
          conditionsProceduresList.add(proc);
        }

        if(claimObject.date != null) {
          DateTime dateTimeStart = DateTime.parse(claimObject.date);

          ServicedPeriod servicedPeriod = new ServicedPeriod();
          servicedPeriod.start = formatter.print(dateTimeStart);
          servicedPeriod.end = formatter.print(dateTimeStart);
          currentCareSummary.setServicedPeriod(servicedPeriod);
        }

        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getImmunizations().add(currentCareSummary);
      }
    }
  }

  /**
   * Identifiers are built in the same order as recordResourcesExisting, so an index into
   * existingRecordIdentifiers is also an index into the existing records. A match depends on
   * BaseImmunization equality; with duplicate identifiers indexOf picks the first, so only that
   * existing record is updated.
   */
  public void updateAnnotations(List<Immunization> recordResourcesToUpdate, List<Immunization> recordResourcesExisting) {

    List<BaseImmunization> existingRecordIdentifiers = new ArrayList<>();
    for (Immunization record : recordResourcesExisting) {
      BaseImmunization recordIdentifier = new BaseImmunization(record.getSource(), record.getType(), record.getCode(), record.getStandard(), record.getServicedPeriod());
      existingRecordIdentifiers.add(recordIdentifier);
    }

    List<Immunization> recordsWithNoMatch = new ArrayList<>();
    for (Immunization recordToUpdate : recordResourcesToUpdate) {
      BaseImmunization recordToUpdateIdentifier = new BaseImmunization(recordToUpdate.getSource(), recordToUpdate.getType(), recordToUpdate.getCode(), recordToUpdate.getStandard(), recordToUpdate.getServicedPeriod());
      if (existingRecordIdentifiers.contains(recordToUpdateIdentifier)) {
        // Found an existing match so get its index
        int indexOfExistingMatch = existingRecordIdentifiers.indexOf(recordToUpdateIdentifier);

        // Found existing so update it
        Immunization existingRecord = recordResourcesExisting.get(indexOfExistingMatch);
        existingRecord.copyAnnotatedFieldsOnlyFrom(recordToUpdate);
      }
      else {
        recordsWithNoMatch.add(recordToUpdate);
      }
    }

    // Mutates the caller's list: afterwards recordResourcesToUpdate holds only records that had an
    // existing match.
    if(recordsWithNoMatch.size() > 0) {
      recordResourcesToUpdate.removeAll(recordsWithNoMatch);
    }
  }
}
