/*
 * Sends condition and procedure codes to a lookup service, merges the answers into the profile's
 * list held by the DataManager, and stores that list encrypted and Base64-encoded in preferences.
 * A separate path groups the profile's downloaded conditions into deduplicated entries and stores
 * those encrypted too. updateConditions turns conditions into lookup requests for
 * getConditionsOrProceduresFor. That method and checkConditionUpdate both feed merge, which
 * replaces or appends entries and rewrites the whole stored list. Both then stamp the last-update
 * time that checkConditionUpdate sends as its since parameter. Apart from searchConditions, which
 * uses GetAsyncTask and a listener, the requests here block the caller. The ApiError-returning
 * methods give null for success.
 */
package com.valdanix.ibb.api;

import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.http_url_connect.Get;
import com.valdanix.ibb.api.http_url_connect.GetAsyncTask;
import com.valdanix.ibb.api.http_url_connect.Post;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Condition and procedure codes: look-ups of their descriptions and care-guideline warnings at the
 * Valdanix service, kept encrypted per profile; and the local deduplication of the profile's
 * conditions across sources.
 */
public class ConditionsApi {

    private static final String TAG = "ConditionsApi";
    /**
     * Preference key of the encrypted lookup list; saveConditionsProcedures writes it and
     * getConditionsProcedures reads it.
     */
    private static final String KEY_CONDITIONS_PROCEDURES = "key_encrypted_conditions_procedures";

    private final Api api;

    public ConditionsApi(Api api) {
        this.api = api;
    }

    private Type conditionsProceduresListType() {
        // The anonymous TypeToken subclass keeps the generic List<ConditionsProcedures> type that
        // Gson needs in both directions.
        return new TypeToken<List<ConditionsProcedures>>() {}.getType();
    }

    /**
     * The looked-up entry for the code; an entry marked not found when the code was never looked
     * up, so callers can always read it.
     */
    public ConditionsProcedures getConditionsProceduresFor(String code) {
        // The probe is built from the code alone, so it finds a stored entry only insofar as
        // ConditionsProcedures.equals matches on the code.
        List<ConditionsProcedures> list = api.getDataManager().getConditionsProcedures();
        if (list != null && code != null) {
            int index = list.indexOf(new ConditionsProcedures(code));
            if (index != -1) return list.get(index);
        }
        // A null code, a null list or an unmatched code all end here with a not-found entry, never
        // null.
        ConditionsProcedures notFound = new ConditionsProcedures(code);
        notFound.setFound(false);
        return notFound;
    }

    public boolean hasCommonConditionWarning(ConditionsProcedures conditionsProcedures) {
        // A null entry, null warnings and an empty warnings list all count as no warning.
        return conditionsProcedures != null && conditionsProcedures.getWarnings() != null
                && !conditionsProcedures.getWarnings().isEmpty();
    }

    /**
     * Looks up the codes at the service, merges the answers into the profile's list and stores it
     * encrypted. Runs on the caller's thread; returns null when done.
     */
    public ApiError getConditionsOrProceduresFor(CareService careService, List<ConditionsProcedures> conditionsProcedures) {
        // Null or empty input sends no request and reports success.
        if (conditionsProcedures == null || conditionsProcedures.isEmpty()) return null;
        try {
            // The request list is serialised as the POST body. The same JSON is what gets saved as
            // the failed request when the status is not 200.
            Pair<Integer, String> result = new Post(api).execute(api.getGson().toJson(conditionsProcedures, conditionsProceduresListType()),
                    BuildConfig.IBBAPI_BASE_URL + "/conditions/lookup", api.valdanixHeaders(), null, true);
            // A missing status becomes ApiError.UNKNOWN. For example, a 503 saves the request list
            // and returns ApiError(503, body). Thrown exceptions go to the catch blocks instead,
            // and those do not save the list.
            if (result.first == null || result.first != 200) {
                api.getSharedPreferencesUtils().saveFailedConditionsProcedures(api.getGson().toJson(conditionsProcedures, conditionsProceduresListType()));
                return new ApiError(result.first == null ? ApiError.UNKNOWN : result.first, result.second);
            }
            List<ConditionsProcedures> found = api.getGson().fromJson(result.second, conditionsProceduresListType());
            // The answer carries the descriptions; id, date and source stay those of the request.
            for (ConditionsProcedures request : conditionsProcedures) {
                // A null parse result, such as from an empty body, skips this loop, and merge then
                // returns without changing anything.
                if (found == null) break;
                // Each request is paired with the answer that equals it. Only null id, date or
                // source fields in the answer are filled from the request.
                int index = found.indexOf(request);
                if (index != -1) {
                    ConditionsProcedures answer = found.get(index);
                    if (answer.getId() == null) answer.setId(request.getId());
                    if (answer.getDate() == null) answer.setDate(request.getDate());
                    if (answer.getSource() == null) answer.setSource(request.getSource());
                }
            }
            merge(found);
            // The saved failed request is cleared and the timestamp advanced only after merge has
            // persisted without throwing.
            api.getSharedPreferencesUtils().removeFailedConditionsProcedures();
            api.getSharedPreferencesUtils().setMyLastConditionUpdate(DateTime.now());
            return null;
        } catch (ApiException e) {
            api.trace(TAG, "getConditionsOrProceduresFor: " + e.getMessage());
            return new ApiError(e.getHttpStatusCode(), e.getMessage());
        } catch (Exception e) {
            api.trace(TAG, "getConditionsOrProceduresFor: " + e.getMessage());
            return new BaseApi().handleFailure(e);
        }
    }

