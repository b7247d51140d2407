/*
 * Wraps one Android SharedPreferences store with typed getters and setters for per-user settings,
 * flags, counters and JSON blobs. Most keys are built by putting the current userid, set through
 * setUserid, in front of a fixed suffix, so several users share one store without colliding; a few
 * keys have no prefix and are global to the store. Lists and maps are kept as JSON through Gson
 * and are read, changed and written back whole on each update. removeUserSharedPreferences and
 * renameUserData walk the known per-user suffixes, plus those in MORE_USER_KEYS, to delete or move
 * one user's entries in a single committed edit. Most writes use commit, which is synchronous; a
 * few use apply, which returns before the disk write finishes.
 */
package com.valdanix.ibb.api;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition;
import com.valdanix.ibb.api.models.valdanix_services.ConditionKey;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.events.DataChangedEvent;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Virus;
import com.valdanix.ibb.models.VirusPref;
import com.valdanix.ibb.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class SharedPreferencesUtils {

    private static final String TAG = "SharedPreferencesUtils";

    /**
     * The single backing store that every getter and setter goes through. The constructor receives
     * it ready-made; this class never opens or configures it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The injected Gson parses and writes the last-updated map, the mock-file list and the
     * understood drug and condition collections. The care-services map and the virus preferences
     * build their own plain Gson instead, so adapters registered on this instance do not apply to
     * them.
     */
    private Gson gson;

    /**
     * Prefix for every per-user key. It stays null until setUserid runs, and Java string
     * concatenation then yields keys such as "null_key_panel_storage". Per-user reads and writes
     * made before that call all land under that shared prefix.
     */
    private String userid;

    public String getPanelStorage() {
        // Defaults to "{}", so a caller that parses the result as a JSON object gets an empty one
        // for a user who never saved panel storage. With userid "u1" the key is
        // "u1_key_panel_storage". MORE_USER_KEYS also lists this suffix, so delete and rename
        // reach it.
        return sharedPreferences.getString(userid + "_key_panel_storage", "{}");
    }

    public void savePanelStorage(String panelStorage) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_panel_storage", panelStorage);
        // commit writes synchronously and returns a success flag, which is ignored here. The value
        // is on disk when this method returns, unlike the apply calls elsewhere in this class.
        editor.commit();
    }

    public Boolean hasUpgraded(String version) {
        // The key is userid, an underscore, then the version string itself, and the stored value
        // is that same version. Example: userid "u1" and version "2.0" read key "u1_2.0". The
        // result is true only after upgradedToVersion("2.0") has run for u1; a null or different
        // value gives false.
        String value = sharedPreferences.getString(userid + "_" + version, null);
        return value != null && value.equals(version);
    }

    public void upgradedToVersion(String version) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Marks the upgrade for the current user only. Another userid gets its own key and still
        // reads false from hasUpgraded for the same version.
        editor.putString(userid + "_" + version, version);
        editor.commit();
    }

    public void saveSourceIdCareServiceMap(HashMap<String, CareService> sourceIdServiceMap){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Uses a fresh default Gson rather than the injected one, matching the reader below. The
        // key has no userid prefix, so one map is shared by every user of this store.
        Gson gson = new GsonBuilder().create();
        editor.putString("key_source_id_care_service_map", gson.toJson(sourceIdServiceMap));
        editor.commit();
    }

    public Map<String, CareService> getCareServicesMap(){
        String gsonString = sharedPreferences.getString("key_source_id_care_service_map", null);
        // Returns null rather than an empty map when nothing was saved, so callers must check for
        // null. getLastUpdatedList and the other map getters below return empty collections
        // instead.
        if (gsonString == null)
            return null;
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken subclass keeps the generic arguments at runtime, so Gson builds
        // CareService values rather than plain nested maps.
        java.lang.reflect.Type typeOfMap = new TypeToken<Map<String, CareService>>(){}.getType();
        Map<String, CareService> myMap = gson.fromJson(gsonString, typeOfMap);
        return myMap;
    }

    public void saveMyCareServicesList(String myCareServices) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_my_services_list", myCareServices);
        // apply queues the disk write and returns at once. A read made right after still sees the
        // new value through the in-memory copy, but the file may not be written yet.
        editor.apply();
    }

    public String getMyCareServicesList() {
        // Defaults to "[]", an empty JSON array, for a user who never saved a list.
        return sharedPreferences.getString(userid + "_my_services_list", "[]");
    }

    public void saveCareServices(String careServices) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global key without the userid prefix, so every user overwrites the same entry.
        editor.putString("care_services", careServices);
        editor.apply();
    }

    public String getCurrentUser() {
        // Global key; returns an empty string, not null, when no user was recorded.
        String value = sharedPreferences.getString("current_cms_user", "");
        return value;
    }

    public void setHasProfiles() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the string "true" rather than a boolean, so hasAnyProfiles returns either that
        // string or null. Reading this key with getBoolean would throw ClassCastException because
        // of the type mismatch.
        editor.putString(userid + "_has_any_profiles", "true");
        editor.commit();
    }

    public void setMedicareDataBreachShown() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global flag under the key spelled "medciare_data_breach". The reader below uses the same
        // spelling, so a change to one must be made in both.
        editor.putBoolean("medciare_data_breach", true);
        editor.commit();
    }

    public boolean hasMedicareDataBreachBeenShown() {
        return sharedPreferences.getBoolean("medciare_data_breach", false);
    }

    public String hasAnyProfiles() {
        // Returns null for a user never marked by setHasProfiles, otherwise the string "true".
        String value = sharedPreferences.getString(userid + "_has_any_profiles", null);
        return value;
    }

    /**
     * Clears every stored preference.
     */
    public void clearFirstTimeUse() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear drops every key, global and per-user alike, including the onboarding flags and the
        // encryption key date. removeUserSharedPreferences is the way to delete only one user's
        // entries.
        editor.clear();
        editor.commit();
    }

    public void setOnboardingCompleteFlag(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global, not per-user. Once set, onboarding reads as complete for every user in this
        // store until clearFirstTimeUse runs.
        editor.putBoolean("key_onboarding_complete", true);
        editor.commit();
    }

    public Boolean getOnboardingCompleteFlag(){
        return sharedPreferences.getBoolean("key_onboarding_complete", false);
    }

    public void setOnboardingHelpScreenCompleteFlag(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_onboarding_help_complete", true);
        editor.commit();
    }

    public Boolean getOnboardingHelpScreenCompleteFlag(){
        return sharedPreferences.getBoolean("key_onboarding_help_complete", false);
    }

    public Constants.GlobalSortType getGlobalSortType() {
        // Stores the enum constant's name and rebuilds it with valueOf, defaulting to All. A
        // stored string that matches no constant, for example after a constant is renamed, makes
        // valueOf throw IllegalArgumentException. The same holds for every filter getter below.
        return Constants.GlobalSortType.valueOf(sharedPreferences.getString(userid + "_key_global_filter", Constants.GlobalSortType.All.name()));
    }

    public void saveGlobalSortType(Constants.GlobalSortType sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // name() is written rather than toString() so that valueOf in the getter can always read
        // it back.
        editor.putString(userid + "_key_global_filter", sortType.name());
        editor.commit();
    }

    public Constants.UsageFilter getConditionsUsageFilter() {
        // The usage filters default to Current, while the date filters further down default to
        // All.
        return Constants.UsageFilter.valueOf(sharedPreferences.getString(userid + "_key_conditions_usage_filter", Constants.UsageFilter.Current.name()));
    }

    public void saveConditionsUsageFilter(Constants.UsageFilter filter) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_conditions_usage_filter", filter.name());
        editor.commit();
    }

    public Constants.UsageFilter getMedicationsUsageFilter() {
        return Constants.UsageFilter.valueOf(sharedPreferences.getString(userid + "_key_medications_usage_filter", Constants.UsageFilter.Current.name()));
    }

    public void saveMedicationsUsageFilter(Constants.UsageFilter filter) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_medications_usage_filter", filter.name());
        editor.commit();
    }

    public Constants.UsageFilter getAllergiesUsageFilter() {
        return Constants.UsageFilter.valueOf(sharedPreferences.getString(userid + "_key_allergies_usage_filter", Constants.UsageFilter.Current.name()));
    }

    public void saveAllergiesUsageFilter(Constants.UsageFilter filter) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_allergies_usage_filter", filter.name());
        editor.commit();
    }

    public Constants.Filter getDiagnosticTestsDateFilter() {
        // Default All: a user who never picked a filter sees every date range.
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_diagnostics_tests_date_filter", Constants.Filter.All.name()));
    }

    public void saveDiagnosticTestsDateFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_diagnostics_tests_date_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getProceduresDateFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_procedures_filter", Constants.Filter.All.name()));
    }

    public void saveProceduresDateFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_procedures_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getImagingStudiesFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_imaging_studies_filter", Constants.Filter.All.name()));
    }

    public void saveImagingStudiesFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_imaging_studies_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getImmunizationsFilter() {
        // The key is spelled "_key_immunizatinos_filter". The setter, removeUserSharedPreferences
        // and renameUserData use the same spelling, so all four must change together.
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_immunizatinos_filter", Constants.Filter.All.name()));
    }

    public void saveImmunizationsFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_immunizatinos_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getPreventativeServicesFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_preventative_services_filter", Constants.Filter.All.name()));
    }

    public void savePreventativeServicesFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_preventative_services_filter", sortType.name());
        editor.commit();
    }

    public Constants.UsageFilter getProvidersUsageFilter() {
        // Another usage filter, so it also defaults to Current.
        return Constants.UsageFilter.valueOf(sharedPreferences.getString(userid + "_key_providers_usage_filter", Constants.UsageFilter.Current.name()));
    }

    public void saveProvidersUsageFilter(Constants.UsageFilter filter) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_providers_usage_filter", filter.name());
        editor.commit();
    }

    public Constants.Filter getHomeHealthCareFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_home_healthcare_filter", Constants.Filter.All.name()));
    }

    public void saveHomeHealthCareFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_home_healthcare_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getHospitalizationFilter() {
        // This filter's key is "_key_hospitalization", with no "_filter" suffix. The delete and
        // rename lists use the same string.
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_hospitalization", Constants.Filter.All.name()));
    }

    public void saveHospitalizationFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_hospitalization", sortType.name());
        editor.commit();
    }

    public Constants.Filter getMedicalEquipmentFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_medical_equipment_filter", Constants.Filter.All.name()));
    }

    public void saveMedicalEquipmentFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_medical_equipment_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getOutpatientVisitsFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_outpatient_visits_filter", Constants.Filter.All.name()));
    }

    public void saveOutpatientVisitsFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_outpatient_visits_filter", sortType.name());
        editor.commit();
    }

    public Constants.Filter getErVisitsFilter() {
        return Constants.Filter.valueOf(sharedPreferences.getString(userid + "_key_er_visits_filter", Constants.Filter.All.name()));
    }

    public void saveErVisitsFilter(Constants.Filter sortType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_er_visits_filter", sortType.name());
        editor.commit();
    }

    public Map<String, Long> getLastUpdatedList() {
        String stringMap = sharedPreferences.getString(userid + "_key_last_updated_list", null);
        if (stringMap == null) {
            // A fresh empty HashMap is returned when nothing is stored, so addLastUpdatedDate can
            // put into it directly without a null check.
            return new HashMap<>();
        }
        java.lang.reflect.Type t = new TypeToken<Map<String, Long>>() {}.getType();
        // Gson builds a new map from the JSON on each call. Changes a caller makes to it do not
        // reach storage until addLastUpdatedDate writes the whole map back.
        return gson.fromJson(stringMap, t);
    }

    public void addLastUpdatedDate(String listName, Long dateUpdated) {
        // Read-modify-write of the whole JSON map. Example: stored {"meds":100} and a call with
        // ("meds", 200) give {"meds":200}; a new list name is added beside the existing entries.
        Map<String, Long> stringToLongMap = getLastUpdatedList();
        if (stringToLongMap.containsKey(listName)) {
            stringToLongMap.remove(listName);
        }
        stringToLongMap.put(listName, dateUpdated);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(stringToLongMap);
        editor.putString(userid + "_key_last_updated_list", stringMap);
        editor.commit();
    }

    public void saveMedicareLastDownloadedDate(DateTime downloadedDate) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as epoch milliseconds. The matching getter returns the raw long, with -1 meaning
        // never downloaded, not a DateTime.
        editor.putLong(userid + "_key_medicare_last_downloaded_date", downloadedDate.getMillis());
        editor.commit();
    }

    public void saveVaLastDownloadedDate(DateTime downloadedDate) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_key_va_last_downloaded_date", downloadedDate.getMillis());
        editor.commit();
    }

    public void saveTricareLastDownloadedDate(DateTime downloadedDate) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_key_tricare_last_downloaded_date", downloadedDate.getMillis());
        editor.commit();
    }

    public void saveVaLighthouseLastDownloadedDate(DateTime downloadedDate) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_key_va_lighthouse_last_downloaded_date", downloadedDate.getMillis());
        // This download date is written with apply; the other three download dates use commit.
        editor.apply();
    }

    public void saveSummaryRecordLastEditedDate(DateTime editedDate) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_key_summary_last_update_date", editedDate.getMillis());
        editor.apply();

        // Posts a DataChangedEvent on the default EventBus after queuing the write, so subscribers
        // can refresh. Because apply updates the in-memory copy first, a subscriber calling
        // getSummaryRecordLastEditedDate already sees the new value.
        EventBus.getDefault().post(new DataChangedEvent());
    }

    public long getVaLastDownloadedDate() {
        // -1 is the never-downloaded sentinel. Every last-downloaded getter here uses it, and so
        // does getLongLastDownloadDate in renameUserData, so a renamed user without a date still
        // reads -1.
        return sharedPreferences.getLong(userid + "_key_va_last_downloaded_date", -1);
    }

    public long getMedicareLastDownloadedDate() {
        return sharedPreferences.getLong(userid + "_key_medicare_last_downloaded_date", -1);
    }

    public long getTricareLastDownloadedDate() {
        return sharedPreferences.getLong(userid + "_key_tricare_last_downloaded_date", -1);
    }

    public long getHumanaLastDownloadedDate() {
        return sharedPreferences.getLong(userid + "_key_humana_last_downloaded_date", -1);
    }

    public long getVaLighthouseLastDownloadedDate() {
        return sharedPreferences.getLong(userid + "_key_va_lighthouse_last_downloaded_date", -1);
    }

    public long getSummaryRecordLastEditedDate() {
        // Also -1 when the summary was never edited.
        return sharedPreferences.getLong(userid + "_key_summary_last_update_date", -1);
    }

    public void saveLastTricareFileImported(String message) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Per-user entry; the global variant below uses the same name without the prefix, so the
        // two are separate values.
        editor.putString(userid + "_tricareXmlLastFileImported", message);
        editor.commit();
    }

    public String getLastTricareFileImported() {
        return sharedPreferences.getString(userid + "_tricareXmlLastFileImported", null);
    }

    public void saveLastTricareFileImportedGlobal(String message) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global entry, independent of userid and of the per-user entry above.
        editor.putString("tricareXmlLastFileImported", message);
        editor.commit();
    }

    public String getLastTricareFileImportedGlobal() {
        return sharedPreferences.getString("tricareXmlLastFileImported", null);
    }

    public String getLastMockFileImported() {
        return sharedPreferences.getString(userid + "_xmlLastMockFileImported", null);
    }

    public ArrayList<String> getParsedMockFilesList() {
        String parsedMockFiles = sharedPreferences.getString(userid + "_mockXmlFileImported", null);
        if (parsedMockFiles == null) {
            return new ArrayList<>();
        }
        java.lang.reflect.Type t = new TypeToken<ArrayList<String>>() {}.getType();
        // An absent key gives an empty list rather than null, so callers can iterate without a
        // check.
        return gson.fromJson(parsedMockFiles, t);
    }

    /*
    ################## Encryption Section ###############################
     */

    public void saveEncryptedDeduplicatedConditions(String deduplicatedConditions) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the given string unchanged; this class does no encryption itself.
        // hasEncryptedDeduplicatedConditions tests this same key for presence.
        editor.putString(userid + "_encrypted_deduplicated_conditions", deduplicatedConditions);
        editor.commit();
    }

    public void saveEncryptedDeduplicatedMedications(String deduplicatedMedications) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_encrypted_deduplicated_medications", deduplicatedMedications);
        editor.commit();
    }

    public void saveEncryptedProfileNames(String profileIds) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global key, unlike the per-user scheme elsewhere, so one list serves all users. The
        // getter below returns null when the key is absent.
        editor.putString("encrypted_profile_ids", profileIds);
        editor.commit();
    }

    public String getEncryptedProfileNamesList() {
        return sharedPreferences.getString("encrypted_profile_ids", null);
    }

    public void saveSelfEnteredBloodPressure(String bloodPressure) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_self_entered_bp", bloodPressure);
        editor.apply();
    }

    public String getSelfEnteredBloodPressure() {
        // The default is a JSON object with empty diastolic and systolic strings, so a parser gets
        // both fields even before the user enters a reading.
        return sharedPreferences.getString(userid + "_self_entered_bp", "{\"diastolic\":\"\",\"systolic\":\"\"}");
    }

    public void deduplicaitonFailed() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Written with apply. renameUserData moves this flag as a boolean and
        // removeUserSharedPreferences deletes it.
        editor.putBoolean(userid + "_key_deduplication_failed", true);
        editor.apply();
    }

    public DateTime getMyLastDrugUpdate() {
        // The default 0 becomes a DateTime at the epoch, so a user with no recorded update
        // compares as older than any real update time.
        return new DateTime(sharedPreferences.getLong(userid + "_my_last_drug_update", 0));
    }

    public void setMyLastDrugUpdate(DateTime dateTime) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_my_last_drug_update", dateTime.getMillis());
        editor.apply();
    }

    public DateTime getMyLastConditionUpdate() {
        // Same epoch default as the drug update. The "_my_last_condition_update" suffix is carried
        // by MORE_USER_KEYS for delete and rename.
        return new DateTime(sharedPreferences.getLong(userid + "_my_last_condition_update", 0));
    }

    public void setMyLastConditionUpdate(DateTime dateTime) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(userid + "_my_last_condition_update", dateTime.getMillis());
        editor.apply();
    }

    public Map<BaseDrug, Drug> getHasWarningBeenUnderstoodDrugList() {
        String json = sharedPreferences.getString(userid + "_key_has_warning_been_understood_drug_list", null);
        if (json == null) {
            return new HashMap<BaseDrug, Drug>();
        }
        // Keys are BaseDrug values. Lookups in addHasWarningBeenUnderstood therefore depend on
        // BaseDrug equality, and on the injected Gson turning each BaseDrug key into JSON and back
        // into an equal BaseDrug.
        java.lang.reflect.Type t = new TypeToken<Map<BaseDrug, Drug>>() {}.getType();
        return gson.fromJson(json, t);
    }

    public Map<BaseDrug, Drug> getHasInteractionBeenUnderstoodDrugList() {
        String json = sharedPreferences.getString(userid + "_key_has_interaction_been_understood_drug_list", null);
        if (json == null) {
            return new HashMap<BaseDrug, Drug>();
        }
        java.lang.reflect.Type t = new TypeToken<Map<BaseDrug, Drug>>() {}.getType();
        return gson.fromJson(json, t);
    }

    public Map<ConditionKey, CommonCondition> getHasBeenUnderstoodCommonConditionsList() {
        // The stored suffix reads "_key_has_been_understood_commond_condition_list".
        // renameUserData and removeUserSharedPreferences use the same text.
        String json = sharedPreferences.getString(userid + "_key_has_been_understood_commond_condition_list", null);
        if (json == null) {
            return new HashMap<ConditionKey, CommonCondition>();
        }
        java.lang.reflect.Type t = new TypeToken<Map<ConditionKey, CommonCondition>>() {}.getType();
        return gson.fromJson(json, t);
    }

    public List<ConditionsProcedures> getHasBeenUnderstoodConditionsProceduresList() {
        // Kept as a list, not a map. Membership tests in addHasBeenUnderstood and
        // removeHasBeenUnderstood rely on ConditionsProcedures equality.
        String json = sharedPreferences.getString(userid + "_key_has_been_understood_common_conditions_procedures_list", null);
        if (json == null) {
            return new ArrayList<>();
        }
        java.lang.reflect.Type t = new TypeToken<List<ConditionsProcedures>>() {}.getType();
        return gson.fromJson(json, t);
    }

    /**
     * synchronized on this instance, so two callers of the synchronized methods here cannot both
     * read the old map and overwrite each other's addition.
     */
    public synchronized void addHasWarningBeenUnderstood(Drug drug) {
        Map<BaseDrug, Drug> drugListMap = this.getHasWarningBeenUnderstoodDrugList();
        // The key is rebuilt from the drug's code and standard, so two Drug objects with the same
        // code and standard count as one entry. Example: adding a second drug with a matching code
        // and standard returns early and keeps the first stored Drug value.
        BaseDrug key = new BaseDrug(drug.getCode(), drug.getStandard());
        if (drugListMap.containsKey(key)) {
            return;
        }

        drugListMap.put(key, drug);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(drugListMap);
        editor.putString(userid + "_key_has_warning_been_understood_drug_list", stringMap);
        editor.commit();
    }

    public synchronized void removeDrugFromHasBeenUnderstoodList(Drug drug) {
        Map<BaseDrug, Drug> drugListMap = this.getHasWarningBeenUnderstoodDrugList();
        BaseDrug key = new BaseDrug(drug.getCode(), drug.getStandard());
        // Presence is tested against the stored Drug values, while the removal below goes by the
        // BaseDrug key built from code and standard. Only the warning list is touched; the
        // interaction list is left as it is.
        if (!drugListMap.containsValue(drug)) {
            return;
        }

        drugListMap.remove(key);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(drugListMap);
        editor.putString(userid + "_key_has_warning_been_understood_drug_list", stringMap);
        editor.commit();
    }

    public synchronized void addHasInteractionBeenUnderstood(Drug drug) {
        // Same read-check-write steps as addHasWarningBeenUnderstood, but on the interaction key,
        // which is independent of the warning list.
        Map<BaseDrug, Drug> drugListMap = this.getHasInteractionBeenUnderstoodDrugList();
        BaseDrug key = new BaseDrug(drug.getCode(), drug.getStandard());
        if (drugListMap.containsKey(key)) {
            return;
        }

        drugListMap.put(key, drug);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(drugListMap);
        editor.putString(userid + "_key_has_interaction_been_understood_drug_list", stringMap);
        editor.commit();
    }

    public synchronized void addHasBeenUnderstood(ConditionsProcedures conditionsProcedures) {
        List<ConditionsProcedures> hasBeenUnderstoodList = this.getHasBeenUnderstoodConditionsProceduresList();

        // Duplicates are skipped through List.contains, so the list holds each
        // ConditionsProcedures at most once as long as every addition goes through this method.
        if (hasBeenUnderstoodList.contains(conditionsProcedures)) {
            return;
        }

        hasBeenUnderstoodList.add(conditionsProcedures);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(hasBeenUnderstoodList);
        editor.putString(userid + "_key_has_been_understood_common_conditions_procedures_list", stringMap);
        editor.commit();
    }

    public synchronized void removeHasBeenUnderstood(ConditionsProcedures conditionsProcedures) {
        List<ConditionsProcedures> hasBeenUnderstoodList = this.getHasBeenUnderstoodConditionsProceduresList();

        if (!hasBeenUnderstoodList.contains(conditionsProcedures)) {
            return;
        }

        // remove(Object) drops only the first equal element. Since addHasBeenUnderstood keeps
        // duplicates out, that is the only one.
        hasBeenUnderstoodList.remove(conditionsProcedures);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String stringMap = gson.toJson(hasBeenUnderstoodList);
        editor.putString(userid + "_key_has_been_understood_common_conditions_procedures_list", stringMap);
        editor.commit();
    }

    public boolean hasEncryptedDrugs() {
        // Presence check only: true whenever the key holds a string, even an empty one. The
        // private getString below defaults to null; a non-string value under the key would throw
        // ClassCastException.
        return this.getString(userid + "_key_encrypted_drugs") != null;
    }

    public boolean hasEncryptedDrugsList() {
        return this.getString(userid + "_key_encrypted_drugs_list") != null;
    }

    public boolean hasEncryptedConditionsProcedures() {
        return this.getString(userid + "_key_encrypted_conditions_procedures") != null;
    }

    public boolean hasDeduplicatedMedications() {
        // The unencrypted and encrypted deduplicated keys are checked separately, so both checks
        // can be true at the same time.
        return this.getString(userid + "_deduplicated_medications") != null;
    }

    public boolean hasEncryptedDeduplicatedMedications() {
        return this.getString(userid + "_encrypted_deduplicated_medications") != null;
    }

    public boolean hasDeduplicatedConditions() {
        return this.getString(userid + "_deduplicated_conditions") != null;
    }

    public boolean hasEncryptedDeduplicatedConditions() {
        return this.getString(userid + "_encrypted_deduplicated_conditions") != null;
    }

    public void setMedicareRecordCount(int medicareRecordCount) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Record counts are plain per-user ints. The getters default to 0, so a source that was
        // never set reads the same as a source with no records.
        editor.putInt(userid + "_medicare_record_count", medicareRecordCount);
        editor.commit();
    }

    public void setHealthPartnersRecordCount(int healthPartnersRecordCount) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_health_partners_record_count", healthPartnersRecordCount);
        editor.commit();
    }

    public void setTricareRecordCount(int tricareRecordCount) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_tricare_record_count", tricareRecordCount);
        editor.commit();
    }

    public void setVaRecordCount(int vaRecordCount) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_va_record_count", vaRecordCount);
        editor.commit();
    }

    public void setVaLighthouseRecordCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_va_lighthouse_count", count);
        editor.commit();
    }

    public void setHumanaRecordCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_humana_count", count);
        editor.commit();
    }

    public int getMedicareRecordCount() {
        return sharedPreferences.getInt(userid + "_medicare_record_count", 0);
    }

    public int getHumanaRecordCount() {
        return sharedPreferences.getInt(userid + "_humana_count", 0);
    }

    public int getHealthPartnersRecordCount() {
        return sharedPreferences.getInt(userid + "_health_partners_record_count", 0);
    }

    public int getTricareRecordCount() {
        return sharedPreferences.getInt(userid + "_tricare_record_count", 0);
    }

    public int getVaRecordCount() {
        return sharedPreferences.getInt(userid + "_va_record_count", 0);
    }

    public int getVaLighthouseRecordCount() {
        return sharedPreferences.getInt(userid + "_va_lighthouse_count", 0);
    }

    public String getMedicareUnprocessedClaims() {
        // Returns null when absent. The "_key_unprocessed_claims" suffix is carried by
        // MORE_USER_KEYS for delete and rename.
        return sharedPreferences.getString(userid + "_key_unprocessed_claims", null);
    }


    public void setMetabolicPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_metabolic_panel_count", count);
        editor.commit();
    }

    public int getMetabolicPanelCount() {
        return sharedPreferences.getInt(userid + "_key_metabolic_panel_count", 0);
    }


    public void setMicrobiologyPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_microbiology_panel_count", count);
        editor.commit();
    }

    public int getMicrobiologyPanelCount() {
        return sharedPreferences.getInt(userid + "_key_microbiology_panel_count", 0);
    }

    public void setUrinalysisCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_urinalysis_count", count);
        editor.commit();
    }

    public int getUrinalysisCount() {
        return sharedPreferences.getInt(userid + "_key_urinalysis_count", 0);
    }

    public void setHematologyPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_hematology_panel_count", count);
        editor.commit();
    }

    public int getHematologyPanelCount() {
        return sharedPreferences.getInt(userid + "_key_hematology_panel_count", 0);
    }

    public void setCoagulationPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_coagulation_panel_count", count);
        editor.commit();
    }

    public int getCoagulationPanelCount() {
        return sharedPreferences.getInt(userid + "_key_coagulation_panel_count", 0);
    }

    public void setIronStoresCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_iron_stores_panel_count", count);
        editor.commit();
    }

    public int getIronStoresCount() {
        return sharedPreferences.getInt(userid + "_key_iron_stores_panel_count", 0);
    }

    public void setLipidPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_lipid_panel_count", count);
        editor.commit();
    }

    public int getLipidPanelCount() {
        return sharedPreferences.getInt(userid + "_key_lipid_panel_count", 0);
    }

    public void setThyroidFunctionTestCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is spelled "_key_throid_functions_tests_count". The getter and the delete and
        // rename lists use the same spelling.
        editor.putInt(userid + "_key_throid_functions_tests_count", count);
        editor.commit();
    }

    public int getNutritionPanelCount() {
        // The key is spelled "_key_nutrition_panle"; the setter and the delete and rename lists
        // use it verbatim.
        return sharedPreferences.getInt(userid + "_key_nutrition_panle", 0);
    }

    public void setNutritionPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_nutrition_panle", count);
        editor.commit();
    }

    public int getThyroidFunctionTestCount() {
        return sharedPreferences.getInt(userid + "_key_throid_functions_tests_count", 0);
    }

    public void setEndocrinePanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_endocrine_panel_count", count);
        editor.commit();
    }

    public int getEndocrinePanelCount() {
        return sharedPreferences.getInt(userid + "_key_endocrine_panel_count", 0);
    }

    public void setGeneticAnalysisCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_lipid_panel_count", count);
        editor.commit();
    }

    public int getGeneticAnalysisCount() {
        return sharedPreferences.getInt(userid + "_key_lipid_panel_count", 0);
    }

    public void setConnectiveTissueSerologyCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is spelled "_key_connective_tisue_count", matched by the getter, delete and
        // rename.
        editor.putInt(userid + "_key_connective_tisue_count", count);
        editor.commit();
    }

    public int getConnectiveTissueSerologyCount() {
        return sharedPreferences.getInt(userid + "_key_connective_tisue_count", 0);
    }

    public void setBiomarkersCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_biomarkers_count", count);
        editor.commit();
    }

    public int getBiomarkersCount() {
        return sharedPreferences.getInt(userid + "_key_biomarkers_count", 0);
    }

    public void setCardiologyPanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_cardiology_panel_count", count);
        editor.commit();
    }

    public int getCardiologyPanelCount() {
        return sharedPreferences.getInt(userid + "_key_cardiology_panel_count", 0);
    }

    public void setInfectiousDiseasePanelCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_infectious_disease_panel_count", count);
        editor.commit();
    }

    public int getInfectiousDiseasePanelCount() {
        return sharedPreferences.getInt(userid + "_key_infectious_disease_panel_count", 0);
    }

    public void setPathologyResultsCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_pathology_results_count", count);
        editor.commit();
    }

    public void setLaboratoryStudiesCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The laboratory studies count is stored under "_key_other_results_count". That key is
        // separate from "_key_other_count", which setOtherCount uses.
        editor.putInt(userid + "_key_other_results_count", count);
        editor.commit();
    }

    public int getLaboratoryStudiesCount() {
        return sharedPreferences.getInt(userid + "_key_other_results_count", 0);
    }

    public int getPathologyResultsCount() {
        return sharedPreferences.getInt(userid + "_key_pathology_results_count", 0);
    }

    public void setVitalSignsCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_vital_signs_count", count);
        editor.commit();
    }

    public int getVitalSignsCount() {
        return sharedPreferences.getInt(userid + "_key_vital_signs_count", 0);
    }

    public void setOtherCount(int count) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(userid + "_key_other_count", count);
        editor.commit();
    }

    public int getOtherCount() {
        return sharedPreferences.getInt(userid + "_key_other_count", 0);
    }

    public void setUpgradeFromDirectAddress() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Global flag, not per-user.
        editor.putBoolean("key_upgrade_from_direct_address", true);
        editor.commit();
    }

    public boolean isUpgradedFromDirectAddress() {
        return sharedPreferences.getBoolean("key_upgrade_from_direct_address", false);
    }

    public void resetLabsFirstTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writes false, so isLabsFirstTime changes from its default of true to false for this
        // user. The only way to get true again is to delete the key, through
        // removeUserSharedPreferences or clearFirstTimeUse.
        editor.putBoolean(userid + "_key_is_labs_first_time", false);
        editor.commit();
    }

    public boolean isLabsFirstTime() {
        // Default true: a user with no stored value is treated as opening labs for the first time.
        return sharedPreferences.getBoolean(userid + "_key_is_labs_first_time", true);
    }

    public void setUpgradeFromDrugMapToList() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(userid + "_key_upgrade_drug_map_to_list", true);
        editor.commit();
    }

    public boolean isUpgradeFromDrugMapToList() {
        return sharedPreferences.getBoolean(userid + "_key_upgrade_drug_map_to_list", false);
    }

    public void setMedicareAdvantageAcknowledged() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(userid + "_medicare_advantage_acknowledged", true);
        editor.commit();
    }

    public boolean isMedicareAdvantageAcknowledged() {
        return sharedPreferences.getBoolean(userid + "_medicare_advantage_acknowledged", false);
    }

    /**
     * Takes the user id as a parameter rather than using the current userid, so any user's entries
     * can be deleted. The keys listed here and those of MORE_USER_KEYS are removed.
     */
    public void removeUserSharedPreferences(String userId) {
        // One editor collects every removal, and the single commit at the end applies them
        // together. Removing an absent key has no effect, so this works for users who never stored
        // some of these entries.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove(userId + "_deduplicated_medications");
        editor.remove(userId + "_deduplicated_conditions");

        editor.remove(userId + "_va_record_count");
        editor.remove(userId + "_tricare_record_count");
        editor.remove(userId + "_medicare_record_count");
        editor.remove(userId + "_va_lighthouse_count");



        editor.remove(userId + "_key_drugs");

        editor.remove(userId + "_key_has_been_understood_commond_condition_list");
        editor.remove(userId + "_key_has_warning_been_understood_drug_list");
        editor.remove(userId + "_key_has_interaction_been_understood_drug_list");
        editor.remove(userId + "_key_common_conditions");
        editor.remove(userId + "_my_last_drug_update");
        editor.remove(userId + "_last_drug_update");
        editor.remove(userId + "_tricareXmlLastFileImported");
        editor.remove(userId + "_key_summary_last_update_date");

        editor.remove(userId + "_key_tricare_last_downloaded_date");
        editor.remove(userId + "_key_va_last_downloaded_date");
        editor.remove(userId + "_key_medicare_last_downloaded_date");
        editor.remove(userId + "_key_va_lighthouse_last_downloaded_date");

        editor.remove(userId + "_key_er_visits_filter");
        editor.remove(userId + "_key_outpatient_visits_filter");
        editor.remove(userId + "_xmlLastMockFileImported");
        editor.remove(userId + "_mockXmlFileImported");

        editor.remove(userId + "_key_global_filter");
        editor.remove(userId + "_key_conditions_usage_filter");
        editor.remove(userId + "_key_medications_usage_filter");
        editor.remove(userId + "_key_allergies_usage_filter");
        editor.remove(userId + "_key_diagnostics_tests_date_filter");
        editor.remove(userId + "_key_procedures_filter");
        editor.remove(userId + "_key_imaging_studies_filter");
        editor.remove(userId + "_key_immunizatinos_filter");
        editor.remove(userId + "_key_preventative_services_filter");
        editor.remove(userId + "_key_providers_usage_filter");
        editor.remove(userId + "_key_home_healthcare_filter");
        editor.remove(userId + "_key_hospitalization");
        editor.remove(userId + "_key_medical_equipment_filter");
        editor.remove(userId + "_key_outpatient_visits_filter");
        editor.remove(userId + "_key_er_visits_filter");

        editor.remove(userId + "_key_failed_conditions_procedures_list");

        editor.remove(userId + "_key_encrypted_drugs");
        editor.remove(userId + "_key_encrypted_drugs_list");
        editor.remove(userId + "_encrypted_deduplicated_medications");
        editor.remove(userId + "_encrypted_deduplicated_conditions");

        editor.remove(userId + "_key_has_been_understood_common_conditions_procedures_list");
        editor.remove(userId + "_key_encrypted_conditions_procedures");
        editor.remove(userId + "_key_upgraded_to_encrypted_conditions_procedures");


        editor.remove(userId + "_key_upgrade_drug_map_to_list");
        editor.remove(userId + "_key_deduplication_failed");
        editor.remove(userId + "_medicare_advantage_acknowledged");


        editor.remove(userId + "_key_lipid_panel_count");
        editor.remove(userId + "_key_metabolic_panel_count");
        editor.remove(userId + "_key_urinalysis_count");
        editor.remove(userId + "_key_hematology_panel_count");
        editor.remove(userId + "_key_coagulation_panel_count");
        editor.remove(userId + "_key_iron_stores_panel_count");
        editor.remove(userId + "_key_throid_functions_tests_count");
        editor.remove(userId + "_key_endocrine_panel_count");
        editor.remove(userId + "_key_lipid_panel_count");
        editor.remove(userId + "_key_connective_tisue_count");
        editor.remove(userId + "_key_biomarkers_count");
        editor.remove(userId + "_key_cardiology_panel_count");
        editor.remove(userId + "_key_infectious_disease_panel_count");
        editor.remove(userId + "_key_pathology_results_count");
        editor.remove(userId + "_key_other_results_count");
        editor.remove(userId + "_key_vital_signs_count");
        editor.remove(userId + "_key_other_count");
        editor.remove(userId + "_key_nutrition_panle");

        editor.remove(userId + "_key_is_labs_first_time");

        editor.remove(userId + "_self_entered_bp");

        // Adding a suffix to MORE_USER_KEYS is enough for this method to remove it and for
        // renameUserData to move it, without editing either long list.
        for (String suffix : MORE_USER_KEYS) {
            editor.remove(userId + suffix);
        }

        // commit runs synchronously, so the user's entries are gone from memory and disk when this
        // method returns.
        editor.commit();
    }

    /**
     * These private helpers use fixed defaults for the presence checks and renameUserData: null
     * for strings, 0 for ints and longs, -1 for download dates and false for booleans.
     */
    private String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    private int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    private long getLong(String key) {
        return sharedPreferences.getLong(key, 0);
    }

    /**
     * Uses -1 so that moving an absent download date writes -1, the same never-downloaded sentinel
     * the public getters return.
     */
    private long getLongLastDownloadDate(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    private boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void renameUserData(String previousUsername, String newUsername) {
        // Every move is queued on this one editor and applied by the commit at the end. Reads go
        // to the store, not the editor, so each value is read from its state before the rename.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String key = previousUsername + "_deduplicated_medications";
        String v = this.getString(key);
        // String entries move only when present, so an entry absent under the old name stays
        // absent under the new one instead of being created.
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_deduplicated_medications", v);
        }

        key = previousUsername + "_encrypted_deduplicated_medications";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_encrypted_deduplicated_medications", v);
        }

        key = previousUsername + "_deduplicated_conditions";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_deduplicated_conditions", v);
        }

        key = previousUsername + "_encrypted_deduplicated_conditions";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_encrypted_deduplicated_conditions", v);
        }


        key = previousUsername + "_va_record_count";
        // Int entries are written whether present or not, so an absent count becomes an explicit 0
        // under the new name. Example: an old user with no "_va_record_count" gives the new user a
        // stored 0, which the getter would have returned anyway.
        int intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_va_record_count", intValue);

        key = previousUsername + "_tricare_record_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_tricare_record_count", intValue);

        key = previousUsername + "_medicare_record_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_medicare_record_count", intValue);

        key = previousUsername + "_va_lighthouse_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_va_lighthouse_count", intValue);


        key = previousUsername + "_key_drugs";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_drugs", v);
        }

        key = previousUsername + "_key_encrypted_drugs";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_encrypted_drugs", v);
        }

        key = previousUsername + "_key_encrypted_drugs_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_encrypted_drugs_list", v);
        }

        key = previousUsername + "_key_has_been_understood_commond_condition_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_has_been_understood_commond_condition_list", v);
        }

        key = previousUsername + "_key_has_been_understood_common_conditions_procedures_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_has_been_understood_common_conditions_procedures_list", v);
        }

        key = previousUsername + "_key_has_warning_been_understood_drug_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_has_warning_been_understood_drug_list", v);
        }

        key = previousUsername + "_key_has_interaction_been_understood_drug_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_has_interaction_been_understood_drug_list", v);
        }

        key = previousUsername + "_key_common_conditions";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_common_conditions", v);
        }

        // Moved only when present. Otherwise the new user falls back to the getter's default JSON
        // with empty readings.
        key = previousUsername + "_self_entered_bp";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_self_entered_bp", v);
        }

        key = previousUsername + "_my_last_drug_update";
        // Longs read with default 0 are always written. For "_my_last_drug_update" that 0 is also
        // the getter's default, so the new user's DateTime is still the epoch.
        long longValue = this.getLong(key);
        editor.remove(key);
        editor.putLong(newUsername + "_my_last_drug_update", longValue);

        key = previousUsername + "_last_drug_update";
        longValue = this.getLong(key);
        editor.remove(key);
        editor.putLong(newUsername + "_last_drug_update", longValue);

        key = previousUsername + "_tricareXmlLastFileImported";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_tricareXmlLastFileImported", v);
        }

        key = previousUsername + "_xmlLastMockFileImported";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_xmlLastMockFileImported", v);
        }
        key = previousUsername + "_mockXmlFileImported";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_mockXmlFileImported", v);
        }

        key = previousUsername + "_key_summary_last_update_date";
        longValue = this.getLong(key);
        editor.remove(key);
        editor.putLong(newUsername + "_key_summary_last_update_date", longValue);

        key = previousUsername + "_key_tricare_last_downloaded_date";
        // Download dates are read with the -1 default, so a missing date moves as -1 and the
        // last-downloaded getters still report never downloaded for the new user.
        longValue = getLongLastDownloadDate(key);
        editor.remove(key);
        editor.putLong(newUsername + "_key_tricare_last_downloaded_date", longValue);

        key = previousUsername + "_key_va_last_downloaded_date";
        longValue = getLongLastDownloadDate(key);
        editor.remove(key);
        editor.putLong(newUsername + "_key_va_last_downloaded_date", longValue);

        key = previousUsername + "_key_medicare_last_downloaded_date";
        longValue = getLongLastDownloadDate(key);
        editor.remove(key);
        editor.putLong(newUsername + "_key_medicare_last_downloaded_date", longValue);

        key = previousUsername + "_key_va_lighthouse_last_downloaded_date";
        longValue = getLongLastDownloadDate(key);
        editor.remove(key);
        editor.putLong(newUsername + "_key_va_lighthouse_last_downloaded_date", longValue);

        key = previousUsername + "_key_er_visits_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_er_visits_filter", v);
        }

        key = previousUsername + "_key_outpatient_visits_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_outpatient_visits_filter", v);
        }

        key = previousUsername + "_key_global_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_global_filter", v);
        }

        key = previousUsername + "_key_conditions_usage_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_conditions_usage_filter", v);
        }

        key = previousUsername + "_key_medications_usage_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_medications_usage_filter", v);
        }

        key = previousUsername + "_key_allergies_usage_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_allergies_usage_filter", v);
        }



        key = previousUsername + "_key_diagnostics_tests_date_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_diagnostics_tests_date_filter", v);
        }

        key = previousUsername + "_key_procedures_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_procedures_filter", v);
        }

        key = previousUsername + "_key_imaging_studies_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_imaging_studies_filter", v);
        }

        key = previousUsername + "_key_immunizatinos_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_immunizatinos_filter", v);
        }

        key = previousUsername + "_key_preventative_services_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_preventative_services_filter", v);
        }

        key = previousUsername + "_key_providers_usage_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_providers_usage_filter", v);
        }

        key = previousUsername + "_key_home_healthcare_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_home_healthcare_filter", v);
        }

        key = previousUsername + "_key_hospitalization";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_hospitalization", v);
        }

        key = previousUsername + "_key_medical_equipment_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_medical_equipment_filter", v);
        }


        key = previousUsername + "_key_outpatient_visits_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_outpatient_visits_filter", v);
        }


        key = previousUsername + "_key_er_visits_filter";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_er_visits_filter", v);
        }

        key = previousUsername + "_key_failed_conditions_procedures_list";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_failed_conditions_procedures_list", v);
        }

        key = previousUsername + "_key_encrypted_conditions_procedures";
        v = this.getString(key);
        if (v != null) {
            editor.remove(key);
            editor.putString(newUsername + "_key_encrypted_conditions_procedures", v);
        }


        key = previousUsername + "_key_lipid_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_lipid_panel_count", intValue);

        key = previousUsername + "_key_metabolic_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_metabolic_panel_count", intValue);

        key = previousUsername + "_key_urinalysis_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_urinalysis_count", intValue);

        key = previousUsername + "_key_hematology_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_hematology_panel_count", intValue);

        key = previousUsername + "_key_coagulation_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_coagulation_panel_count", intValue);

        key = previousUsername + "_key_iron_stores_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_iron_stores_panel_count", intValue);

        key = previousUsername + "_key_throid_functions_tests_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_throid_functions_tests_count", intValue);

        key = previousUsername + "_key_endocrine_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_endocrine_panel_count", intValue);

        key = previousUsername + "_key_lipid_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_lipid_panel_count", intValue);

        key = previousUsername + "_key_connective_tisue_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_connective_tisue_count", intValue);

        key = previousUsername + "_key_biomarkers_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_biomarkers_count", intValue);

        key = previousUsername + "_key_cardiology_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_cardiology_panel_count", intValue);

        key = previousUsername + "_key_infectious_disease_panel_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_infectious_disease_panel_count", intValue);

        key = previousUsername + "_key_pathology_results_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_pathology_results_count", intValue);

        key = previousUsername + "_key_vital_signs_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_vital_signs_count", intValue);

        key = previousUsername + "_key_other_count";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_other_count", intValue);

        key = previousUsername + "_key_nutrition_panle";
        intValue = this.getInt(key);
        editor.remove(key);
        editor.putInt(newUsername + "_key_nutrition_panle", intValue);

        key = previousUsername + "_key_upgraded_to_encrypted_conditions_procedures";
        // Booleans are always written, as false when the old key is absent.
        boolean booleanValue = this.getBoolean(key);
        editor.remove(key);
        editor.putBoolean(newUsername + "_key_upgraded_to_encrypted_conditions_procedures", booleanValue);

        key = previousUsername + "_key_upgrade_drug_map_to_list";
        booleanValue = this.getBoolean(key);
        editor.remove(key);
        editor.putBoolean(newUsername + "_key_upgrade_drug_map_to_list", booleanValue);

        key = previousUsername + "_key_deduplication_failed";
        booleanValue = this.getBoolean(key);
        editor.remove(key);
        editor.putBoolean(newUsername + "_key_deduplication_failed", booleanValue);

        key = previousUsername + "_medicare_advantage_acknowledged";
        booleanValue = this.getBoolean(key);
        editor.remove(key);
        editor.putBoolean(newUsername + "_medicare_advantage_acknowledged", booleanValue);

        key = previousUsername + "_key_is_labs_first_time";
        booleanValue = this.getBoolean(key);
        editor.remove(key);
        editor.putBoolean(newUsername + "_key_is_labs_first_time", booleanValue);

        // getAll returns a snapshot of every entry with its stored type. That lets MORE_USER_KEYS
        // values move without knowing in advance whether each one is a string, int, long or
        // boolean.
        Map<String, ?> all = sharedPreferences.getAll();
        for (String suffix : MORE_USER_KEYS) {
            // The old key is removed even when no value is found. A null value matches none of the
            // instanceof checks, so nothing is written for it. Only these four types are carried
            // over to the new name.
            Object value = all.get(previousUsername + suffix);
            editor.remove(previousUsername + suffix);
            if (value instanceof String) editor.putString(newUsername + suffix, (String) value);
            else if (value instanceof Integer) editor.putInt(newUsername + suffix, (Integer) value);
            else if (value instanceof Long) editor.putLong(newUsername + suffix, (Long) value);
            else if (value instanceof Boolean) editor.putBoolean(newUsername + suffix, (Boolean) value);
        }

        // One synchronous commit applies every removal and put above together.
        editor.commit();
    }

    /**
     * The per-user keys that the lists of removeUserSharedPreferences and renameUserData above do not
     * name: the services list, the storeJson keys, the counts and dates kept since, and the upgrade flag.
     */
    private static final String[] MORE_USER_KEYS = {"_my_services_list", "_key_last_updated_list", "_key_panel_storage",
            "_key_unprocessed_claims", "_my_last_condition_update", "_key_humana_last_downloaded_date", "_key_virus_pref",
            "_724", "_has_any_profiles", "_health_partners_record_count", "_humana_count",
            "_key_microbiology_panel_count", "_key_other_results_count", "_key_data_lab_details", "_key_data_lab_details_graph",
            "_key_data_panel_results", "_key_data_vital_signs", "_labreports_template.json"};


    public void saveFailedConditionsProcedures(String conditionsProcedures) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Per-user JSON of failed conditions and procedures. removeFailedConditionsProcedures
        // deletes the key, so a later read gets null again.
        editor.putString(userid + "_key_failed_conditions_procedures_list", conditionsProcedures);
        editor.commit();
    }

    public void removeFailedConditionsProcedures() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(userid + "_key_failed_conditions_procedures_list");
        editor.commit();
    }

    public boolean hasEncryptionKeyCreateDate() {
        // Global, not per-user. -1 is the absent sentinel, so a stored date of exactly -1 would
        // read as no date.
        return sharedPreferences.getLong("key_has_encryption_key_with_date", -1) != -1;
    }

    public void setOriginalEncryptionKeyCreationDate(Long dateCreated) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Unboxes the Long argument, so passing null throws NullPointerException before anything
        // is written.
        editor.putLong("key_has_encryption_key_with_date", dateCreated);
        editor.commit();
    }

    public Long getFirstTimeUseMedicareDate() {
        // Returns the boxed -1 sentinel when the value was never set.
        return sharedPreferences.getLong("key_medicare_first_time_use_create_date", -1);
    }

    public void setFirstTimeUseMedicareDate(Long dateCreated) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("key_medicare_first_time_use_create_date", dateCreated);
        editor.commit();
    }

    public boolean isUpgradedToEncryptedConditionsProcedures() {
        // renameUserData moves this per-user flag and removeUserSharedPreferences deletes it, like
        // the other upgrade flags.
        return sharedPreferences.getBoolean(userid + "_key_upgraded_to_encrypted_conditions_procedures", false);
    }

    public void setUpgradedToEncryptedConditionsProcedures() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(userid + "_key_upgraded_to_encrypted_conditions_procedures", true);
        editor.commit();
    }

    public void setVirusAlertClicked(Long timeClicked, String virusName) {
        // With no stored preferences, an empty VirusPref for this userid is serialized and used as
        // the default, so the parse below still yields an object for a new user. A fresh default
        // Gson is used, matching the write at the end.
        String defaultVirusPref = new Gson().toJson(new VirusPref(userid, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(userid + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);


        // The probe Virus has lastSeen 0 and count 0, so this lookup finds a stored entry only if
        // Virus equality ignores those two fields and compares the name. A found entry gets the
        // new lastSeen and keeps its count; a new name is added with count 1.
        if (virusPref.getViruses().contains(new Virus(virusName, 0L, 0))) {
            int index = virusPref.getViruses().indexOf(new Virus(virusName, 0L, 0));
            Virus virus = virusPref.getViruses().get(index);
            virus.setLastSeen(timeClicked);
        } else {
            Virus virus = new Virus(virusName, timeClicked, 1);
            virusPref.getViruses().add(virus);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_virus_pref", new Gson().toJson(virusPref, VirusPref.class));
        editor.commit();
    }

    public void removeVirusNotificationDate() {
        String defaultVirusPref = new Gson().toJson(new VirusPref(userid, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(userid + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);

        // Sets every entry's last-seen time to 100 days before now and keeps the counts; no
        // entries are removed.
        for (Virus virus : virusPref.getViruses()) {
            virus.setLastSeen(DateTime.now().minusDays(100).getMillis());
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(userid + "_key_virus_pref", new Gson().toJson(virusPref, VirusPref.class));
        editor.commit();
    }

    public int getNumTimesVirusAlertShown(String virusName) {
        String defaultVirusPref = new Gson().toJson(new VirusPref(userid, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(userid + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);

        // Uses the same name-only probe as the other virus methods; an unknown virus reports 0
        // showings.
        if (virusPref.getViruses().contains(new Virus(virusName, 0L, 0))) {
            int index = virusPref.getViruses().indexOf(new Virus(virusName, 0L, 0));
            Virus virus = virusPref.getViruses().get(index);
            return virus.getCount();
        } else
            return 0;
    }

    public DateTime getLastShownDate(String virusName) {
        String defaultVirusPref = new Gson().toJson(new VirusPref(userid, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(userid + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);

        if (virusPref.getViruses().contains(new Virus(virusName, 0L, 0))) {
            int index = virusPref.getViruses().indexOf(new Virus(virusName, 0L, 0));
            Virus virus = virusPref.getViruses().get(index);
            // A found entry returns its stored lastSeen millis as a DateTime. zeroVirusAlertCount
            // keeps lastSeen, so resetting a count does not change this date.
            return new DateTime(virus.getLastSeen());
        } else {
            // Returning a long time ago...it just needs to be at least a few days ago.
            return DateTime.now().minusDays(10);
        }
    }

    /**
     * Uses the given user instead of the current userid, and returns without writing when user is
     * null. A new entry starts at count 1; every showing sets last-seen to now.
     */
    public void incrementVirusAlertCount(String user, String virusName) {
        if (user == null) return;

        String defaultVirusPref = new Gson().toJson(new VirusPref(user, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(user + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);

        // For an existing entry the count goes up by one and lastSeen becomes now. Example: count
        // 2 becomes 3.
        if (virusPref.getViruses().contains(new Virus(virusName, 0L, 0))) {
            int index = virusPref.getViruses().indexOf(new Virus(virusName, 0L, 0));
            Virus virus = virusPref.getViruses().get(index);
            virus.setCount(virus.getCount() + 1);
            virus.setLastSeen(DateTime.now().getMillis());
        } else {
            Virus virus = new Virus(virusName, DateTime.now().getMillis(), 1);
            virusPref.getViruses().add(virus);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(user + "_key_virus_pref", new Gson().toJson(virusPref, VirusPref.class));
        editor.commit();
    }

    public void zeroVirusAlertCount(String user, String virusName) {
        // Like incrementVirusAlertCount, this works on the given user rather than userid and
        // writes nothing when user is null.
        if (user == null) return;

        String defaultVirusPref = new Gson().toJson(new VirusPref(user, new ArrayList<>()), VirusPref.class);
        String virusPrefJson = sharedPreferences.getString(user + "_key_virus_pref", defaultVirusPref);
        VirusPref virusPref = new Gson().fromJson(virusPrefJson, VirusPref.class);

        // An existing entry keeps its lastSeen and gets count 0. An unknown name is added with
        // count 0 and lastSeen now, so getLastShownDate then returns the current time for it.
        if (virusPref.getViruses().contains(new Virus(virusName, 0L, 0))) {
            int index = virusPref.getViruses().indexOf(new Virus(virusName, 0L, 0));
            Virus virus = virusPref.getViruses().get(index);
            virus.setCount(0);
        } else {
            Virus virus = new Virus(virusName, DateTime.now().getMillis(), 0);
            virusPref.getViruses().add(virus);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(user + "_key_virus_pref", new Gson().toJson(virusPref, VirusPref.class));
        editor.commit();
    }

    /**
     * The key is namespaced as userid + "_" + key. A key such as "my_services_list" would
     * therefore share storage with the dedicated accessors. removeUserSharedPreferences and
     * renameUserData handle the keys stored this way through MORE_USER_KEYS.
     */
    public void storeJson(String key, String jsonPayload) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Example: with userid "u1", storeJson("key_data_vital_signs", json) writes key
        // "u1_key_data_vital_signs".
        editor.putString(userid + "_" + key, jsonPayload);
        editor.commit();
    }

    public String getJson(String key) {
        // Null when absent, unlike the dedicated getters that return "[]" or "{}".
        return sharedPreferences.getString(userid + "_" + key, null);
    }

    public void removeJson(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(userid + "_" + key);
        editor.commit();
    }

    public Gson getGson() {
        // Exposes the injected instance, so callers parse with the same configuration as the map
        // and list getters here.
        return gson;
    }

    public SharedPreferencesUtils(Gson gson, SharedPreferences sharedPreferences) {
        // Takes the store and the Gson ready-made. userid is not set here, so setUserid must run
        // before any per-user method.
        this.sharedPreferences = sharedPreferences;
        this.gson = gson;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public void setUserid(String userid) {
        // Changing userid switches every later per-user read and write to the new prefix. Entries
        // stored under the old prefix stay where they are; renameUserData is what moves them.
        this.userid = userid;
    }
}
