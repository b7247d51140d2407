/*
 * Stores per-user logs, traces, provider lists and encrypted sign-in data in one SharedPreferences
 * store, naming most entries as the user id plus a fixed suffix. Logs, traces and providers are
 * Gson JSON arrays that are read, changed in memory and rewritten whole on each store. Auth
 * objects become Gson JSON, then UTF-8 bytes, then are encrypted and turned into URL-safe,
 * unwrapped Base64 text before saving. Reads undo these steps in reverse and return null when the
 * encrypter or the entry is missing. The encryption key and GUID are global entries with no user
 * prefix, and every write uses commit, so it finishes before the method returns.
 */
package com.valdanix.ibb.api

import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.valdanix.android.hxservices.public_models.hp.HpAuth
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth
import com.valdanix.ibb.AESEncrypter
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.database.NpiProvider
import com.valdanix.ibb.models.IBBLog
import com.valdanix.ibb.models.IBBTrace
import org.joda.time.DateTime
import java.lang.reflect.Type
import java.util.Collections

/**
 * The injected Gson handles logs, traces, providers and the fixed-type auth entries, while the
 * generic getAuth and storeAuth build their own Gson instances.
 */
class SharedPreferencesUtilsKeys(private val gson: Gson, private val sharedPreferences: SharedPreferences) {
    private var mGuid: String? = null

    /**
     * Returns an empty list when the user has no stored logs; otherwise the list keeps the order
     * storeLog left it in.
     */
    fun getLogs(userid: String): List<IBBLog> {
        val json = sharedPreferences.getString(userid + "_key_logs", null) ?: return ArrayList()
        val type = object : TypeToken<ArrayList<IBBLog>>() {}.type
        return gson.fromJson(json, type)
    }

    fun getTraces(userid: String): List<IBBTrace> {
        val json = sharedPreferences.getString(userid + "_key_trace", null) ?: return ArrayList()
        val type = object : TypeToken<ArrayList<IBBTrace>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Removes only the trace entries; the _key_trace_status flag is left alone, so active tracing
     * stays active.
     */
    fun clearTracing(userid: String) {
        val editor = sharedPreferences.edit()
        editor.remove(userid + "_key_trace")
        editor.commit()
    }

    /**
     * A null user id returns false without reading preferences, and a user with no flag also reads
     * as false.
     */
    fun isTracingActive(userid: String?): Boolean {
        return if (userid == null) false else sharedPreferences.getBoolean(userid + "_key_trace_status", false)
    }

    fun setTracingActive(userid: String) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(userid + "_key_trace_status", true)
        editor.commit()
    }

    /**
     * Merges incoming providers into the stored list by NpiProvider equality: distinct drops
     * repeats in the input, and each remaining provider is appended only if it is not already
     * stored. Stored entries keep their positions, so stored [A, B] plus incoming [B, C, C] gives
     * [A, B, C].
     */
    fun saveNpiJson(userid: String, json: String?) {
        val type = object : TypeToken<List<NpiProvider?>?>() {}.getType()
        val providers: List<NpiProvider> = gson.fromJson<List<NpiProvider>>(json, type)
        val distinctProviders: List<NpiProvider> = providers.distinct()
        val npiJson = sharedPreferences.getString(userid + "_key_npi_providers_json", null)
        val finalList: MutableList<NpiProvider> = ArrayList()
        if (npiJson != null) {
            val currentList: MutableList<NpiProvider> = gson.fromJson(npiJson, type)
            for (provider: NpiProvider in distinctProviders) {

                //Do we have this provider already?
                if (!currentList.contains(provider)) {
                    currentList.add(provider)
                }
            }
            finalList.addAll(currentList)
        } else {
            finalList.addAll(distinctProviders)
        }
        val revisedNpiJson = gson.toJson(finalList, type)
        val editor = sharedPreferences.edit()
        editor.putString(userid + "_key_npi_providers_json", revisedNpiJson)
        editor.commit()
    }

    fun getNpiJson(userid: String): List<NpiProvider> {
        val providersNpiJson = sharedPreferences.getString(userid + "_key_npi_providers_json", null) ?: return ArrayList()
        val type = object : TypeToken<List<NpiProvider>>() {}.type
        return gson.fromJson(providersNpiJson, type)
    }