    private void merge(List<ConditionsProcedures> answers) throws Exception {
        if (answers == null) return;
        // Works on a copy of the DataManager's list and sets the copy back. For example, answers
        // [A', C] against [A, B] give [A', B, C], with A' replacing A at its index.
        List<ConditionsProcedures> list = new ArrayList<>(api.getDataManager().getConditionsProcedures());
        for (ConditionsProcedures answer : answers) {
            int index = list.indexOf(answer);
            if (index == -1) list.add(answer);
            else list.set(index, answer);
        }
        api.getDataManager().setConditionsProcedures(list);
        // The whole merged list is re-encrypted and stored, not only the changed entries.
        saveConditionsProcedures(api.getGson().toJson(list, conditionsProceduresListType()));
    }

    /**
     * Looks up the codes of the conditions downloaded from a source.
     */
    public ApiError updateConditions(CareService careService, List<Condition> conditions) {
        // Conditions without a code are left out. Each other one becomes a request with its hash
        // as id, its billing-period start (or null) as date, and its standard's system name.
        List<ConditionsProcedures> lookups = new ArrayList<>();
        for (Condition condition : conditions) {
            if (condition.getCode() == null) continue;
            String date = condition.getBillablePeriod() != null ? condition.getBillablePeriod().start : null;
            lookups.add(new ConditionsProcedures(condition.getHash(), date, condition.getCode(),
                    systemName(condition.getStandard()), condition.getSource()));
        }
        // When no condition has a code, the list is empty and null comes back without a network
        // call.
        return getConditionsOrProceduresFor(careService, lookups);
    }

    /**
     * Maps a coding standard to the system name used in lookup requests and dedup keys. Null and
     * use_text both give "text", and any constant not listed gives its enum name.
     */
    static String systemName(Api.Standard standard) {
        if (standard == null) return "text";
        switch (standard) {
            case icd10:
                return "icd-10-cm";
            case icd9:
                return "icd-9-cm";
            case snomed:
                return "snomed";
            case use_text:
                return "text";
            default:
                return standard.name();
        }
    }

    /**
     * Encrypts and keeps the given JSON list of ConditionsProcedures for the profile.
     */
    public void saveConditionsProcedures(String json) throws Exception {
        // DataStore encrypts the JSON with the Api's encrypter and Base64-encodes it before it
        // reaches preferences.
        api.getSharedPreferencesUtils().storeJson(KEY_CONDITIONS_PROCEDURES, DataStore.encryptAndEncodeBase64(api.getAesEncrypter(), json));
    }

    /**
     * The stored list (second), or the error that kept it from being read (first).
     */
    public Pair<ApiError, List<ConditionsProcedures>> getConditionsProcedures() {
        String stored = api.getSharedPreferencesUtils().getJson(KEY_CONDITIONS_PROCEDURES);
        // Nothing stored yet is not an error: the pair is (null, empty list).
        if (stored == null) return new Pair<>(null, new ArrayList<ConditionsProcedures>());
        try {
            List<ConditionsProcedures> list = api.getGson().fromJson(DataStore.decodeBase64AndDecrypt(api.getAesEncrypter(), stored), conditionsProceduresListType());
            return new Pair<>(null, list);
        } catch (Exception e) {
            // A decrypt or parse failure gives the error with a null list, so callers must check
            // first before reading second.
            return new Pair<>(new BaseApi().handleFailure(e), null);
        }
    }

