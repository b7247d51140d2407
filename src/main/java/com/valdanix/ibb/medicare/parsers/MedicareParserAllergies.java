/*
 * Turns diagnosis codings of a Medicare claim resource into allergy records when the code is a key
 * in the fixed ICD-9 or ICD-10 table for its coding system. Each record is appended to the allergy
 * list that Api reaches through the Medicare data wrapper. Each match also adds a
 * ConditionsProcedures entry to the caller's list and the claim's provider NPI to the caller's
 * set, so both collections are shared with the caller and grow across parse calls. After parse, a
 * record's code field holds the table description rather than the raw code. updateConditions later
 * sets substance names from resolved ConditionCode entries matched by record hash, and
 * updateAnnotations merges annotations into stored records.
 */
package com.valdanix.ibb.medicare.parsers;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ConditionCode;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Diagnosis;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Parses allergy entries out of Medicare claim diagnoses, keeping only codes found in a fixed
 * code-to-description table of their system, and stores them with the Medicare allergy records.
 */
@SuppressWarnings("all")
public class MedicareParserAllergies {
  private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

  /**
   * Supplies the provider NPI and billable period read from a claim; both parse branches call it
   * once per matching coding, not once per claim.
   */
  private MedicareParserUtils mMedicareParserUtils;
  private Api api;
  /**
   * Owned by the caller; each NPI found on a matching claim is added here, and because it is a Set
   * an NPI seen on many claims is held once.
   */
  private Set<String>         npiCodesRequiringLookup;
  private Utils               utils;
  /**
   * ICD-9 code to description. Keys have no decimal point and are compared to coding.getCode()
   * exactly, so a coding matches only when its code string is written the same way, e.g. "99561".
   */
  private Map<String, String> documentedAllergySet;
  private Map<String, String> documentedIcd10AllergySet;
  /**
   * Caller-owned list that gets one ConditionsProcedures per matched coding, built while the
   * record still carries the raw code.
   */
  private List<ConditionsProcedures>     conditionsProceduresList;

  public MedicareParserAllergies(Api api,
                                 MedicareParserUtils medicareParserUtils,
                                 Set<String> npiCodesRequiringLookup, Utils utils,
                                 List<ConditionsProcedures> conditionsProceduresList) {
    this.mMedicareParserUtils = medicareParserUtils;
    this.api = api;
    this.npiCodesRequiringLookup = npiCodesRequiringLookup;
    this.utils = utils;
    // The tables are built once per parser instance and are read-only afterward.
    this.documentedAllergySet = buildDocumentedAllergiesSet();
    this.documentedIcd10AllergySet = buildDocumentedIcd10AllergiesSet();
    this.conditionsProceduresList = conditionsProceduresList;
  }

  /**
   * For each stored Medicare allergy, searches codes for a ConditionCode built from the record's
   * hash; indexOf decides the match through ConditionCode.equals. On a match the display name
   * becomes substanceOrDrug. With no match the record's own code is used instead, which for
   * records made by parse is already the table description, e.g. "Allergy to peanuts" for V1501.
   */
  public void updateConditions(List<ConditionCode> codes) {
    for (MedicareAllergy allergy : api.getDataManager()
                                                                .getMedicareManager().getDataWrapper().getRecords().getAllergies()) {
      // Linear search per allergy, so the work grows with allergies times codes.
      int index = codes.indexOf(new ConditionCode(allergy.getHash()));
      if (index == -1) {
        allergy.setSubstanceOrDrug(allergy.getCode());
        continue;
      }
      allergy.setSubstanceOrDrug(codes.get(index).getDisplayName());
    }
  }

