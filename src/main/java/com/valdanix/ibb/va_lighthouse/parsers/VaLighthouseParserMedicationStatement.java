/*
 * Turns VA Lighthouse FHIR medication statements into medication records and adds them to the
 * records list held by the API's VA Lighthouse data manager. parse resolves the statement's
 * medication resource through the refMap cache argument or an authenticated API fetch. It then
 * derives code, standard and name from the resource's codings and copies dates and dosage text.
 * Finally it scans the stored pages of medication orders for the order written on the effective
 * date, which supplies prescriber, serviced date and end date. updateAnnotations pairs records
 * with annotations by a five-field key, and updateConditions renames the stored conditions from
 * looked-up condition codes.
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
import com.valdanix.ibb.api.models.fhirdstu2.MedicationOrderRestPagingData;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationStatement;
import com.valdanix.ibb.api.models.fhirdstu2.MedicationUrlOrderWrapper;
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

public class VaLighthouseParserMedicationStatement {
    private static final String TAG = VaLighthouseParserMedicationStatement.class.getSimpleName();
    private Api api;
    private Set<String> npiCodesRequiringLookup;
    private Utils utils;
    private List<CodeLookup> conditionsRequiringLookup;
    private VaLighthouseParserUtils parserUtils;
    /**
     * Every date this class stores passes through this pattern, so stored dates are date-only
     * strings even when the source carried a time part.
     */
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private VaAuthInfo authInfo;

    public VaLighthouseParserMedicationStatement(VaAuthInfo authInfo, Api api, VaLighthouseParserUtils parserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.parserUtils = parserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
        this.authInfo = authInfo;
    }

    /**
     * Statuses other than active or resolved are ignored, compared case-insensitively. The status
     * check sits outside the try, so a null status throws to the caller instead of being
     * swallowed.
     */
    public void parse(HashMap<String, VaMedicationResource> refMap, MedicationStatement m) {

        if (m.status.toLowerCase().equals("active") || m.status.toLowerCase().equals("resolved")) {
            // Any exception in the body, such as a failed fetch or an unparsable date, is
            // swallowed here. Adding to the records list is the last step, so a failure anywhere
            // drops this statement without a record.
            try {

                VaLighthouseMedication medication = new VaLighthouseMedication();
                medication.setType(Api.ModelType.VA_LIGHTHOUSE);
                medication.setSource(Constants.SOURCE_VA_LIGHTHOUSE);
                // The hash is random on each call, so parsing the same statement twice yields two
                // records with different hashes.
                medication.setHash(UUID.randomUUID().toString());

                // A resolved statement starts as not in use; a matching completed or stopped order
                // below can also clear this flag for active statements.
                if (m.status.toLowerCase().equals("resolved"))
                    medication.setInUse(HMContext.FALSE);

                String accessToken = authInfo.getAccessToken();
                String auth = "Bearer " + accessToken;

                VaMedicationResource vaMedicationResource = null;

                if (m.medicationReference != null && m.medicationReference.reference != null) {
                    // A cached resource skips the network call and the coding checks made after a
                    // fetch.
                    if (refMap.containsKey(m.medicationReference.reference)) {
                        vaMedicationResource = refMap.get(m.medicationReference.reference);
                    }
                    else {
                        // A fetched resource with a code but no codings ends parsing at once. Only
                        // resources that have codings are cached, so a resource with no code is
                        // fetched again for every statement that refers to it.
                        vaMedicationResource = api.getMedicationForResource(auth, m.medicationReference.reference);
                        if (vaMedicationResource.code != null && vaMedicationResource.code.coding == null)
                            return;
                        if (vaMedicationResource.code != null && vaMedicationResource.code.coding != null) {
                            refMap.put(m.medicationReference.reference, vaMedicationResource);
                        }
                    }

                }

                medication.setClaimNumber(m.id);
                String effdate = null;
                // Without a medication reference there is no resource, so parsing stops here. Past
                // this point medicationReference and its reference are therefore both non-null.
                if (vaMedicationResource == null)
                    return;

                if (vaMedicationResource.code == null) {
                    Log.d(TAG, "VaLighthouseParserMedicationStatement code.system is null");
                    return;
                }

                if (vaMedicationResource.code.coding == null) {
                    Log.d(TAG, "VaLighthouseParserMedicationStatement code.coding is null");
                    return;
                }

                if (vaMedicationResource.code.coding != null && vaMedicationResource.code.coding.size() > 0) {

                    // Only the first RxNorm-like coding is used here. A coding matches if its
                    // system is the http RxNorm URL, or if it has no code and its system is the
                    // https URL with or without a trailing slash.
                    for (Coding cc : vaMedicationResource.code.coding) {

                        if ((cc.code == null && ("https://www.nlm.nih.gov/research/umls/rxnorm/".equals(cc.system) || "https://www.nlm.nih.gov/research/umls/rxnorm".equals(cc.system))) || "http://www.nlm.nih.gov/research/umls/rxnorm".equals(cc.system)) {


                            // The code and display are taken from the first coding in the list,
                            // not from the matched one.
                            if (vaMedicationResource.code.coding.get(0).code != null) {
                                // This writes into the resource object itself, which may be the
                                // instance held in refMap. Later statements that reuse the same
                                // reference see the filled-in code, and the loop below treats this
                                // coding as coded.
                                cc.code = vaMedicationResource.code.coding.get(0).code;
                                medication.setName(vaMedicationResource.code.coding.get(0).display);
                            } else {
                                // With no code on the first coding, the product id stands in as
                                // code. The name is the product form text when present, else that
                                // id.
                                cc.code = vaMedicationResource.product.id;
                                medication.setName(cc.code);

                                if (vaMedicationResource.product.form != null && vaMedicationResource.product.form.text != null) {
                                    medication.setName(vaMedicationResource.product.form.text);
                                }

                            }

                            medication.setCode(cc.code);
                            break;
                        }
                    }
                }




                if ((vaMedicationResource == null && m != null && m.medicationReference != null && m.medicationReference.display != null)) {

                    medication.setStandard(Api.Standard.text);
                    medication.setName(m.medicationReference.display);
                    medication.setCode(m.medicationReference.display);
                }
                else if (vaMedicationResource.code != null && vaMedicationResource.code.coding != null) {
                    if (vaMedicationResource.code.coding != null) {


                        // This loop does not break, so each matching coding overwrites code,
                        // standard and name, and the last one wins. For example, a single coding
                        // with the http RxNorm system, code 123 and display X, under code text Y:
                        // the loop above sets name X and code 123, and this loop sets standard
                        // rxnorm, code 123 and name Y.
                        for (Coding cd : vaMedicationResource.code.coding) {

                            if (cd.code != null) {
                                if ("https://www.nlm.nih.gov/research/umls/rxnorm".equals(cd.system) || "https://www.nlm.nih.gov/research/umls/rxnorm/".equals(cd.system) || "http://www.nlm.nih.gov/research/umls/rxnorm".equals(cd.system)) {
                                    medication.setStandard(Api.Standard.rxnorm);
                                    if (cd.code == null)
                                        medication.setCode(vaMedicationResource.code.text);
                                    medication.setCode(cd.code);
                                    medication.setName(vaMedicationResource.code.text);
                                } else
                                    Log.d(TAG, "-----------skipping not coding or text");
                            } else {
                                // For a coding without a code, the product id is preferred over
                                // the code text. Any system containing rxnorm counts as RxNorm,
                                // and the name comes from code.text, which may be null.
                                if (vaMedicationResource.product != null && vaMedicationResource.product.id != null) {
                                    medication.setCode(vaMedicationResource.product.id);
                                } else
                                    medication.setCode(vaMedicationResource.code.text);

                                if (cd.system != null && cd.system.indexOf("rxnorm") > -1)
                                    medication.setStandard(Api.Standard.rxnorm);
                                else
                                    medication.setStandard(Api.Standard.text);
                                medication.setName(vaMedicationResource.code.text);
                            }

                        }
                    }

                }


                // A timestamp longer than ten characters is cut to its yyyy-MM-dd prefix before
                // parsing. The statement's own field is overwritten with the cut value. The
                // billing period starts and ends on that single day.
                if (m.dateAsserted != null) {
                    if (m.dateAsserted.length() > 10) {
                        m.dateAsserted = m.dateAsserted.substring(0, 10);
                    }
                    DateTime dateTime = DateTime.parse(m.dateAsserted);
                    medication.setServicedDate(formatter.print(dateTime));

                    BillablePeriod billablePeriod = new BillablePeriod();
                    billablePeriod.start = m.dateAsserted;
                    billablePeriod.end = m.dateAsserted;

                    medication.setBillablePeriod(billablePeriod);
                }


                // If the statement has no effective date, effdate stays null, and no order can
                // match in the scan below.
                if (m.effectiveDateTime != null) {
                    if (m.effectiveDateTime.length() > 10) {
                        m.effectiveDateTime = m.effectiveDateTime.substring(0, 10);
                    }
                    DateTime dateTime = DateTime.parse(m.effectiveDateTime);
                    effdate = formatter.print(dateTime);
                    medication.setEffectiveDate(effdate);
                }

                List<Dosage> dosageInstructions = m.dosage;

                StringBuilder stringBuilder = new StringBuilder();
                // The separator depends on how many texts were appended, compared with the list
                // size. For two non-empty texts A and B, A is followed by a comma because count 0
                // is below 1, and B is not because count 1 is not below 1, giving A, B.
                if (dosageInstructions != null && dosageInstructions.size() > 0) {
                    int count = 0;
                    for (int i = 0; i < dosageInstructions.size(); i++) {
                        if (!TextUtils.isEmpty(dosageInstructions.get(i).getText())) {
                            stringBuilder.append(dosageInstructions.get(i).getText());
                            if (count < dosageInstructions.size() - 1)
                                stringBuilder.append(", ");
                            count++;
                        }
                    }
                    medication.setInstructions(stringBuilder.toString());


                }

                // get the service date from the first order of this medication written on the
                // effective date

                boolean found = false;

                // Pages of orders are scanned in sequence to find the first order of the same
                // medication reference written on the effective date. The scan stops at the first
                // page with no entries or after a match.
                for (MedicationOrderRestPagingData paging : api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getMedicationOrderRestPagingData()) {

                    if (!found && paging.entry != null && paging.entry.size() != 0) {
                        for (MedicationUrlOrderWrapper order : paging.entry) {

                            if (found)
                                break;

                            // The statement's reference is known to be non-null here because
                            // parsing returned earlier without it.
                            MedicationOrder mo = order.resource;
                            // This log line reads medicationReference on both objects; a missing
                            // order reference is logged as null.
                            Log.d(TAG, "\nmed ref\n" + (mo.medicationReference != null ? mo.medicationReference.reference : null) + "\nresource\n" + m.medicationReference.reference);
                            Log.d(TAG, "---" + "TRUE");

                            // Orders without a written date cannot be compared with the effective
                            // date and are skipped.
                            if (mo.dateWritten != null) {

                                if (mo.dateWritten.length() > 10) {
                                    mo.dateWritten = mo.dateWritten.substring(0, 10);
                                }
                            }
                            else {
                                continue;
                            }

                            String servdate = null;

                            // A failure here, such as a bad date or a null status, is caught per
                            // order, and the scan moves on to the next order.
                            try {
                                DateTime dateTime = DateTime.parse(mo.dateWritten);
                                 servdate = formatter.print(dateTime);
                                // The order must be written on the effective date and refer to
                                // the same medication as the statement.
                                if (servdate.equals(effdate) && mo.medicationReference != null
                                        && m.medicationReference.reference.equals(mo.medicationReference.reference)) {
                                    // A null status throws here before any field is set, so such
                                    // an order is skipped as a whole.
                                    if (mo.status.equals("completed") || mo.status.equals("stopped")) {
                                        medication.setInUse(HMContext.FALSE);
                                    }

                                    if (mo.prescriber != null) {
                                        medication.setProviderName(mo.prescriber.display);
                                    }
                                    // The order's written date replaces any serviced date taken
                                    // earlier from dateAsserted.
                                    medication.setServicedDate(servdate);
                                    // get date ended

                                    if (mo.dateEnded != null) {

                                        if (mo.dateEnded.length() > 10) {
                                            mo.dateEnded = mo.dateEnded.substring(0, 10);
                                        }
                                        // The end date is cut and normalised the same way as the
                                        // other dates.
                                        DateTime dateTime1 = DateTime.parse(mo.dateEnded);

                                        medication.setDateEnded(formatter.print(dateTime1));
                                    }

                                    List<Dosage> edosage = mo.dosageInstruction;

                                    StringBuilder sb = new StringBuilder();
                                    // The order's instructions replace the statement's only when
                                    // the order has at least one dosage entry. An empty or missing
                                    // list keeps the text built earlier.
                                    if (edosage != null && edosage.size() > 0) {
                                        int count = 0;
                                        for (int i = 0; i < edosage.size(); i++) {
                                            Dosage dosage = edosage.get(i);
                                            if (!TextUtils.isEmpty(dosage.getText())) {
                                                sb.append(dosage.getText());
                                                if (count < edosage.size() - 1)
                                                    sb.append(", ");
                                                count++;
                                            }
                                        }
                                        medication.setInstructions(sb.toString());
                                    }

                                    found = true;
                                    break;

                                }

                            } catch (Exception ex) {
                            }

                        }
                    } else {
                        // stop at the first page without entries or once a match was found
                        break;
                    }

                }

                // Records without a standard or code are dropped. The code paths above can leave
                // the standard unset, for example when no coding has RxNorm.
                if (medication.getStandard() != null && medication.getCode() != null) {
                    api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getMedications().add(medication);
                }

            } catch (Exception ex) {
            }
        }
    }