    fun setTracingInActive(userid: String) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(userid + "_key_trace_status", false)
        editor.commit()
    }

    /**
     * Puts the new log at the front of the list. If more than 100 logs are already stored, the
     * list is first sorted by time, ascending, and its earliest entry is dropped. So 101 stored
     * logs become 100 before the new one is added, and a list that has reached 101 stays at 101.
     */
    fun storeLog(userid: String, log: IBBLog) {
        val jsonStringListOfLogs = sharedPreferences.getString(userid + "_key_logs", null)
        val type = object : TypeToken<ArrayList<IBBLog?>?>() {}.getType()
        if (jsonStringListOfLogs == null) {
            val logs: MutableList<IBBLog> = ArrayList()
            logs.add(log)
            val json = gson.toJson(logs, type)
            val editor = sharedPreferences.edit()
            editor.putString(userid + "_key_logs", json)
            editor.commit()
        } else {
            val logs = gson.fromJson<ArrayList<IBBLog>>(jsonStringListOfLogs, type)
            if (logs.size > 100) {
                Collections.sort(logs) { l1: IBBLog, l2: IBBLog -> l1.time.compareTo(l2.time) }
                logs.removeAt(0)
            }
            logs.add(0, log)
            val json = gson.toJson(logs, type)

            val editor = sharedPreferences.edit()
            editor.putString(userid + "_key_logs", json)
            editor.commit()
        }
    }

    /**
     * Uses the same prepend-and-trim scheme as storeLog with a limit of 1000: 1001 stored traces
     * lose the earliest one by time, then gain the new one.
     */
    fun storeTrace(userid: String, trace: IBBTrace) {
        val jsonStringListOfTraces = sharedPreferences.getString(userid + "_key_trace", null)
        val type = object : TypeToken<ArrayList<IBBTrace?>?>() {}.getType()
        if (jsonStringListOfTraces == null) {
            val traces: MutableList<IBBTrace> = ArrayList()
            traces.add(trace)
            val json = gson.toJson(traces, type)
            val editor = sharedPreferences.edit()
            editor.putString(userid + "_key_trace", json)
            editor.commit()
        } else {
            val traces = gson.fromJson<ArrayList<IBBTrace>>(jsonStringListOfTraces, type)
            if (traces.size > 1000) {
                Collections.sort(traces) { l1: IBBTrace, l2: IBBTrace -> l1.time.compareTo(l2.time) }
                traces.removeAt(0)
            }
            traces.add(0, trace)
            val json = gson.toJson(traces, type)
            val editor = sharedPreferences.edit()
            editor.putString(userid + "_key_trace", json)
            editor.commit()
        }
    }

    /**
     * Reverses storeVaAuthInfo. It Base64-decodes with the same URL-safe, no-wrap flags, decrypts
     * to a JSON string and maps that to VaAuthInfo.
     */
    fun getStoredVaAuth(userid: String, encrypter: AESEncrypter?): VaAuthInfo? {
        if (encrypter == null) return null
        val encodedPayload = sharedPreferences.getString(userid + "_va_auth_info", null) ?: return null
        val decodedPayload = Base64.decode(encodedPayload, Base64.URL_SAFE or Base64.NO_WRAP)
        val json = encrypter.decryptAsString(decodedPayload)
        return gson.fromJson(json, VaAuthInfo::class.java)
    }

    fun removeVaAuth(userid: String) {
        val editor = sharedPreferences.edit()
        editor.remove(userid + "_va_auth_info")
        editor.commit()
    }

    fun storeVaAuthInfo(userid: String, encrypter: AESEncrypter, authInfo: VaAuthInfo?) {
        val payload = gson.toJson(authInfo).toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypter.encrypt(payload)
        saveAuth(userid + "_va_auth_info", encrypted)
    }

    /**
     * Used by every store method. The key is written exactly as given, so callers must include the
     * user id prefix, and the Base64 flags must match the ones every reader decodes with.
     */
    fun saveAuth(key: String?, auth: ByteArray?) {
        val encodedPayload = Base64.encodeToString(auth, Base64.URL_SAFE or Base64.NO_WRAP)
        val prefs = sharedPreferences.edit()
        prefs.putString(key, encodedPayload)
        prefs.commit()
    }

    fun removeMedicareAuth(userid: String) {
        val editor = sharedPreferences.edit()
        editor.remove(userid + "_cms_auth_info")
        editor.commit()
    }

    fun getStoredMedicareAuth(userid: String, encrypter: AESEncrypter?): MedicareAuth? {
        if (encrypter == null) return null
        val encodedPayload = sharedPreferences.getString(userid + "_cms_auth_info", null) ?: return null
        val decodedPayload = Base64.decode(encodedPayload, Base64.URL_SAFE or Base64.NO_WRAP)
        val json = encrypter.decryptAsString(decodedPayload)
        return gson.fromJson(json, MedicareAuth::class.java)
    }

    /**
     * Before encrypting, sets an absolute expiry: the current epoch millis plus expires_in seconds
     * times 1000. For example, an expires_in of 3600 sets expires_at 3,600,000 ms from now. The
     * non-null assertion throws if expires_in is null.
     */
    fun storeMedicareAuth(userid: String, encrypter: AESEncrypter, auth: MedicareAuth) {
        val timestamp = DateTime.now().millis
        auth.expires_at = timestamp + auth.expires_in!! * 1000
        val payload = gson.toJson(auth).toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypter.encrypt(payload)
        saveAuth(userid + "_cms_auth_info", encrypted)
    }

    fun storeHumanaAuth(userid: String, encrypter: AESEncrypter, auth: HumanaAuth) {
        val timestamp = DateTime.now().millis
        // The absolute time, now in millis plus the seconds converted to millis, replaces
        // expires_in itself, so the stored expires_in holds epoch millis rather than a duration.
        auth.expires_in = timestamp + auth.expires_in!! * 1000
        val payload = gson.toJson(auth).toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypter.encrypt(payload)
        saveAuth(userid + "_humana_auth_info", encrypted)
    }

    fun storeHpAuth(userid: String, encrypter: AESEncrypter, auth: HpAuth) {
        val timestamp = DateTime.now().millis
        auth.expires_at = timestamp + auth.expires_in!! * 1000
        val payload = gson.toJson(auth).toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypter.encrypt(payload)
        saveAuth(userid + "_hp_auth_info", encrypted)
    }

    /**
     * The entry key is the user id, an underscore and key, so key "cms_auth_info" reads the entry
     * storeMedicareAuth writes. Gson deserializes to clazz, and the caller casts the returned Any
     * to that type.
     */
    fun getAuth(key: String, userid: String, encrypter: AESEncrypter?, clazz: Type): Any? {
        if (encrypter == null) return null
        val encodedPayload = sharedPreferences.getString(userid + "_" + key, null) ?: return null
        val decodedPayload = Base64.decode(encodedPayload, Base64.URL_SAFE or Base64.NO_WRAP)
        val json = encrypter.decryptAsString(decodedPayload)
        return GsonBuilder().create().fromJson<Any>(json, clazz)
    }

    /**
     * clazz controls how Gson serializes auth and should match the type later passed to getAuth
     * for the same key.
     */
    fun storeAuth(auth: Any?, key: String, userid: String, encrypter: AESEncrypter, clazz: Type) {
        val payload = Gson().toJson(auth, clazz).toString().toByteArray(Charsets.UTF_8)
        val encrypted = encrypter.encrypt(payload)
        saveAuth(userid + "_" + key, encrypted)
    }

    fun removeAuth(userid: String, key: String) {
        val editor = sharedPreferences.edit()
        editor.remove(userid + "_" + key)
        editor.commit()
    }

    /**
     * Reads the key with no user prefix and returns the Base64-decoded bytes still encrypted,
     * leaving decryption to the caller.
     */
    @Deprecated("")
    fun getAuth(key: String?): ByteArray {
        val json = sharedPreferences.getString(key, null)
        return Base64.decode(json, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * A global entry shared by all users; it is null until saveEncryptionKey has run.
     */
    val encryptionKey: String?
        get() = sharedPreferences.getString(KEY_ENCRYPTION_KEY, null)

    fun saveEncryptionKey(thirtyTwoKey: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_ENCRYPTION_KEY, thirtyTwoKey)
        editor.commit()
    }

    /**
     * A global entry that reads null once removeUuid has cleared it.
     */
    val uuid: String?
        get() = sharedPreferences.getString(KEY_GUID, null)

    fun saveUuid(uuid: String?) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_GUID, uuid)
        editor.commit()
    }

    fun removeUuid() {
        val editor = sharedPreferences.edit()
        editor.remove(KEY_GUID)
        editor.commit()
    }

    companion object {
        private const val TAG = "SharedPreferencesUtilsKeys"
        private const val KEY_ENCRYPTION_KEY = "encryption_key"
        private const val KEY_GUID = "valdanix_guid"
    }
}
