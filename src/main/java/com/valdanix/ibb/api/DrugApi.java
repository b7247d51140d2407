/*
 * Talks to the service's drug endpoints and keeps the profile's drug data. Look-ups, incremental
 * updates, search and metadata go over HTTP, while the Drug list is held in the DataManager and
 * mirrored as Base64-encoded encrypted JSON in shared preferences. saveDrugList and
 * checkDrugUpdate both merge into a copy of the in-memory list and hand it to saveDrugsList, which
 * writes both copies; the update time they set becomes the since parameter of the next
 * checkDrugUpdate. deduplicateMedications groups medications by a key that prefers codes from that
 * list, asks the service for interactions among the kept ones, and stores the result through
 * saveEncryptedDeduplicatedMedications. Network methods return an ApiError or null instead of
 * throwing, while the save methods throw.
 */
package com.valdanix.ibb.api;

import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.http_url_connect.Get;
import com.valdanix.ibb.api.http_url_connect.GetAsyncTask;
import com.valdanix.ibb.api.http_url_connect.Post;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.DrugMetaData;
import com.valdanix.ibb.api.models.Interaction;
import com.valdanix.ibb.api.models.MedicationWarning;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.DrugKey;
import com.valdanix.ibb.api.models.valdanix_services.HxDrug;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.Medication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Drug metadata: look-ups of the profile's medication codes at the Valdanix service (names,
 * warnings, interactions), kept encrypted per profile; and the local deduplication of the
 * profile's medications across sources.
 */
public class DrugApi {

    private static final String TAG = "DrugApi";
    /**
     * Preferences key of the current encrypted JSON array of drugs, written by saveDrugsList and
     * read by getDrugList.
     */
    private static final String KEY_DRUGS_LIST = "key_encrypted_drugs_list";
    /**
     * Preferences key of the older encrypted map from hash to drug, read by getDrug.
     */
    private static final String KEY_DRUGS = "key_encrypted_drugs";

    private final Api api;