/**
 * Keeps in records only those entries that have a matching annotation, and calls
 * copyAnnotatedFieldsOnlyFrom on each matching annotation with the record as argument. With an
 * empty annotation list, every record is removed.
 */
public void updateAnnotations(List<Medication> records, List<Medication> annotations) {

    // Keys are built in annotation order, so an index into baseAnnotations is also the index of
    // the same annotation.
    List<BaseMedication> baseAnnotations = new ArrayList<>();
    for (Medication anno : annotations) {
        baseAnnotations.add(new BaseMedication(anno.getSource(), anno.getType(), anno.getCode(), anno.getStandard(), anno.getServicedDate()));
    }


    List<Medication> recordsWithNoMatch = new ArrayList<>();
    for (Medication r : records) {

          BaseMedication key = new BaseMedication(r.getSource(), r.getType(), r.getCode(), r.getStandard(), r.getServicedDate());

          // contains and indexOf rely on BaseMedication equality over source, type, code, standard
          // and serviced date. When several annotations share a key, only the first one receives
          // the record's fields.
          if (baseAnnotations.contains(key)) {
              annotations.get(baseAnnotations.indexOf(key)).copyAnnotatedFieldsOnlyFrom(r);
          }
          else
              recordsWithNoMatch.add(r);
      }
    // Unmatched records are collected first and removed after the loop, because removing from
    // records while iterating it would break the for-each loop.
    if (recordsWithNoMatch.size() > 0)
        records.removeAll(recordsWithNoMatch);
}

    /**
     * Renames every condition in the stored records list. It uses the matching entry of ccList
     * when there is one, and otherwise falls back to the condition's own code as its name.
     */
    public void updateConditions(List<ConditionCode> ccList) {
        List<Condition> conditions = api.getDataManager().getVaLighthouseDataManager().getDataWrapper().getRecords().getConditions();
        for (Condition condition : conditions) {
            ConditionCode cc = new ConditionCode(condition.getHash());
            // The lookup key carries only the condition's hash, so indexOf finds a match only if
            // ConditionCode equality compares that hash.
            int idx = ccList.indexOf(cc);
            // With no looked-up entry the name falls back to the code, and the condition's
            // warnings are left as they were.
            if (idx == -1) {
                condition.setName(condition.getCode());
            } else {
                cc = ccList.get(idx);
                condition.setName(cc.getDisplayName());
                condition.setWarnings(cc.getWarnings());
            }
        }
    }
}
