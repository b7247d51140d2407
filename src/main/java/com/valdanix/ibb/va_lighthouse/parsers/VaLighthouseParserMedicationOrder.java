/*
 * Converts a medication order into a VA Lighthouse medication record, resolving its referenced
 * medication resource through the API with a caller-supplied cache map. parse takes code, name and
 * standard from the resource's codings or from the reference's display text, joins dosage
 * instructions, and dates the record from dateWritten. It appends the record to the data manager's
 * medications only when no already-loaded medication statement shares its date and reference.
 * updateAnnotations copies annotated fields from new records onto existing ones matched by source,
 * type, code, standard and serviced date. updateConditions names the data manager's conditions
 * from a list of looked-up condition codes.
 */
package com.valdanix.ibb.va_lighthouse.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.fhirdstu2.Coding;
import com.valdanix.ibb.api.models.fhirdstu2.Dosage;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationOrder;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatement;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatementRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationUrlStatementWrapper;
import com.valdanix.ibb.api.models.fhirdstu2.VaMedicationResource;
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseMedication;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;
import com.valdanix.ibb.va_lighthouse.VaLighthouseParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VaLighthouseParserMedicationOrder {
  private static final String TAG = "VaLighthouseParserMedicationOrder";
  private VaAuthInfo authInfo;
  private Api api;
  private VaLighthouseParserUtils parserUtils;

  private Set<String> npiCodesRequiringLookup;
  private List<CodeLookup> conditionsRequiringLookup;
  private Utils utils;
  /**
   * Keeps only the date part; the serviced date and dateEnded are printed with it.
   */
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

  public VaLighthouseParserMedicationOrder(VaAuthInfo authInfo, Api api, VaLighthouseParserUtils parserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
    this.authInfo = authInfo;
    this.parserUtils = parserUtils;
    this.api = api;
    this.npiCodesRequiringLookup = npiCodesRequiringLookup;
    this.utils = utils;
    this.conditionsRequiringLookup = conditionsRequiringLookup;
  }

  /**
   * The whole body runs inside a catch-all, so any exception, such as a null status or dateWritten
   * or an unparseable date, ends the call with no record added and nothing logged.
   */
  public void parse(HashMap<String, VaMedicationResource> medicationResourceMap, MedicationOrder medicationOrder) {
    try {
      VaLighthouseMedication currentCareSummary = new VaLighthouseMedication();

      currentCareSummary.setType(Api.ModelType.VA_LIGHTHOUSE);
      currentCareSummary.setSource(Constants.SOURCE_VA_LIGHTHOUSE);
      currentCareSummary.setHash(UUID.randomUUID().toString());

      // Only completed and stopped orders mark the record not in use; other statuses leave inUse
      // at the summary's default.
      if(medicationOrder.status.equals("completed") || medicationOrder.status.equals("stopped")){
        currentCareSummary.setInUse(HMContext.FALSE);
      }
      String bearerToken = "Bearer " + authInfo.getAccessToken();

      VaMedicationResource vaResource = null;
      // With no reference or no reference string, vaResource stays null and the name can only come
      // from the reference's display text further down.
      if(medicationOrder.medicationReference != null && medicationOrder.medicationReference.reference != null) {
        Log.d(TAG,"looking for medicationOrder ref = " + medicationOrder.medicationReference.reference);
        if(medicationResourceMap.containsKey(medicationOrder.medicationReference.reference)) {
          Log.d(TAG,"map contains key dont reget the url");
          vaResource = medicationResourceMap.get(medicationOrder.medicationReference.reference);
        } else {
          Log.d(TAG,"adding medication ref to map="+medicationOrder.medicationReference.reference );
          // The fetched resource is stored under the key, so later orders with the same
          // reference reuse it instead of fetching the resource again.
          Log.d("requesting","requesting medication"+System.currentTimeMillis() );
          vaResource = api.getMedicationForResource(bearerToken, medicationOrder.medicationReference.reference);
          medicationResourceMap.put(medicationOrder.medicationReference.reference, vaResource);
          Log.d("requesting","after requesting "+System.currentTimeMillis());
          // A freshly fetched resource with a code but no codings ends the call early; a cached
          // one reaches the same exit further down.
          if(vaResource.code != null && vaResource.code.coding == null) {
            return;
          }
        }
      }

      
      currentCareSummary.setClaimNumber(medicationOrder.id);
      if(medicationOrder.prescriber != null) {
        if(medicationOrder.prescriber.display != null) {
          currentCareSummary.setProviderName(medicationOrder.prescriber.display);
        }
      }

      // _prescriber is read after prescriber, so when both carry a display the _prescriber one
      // wins.
      if(medicationOrder._prescriber != null) {
        if(medicationOrder._prescriber.display != null) {
          currentCareSummary.setProviderName(medicationOrder._prescriber.display);
        }
      }

      // Set fields from the vaResource object
      if(vaResource != null && vaResource.code == null) {
        // A resource without a code, or with a code but no codings, produces no record.
        Log.d(TAG,"VaLighthouseParserMedicationOrder code is null");
        return;
      } else if(vaResource != null && vaResource.code != null && vaResource.code.coding == null) {
        Log.d(TAG,"VaLighthouseParserMedicationOrder code.coding is null");
        return;
      } else if(vaResource == null && medicationOrder.medicationReference != null && medicationOrder.medicationReference.display != null) {
        // Without a fetched resource, the reference's display text becomes both code and name
        // under the text standard.
        currentCareSummary.setStandard(Api.Standard.text);
        currentCareSummary.setName(medicationOrder.medicationReference.display);
        currentCareSummary.setCode(medicationOrder.medicationReference.display);

      } else {
        if (vaResource.code != null &&  vaResource.code.coding == null) {
          currentCareSummary.setCode(vaResource.code.text);
          currentCareSummary.setName(vaResource.code.text);
          currentCareSummary.setStandard(Api.Standard.text);
        }else if(vaResource.code.coding != null) {
          // Each matching coding overwrites code, name and standard, so the last matching one
          // decides. Codings that have a code but a system outside the three exact rxnorm URLs
          // below are ignored.
          for (Coding code : vaResource.code.coding) {
            // A coding without a code falls back to the product id, else the code text. Its
            // standard is rxnorm when the system merely contains rxnorm, unlike the exact URL test
            // below; otherwise it is text.
            if (code.code == null) {
              if(vaResource.product != null && vaResource.product.id != null) {
                currentCareSummary.setCode(vaResource.product.id);
              } else {
                currentCareSummary.setCode(vaResource.code.text);
              }

              if (code.system != null && code.system.indexOf("rxnorm") > -1) {
                currentCareSummary.setStandard(Api.Standard.rxnorm);
              } else {
                currentCareSummary.setStandard(Api.Standard.text);
              }

              currentCareSummary.setName(vaResource.code.text);
            } else if ("https://www.nlm.nih.gov/research/umls/rxnorm".equals(code.system) ||
                "https://www.nlm.nih.gov/research/umls/rxnorm/".equals(code.system) ||
                "http://www.nlm.nih.gov/research/umls/rxnorm".equals(code.system)) {
              currentCareSummary.setStandard(Api.Standard.rxnorm);

              if (code.code == null) {
                currentCareSummary.setCode(vaResource.code.text);
              }

              currentCareSummary.setCode(code.code);
              currentCareSummary.setName(vaResource.code.text);
            }
          }
        }
      }

      List<Dosage> dosageInstruction =  medicationOrder.dosageInstruction;
      StringBuilder textBuilder = new StringBuilder();
      // Non-empty instruction texts are joined with a comma and space, e.g. Take one daily and
      // With food give Take one daily, With food. A null or empty list leaves instructions unset.
      if(dosageInstruction != null && dosageInstruction.size() > 0) {
        int count = 0;
        for(int x=0;x<dosageInstruction.size();x++) {
          if(!TextUtils.isEmpty(dosageInstruction.get(x).getText())) {
            textBuilder.append(dosageInstruction.get(x).getText());
            if(count < dosageInstruction.size() - 1) {
              textBuilder.append(", ");
            }
            count++;
          }
        }
        currentCareSummary.setInstructions(textBuilder.toString());
      }

      // dateWritten is cut to its first ten characters in place, e.g. 2019-05-02T08:00:00Z becomes
      // 2019-05-02, so the billable period and the statement comparison use the bare date. This
      // changes the order object that was passed in.
      if(medicationOrder.dateWritten.length() > 10) {
        medicationOrder.dateWritten = medicationOrder.dateWritten.substring(0,10);
      }
      DateTime dateTimeWritten = DateTime.parse(medicationOrder.dateWritten);

      BillablePeriod billablePeriod = new BillablePeriod();
      billablePeriod.start = medicationOrder.dateWritten;
      billablePeriod.end = medicationOrder.dateWritten;
      currentCareSummary.setBillablePeriod(billablePeriod);
      String servicedDateString = formatter.print(dateTimeWritten);
      currentCareSummary.setServicedDate(servicedDateString);



      // Scans the statement pages already loaded into the data manager, so matching only sees
      // statements fetched before this order is parsed.
      List<MedicationStatementRestPagingData> medicationStatementList = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getMedicationStatementRestPagingData();

      boolean matchFound = false;
      for(MedicationStatementRestPagingData medList : medicationStatementList) {
        if(matchFound) {
          break;
        }
        // Scanning stops at the first page without entries
        if(medList.entry == null || medList.entry.size() == 0) {
          break;
        }
        for(MedicationUrlStatementWrapper medWrapper : medList.entry) {
          MedicationStatement statement = medWrapper.resource;

          // Truncates dateAsserted in place on the shared statements; it is not used in the
          // comparison here.
          if(statement.dateAsserted != null && statement.dateAsserted.length() > 10) {
            statement.dateAsserted = statement.dateAsserted.substring(0,10);
          }

          String effectiveDateTime = null;
          // Only an effective date longer than ten characters is kept. Otherwise effectiveDateTime
          // stays null, the equals call below throws, and the inner catch moves on to the next
          // statement, so that statement cannot match.
          if(statement.effectiveDateTime != null && statement.effectiveDateTime.length() > 10) {
             effectiveDateTime = statement.effectiveDateTime.substring(0,10);
          }
          
          try {
            // A match needs the same day and the same medication reference string on both the
            // order and the statement.
            if(effectiveDateTime.equals(servicedDateString) && medicationOrder.medicationReference != null && statement.medicationReference != null
                && medicationOrder.medicationReference.reference != null && medicationOrder.medicationReference.reference.equals(statement.medicationReference.reference)) {
              currentCareSummary.setServicedDate(servicedDateString);
              if(medicationOrder.dateEnded != null) {
                if(medicationOrder.dateEnded.length() > 10) {
                  medicationOrder.dateEnded = medicationOrder.dateEnded.substring(0,10);
                }
                // dateEnded is also truncated in place and then reformatted, e.g.
                // 2019-08-01T00:00:00Z gives 2019-08-01.
                DateTime dt = DateTime.parse(medicationOrder.dateEnded);
                currentCareSummary.setDateEnded(formatter.print(dt));
              }
              matchFound = true;
              break;
            }
          } catch (Exception ex) {

          }
        }
      }
      // An order whose date equals the effective date of a statement of the same medication
      // reference is not added as a separate medication. Its end date is still parsed, but only
      // onto this discarded summary.
      if(!matchFound) {
        api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getMedications().add(currentCareSummary);
      }
    }
    catch (Exception ex) {

    }
  }

  /**
   * Uses the same parallel-index pairing as the immunization parser, but the identifier carries
   * the serviced date instead of a period. BaseMedication equality decides a match, and the first
   * equal existing record is the one updated. Unmatched records are removed from
   * recordResourcesToUpdate.
   */
  public void updateAnnotations(List<Medication> recordResourcesToUpdate, List<Medication> recordResourcesExisting) {
    List<BaseMedication> existingRecordIdentifiers = new ArrayList<>();
    for (Medication record : recordResourcesExisting) {
      BaseMedication recordIdentifier = new BaseMedication(record.getSource(), record.getType(), record.getCode(), record.getStandard(), record.getServicedDate());
      existingRecordIdentifiers.add(recordIdentifier);
    }

    List<Medication> recordsWithNoMatch = new ArrayList<>();
    for (Medication recordToUpdate : recordResourcesToUpdate) {
      BaseMedication recordToUpdateIdentifier = new BaseMedication(recordToUpdate.getSource(), recordToUpdate.getType(), recordToUpdate.getCode(), recordToUpdate.getStandard(), recordToUpdate.getServicedDate());
      if (existingRecordIdentifiers.contains(recordToUpdateIdentifier)) {
        // Found an existing match so get its index
        int indexOfExistingMatch = existingRecordIdentifiers.indexOf(recordToUpdateIdentifier);

        // Found existing so update it
        Medication existingRecord = recordResourcesExisting.get(indexOfExistingMatch);
        existingRecord.copyAnnotatedFieldsOnlyFrom(recordToUpdate);
      }
      else {
        recordsWithNoMatch.add(recordToUpdate);
      }
    }

    if(recordsWithNoMatch.size() > 0) {
      recordResourcesToUpdate.removeAll(recordsWithNoMatch);
    }

  }

  /**
   * Looks up each condition in the VA records by a ConditionCode built from its hash, relying on
   * ConditionCode equality. An unmatched condition takes its code as its name; a matched one takes
   * the display name and warnings.
   */
  public void updateConditions(List<ConditionCode> conditionList) {
    List<Condition> conditions = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getConditions();
    for(Condition condition : conditions) {
      int index = conditionList.indexOf(new ConditionCode(condition.getHash()));
      if(index == -1) {
        condition.setName(condition.getCode());
      } else {

        ConditionCode conditionCode = conditionList.get(index);
        condition.setName(conditionCode.getDisplayName());

        condition.setWarnings(conditionCode.getWarnings());
      }
    }
  }
}