  /**
   * Builds a new ICD-9-CM map on each call; a code absent from it is never turned into an allergy
   * by parse.
   */
  private Map<String, String> buildDocumentedAllergiesSet() {
    Map<String, String> map = new HashMap<>();
    map.put("52566", "Allergy to existing dental restorative material");
    map.put("6931", "Dermatitis due to food taken internally");
    map.put("9950", "Other anaphylactic reaction");
    map.put("99527", "Other drug allergy");
    map.put("9953", "Allergy, unspecified, not elsewhere classified");
    map.put("99560", "Anaphylactic reaction due to unspecified food");
    map.put("99561", "Anaphylactic reaction due to peanuts");
    map.put("99562", "Anaphylactic reaction due to crustaceans");
    map.put("99563", "Anaphylactic reaction due to fruits and vegetables");
    map.put("99564", "Anaphylactic reaction due to tree nuts and seeds");
    map.put("99565", "Anaphylactic reaction due to fish");
    map.put("99566", "Anaphylactic reaction due to food additives");
    map.put("99567", "Anaphylactic reaction due to milk products");
    map.put("99568", "Anaphylactic reaction due to eggs");
    map.put("99569", "Anaphylactic reaction due to other specified food");
    map.put("V071", "Need for desensitization to allergens");
    map.put("V140", "Personal history of allergy to penicillin");
    map.put("V141", "Personal history of allergy to other antibiotic agent");
    map.put("V142", "Personal history of allergy to sulfonamides");
    map.put("V143", "Personal history of allergy to other anti-infective agent");
    map.put("V144", "Personal history of allergy to anesthetic agent");
    map.put("V145", "Personal history of allergy to narcotic agent");
    map.put("V146", "Personal history of allergy to analgesic agent");
    map.put("V147", "Personal history of allergy to serum or vaccine");
    map.put("V148", "Personal history of allergy to other specified medicinal agents");
    map.put("V149", "Personal history of allergy to unspecified medicinal agent");
    map.put("V1501", "Allergy to peanuts");
    map.put("V1502", "Allergy to milk products");
    map.put("V1503", "Allergy to eggs");
    map.put("V1504", "Allergy to seafood");
    map.put("V1505", "Allergy to other foods");
    map.put("V1506", "Allergy to insects and arachnids");
    map.put("V1507", "Allergy to latex");
    map.put("V1508", "Allergy to radiographic dye");
    map.put("V1509", "Other allergy, other than to medicinal agents");
    map.put("V196", "Family history of allergic disorders");
    map.put("V6404", "Vaccination not carried out because of allergy to vaccine or component");
    map.put("4771", "Allergic rhinitis due to food");
    map.put("4772", "Allergic rhinitis due to animal (cat) (dog) hair and dander");
    map.put("4778", "Allergic rhinitis due to other allergen");
    map.put("4779", "Allergic rhinitis, cause unspecified");
    return map;
  }

  /** The ICD-10-CM codes of the same allergies, keyed the same way; the hp parser reads this table too. */
  public static Map<String, String> buildDocumentedIcd10AllergiesSet() {
    // Static and returns a new HashMap per call, so a caller holding the result shares no state
    // with any parser instance.
    Map<String, String> map = new HashMap<>();
    map.put("K0855", "Allergy to existing dental restorative material");
    map.put("L272", "Dermatitis due to ingested food");
    map.put("T782XXA", "Anaphylactic shock, unspecified");
    map.put("T887XXA", "Unspecified adverse effect of drug or medicament");
    map.put("T7840XA", "Allergy, unspecified");
    map.put("T7800XA", "Anaphylactic reaction due to unspecified food");
    map.put("T7801XA", "Anaphylactic reaction due to peanuts");
    map.put("T7802XA", "Anaphylactic reaction due to shellfish (crustaceans)");
    map.put("T7804XA", "Anaphylactic reaction due to fruits and vegetables");
    map.put("T7805XA", "Anaphylactic reaction due to tree nuts and seeds");
    map.put("T7803XA", "Anaphylactic reaction due to other fish");
    map.put("T7806XA", "Anaphylactic reaction due to food additives");
    map.put("T7807XA", "Anaphylactic reaction due to milk and dairy products");
    map.put("T7808XA", "Anaphylactic reaction due to eggs");
    map.put("T7809XA", "Anaphylactic reaction due to other food products");
    map.put("Z516", "Encounter for desensitization to allergens");
    map.put("Z880", "Allergy status to penicillin");
    map.put("Z881", "Allergy status to other antibiotic agents");
    map.put("Z882", "Allergy status to sulfonamides");
    map.put("Z883", "Allergy status to other anti-infective agents");
    map.put("Z884", "Allergy status to anesthetic agent");
    map.put("Z885", "Allergy status to narcotic agent");
    map.put("Z886", "Allergy status to analgesic agent");
    map.put("Z887", "Allergy status to serum and vaccine");
    map.put("Z888", "Allergy status to other drugs, medicaments and biological substances");
    map.put("Z889", "Allergy status to unspecified drugs, medicaments and biological substances");
    map.put("Z91010", "Allergy to peanuts");
    map.put("Z91011", "Allergy to milk products");
    map.put("Z91012", "Allergy to eggs");
    map.put("Z91013", "Allergy to seafood");
    map.put("Z91018", "Allergy to other foods");
    map.put("Z91030", "Bee allergy status");
    map.put("Z91038", "Other insect allergy status");
    map.put("Z91040", "Latex allergy status");
    map.put("Z91041", "Radiographic dye allergy status");
    map.put("Z91048", "Other nonmedicinal substance allergy status");
    map.put("Z9109", "Other allergy status, other than to drugs and biological substances");
    map.put("Z2804", "Immunization not carried out because of patient allergy to vaccine or component");
    map.put("J305", "Allergic rhinitis due to food");
    map.put("J3081", "Allergic rhinitis due to animal (cat) (dog) hair and dander");
    map.put("J3089", "Other allergic rhinitis");
    map.put("J309", "Allergic rhinitis, unspecified");
    return map;
  }