    public void searchConditions(String query, Api.SimpleHttpListener listener) {
        HashMap<String, String> params = new HashMap<>();
        // The query goes out as the q parameter, and the result reaches listener instead of being
        // returned.
        params.put("q", query);
        new GetAsyncTask().httpsGetAsync(new Get(api), BuildConfig.IBBAPI_BASE_URL + "/conditions/search", api.valdanixHeaders(), params, listener);
    }

    /**
     * Looks up again, at the service, every code of the profile that changed since the last
     * update. Runs on the caller's thread.
     */
    public ApiError checkConditionUpdate() {
        List<ConditionsProcedures> current = api.getDataManager().getConditionsProcedures();
        // With no local entries there is nothing to refresh, so no request is sent.
        if (current == null || current.isEmpty()) return null;
        try {
            HashMap<String, String> params = new HashMap<>();
            // since is the time stamped by the last successful lookup or update, in DateTime's ISO
            // string form.
            params.put("since", api.getSharedPreferencesUtils().getMyLastConditionUpdate().toString());
            Pair<Integer, String> result = new Get(api).execute(BuildConfig.IBBAPI_BASE_URL + "/conditions/updates", api.valdanixHeaders(), params);
            if (result.first == null || result.first != 200) {
                return new ApiError(result.first == null ? ApiError.UNKNOWN : result.first, result.second);
            }
            List<ConditionsProcedures> updates = api.getGson().fromJson(result.second, conditionsProceduresListType());
            List<ConditionsProcedures> changed = new ArrayList<>();
            if (updates != null) {
                for (ConditionsProcedures update : updates) {
                    // Updates for codes this profile does not hold are dropped. Kept ones take the
                    // local id, date and source before merge replaces the local entry.
                    int index = current.indexOf(update);
                    if (index == -1) continue;
                    ConditionsProcedures mine = current.get(index);
                    update.setId(mine.getId());
                    update.setDate(mine.getDate());
                    update.setSource(mine.getSource());
                    changed.add(update);
                }
            }
            merge(changed);
            // The stamp advances even when nothing matched, so the next check asks only for later
            // changes.
            api.getSharedPreferencesUtils().setMyLastConditionUpdate(DateTime.now());
            return null;
        } catch (ApiException e) {
            return new ApiError(e.getHttpStatusCode(), e.getMessage());
        } catch (Exception e) {
            return new BaseApi().handleFailure(e);
        }
    }

    /* ---------------- deduplication ---------------- */

    private static String key(Condition condition) {
        // With a code, the key is the system name plus the code with dots removed, trimmed and
        // upper-cased: an icd10 " e11.9 " becomes "icd-10-cm:E119", the same as "E119". Without a
        // code, the key is "name:" plus the trimmed lower-cased name, or the hash when there is no
        // name.
        String code = condition.getCode();
        if (code == null || code.trim().isEmpty()) {
            String name = condition.getName();
            return "name:" + (name == null ? condition.getHash() : name.trim().toLowerCase(Locale.US));
        }
        return systemName(condition.getStandard()) + ":" + code.replace(".", "").trim().toUpperCase(Locale.US);
    }

    private static String date(Condition condition) {
        // Returns the billing-period start, or "" when absent. Dates are later compared as text,
        // so "" sorts below any non-empty date.
        return condition.getBillablePeriod() != null && condition.getBillablePeriod().start != null ? condition.getBillablePeriod().start : "";
    }

