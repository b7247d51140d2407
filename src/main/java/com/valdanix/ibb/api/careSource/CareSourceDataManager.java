/*
 * Keeps one user's care-source records in memory as a wrapper holding two parallel sets of lists,
 * the plain records and the annotated records, and saves or loads that wrapper as encrypted JSON
 * under the user's folder. The add methods append to both sets. The save methods merge edits into
 * the annotated set only. The dedup methods push one item's annotations onto its duplicates, which
 * they find by hash. A wrapper loaded from disk becomes current only through setDataWrapper.
 */
package com.valdanix.ibb.api.careSource;

import android.util.Log;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.SharedPreferencesUtils;
import com.valdanix.ibb.api.models.careSource.CareSourceDataWrapper;
import com.valdanix.ibb.models.CareSourceCondition;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.CareSourceMedication;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;

import java.io.File;
import java.util.List;

import org.joda.time.DateTime;

public class CareSourceDataManager {
  private static final String TAG = "CareSourceDataManager";
  /**
   * Every edit method reaches this through getDataWrapper, but store reads the field directly
   * rather than through the lazy getter.
   */
  private CareSourceDataWrapper dataWrapper;
  private Gson gson;
  private File filesDir;
  private String userid;

  private SharedPreferencesUtils sharedPreferencesUtils;

  public CareSourceDataManager(final Gson gson, final File filesDir, final SharedPreferencesUtils sharedPreferencesUtils) {
    this.filesDir = filesDir;
    this.gson = gson;
    this.sharedPreferencesUtils = sharedPreferencesUtils;
  }


  /**
   * Creates an empty wrapper on first use, so edit methods get a wrapper even before
   * setDataWrapper or clear has run.
   */
  public CareSourceDataWrapper getDataWrapper() {
    if (dataWrapper == null) {
      dataWrapper = new CareSourceDataWrapper();
    }
    return dataWrapper;
  }

