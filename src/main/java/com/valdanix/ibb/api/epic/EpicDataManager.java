/*
 * Holds one user's Epic records in memory as a wrapper of plain and annotated lists, and saves or
 * loads it as encrypted JSON under filesDir/<userid>/my_records. Adding an item puts it in the
 * plain list and a gson clone in the annotated list. Saving an edit looks up the old item in the
 * annotated list, then either merges annotated fields into the match or appends a clone. Deleting
 * removes from both lists, and the dedup methods copy one item's annotations and date onto each
 * duplicate found by hash. The user id must be set before any file is read or written.
 */
package com.valdanix.ibb.api.epic;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.epic.EpicDataWrapper;
import com.valdanix.ibb.api.models.epic.EpicImmunization;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.EpicAllergyIntolerance;
import com.valdanix.ibb.models.EpicCondition;
import com.valdanix.ibb.models.EpicMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class EpicDataManager {
  private static final String TAG = "EpicDataManager";
  /**
   * Created lazily by getDataWrapper and replaced by clear or setDataWrapper; store reads the
   * field directly.
   */
  private EpicDataWrapper dataWrapper;
  private Gson gson;
  private File filesDir;
  private String userid;
  private SharedPreferencesUtils sharedPreferencesUtils;

  public EpicDataManager(final Gson gson, final File filesDir, final SharedPreferencesUtils sharedPreferencesUtils) {
    this.filesDir = filesDir;
    this.gson = gson;
    this.sharedPreferencesUtils = sharedPreferencesUtils;
  }


  public EpicDataWrapper getDataWrapper() {
    if (dataWrapper == null) {
      dataWrapper = new EpicDataWrapper();
    }
    return dataWrapper;
  }

  /**
   * Writes the wrapper and, if given, the health data to two encrypted files. The api parameter is
   * not read here. Exceptions are passed on to the caller.
   */
  public void store(final Api api, final AESEncrypter encrypter, final Data data) {
    try {
      if (dataWrapper.getRecords() != null) {
        // Same path that getUnencryptedData reads, so a stored wrapper can be loaded back under
        // the same user id.
        File epicRecord = new File(filesDir, userid + "/my_records/epic_records.enc");
        if (!epicRecord.exists())
          epicRecord.createNewFile();
        DataStore.encrypt(encrypter, gson.toJson(dataWrapper, EpicDataWrapper.class).getBytes(), epicRecord);
        // Reached only when records exist; each file written saves a new last-edited timestamp.
        sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
      }
      Log.d(TAG, "thread=" + Thread.currentThread().getName());
      if (data != null) {
        File hxRecordFile = new File(filesDir, userid + "/my_records/key_epic_observations");
        if (!hxRecordFile.exists())
          hxRecordFile.createNewFile();
        // A fresh Gson, as the other managers use: the injected one keeps only @Expose fields
        DataStore.encrypt(encrypter, new Gson().toJson(data.getHealthData(), HealthData.class).getBytes(), hxRecordFile);
        sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
      }
      Log.d(TAG, "thread=" + Thread.currentThread().getName());

    } catch (Exception ex) {
      // Checked exceptions from createNewFile, encryption or serialization reach the caller
      // wrapped in a RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns null when no file exists. The result goes to a local variable that shadows the field,
   * so the caller must pass it to setDataWrapper to make it current.
   */
  public EpicDataWrapper getUnencryptedData(AESEncrypter encrypter) throws Exception {
    String json;
    EpicDataWrapper dataWrapper = null;
    File epicRecord = new File(filesDir, userid + "/my_records/epic_records.enc");
    if (epicRecord.exists()) {
      json = DataStore.decrypt(encrypter, epicRecord);
      dataWrapper = gson.fromJson(json, EpicDataWrapper.class);
    }
    return dataWrapper;
  }

  public void saveMedication(EpicMedication oldMedication, EpicMedication currentMedication) {
    // indexOf matches with oldMedication.equals. A miss appends a clone of the current medication;
    // a hit copies only the annotated fields into the stored entry. The plain records are
    // untouched.
    int index = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(oldMedication);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getMedications().add(currentMedication.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getMedications().get(index).copyAnnotatedFieldsOnlyFrom(currentMedication);
  }

  /**
   * Follows the same append-or-merge rule for the annotated allergies.
   */
  public void saveAllergy(EpicAllergyIntolerance oldAllergyIntolerance, EpicAllergyIntolerance allergy) {
    int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(oldAllergyIntolerance);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getAllergies().get(index).copyAnnotatedFieldsOnlyFrom(allergy);
  }

  /**
   * One entry is added to each list: the medication itself to records and its gson clone to the
   * annotated list.
   */
  public void addMedication(Medication med) {

    getDataWrapper().getRecords().getMedications().add(med);
    getDataWrapper().getAnnotatedRecords().getMedications().add(med.clone(gson));
  }

  /**
   * Because index is an int, the first remove is List.remove(int) and drops an entry by position.
   * The second is remove(Object) and drops the first entry equal to allergyToRemove. The annotated
   * list changes before the records list.
   */
  public void deleteAllergy(MedicareAllergy oldMedicareAllergy, MedicareAllergy allergyToRemove) {
    int index = getDataWrapper().getAnnotatedRecords().getAllergies().indexOf(oldMedicareAllergy);
    getDataWrapper().getAnnotatedRecords().getAllergies().remove(index);
    getDataWrapper().getRecords().getAllergies().remove(allergyToRemove);

  }

  /**
   * Keeps the two lists growing together, with the plain allergy in records and its clone in the
   * annotated list.
   */
  public void addAllergy(MedicareAllergy allergy) {
    getDataWrapper().getRecords().getAllergies().add(allergy);
    getDataWrapper().getAnnotatedRecords().getAllergies().add(allergy.clone(gson));
  }

  /**
   * Same append-or-merge rule as saveMedication, applied to the annotated conditions.
   */
  public void saveCondition(EpicCondition oldCondition, EpicCondition currentCondition) {
    int index = getDataWrapper().getAnnotatedRecords().getConditions().indexOf(oldCondition);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getConditions().add(currentCondition.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getConditions().get(index).copyAnnotatedFieldsOnlyFrom(currentCondition);
  }

  public void addCondition(Condition condition) {
    getDataWrapper().getRecords().getConditions().add(condition);
    getDataWrapper().getAnnotatedRecords().getConditions().add(condition.clone(gson));
  }


  /**
   * The records list is changed first; a missing oldImmunization (index -1) leaves the annotated
   * list as it is.
   */
  public void deleteImmunization(EpicImmunization oldImmunization, EpicImmunization immunizationToRemove) {
    int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(oldImmunization);
    getDataWrapper().getRecords().getImmunizations().remove(immunizationToRemove);
    if (index != -1)
      getDataWrapper().getAnnotatedRecords().getImmunizations().remove(index);
  }

  /**
   * As in saveMedication: a missing old immunization appends a clone, and a found one takes only
   * the annotated fields.
   */
  public void saveImmunization(EpicImmunization oldImmunization, EpicImmunization immunization) {
    int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(oldImmunization);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getImmunizations().get(index).copyAnnotatedFieldsOnlyFrom(immunization);
  }

  public void addImmunization(Immunization immunization) {
    getDataWrapper().getRecords().getImmunizations().add(immunization);
    getDataWrapper().getAnnotatedRecords().getImmunizations().add(immunization.clone(gson));
  }

  /**
   * Sets the group's billable period first. Then, for each duplicate whose hash matches a record
   * (HashCondition.equals decides), it copies the annotated fields onto that record and the period
   * onto the duplicate. Example: duplicates h1 and h2 with only h1 present; h1 is updated and h2
   * keeps its old period.
   */
  public void updateDuplicatedCondsFor(EpicCondition condition, DeduplicatedCondition dedupedCondition) {
    List<Condition> conditions = getDataWrapper().getRecords().getConditions();

    dedupedCondition.setBillablePeriod(condition.getBillablePeriod());

    for (DeduplicatedCondition dc : dedupedCondition.getDuplicates()) {
      int i = conditions.indexOf(new HashCondition(dc.getHash()));

      if (i == -1)
        continue;
      conditions.get(i).dedupUpdateAnnotatedFields(condition);
      dc.setBillablePeriod(condition.getBillablePeriod());
    }
  }

  /**
   * Skips a duplicate hash not found in the list, so the remaining duplicates still get the new
   * serviced date.
   */
  public void updateDuplicatedMedsFor(List<Medication> medications, EpicMedication medication, DeduplicatedMedication dedupedMedication) {
    // The group's serviced date is set before the loop, whether or not any duplicate is found.
    dedupedMedication.setServicedDate(medication.getServicedDate());

    for (DeduplicatedMedication dm : dedupedMedication.getDuplicates()) {
      // The caller's list is searched rather than the wrapper's, so the duplicates must be in that
      // list.
      int i = medications.indexOf(new HashMedication(dm.getHash()));

      if (i == -1) {
        Log.d(TAG, "index-" + i);
        continue;
      }
      medications.get(i).dedupUpdateAnnotatedFields(medication);
      dm.setServicedDate(medication.getServicedDate());
    }
  }

  /**
   * Merges into the matching annotated provider or appends a clone; no plain record is changed by
   * this method.
   */
  public void saveProvider(Provider oldProvider, Provider provider) {
    int index = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(oldProvider);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getProviders().add(provider.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getProviders().get(index).copyAnnotatedFieldsOnlyFrom(provider);
  }

  /**
   * Leaves a fresh empty wrapper in place; nothing on disk changes until store runs.
   */
  public void clear() {
    dataWrapper = null;
    dataWrapper = new EpicDataWrapper();
  }

  /**
   * Adopts the given object as it is, for example one returned by getUnencryptedData.
   */
  public void setDataWrapper(EpicDataWrapper dataWrapper) {
    this.dataWrapper = dataWrapper;
  }

  /**
   * Later file paths use this id, and the wrapper in memory is kept as it is.
   */
  public void setUserId(String userid) {
    this.userid = userid;
  }
}