    /**
     * Groups the profile's conditions that carry the same code (or, without a code, the same
     * name); the latest of each group is kept with the others as its duplicates. The result is
     * set on the DataManager and stored encrypted. Returns null when done.
     */
    public ApiError deduplicateConditions() {
        try {
            // LinkedHashMap keeps groups in the order their first condition was seen, and that
            // order carries into the stored result.
            Map<String, List<Condition>> groups = new LinkedHashMap<>();
            for (Condition condition : api.getConditions()) {
                // Conditions without a hash or type join no group, which also keeps entry() from
                // getting a null type.
                if (condition.getHash() == null || condition.getType() == null) continue;
                String k = key(condition);
                List<Condition> group = groups.get(k);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(k, group);
                }
                group.add(condition);
            }
            JsonArray array = new JsonArray();
            for (List<Condition> group : groups.values()) {
                Condition kept = group.get(0);
                for (Condition c : group) {
                    // The latest date wins by string comparison; for example "2021-03-01" beats
                    // "2020-12-31". Because the test is strictly greater, a tie keeps the earlier
                    // member.
                    if (date(c).compareTo(date(kept)) > 0) kept = c;
                }
                JsonObject obj = entry(kept.getHash(), date(kept), kept.getType());
                JsonArray duplicates = new JsonArray();
                for (Condition c : group) {
                    // Compared by identity, so every other member of the group becomes a
                    // duplicate, even one with the same date.
                    if (c != kept) duplicates.add(entry(c.getHash(), date(c), c.getType()));
                }
                obj.add("duplicates", duplicates);
                array.add(obj);
            }
            // Gson builds the DeduplicatedCondition list from the JSON tree assembled above.
            List<DeduplicatedCondition> result = api.getGson().fromJson(array, new TypeToken<List<DeduplicatedCondition>>() {}.getType());
            api.getDataManager().setDeduplicatedConditions(result);
            // Memory is updated before the encrypted save. If the save throws, the catch still
            // records the failure while the in-memory list stays set.
            saveEncryptedDeduplicatedConditions(result);
            return null;
        } catch (Exception e) {
            Log.d(TAG, "deduplicateConditions: " + e.getMessage());
            api.getSharedPreferencesUtils().deduplicaitonFailed();
            return new BaseApi().handleFailure(e);
        }
    }

    /**
     * A null date is written as "", the same value used for a missing billing period; type must
     * not be null.
     */
    static JsonObject entry(String hash, String date, Api.ModelType type) {
        JsonObject obj = new JsonObject();
        obj.addProperty("hash", hash);
        obj.addProperty("date", date == null ? "" : date);
        obj.addProperty("type", type.name());
        return obj;
    }

    /**
     * Stored in the shape DeduplicatedConditionSerializer reads back.
     */
    public void saveEncryptedDeduplicatedConditions(List<DeduplicatedCondition> conditions) throws Exception {
        // Rebuilds, from the model objects, the same hash, date, type and duplicates shape that
        // deduplicateConditions writes. A null list saves an empty array, and null entries are
        // skipped.
        JsonArray array = new JsonArray();
        if (conditions != null) {
            for (DeduplicatedCondition condition : conditions) {
                if (condition == null) continue;
                String start = condition.getBillablePeriod() != null ? condition.getBillablePeriod().start : "";
                JsonObject obj = entry(condition.getHash(), start, condition.getType());
                JsonArray duplicates = new JsonArray();
                if (condition.getDuplicates() != null) {
                    for (DeduplicatedCondition dup : condition.getDuplicates()) {
                        duplicates.add(entry(dup.getHash(), dup.getBillablePeriod() != null ? dup.getBillablePeriod().start : "", dup.getType()));
                    }
                }
                obj.add("duplicates", duplicates);
                array.add(obj);
            }
        }
        // The array is encrypted and Base64-encoded before it goes to preferences.
        api.getSharedPreferencesUtils().saveEncryptedDeduplicatedConditions(DataStore.encryptAndEncodeBase64(api.getAesEncrypter(), array.toString()));
    }

    public Pair<ApiError, List<DeduplicatedCondition>> getDeduplicatedConditions() {
        // Read under the literal key encrypted_deduplicated_conditions. A missing value gives
        // (null, empty list); a failed decrypt or parse gives the error with a null list.
        String stored = api.getSharedPreferencesUtils().getJson("encrypted_deduplicated_conditions");
        if (stored == null) return new Pair<>(null, new ArrayList<DeduplicatedCondition>());
        try {
            List<DeduplicatedCondition> list = api.getGson().fromJson(DataStore.decodeBase64AndDecrypt(api.getAesEncrypter(), stored),
                    new TypeToken<List<DeduplicatedCondition>>() {}.getType());
            return new Pair<>(null, list);
        } catch (Exception e) {
            return new Pair<>(new BaseApi().handleFailure(e), null);
        }
    }
}