    public DrugApi(Api api) {
        this.api = api;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<Drug> type that erasure would drop,
     * so Gson builds Drug objects rather than maps.
     */
    private Type drugListType() {
        return new TypeToken<List<Drug>>() {}.getType();
    }

    /**
     * Looks up the drugs at the service. Runs on the caller's thread; the drugs list is never
     * null, the error is set when the look-up failed.
     */
    public DrugListWrapper getDrugsWrapperFor(List<DrugLookup> drugLookups) {
        // A null or empty list sends no request and gives a wrapper with no error and an empty
        // list.
        if (drugLookups == null || drugLookups.isEmpty()) return new DrugListWrapper(null, new ArrayList<Drug>());
        try {
            Pair<Integer, String> result = new Post(api).execute(api.getGson().toJson(drugLookups),
                    BuildConfig.IBBAPI_BASE_URL + "/drugs/lookup", api.valdanixHeaders(), null, true);
            // A missing status or any status other than 200 becomes an error; a null status is
            // reported as ApiError.UNKNOWN, with the body kept as the message.
            if (result.first == null || result.first != 200) {
                return new DrugListWrapper(new ApiError(result.first == null ? ApiError.UNKNOWN : result.first, result.second), new ArrayList<Drug>());
            }
            List<Drug> drugs = api.getValdanixGson().fromJson(result.second, drugListType());
            // Gson returns null for an empty or literal null body, so an empty list is put in its
            // place to keep the list non-null.
            return new DrugListWrapper(null, drugs != null ? drugs : new ArrayList<Drug>());
        } catch (ApiException e) {
            // ApiException keeps its HTTP status; any other failure, parsing included, goes
            // through BaseApi.handleFailure.
            return new DrugListWrapper(new ApiError(e.getHttpStatusCode(), e.getMessage()), new ArrayList<Drug>());
        } catch (Exception e) {
            return new DrugListWrapper(new BaseApi().handleFailure(e), new ArrayList<Drug>());
        }
    }

    /**
     * Adds the drugs to the profile's list (a drug already held, by code and standard, is
     * replaced) and stores the list encrypted.
     */
    public void saveDrugList(List<Drug> drugs) throws Exception {
        // Works on a copy so the DataManager's list changes only through saveDrugsList.
        List<Drug> list = new ArrayList<>(api.getDataManager().getDrugList());
        if (drugs != null) {
            for (Drug drug : drugs) {
                // Matches by hash, ignoring case: a drug whose hash is held replaces that entry in
                // place, keeping its position, and a new hash is appended; held [A, B] plus
                // incoming [B', C] gives [A, B', C].
                int index = indexOf(list, drug);
                if (index == -1) list.add(drug);
                else list.set(index, drug);
            }
        }
        saveDrugsList(list);
        // Set only after storing succeeded, so a failed save leaves the since time of
        // checkDrugUpdate unchanged.
        api.getSharedPreferencesUtils().setMyLastDrugUpdate(DateTime.now());
    }

    private static int indexOf(List<Drug> list, Drug drug) {
        for (int i = 0; i < list.size(); i++) {
            Drug d = list.get(i);
            // Held entries without a hash never match, and a drug with a null hash matches
            // nothing, so it is always appended.
            if (d.getHash() != null && d.getHash().equalsIgnoreCase(drug.getHash())) return i;
        }
        return -1;
    }

    /**
     * Replaces the profile's list with the given one and stores it encrypted.
     */
    public void saveDrugsList(List<Drug> drugs) throws Exception {
        // A null argument stores an empty array; the copy keeps later changes to the caller's list
        // out of the DataManager.
        List<Drug> list = drugs != null ? new ArrayList<>(drugs) : new ArrayList<Drug>();
        // Memory is updated before encrypting, so the DataManager holds the new list even if
        // storing throws.
        api.getDataManager().setDrugList(list);
        String json = api.getValdanixGson().toJson(list, drugListType());
        // getDrugList reverses these steps: Base64-decode, decrypt, then parse.
        api.getSharedPreferencesUtils().storeJson(KEY_DRUGS_LIST, DataStore.encryptAndEncodeBase64(api.getAesEncrypter(), json));
    }

    /**
     * Adds a self-entered drug; a failure to store the list is rethrown unchecked.
     */
    public void addDrugToList(Drug drug) {
        List<Drug> one = new ArrayList<>();
        one.add(drug);
        try {
            // Goes through the merge, so a drug whose hash is already held replaces that entry
            // instead of being added twice.
            saveDrugList(one);
        } catch (Exception e) {
            throw new IllegalStateException("drug list not stored: " + e.getMessage(), e);
        }
    }

    public Pair<ApiError, List<Drug>> getDrugList() {
        String stored = api.getSharedPreferencesUtils().getJson(KEY_DRUGS_LIST);
        // Nothing stored yet is not an error: no error and an empty list.
        if (stored == null) return new Pair<>(null, new ArrayList<Drug>());
        try {
            List<Drug> list = api.getValdanixGson().fromJson(DataStore.decodeBase64AndDecrypt(api.getAesEncrypter(), stored), drugListType());
            return new Pair<>(null, list);
        } catch (Exception e) {
            // On a decrypt or parse failure the list is null, so callers check the error first.
            return new Pair<>(new BaseApi().handleFailure(e), null);
        }
    }

    /**
     * The drugs of the older storage, a map keyed by the drug hash.
     */
    public Pair<ApiError, Map<DrugKey, Drug>> getDrug() {
        String stored = api.getSharedPreferencesUtils().getJson(KEY_DRUGS);
        Map<DrugKey, Drug> map = new HashMap<>();
        // Nothing stored yields an empty map with no error; a failure yields an error and a null
        // map.
        if (stored == null) return new Pair<>(null, map);
        try {
            Map<String, Drug> byHash = api.getValdanixGson().fromJson(DataStore.decodeBase64AndDecrypt(api.getAesEncrypter(), stored),
                    new TypeToken<Map<String, Drug>>() {}.getType());
            if (byHash != null) {
                // Each value is rekeyed by a DrugKey built from its own hash, so the string keys
                // of the stored map are not used.
                for (Drug drug : byHash.values()) map.put(new DrugKey(drug.getHash()), drug);
            }
            return new Pair<>(null, map);
        } catch (Exception e) {
            return new Pair<>(new BaseApi().handleFailure(e), null);
        }
    }

    /**
     * Both overloads delegate to the DataManager's in-memory data.
     */
    public Drug findDrug(BaseDrug drug) {
        return api.getDataManager().findDrug(drug);
    }

    public Drug findDrug(HxDrug drug) {
        return api.getDataManager().findDrug(drug);
    }

    /**
     * The drug with the hash, or null when the profile holds none.
     */
    public Drug findDrugInList(String hash) {
        for (Drug drug : api.getDataManager().getDrugList()) {
            // First case-insensitive hash match in list order; a null hash argument matches
            // nothing.
            if (drug.getHash() != null && drug.getHash().equalsIgnoreCase(hash)) return drug;
        }
        return null;
    }

    private static boolean isOlderAdultWarning(MedicationWarning warning) {
        // Compared constant-first, so a warning with a null type is simply not an older-adult one.
        return "AGE_65".equals(warning.getType());
    }

    /**
     * True when the drug carries a warning; AGE_65 warnings count only for people 65 and older, as
     * DrugWarningsDialog shows them.
     */
    public boolean hasDrugWarning(Drug drug, boolean olderThan65) {
        if (drug == null || drug.getWarnings() == null) return false;
        for (MedicationWarning warning : drug.getWarnings()) {
            // Any warning that counts ends the scan; a drug carrying only AGE_65 warnings yields
            // false when olderThan65 is false.
            if (isOlderAdultWarning(warning) && !olderThan65) continue;
            return true;
        }
        return false;
    }

    public boolean hasDrugInteraction(DeduplicatedMedication deduplicatedMedication) {
        // A null medication, a null interaction list and an empty one all mean no interaction.
        return deduplicatedMedication != null && deduplicatedMedication.getInteractions() != null
                && !deduplicatedMedication.getInteractions().isEmpty();
    }

    public void searchDrugs(String query, Api.SimpleHttpListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", query);
        // Asynchronous, unlike the methods here that run on the caller's thread; the query goes as
        // the q parameter and the response reaches the listener.
        new GetAsyncTask().httpsGetAsync(new Get(api), BuildConfig.IBBAPI_BASE_URL + "/drugs/search", api.valdanixHeaders(), params, listener);
    }

    public void getImmunizations(Api.SimpleHttpListener listener) {
        // Same asynchronous pattern as searchDrugs, with no query parameters.
        new GetAsyncTask().httpsGetAsync(new Get(api), BuildConfig.IBBAPI_BASE_URL + "/immunizations", api.valdanixHeaders(), null, listener);
    }

    /**
     * When the service last changed its drug and condition knowledge; null when it can't be
     * asked. Runs on the caller's thread.
     */
    public DrugMetaData getDrugMetaData() {
        try {
            Pair<Integer, String> result = new Get(api).execute(BuildConfig.IBBAPI_BASE_URL + "/drugs/metadata", api.valdanixHeaders(), null);
            // A missing or non-200 status gives null, the same result as a caught network failure.
            if (result.first == null || result.first != 200) return null;
            return api.getValdanixGson().fromJson(result.second, DrugMetaData.class);
        } catch (ApiException e) {
            // Only ApiException is caught here; it is traced through the Api rather than returned.
            api.trace(TAG, "getDrugMetaData: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the drugs changed since the last update and replaces those the profile holds.
     */
    public ApiError checkDrugUpdate() {
        try {
            HashMap<String, String> params = new HashMap<>();
            // The string form of the last update time asks only for drugs changed since then.
            params.put("since", api.getSharedPreferencesUtils().getMyLastDrugUpdate().toString());
            Pair<Integer, String> result = new Get(api).execute(BuildConfig.IBBAPI_BASE_URL + "/drugs/updates", api.valdanixHeaders(), params);
            if (result.first == null || result.first != 200) {
                return new ApiError(result.first == null ? ApiError.UNKNOWN : result.first, result.second);
            }
            List<Drug> updates = api.getValdanixGson().fromJson(result.second, drugListType());
            List<Drug> list = new ArrayList<>(api.getDataManager().getDrugList());
            boolean changed = false;
            if (updates != null) {
                for (Drug update : updates) {
                    for (int i = 0; i < list.size(); i++) {
                        Drug mine = list.get(i);
                        // Matched by code and equal standard rather than by hash; every held entry
                        // that matches is replaced, so one update can change several entries.
                        if (mine.getCode() != null && mine.getCode().equals(update.getCode()) && mine.getStandard() == update.getStandard()) {
                            // The update is copied through a JSON round trip so each replaced
                            // entry gets its own object; setting the held hash on the shared
                            // update would leave every match with the last entry's hash.
                            Drug copy = api.getValdanixGson().fromJson(api.getValdanixGson().toJson(update), Drug.class);
                            copy.setHash(mine.getHash());
                            list.set(i, copy);
                            changed = true;
                        }
                    }
                }
            }
            // Stores only when an entry was replaced, but the update time advances on any 200
            // response, so drugs the profile doesn't hold are not fetched again next time.
            if (changed) saveDrugsList(list);
            api.getSharedPreferencesUtils().setMyLastDrugUpdate(DateTime.now());
            return null;
        } catch (ApiException e) {
            return new ApiError(e.getHttpStatusCode(), e.getMessage());
        } catch (Exception e) {
            return new BaseApi().handleFailure(e);
        }
    }

    /* ---------------- deduplication ---------------- */

    private String key(Medication medication) {
        // Key order: the comparable code of the looked-up drug, then the medication's standard
        // with its trimmed code, then its trimmed lower-cased name, then its hash; the prefixes
        // keep a code and a name of the same text apart.
        Drug drug = findDrugInList(medication.getHash());
        if (drug != null && drug.getComparableCode() != null && !drug.getComparableCode().isEmpty()) {
            return "drug:" + drug.getComparableCode();
        }
        if (medication.getCode() != null && !medication.getCode().trim().isEmpty() && medication.getStandard() != null) {
            return medication.getStandard().name() + ":" + medication.getCode().trim();
        }
        String name = medication.getName();
        // A name of " Aspirin " gives "name:aspirin"; a nameless medication falls back to its
        // hash, so it groups only with entries sharing that hash.
        return "name:" + (name == null ? medication.getHash() : name.trim().toLowerCase(Locale.US));
    }

    private static String date(Medication medication) {
        // A missing date becomes the empty string, which compares lowest, so any dated entry wins
        // over it.
        return medication.getServicedDate() != null ? medication.getServicedDate() : "";
    }

    /**
     * Groups the profile's medications that are the same drug (same comparable code from the
     * look-up, else same code, else same name); the latest of each group is kept with the others
     * as its duplicates. The interactions among the kept drugs come from the service
     * (/drugs/interactions), each naming the other drug by its hash. The result is set on the
     * DataManager and stored encrypted. Returns null when done.
     */
    public ApiError deduplicateMedications() {
        try {
            // LinkedHashMap keeps groups in first-seen order, which fixes the order of both
            // keptList and array.
            Map<String, List<Medication>> groups = new LinkedHashMap<>();
            for (Medication medication : api.getMedications()) {
                // Medications without a hash or type join no group and are left out of the stored
                // result.
                if (medication.getHash() == null || medication.getType() == null) continue;
                String k = key(medication);
                List<Medication> group = groups.get(k);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(k, group);
                }
                group.add(medication);
            }
            List<Medication> keptList = new ArrayList<>();
            JsonArray array = new JsonArray();
            for (List<Medication> group : groups.values()) {
                Medication kept = group.get(0);
                for (Medication m : group) {
                    // Latest by string comparison of serviced dates, with ties keeping the earlier
                    // entry; this orders by time only when the dates share one sortable text
                    // format.
                    if (date(m).compareTo(date(kept)) > 0) kept = m;
                }
                // keptList and array grow together, one entry per group, so index i names the same
                // medication in both; the interaction step below relies on this.
                keptList.add(kept);
                JsonObject obj = ConditionsApi.entry(kept.getHash(), date(kept), kept.getType());
                JsonArray duplicates = new JsonArray();
                for (Medication m : group) {
                    // Compared by reference, so every other member of the group becomes a
                    // duplicate even if its fields equal those of the kept one.
                    if (m != kept) duplicates.add(ConditionsApi.entry(m.getHash(), date(m), m.getType()));
                }
                obj.add("duplicates", duplicates);
                array.add(obj);
            }
            JsonArray asked = new JsonArray();
            for (Medication kept : keptList) {
                Drug drug = findDrugInList(kept.getHash());
                // Only kept medications whose drug is in the stored list with a standard are sent
                // to the interaction service.
                if (drug == null || drug.getStandard() == null) continue;
                JsonObject one = new JsonObject();
                one.addProperty("hash", kept.getHash());
                one.addProperty("code", drug.getCode());
                one.addProperty("standard", drug.getStandard().name());
                asked.add(one);
            }
            JsonArray found = new JsonArray();
            // With fewer than two drugs to send no request is made, and every kept medication gets
            // an empty interactions array.
            if (asked.size() > 1) {
                Pair<Integer, String> result = new Post(api).execute(asked.toString(),
                        BuildConfig.IBBAPI_BASE_URL + "/drugs/interactions", api.valdanixHeaders(), null, true);
                if (result.first == null || result.first != 200) {
                    // A failed request is thrown so that the catch below marks deduplication
                    // failed and nothing is stored.
                    throw new ApiException(result.first == null ? ApiError.UNKNOWN : result.first, result.second);
                }
                found = JsonParser.parseString(result.second).getAsJsonArray();
            }
            for (int i = 0; i < keptList.size(); i++) {
                JsonArray interactions = new JsonArray();
                for (JsonElement e : found) {
                    JsonObject one = e.getAsJsonObject();
                    // Each returned entry goes to the kept medication whose hash it names, and its
                    // with field becomes the interaction's hash; an entry without a hash field
                    // throws and fails the whole run.
                    if (!one.get("hash").getAsString().equals(keptList.get(i).getHash())) continue;
                    JsonObject interaction = new JsonObject();
                    interaction.add("hash", one.get("with"));
                    interaction.add("description", one.get("description"));
                    interactions.add(interaction);
                }
                array.get(i).getAsJsonObject().add("interactions", interactions);
            }
            // Set in memory before storing, so a storing failure still leaves the new result in
            // the DataManager while deduplication is marked failed.
            List<DeduplicatedMedication> result = api.getGson().fromJson(array, new TypeToken<List<DeduplicatedMedication>>() {}.getType());
            api.getDataManager().setDeduplicatedMedications(result);
            saveEncryptedDeduplicatedMedications(result);
            return null;
        } catch (Exception e) {
            Log.d(TAG, "deduplicateMedications: " + e.getMessage());
            // Every failure, whether network, parsing or storage, records a failed deduplication
            // in preferences before being turned into an ApiError.
            api.getSharedPreferencesUtils().deduplicaitonFailed();
            return new BaseApi().handleFailure(e);
        }
    }

    /**
     * Stored in the shape DeduplicatedMedicationSerializer reads back.
     */
    public void saveEncryptedDeduplicatedMedications(List<DeduplicatedMedication> medications) throws Exception {
        // Rebuilds the shape deduplicateMedications builds: entry fields, then a duplicates array
        // and an interactions array of hash and description.
        JsonArray array = new JsonArray();
        if (medications != null) {
            for (DeduplicatedMedication medication : medications) {
                // Null entries are skipped, and null duplicate or interaction lists become empty
                // arrays, so each stored object has both arrays.
                if (medication == null) continue;
                JsonObject obj = ConditionsApi.entry(medication.getHash(), medication.getServicedDate(), medication.getType());
                JsonArray duplicates = new JsonArray();
                if (medication.getDuplicates() != null) {
                    for (DeduplicatedMedication dup : medication.getDuplicates()) {
                        duplicates.add(ConditionsApi.entry(dup.getHash(), dup.getServicedDate(), dup.getType()));
                    }
                }
                obj.add("duplicates", duplicates);
                JsonArray interactions = new JsonArray();
                if (medication.getInteractions() != null) {
                    for (Interaction interaction : medication.getInteractions()) {
                        JsonObject i = new JsonObject();
                        i.addProperty("hash", interaction.getHash());
                        i.addProperty("description", interaction.getDescription());
                        interactions.add(i);
                    }
                }
                obj.add("interactions", interactions);
                array.add(obj);
            }
        }
        // A null or empty input still stores an encrypted empty array, replacing whatever was
        // there.
        api.getSharedPreferencesUtils().saveEncryptedDeduplicatedMedications(DataStore.encryptAndEncodeBase64(api.getAesEncrypter(), array.toString()));
    }

    public Pair<ApiError, List<DeduplicatedMedication>> getDeduplicatedMedications() {
        String stored = api.getSharedPreferencesUtils().getJson("encrypted_deduplicated_medications");
        // No stored value means an empty list without error; a decrypt or parse failure gives an
        // error with a null list.
        if (stored == null) return new Pair<>(null, new ArrayList<DeduplicatedMedication>());
        try {
            List<DeduplicatedMedication> list = api.getGson().fromJson(DataStore.decodeBase64AndDecrypt(api.getAesEncrypter(), stored),
                    new TypeToken<List<DeduplicatedMedication>>() {}.getType());
            return new Pair<>(null, list);
        } catch (Exception e) {
            return new Pair<>(new BaseApi().handleFailure(e), null);
        }
    }
}