  /**
   * Writes the wrapper and, if given, the health data to two separate encrypted files. Any
   * exception is passed on to the caller.
   */
  public void store(final AESEncrypter encrypter, final Data data) {
    try {
      if (dataWrapper.getRecords() != null) {
        // Resolves to filesDir/<userid>/my_records/care_source_records.enc, the same path
        // getUnencryptedData reads back, so setUserId must run first.
        File carePlaceRecord = new File(filesDir, userid + "/my_records/care_source_records.enc");
        if (!carePlaceRecord.exists())
          carePlaceRecord.createNewFile();
        DataStore.encrypt(encrypter, gson.toJson(dataWrapper, CareSourceDataWrapper.class).getBytes(), carePlaceRecord);
        // The timestamp is saved once per file written, so a call that writes both files stamps it
        // twice.
        sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
      }
      Log.d(TAG, "thread=" + Thread.currentThread().getName());
      if (data != null) {
        File hxRecordFile = new File(filesDir, userid + "/my_records/key_care_source_observations");
        if (!hxRecordFile.exists())
          hxRecordFile.createNewFile();
        DataStore.encrypt(encrypter, new Gson().toJson(data.getHealthData(), HealthData.class).getBytes(), hxRecordFile);
        sharedPreferencesUtils.saveSummaryRecordLastEditedDate(DateTime.now());
      }
      Log.d(TAG, "thread=" + Thread.currentThread().getName());

    } catch (Exception ex) {
      // Wrapping turns checked failures, such as an IOException from createNewFile or from
      // encryption, into unchecked ones, which is why store declares no throws clause.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Decrypts and parses into a local variable that shadows the field, so this manager's state is
   * left unchanged. Returns null when the file does not exist. Decryption or parse errors
   * propagate as the declared Exception.
   */
  public CareSourceDataWrapper getUnencryptedData(AESEncrypter encrypter) throws Exception {
    String json;
    CareSourceDataWrapper dataWrapper = null;
    File carePlaceRecord = new File(filesDir, userid + "/my_records/care_source_records.enc");
    if (carePlaceRecord.exists()) {
      json = DataStore.decrypt(encrypter, carePlaceRecord);
      dataWrapper = gson.fromJson(json, CareSourceDataWrapper.class);
    }
    return dataWrapper;
  }

  public void saveMedication(CareSourceMedication oldMedication, CareSourceMedication currentMedication) {
    // List.indexOf calls oldMedication.equals on each entry, so that class's equals decides the
    // match; the records list is never touched here.
    int index = getDataWrapper().getAnnotatedRecords().getMedications().indexOf(oldMedication);
    // With no annotated entry for the old item, a clone of the current one is appended. Otherwise
    // only the annotated fields are copied into the existing entry, and its other fields stay as
    // they were.
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getMedications().add(currentMedication.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getMedications().get(index).copyAnnotatedFieldsOnlyFrom(currentMedication);
  }

  /**
   * Each call adds one entry to each list: the item itself to records and a clone made through
   * gson to the annotated list.
   */
  public void addMedication(Medication med) {

    getDataWrapper().getRecords().getMedications().add(med);
    getDataWrapper().getAnnotatedRecords().getMedications().add(med.clone(gson));

  }

  /**
   * Same lookup-then-append-or-merge rule as saveMedication, applied to the annotated conditions.
   */
  public void saveCondition(CareSourceCondition oldCondition, CareSourceCondition currentCondition) {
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
   * The index is taken before either list changes. If oldImmunization is absent the index is -1
   * and only the records list is changed.
   */
  public void deleteImmunization(CareSourceImmunization oldImmunization, CareSourceImmunization immunizationToRemove) {
    int index = getDataWrapper().getAnnotatedRecords().getImmunizations().indexOf(oldImmunization);
    getDataWrapper().getRecords().getImmunizations().remove(immunizationToRemove);
    if (index != -1)
      getDataWrapper().getAnnotatedRecords().getImmunizations().remove(index);
  }

  public void saveImmunization(CareSourceImmunization oldImmunization, CareSourceImmunization immunization) {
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
   * The group gets the condition's billable period first. Each duplicate is then looked up by hash
   * in the records conditions, and indexOf calls HashCondition.equals against each record.
   * Example: duplicates h1 and h2 with only h2 in the list; h1 is skipped and keeps its old
   * period, while h2's record gets the annotated fields and h2 gets the new period.
   */
  public void updateDuplicatedCondsFor(CareSourceCondition condition, DeduplicatedCondition dedupedCondition) {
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
   * As in the condition version, duplicates missing from the list are skipped, and later
   * duplicates are still updated.
   */
  public void updateDuplicatedMedsFor(List<Medication> medications, CareSourceMedication medication, DeduplicatedMedication dedupedMedication) {
    // The list comes from the caller rather than from the wrapper, so the duplicates must be in
    // the list passed in.
    dedupedMedication.setServicedDate(medication.getServicedDate());

    for (DeduplicatedMedication dm : dedupedMedication.getDuplicates()) {
      int i = medications.indexOf(new HashMedication(dm.getHash()));

      if (i == -1) {
        Log.d(TAG, "index-" + i);
        continue;
      }
      medications.get(i).dedupUpdateAnnotatedFields(medication);
      dm.setServicedDate(medication.getServicedDate());
    }
  }


  public void saveProvider(Provider oldProvider, Provider provider) {
    int index = getDataWrapper().getAnnotatedRecords().getProviders().indexOf(oldProvider);
    if (index == -1)
      getDataWrapper().getAnnotatedRecords().getProviders().add(provider.clone(gson));
    else
      getDataWrapper().getAnnotatedRecords().getProviders().get(index).copyAnnotatedFieldsOnlyFrom(provider);
  }


  /**
   * Leaves a new empty wrapper in place, not null; the files on disk are unchanged until store
   * runs.
   */
  public void clear() {
    dataWrapper = null;
    dataWrapper = new CareSourceDataWrapper();
  }

  /**
   * Keeps the reference as given, so later edits and store act on that same object.
   */
  public void setDataWrapper(CareSourceDataWrapper dataWrapper) {
    this.dataWrapper = dataWrapper;
  }

  public void setUserId(String userid) {
    this.userid = userid;
  }
}