  /**
   * Each claim diagnosis coding whose code is a key of its system's table yields one new allergy
   * record; codes from other systems are ignored.
   */
  public void parse(Resource eob) throws HxException {
    try {
      // A claim with no diagnosis list yields no records and is not an error.
      if (eob.diagnosis == null) return;
      for (Diagnosis diag : eob.diagnosis) {
        // Diagnoses without a codeable concept or coding list are skipped, and the other diagnoses
        // of the claim are still read.
        if (diag.diagnosisCodeableConcept == null) continue;
        if (diag.diagnosisCodeableConcept.coding == null) continue;
        for (Coding coding : diag.diagnosisCodeableConcept.coding) {
          // Both are required: the system chooses the table and the code is the lookup key.
          if (coding.getSystem() == null) continue;
          if (coding.getCode() == null) continue;
          // Only an exact match of this URI counts; any other string, such as one with a trailing
          // slash, falls through to the ICD-10 test and is then ignored.
          if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-9-cm")) {
            if (documentedAllergySet.containsKey(coding.getCode())) {
              String description = documentedAllergySet.get(coding.getCode());
              MedicareAllergy medicareAllergy = new MedicareAllergy();
              //Set Home Model Attributes
              medicareAllergy.setSource(Constants.SOURCE_MEDICARE);
              medicareAllergy.setCode(coding.getCode());
              medicareAllergy.setClaimNumber(eob.id);
              // A random UUID makes every record distinct, so the same code on two claims, or
              // twice on one claim, gives two separate records; updateConditions matches on this
              // hash.
              medicareAllergy.setHash(UUID.randomUUID().toString());

              //Set Medicare Attributes
              String npi = mMedicareParserUtils.getProviderNpi(eob);
              medicareAllergy.setType(Api.ModelType.MEDICARE);

              if (npi != null) {
                medicareAllergy.setProviderNpi(npi);
                npiCodesRequiringLookup.add(npi);
              }

              // This value is overwritten a few lines below by getBillablePeriod(eob), which is
              // set unconditionally, so in this branch the utility's result is what stays; the
              // ICD-10 branch applies the two in the opposite order.
              if (eob.billablePeriod != null) {
                medicareAllergy.setBillablePeriod(eob.billablePeriod);
              }

              medicareAllergy.setSource(Constants.SOURCE_MEDICARE);
              medicareAllergy.setReaction("");
              medicareAllergy.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(eob));
              medicareAllergy.setStandard(Api.Standard.icd9);
              medicareAllergy.setType(Api.ModelType.MEDICARE);

              // getBillablePeriod() must be non-null here, otherwise reading start throws and
              // parse ends with an HxException.
              ConditionsProcedures conditionsProcedures = new ConditionsProcedures(medicareAllergy.getHash(),
                  medicareAllergy.getBillablePeriod().start,
                  medicareAllergy.getCode(),
                  "icd-9-cm",
                  medicareAllergy.getSource());
              conditionsProceduresList.add(conditionsProcedures);
              // Must come after the ConditionsProcedures constructor: that entry keeps the raw
              // code, e.g. "V1501", while the stored allergy's code becomes "Allergy to peanuts".
              medicareAllergy.setCode(description);
              List<MedicareAllergy> allergies = api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getAllergies();
              allergies.add(medicareAllergy);
            }
          } else if (coding.getSystem().equals("http://hl7.org/fhir/sid/icd-10")) {
            // The ICD-10 branch checks its own table of ICD-10-CM codes.
            if (documentedIcd10AllergySet.containsKey(coding.getCode())) {
              MedicareAllergy medicareAllergy = new MedicareAllergy();
              //Set Home Model Attributes
              medicareAllergy.setSource(Constants.SOURCE_MEDICARE);
              medicareAllergy.setCode(coding.getCode());
              medicareAllergy.setClaimNumber(eob.id);
              medicareAllergy.setHash(UUID.randomUUID().toString());

              //Set Medicare Attributes
              String npi = mMedicareParserUtils.getProviderNpi(eob);
              // Read here but used only at the end, when the code field is replaced after the
              // ConditionsProcedures entry has taken the raw code.
              String description = documentedIcd10AllergySet.get(coding.getCode());

              if (npi != null) {
                medicareAllergy.setProviderNpi(npi);
                npiCodesRequiringLookup.add(npi);
              }

              // Set from the utility first, then replaced by eob.billablePeriod whenever that is
              // non-null, so in this branch the claim's own period takes precedence.
              medicareAllergy.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(eob));

              if (eob.billablePeriod != null) {
                medicareAllergy.setBillablePeriod(eob.billablePeriod);
              }

              // Only this branch sets the private state; ICD-9 records keep the MedicareAllergy
              // default.
              medicareAllergy.setPrivateState(HMContext.FALSE);
              medicareAllergy.setSource(Constants.SOURCE_MEDICARE);
              medicareAllergy.setReaction("");
              medicareAllergy.setStandard(Api.Standard.icd10);
              medicareAllergy.setType(Api.ModelType.MEDICARE);

              // Records the label "icd-10-cm" together with the raw code; the code is replaced by
              // the description right after.
              ConditionsProcedures conditionsProcedures = new ConditionsProcedures(medicareAllergy.getHash(),
                  medicareAllergy.getBillablePeriod().start,
                  medicareAllergy.getCode(),
                  "icd-10-cm",
                  medicareAllergy.getSource());

              conditionsProceduresList.add(conditionsProcedures);
              medicareAllergy.setCode(description);
              api
                 .getDataManager()
                 .getMedicareManager()
                 .getDataWrapper()
                 .getRecords()
                 .getAllergies()
                 .add(medicareAllergy);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a null pointer from incomplete claim data, is rethrown as an
      // UNKNOWN HxException with only the message. Records and list entries added for earlier
      // codings stay in place.
      throw new HxException(HxException.UNKNOWN, e.getMessage());
    }
  }

  /**
   * Copies annotated fields from each entry of annotatables into its matching entry in
   * annotatedSet, and removes entries without a match from annotatables.
   */
  public void updateAnnotations(List<MedicareAllergy> annotatables, List<MedicareAllergy> annotatedSet) {
    // Unmatched entries are collected first and removed after the loop, because removing from
    // annotatables while iterating it would throw ConcurrentModificationException.
    List<MedicareAllergy> idsToRemove = new ArrayList<>();
    for (MedicareAllergy annotatable : annotatables) {
      // contains and indexOf both rely on MedicareAllergy.equals, so annotatedSet is scanned twice
      // per entry; with duplicates, indexOf takes the first.
      if (annotatedSet.contains(annotatable)) {
        MedicareAllergy existingAnnotated = annotatedSet.get(annotatedSet.indexOf(annotatable));
        // Data flows from annotatable into the stored record, never the other way.
        existingAnnotated.copyAnnotatedFieldsOnlyFrom(annotatable);
      } else {
        idsToRemove.add(annotatable);
      }
    }
    if (idsToRemove.size() > 0) {
      annotatables.removeAll(idsToRemove);
    }
  }

  /**
   * Holds one code and its description. hashCode starts from 17 and folds in both strings with the
   * factor 31, so a null code or description makes hashCode throw.
   */
  private class DocumentedAllergy {
    private String code;
    private String description;

    public DocumentedAllergy(String code, String description) {
      this.code = code;
      this.description = description;
    }

    @Override public boolean equals(Object o) {
      if (o == null) return false;
      if (!(o instanceof DocumentedAllergy)) return false;
      if (o == this) return true;
      return this.getCode() == (((DocumentedAllergy) o).getCode());
    }

    @Override public int hashCode() {
      int hash = 17;
      hash = 31 * hash + code.hashCode();
      hash = 31 * hash + description.hashCode();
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
