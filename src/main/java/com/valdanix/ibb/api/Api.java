/*
 * Builds and hands out the pieces the rest of the app shares: two Gson setups, wrappers over the
 * users and keys preferences, an AES encrypter keyed by a per-install random key, the data
 * manager, and provider clients that are created on first request. The current profile id set
 * through setUserId is shared state that later calls read: trace storage, the NPI lists, record
 * counts, health data, profile deletion and the my_records folder all depend on it, so it must be
 * set before those calls. Record queries reach every source by calling a getter by name through
 * reflection on each source's records object, then keep the elements of the wanted class. Network
 * helpers build their headers from BuildConfig values. reAuth runs on a single-thread executor and
 * posts its result to the main looper, while updateNpiCodes and getMedicationForResource block the
 * calling thread.
 */
package com.valdanix.ibb.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.EventTrackingCallback;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.android.hxservices.public_models.common.HxHealthData;
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth;
import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.api.http_url_connect.Get;
import com.valdanix.ibb.api.http_url_connect.GetAsyncTask;
import com.valdanix.ibb.api.http_url_connect.Post;
import com.valdanix.ibb.api.humana.HumanaApi;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;
import com.valdanix.ibb.api.models.DeduplicatedConditionSerializer;
import com.valdanix.ibb.api.models.DeduplicatedMedicationSerializer;
import com.valdanix.ibb.api.models.DrugMetaData;
import com.valdanix.ibb.api.models.EarliestLatestRecordDate;
import com.valdanix.ibb.api.models.NpiRequest;
import com.valdanix.ibb.api.models.fhirdstu2.VaMedicationResource;
import com.valdanix.ibb.api.models.valdanix_services.CommonCondition;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.api.models.valdanix_services.Npi;
import com.valdanix.ibb.api.models.valdanix_services.NpiKey;
import com.valdanix.ibb.data_managers.DataManager;
import com.valdanix.ibb.database.DaoMaster;
import com.valdanix.ibb.database.MyOpenHelper;
import com.valdanix.ibb.database.NpiDaoHelper;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.AllergySerializer;
import com.valdanix.ibb.medicare.CommonConditionSerializer;
import com.valdanix.ibb.medicare.ConditionSerializer;
import com.valdanix.ibb.medicare.DrugSerializer;
import com.valdanix.ibb.medicare.ImmunizationSerializer;
import com.valdanix.ibb.medicare.MedicationSerializer;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Data;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.models.IBBTrace;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.Unprocessed;
import com.valdanix.ibb.models.UserProfiles;
import com.valdanix.ibb.my_records.MyRecord;
import com.valdanix.ibb.util.Medline;
import com.valdanix.ibb.util.ProfileUtils;
import com.valdanix.ibb.util.Utils;
import com.valdanix.ibb.api.models.HxProcedure;

import java.io.File;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The app's central object: one per process, created by the Application. It owns the preferences,
 * the per-install encrypter, the data managers, the app-side provider clients and the Valdanix
 * service clients, and holds the id of the current profile.
 */
public class Api implements EventTrackingCallback {

    private static final String TAG = "Api";
    /**
     * Names of the two preference files: users backs SharedPreferencesUtils (profile list, counts,
     * settings) and keys backs SharedPreferencesUtilsKeys (install key, traces, NPI lists, stored
     * auth).
     */
    private static final String USERS_PREFS = "users";
    private static final String KEYS_PREFS = "keys";
    /**
     * File name of the database that MyOpenHelper opens in npiDao.
     */
    private static final String NPI_DB_NAME = "npi-db";
    /**
     * Preference key under which reAuth stores the refreshed auth for the current profile.
     */
    private static final String KEY_MEDICARE_AUTH = "key_medicare_auth";

    /**
     * Parcels as its ordinal, so inserting or reordering constants changes what an earlier parcel
     * reads back; new constants belong at the end.
     */
    public enum ModelType implements Parcelable {
        MEDICARE,
        VA,
        TRICARE,
        VA_LIGHTHOUSE,
        EPIC,
        HUMANA,
        HEALTH_PARTNERS,
        CARE_SOURCE,
        UNITED_HEALTHCARE,
        SELF_ENTERED;

        public static final Creator<ModelType> CREATOR = new Creator<ModelType>() {
            @Override
            public ModelType createFromParcel(Parcel in) {
                // An ordinal outside the current range makes the array lookup throw instead of
                // returning a value.
                return ModelType.values()[in.readInt()];
            }

            @Override
            public ModelType[] newArray(int size) {
                return new ModelType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }
    }

    /**
     * The code system of a record's code; getMedlineUrl uses it to pick a search by text or a
     * search by code. It is parcelled by ordinal in the same way as ModelType.
     */
    public enum Standard implements Parcelable {
        ndc,
        ndc_trunc,
        rxnorm,
        icd9,
        icd10,
        snomed,
        cvx,
        acode,
        hx,
        text,
        use_text;

        public static final Creator<Standard> CREATOR = new Creator<Standard>() {
            @Override
            public Standard createFromParcel(Parcel in) {
                // Same ordinal round trip as ModelType, so the constant order here is part of the
                // parcel format.
                return Standard.values()[in.readInt()];
            }

            @Override
            public Standard[] newArray(int size) {
                return new Standard[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }
    }

    /**
     * The failure callback comes from BaseListener; reAuth calls it with an ApiError.
     */
    public interface SimpleListener extends BaseListener {
        void onSuccess();
    }

    public interface SimpleHttpListener extends BaseListener {
        void onSuccess(Pair<Integer, String> response);
    }

    public interface UrlListener extends BaseListener {
        void onSuccess(String url, String title);
    }

    public interface ProfileUpdatedListener extends BaseListener {
        void onSuccess(String userId);
    }

    public interface SimpleProfilesListener extends BaseListener {
        void onSuccess(UserProfiles userProfiles);
    }

    private final Context appContext;
    private final File filesDir;
    private final Gson gson;
    /**
     * A narrower Gson with only the Drug and CommonCondition adapters and no complex map keys, for
     * payloads that need no record or understood-list handling.
     */
    private final Gson valdanixGson;
    private final SharedPreferences usersSharedPrefs;
    private final SharedPreferencesUtils sharedPreferencesUtils;
    private final SharedPreferencesUtilsKeys sharedPreferencesUtilsKeys;
    /**
     * Keyed by the bytes of installKey; getProfiles, saveEncryptedProfileIds and reAuth's
     * storeAuth all use it, so changing the key leaves earlier ciphertext unreadable.
     */
    private final AESEncrypter aesEncrypter;
    private final DataManager dataManager;
    private final NetworkUtils networkUtils;
    private final Utils utils;
    private final ProfileUtils profileUtils;
    private final ConditionsApi conditionsApi;
    private final DrugApi drugApi;
    /**
     * One worker thread, so overlapping reAuth calls run one after another in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until the matching synchronized getter first creates it; each getter passes this Api to
     * the client.
     */
    private MedicareApi medicareApi;
    private VaLighthouseApi vaLighthouseApi;
    private HpApi hpApi;
    private CareSourceApi careSourceApi;
    private HumanaApi humanaApi;
    private NpiDaoHelper npiDaoHelper;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Null until setUserId is called. While it is null, trace stores nothing, getNpiProviders
     * returns an empty list and addNpiProviders skips the per-profile save.
     */
    private String userid;
    private String labReportTemplate;
    /**
     * Starts at the debug build flag and only controls the logcat half of trace.
     */
    private boolean verbose = BuildConfig.DEBUG;
    private boolean mock = false;
    /**
     * Never null: the setter swaps a null argument for an empty map.
     */
    private Map<String, CareService> sourceIdCareServicesMap = new HashMap<>();

    public Api(Context context) {
        // Falls back to the given context when it reports no application context.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        filesDir = appContext.getFilesDir();

        // Handed to each custom serializer. It has only the Expose filter and none of the adapters
        // registered below.
        Gson plain = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                // the understood lists are maps keyed by BaseDrug / ConditionKey objects
                .enableComplexMapKeySerialization()
                .registerTypeAdapter(Allergy.class, new AllergySerializer(plain))
                .registerTypeAdapter(Condition.class, new ConditionSerializer(plain))
                .registerTypeAdapter(Medication.class, new MedicationSerializer(plain))
                .registerTypeAdapter(Immunization.class, new ImmunizationSerializer(plain))
                .registerTypeAdapter(Drug.class, new DrugSerializer(plain))
                .registerTypeAdapter(CommonCondition.class, new CommonConditionSerializer(plain))
                .registerTypeAdapter(DeduplicatedCondition.class, new DeduplicatedConditionSerializer())
                .registerTypeAdapter(DeduplicatedMedication.class, new DeduplicatedMedicationSerializer())
                .create();
        // Shares only the Drug and CommonCondition serializers with gson, so it writes those two
        // types the same way.
        valdanixGson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Drug.class, new DrugSerializer(plain))
                .registerTypeAdapter(CommonCondition.class, new CommonConditionSerializer(plain))
                .create();

        usersSharedPrefs = appContext.getSharedPreferences(USERS_PREFS, Context.MODE_PRIVATE);
        sharedPreferencesUtils = new SharedPreferencesUtils(gson, usersSharedPrefs);
        // The keys preferences use a default Gson without the Expose filter, so every field of
        // what they store is serialized.
        sharedPreferencesUtilsKeys = new SharedPreferencesUtilsKeys(new Gson(), appContext.getSharedPreferences(KEYS_PREFS, Context.MODE_PRIVATE));
        // Must come after both preference wrappers exist, because installKey reads the key from
        // one and the creation date from the other. The key is 32 ASCII letters and digits, so
        // getBytes yields 32 bytes.
        aesEncrypter = new AESEncrypter(installKey().getBytes());

        dataManager = new DataManager(gson, filesDir, sharedPreferencesUtils);
        networkUtils = new NetworkUtils(appContext);
        utils = new Utils();
        profileUtils = new ProfileUtils(this);
        conditionsApi = new ConditionsApi(this);
        drugApi = new DrugApi(this);
    }

    /**
     * The 32-character key of this install: made once from a secure random source and kept
     * through SharedPreferencesUtilsKeys, with its creation date recorded the first time.
     */
    private String installKey() {
        String key = sharedPreferencesUtilsKeys.getEncryptionKey();
        // A missing key, or a stored one of any length other than 32, is replaced by a new one and
        // saved, and the encrypter is then built from the new key.
        if (key == null || key.length() != 32) {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                // Each of the 32 characters is drawn uniformly from the 62 symbols of the
                // alphabet.
                sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            key = sb.toString();
            sharedPreferencesUtilsKeys.saveEncryptionKey(key);
        }
        // The date is written only when none is stored, so it is kept even when the branch above
        // makes a new key.
        if (!sharedPreferencesUtils.hasEncryptionKeyCreateDate()) {
            sharedPreferencesUtils.setOriginalEncryptionKeyCreationDate(DateTime.now().getMillis());
        }
        return key;
    }

    /* ---------------- tracing ---------------- */

    public void trace(String tag, String msg) {
        // Logcat output depends only on verbose. Storing depends on a selected profile that has
        // tracing switched on, and a null message is stored as an empty string.
        if (verbose) Log.d(tag, msg);
        if (userid != null && sharedPreferencesUtilsKeys.isTracingActive(userid)) {
            sharedPreferencesUtilsKeys.storeTrace(userid, new IBBTrace(tag, DateTime.now().getMillis(), msg == null ? "" : msg));
        }
    }

    @Override
    public void onEvent(String origin, String trace) {
        // Tracking events from the services library take the same path as app traces, with the
        // origin as the tag.
        trace(origin, trace);
    }

    /* ---------------- accessors ---------------- */

    public Context getAppContext() {
        return appContext;
    }

    public File getFilesDir() {
        return filesDir;
    }

    public Gson getGson() {
        return gson;
    }

    public Gson getValdanixGson() {
        return valdanixGson;
    }

    public SharedPreferences getUsersSharedPrefs() {
        return usersSharedPrefs;
    }

    public SharedPreferencesUtils getSharedPreferencesUtils() {
        return sharedPreferencesUtils;
    }

    public SharedPreferencesUtilsKeys getSharedPreferencesUtilsKeys() {
        return sharedPreferencesUtilsKeys;
    }

    public AESEncrypter getAesEncrypter() {
        return aesEncrypter;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public NetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    public Utils getUtils() {
        return utils;
    }

    /**
     * Returns the same Utils instance as getUtils.
     */
    public Utils getUtil() {
        return utils;
    }

    public ConditionsApi getConditionsApi() {
        return conditionsApi;
    }

    public DrugApi getDrugApi() {
        return drugApi;
    }

    /**
     * Synchronized so that two threads asking first at the same time still get a single instance.
     */
    public synchronized MedicareApi getMedicareApi() {
        if (medicareApi == null) medicareApi = new MedicareApi(this);
        return medicareApi;
    }

    public synchronized VaLighthouseApi getVaLighthouseApi() {
        if (vaLighthouseApi == null) vaLighthouseApi = new VaLighthouseApi(this);
        return vaLighthouseApi;
    }

    public synchronized HpApi getHpApi() {
        if (hpApi == null) hpApi = new HpApi(this);
        return hpApi;
    }

    public synchronized CareSourceApi getCareSourceApi() {
        if (careSourceApi == null) careSourceApi = new CareSourceApi(this);
        return careSourceApi;
    }

    public synchronized HumanaApi getHumanaApi() {
        if (humanaApi == null) humanaApi = new HumanaApi(this);
        return humanaApi;
    }

    /**
     * The analytics instance is fetched with the application context on first use and then reused.
     */
    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
        return firebaseAnalytics;
    }

    public String getUserid() {
        return userid;
    }

    /**
     * Returns the same field as getUserid.
     */
    public String getUserId() {
        return userid;
    }

    /**
     * Switches the current profile: per-user preference keys take the new prefix and the
     * in-memory records of the previous profile are dropped.
     */
    public void setUserId(String userid) {
        // TextUtils.equals treats two nulls as equal, so selecting the same id again keeps the
        // in-memory data, while every manager below still receives the id on each call.
        boolean changed = !TextUtils.equals(this.userid, userid);
        this.userid = userid;
        sharedPreferencesUtils.setUserid(userid);
        if (changed) dataManager.resetData();
        // Each source manager reads and writes filesDir/<userid>/my_records/.
        dataManager.getMedicareManager().setUserId(userid);
        dataManager.getHumanaDataManager().setUserId(userid);
        dataManager.getHumanaManager().setUserId(userid);
        dataManager.getHpDataManager().setUserId(userid);
        dataManager.getEpicManager().setUserId(userid);
        dataManager.getCareSourceDataManager().setUserId(userid);
        dataManager.getHealthPartnersDataManager().setUserId(userid);
        dataManager.getUnitedHealthcareDataManager().setUserId(userid);
        dataManager.getVaLighthouseDataManager().setUserId(userid);
        dataManager.getVaDataManager().setUserId(userid);
        dataManager.getTricareDataManager().setUserId(userid);
        dataManager.getSelfEnteredManager().setUserId(userid);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public Map<String, CareService> getSourceIdCareServicesMap() {
        return sourceIdCareServicesMap;
    }

    public void setSourceIdCareServicesMap(Map<String, CareService> sourceIdCareServicesMap) {
        this.sourceIdCareServicesMap = sourceIdCareServicesMap != null ? sourceIdCareServicesMap : new HashMap<String, CareService>();
    }

    /**
     * The summary's date window in months, as the list filters read it; All reaches back to year 0.
     */
    public int getGlobaSortValue() {
        // SixMonths and TwelveMonths map to constants, and every other sort type, All included,
        // falls to the default.
        switch (sharedPreferencesUtils.getGlobalSortType()) {
            case SixMonths:
                return com.valdanix.ibb.util.Constants.GLOBAL_FILTER_SIX_MONTHS;
            case TwelveMonths:
                return com.valdanix.ibb.util.Constants.GLOBAL_FILTER_TWELVE_MONTHS;
            default:
                // For a current year Y the window is Y*12 months, so the filter's cutoff lands at
                // year zero and nothing is filtered out.
                return DateTime.now().getYear() * 12;
        }
    }

    /**
     * Scratch slots are kept in DataManager and only passed through here; resetAll clears all
     * three.
     */
    public Object getTempObject() {
        return dataManager.getTempObject();
    }

    public void setTempObject(Object tempObject) {
        dataManager.setTempObject(tempObject);
    }

    public Object getTempGraphObject() {
        return dataManager.getTempGraphObject();
    }

    public void setTempGraphObject(Object tempGraphObject) {
        dataManager.setTempGraphObject(tempGraphObject);
    }

    public Object getTempAllPanelObservationsObject() {
        return dataManager.getTempAllPanelObservationsObject();
    }

    public void setTempAllPanelObservationsObject(Object tempAllPanelObservationsObject) {
        dataManager.setTempAllPanelObservationsObject(tempAllPanelObservationsObject);
    }

    public boolean isMock() {
        return mock;
    }

    /**
     * Only sets the flag; isMock is how other code reads it.
     */
    public void setMock() {
        mock = true;
    }

    public void resetMock() {
        mock = false;
    }

    /**
     * Drops everything held in memory for the current profile; stored files stay.
     */
    public void resetAll() {
        // After resetData, each cached derived list, understood list and scratch slot is set to
        // null on its own, so none of them keeps a reference to the previous profile's data.
        dataManager.resetData();
        dataManager.setHxHealthData(null);
        dataManager.setDrugs(null);
        dataManager.setDrugList(null);
        dataManager.setDeduplicatedMedications(null);
        dataManager.setDeduplicatedConditions(null);
        dataManager.setConditionsProcedures(null);
        dataManager.setCommonConditionHasBeenUnderstood(null);
        dataManager.setHasWarningBeenUnderstood(null);
        dataManager.setHasInteractionBeenUnderstood(null);
        dataManager.setTempObject(null);
        dataManager.setTempGraphObject(null);
        dataManager.setTempAllPanelObservationsObject(null);
    }

    /* ---------------- profiles ---------------- */

    /**
     * The list of profile ids, stored encrypted and Base64-encoded in the users preferences.
     */
    public UserProfiles getProfiles() throws Exception {
        // Nothing stored yet gives an empty profile list without decrypting. A decode or decrypt
        // failure throws to the caller.
        String encrypted = sharedPreferencesUtils.getEncryptedProfileNamesList();
        if (encrypted == null) {
            return new UserProfiles(new ArrayList<>());
        }
        String json = DataStore.decodeBase64AndDecrypt(aesEncrypter, encrypted);
        UserProfiles profiles = gson.fromJson(json, UserProfiles.class);
        // Stored JSON that parses to null also gives an empty list, so callers never get null.
        return profiles != null ? profiles : new UserProfiles(new ArrayList<>());
    }

    /**
     * The inverse of getProfiles: the whole list is serialized, encrypted, Base64-encoded and
     * written over the previous value.
     */
    public void saveEncryptedProfileIds(UserProfiles userProfiles) throws Exception {
        String json = gson.toJson(userProfiles, UserProfiles.class);
        sharedPreferencesUtils.saveEncryptedProfileNames(DataStore.encryptAndEncodeBase64(aesEncrypter, json));
    }

    public void saveProfile(String profile, SimpleListener listener) {
        profileUtils.saveProfileToStorage(profile, listener);
    }

    public void updateProfileTask(String newName, String oldName, ProfileUpdatedListener listener) {
        profileUtils.updateProfileAsyncTask(this, newName, oldName, listener);
    }

    public void deleteProfile(SimpleListener listener) {
        // Deletes the folder named after the current userid under filesDir, so a profile must be
        // selected first.
        profileUtils.deleteProfileTask(this, new File(filesDir, userid), listener);
    }

    /* ---------------- aggregated records ---------------- */

    private List<Object> allRecordLists(String what) {
        // Holds the records object of each of the eleven sources. Self-entered data comes from a
        // different wrapper getter than the rest.
        List<Object> records = new ArrayList<>();
        records.add(dataManager.getMedicareManager().getDataWrapper().getRecords());
        records.add(dataManager.getHpDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getHumanaManager().getDataWrapper().getRecords());
        records.add(dataManager.getEpicManager().getDataWrapper().getRecords());
        records.add(dataManager.getHealthPartnersDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getCareSourceDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getUnitedHealthcareDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getVaLighthouseDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getTricareDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getVaDataManager().getDataWrapper().getRecords());
        records.add(dataManager.getSelfEnteredManager().getSelfEnteredDataWrapper().getRecords());
        List<Object> items = new ArrayList<>();
        // Sources whose records object is null are skipped, and the output keeps source order,
        // then each list's own order.
        for (Object r : records) {
            if (r == null) continue;
            try {
                // getMethod finds public methods only and needs the exact name. A source whose
                // records class lacks the getter lands in the NoSuchMethodException branch and
                // adds nothing, and a getter that returns something other than a List is ignored.
                Object list = r.getClass().getMethod(what).invoke(r);
                if (list instanceof List) items.addAll((List<?>) list);
            } catch (NoSuchMethodException e) {
                // this source keeps no list of that kind
            } catch (Exception e) {
                Log.d(TAG, "allRecordLists: " + what + " " + e.getMessage());
            }
        }
        return items;
    }

    /**
     * Keeps only elements that are instances of clazz, subclasses included. Anything else a getter
     * returns is dropped, so the result matches the declared element type.
     */
    private <T> List<T> collect(String what, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (Object o : allRecordLists(what)) {
            if (clazz.isInstance(o)) result.add(clazz.cast(o));
        }
        return result;
    }

    public List<Condition> getConditions() {
        return collect("getConditions", Condition.class);
    }

    public List<Medication> getMedications() {
        return collect("getMedications", Medication.class);
    }

    public List<Allergy> getAllergies() {
        return collect("getAllergies", Allergy.class);
    }

    public List<Immunization> getImmunizations() {
        return collect("getImmunizations", Immunization.class);
    }

    public List<Provider> getProviders() {
        return collect("getProviders", Provider.class);
    }

    public List<HxProcedure> getProcedures() {
        return collect("getProcedures", HxProcedure.class);
    }

    public List<DiagnosticTest> getDiagnosticTests() {
        // Diagnostic tests and imaging studies are reached through getters with a List suffix, not
        // a plain plural.
        return collect("getDiagnosticTestList", DiagnosticTest.class);
    }

    public List<ImagingStudy> getImagingStudies() {
        return collect("getImagingStudyList", ImagingStudy.class);
    }

    /**
     * Each call repeats the reflective walk over every source, so in a loop it is cheaper to keep
     * the list once.
     */
    public boolean hasConditions() {
        return !getConditions().isEmpty();
    }

    public boolean hasMedications() {
        return !getMedications().isEmpty();
    }

    /**
     * Stops at the first non-empty kind, checking the health data resources last.
     */
    public boolean hasData() {
        return hasConditions() || hasMedications() || !getAllergies().isEmpty() || !getImmunizations().isEmpty()
                || !getProviders().isEmpty() || !getProcedures().isEmpty()
                || hasHxResources(dataManager.getHxHealthData());
    }

    private static boolean hasHxResources(HxHealthData hx) {
        // A null health data object counts as empty. Only four resource lists are checked:
        // conditions, medications, immunizations and allergies.
        return hx != null && (!hx.getResources().getConditions().isEmpty() || !hx.getResources().getMedications().isEmpty()
                || !hx.getResources().getImmunizations().isEmpty() || !hx.getResources().getAllergies().isEmpty());
    }

    /**
     * True when a stored patient birth date (Medicare or Medicare-style Hp download) is at least
     * 65 years back.
     */
    public boolean isOlderThan65() {
        // Holds at most two birth dates, one from each patient that is present.
        List<String> birthDates = new ArrayList<>();
        if (dataManager.getMedicareManager().getDataWrapper().getPatient() != null)
            birthDates.add(dataManager.getMedicareManager().getDataWrapper().getPatient().getBirthDate());
        if (dataManager.getHpDataManager().getDataWrapper().getPatient() != null)
            birthDates.add(dataManager.getHpDataManager().getDataWrapper().getPatient().getBirthDate());
        for (String birthDate : birthDates) {
            if (birthDate == null) continue;
            try {
                // True when birth date plus 65 years is not after now. A date-only birth date
                // parses to midnight, so the 65th birthday itself already counts. The first date
                // that qualifies returns true.
                if (!DateTime.parse(birthDate).plusYears(65).isAfterNow()) return true;
            } catch (IllegalArgumentException e) {
                // A birth date that will not parse is logged and the next one is tried.
                Log.d(TAG, "isOlderThan65: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Earliest and latest dates over the conditions, medications, allergies, immunizations and
     * procedures of the profile (each record's period or date); null when none carries a date.
     * The no-date mark 1930-01-01 is not a date.
     */
    public EarliestLatestRecordDate getEarliestAndLatestMedicalRecordDate() {
        // Medications and procedures each add one date. Conditions, allergies and immunizations
        // add both period ends, and only when their period is set.
        List<String> dates = new ArrayList<>();
        for (Medication m : getMedications()) dates.add(m.getServicedDate());
        for (Condition c : getConditions())
            if (c.getBillablePeriod() != null) Collections.addAll(dates, c.getBillablePeriod().start, c.getBillablePeriod().end);
        for (Allergy a : getAllergies())
            if (a.getBillablePeriod() != null) Collections.addAll(dates, a.getBillablePeriod().start, a.getBillablePeriod().end);
        for (Immunization i : getImmunizations())
            if (i.getServicedPeriod() != null) Collections.addAll(dates, i.getServicedPeriod().start, i.getServicedPeriod().end);
        for (HxProcedure p : getProcedures()) dates.add(p.getDate());
        EarliestLatestRecordDate result = new EarliestLatestRecordDate();
        boolean found = false;
        for (String date : dates) {
            // Null, empty and sentinel-prefixed strings are skipped. startsWith also catches the
            // mark when it carries a time part.
            if (date == null || date.isEmpty() || date.startsWith("1930-01-01")) continue;
            DateTime dateTime;
            try {
                // DateTime.parse takes ISO-8601 text; anything else is skipped and does not stop
                // the scan.
                dateTime = DateTime.parse(date);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // found tells the caller apart from a result holding only its initial bounds; one
            // usable date is enough for a non-null answer.
            found = true;
            // Each parsed date is compared with the running bounds in result and can widen either
            // side.
            if (dateTime.isBefore(result.getEarliestDate())) result.setEarliestDate(dateTime);
            if (dateTime.isAfter(result.getLatestDate())) result.setLatestDate(dateTime);
        }
        return found ? result : null;
    }

    public List<Unprocessed> getMedicareUnprocessedClaims() {
        String json = sharedPreferencesUtils.getMedicareUnprocessedClaims();
        if (json == null) return new ArrayList<>();
        // The TypeToken keeps the generic element type, so Gson builds Unprocessed objects rather
        // than generic maps.
        Type type = new TypeToken<List<Unprocessed>>() {}.getType();
        List<Unprocessed> list = gson.fromJson(json, type);
        // A stored JSON null gives an empty list, the same as nothing stored.
        return list != null ? list : new ArrayList<Unprocessed>();
    }

    public void saveMedicareRecordCount() {
        Object records = dataManager.getMedicareManager().getDataWrapper().getRecords();
        // Each save method counts one source's records with countRecords and writes the total
        // under that source's own preference.
        sharedPreferencesUtils.setMedicareRecordCount(countRecords(records));
    }

    public void saveHumanaRecordCount() {
        sharedPreferencesUtils.setHumanaRecordCount(countRecords(dataManager.getHumanaManager().getDataWrapper().getRecords()));
    }

    public void saveTricareRecordCount() {
        sharedPreferencesUtils.setTricareRecordCount(countRecords(dataManager.getTricareDataManager().getDataWrapper().getRecords()));
    }

    public void saveVaRecordCount() {
        sharedPreferencesUtils.setVaRecordCount(countRecords(dataManager.getVaDataManager().getDataWrapper().getRecords()));
    }

    public void saveVaLighthouseRecordCount() {
        sharedPreferencesUtils.setVaLighthouseRecordCount(countRecords(dataManager.getVaLighthouseDataManager().getDataWrapper().getRecords()));
    }

    private int countRecords(Object records) {
        if (records == null) return 0;
        int count = 0;
        // Only these six getters are summed, so diagnostic tests and imaging studies are not
        // counted. For example, 3 conditions, 2 medications and a records class with no
        // getProviders give 5.
        for (String what : Arrays.asList("getConditions", "getMedications", "getAllergies", "getImmunizations", "getProviders", "getProcedures")) {
            try {
                Object list = records.getClass().getMethod(what).invoke(records);
                // A getter that returns something other than a List adds nothing, the same as a
                // missing one.
                if (list instanceof List) count += ((List<?>) list).size();
            } catch (NoSuchMethodException e) {
                // this source keeps no list of that kind
            } catch (Exception e) {
                Log.d(TAG, "countRecords: " + what + " " + e.getMessage());
            }
        }
        return count;
    }

    /* ---------------- health data ---------------- */

    public HxHealthData getHxHealthData(AESEncrypter encrypter) throws Exception {
        // Reads the health data of the current profile with the encrypter the caller passes in,
        // which need not be aesEncrypter.
        return dataManager.getUnencryptedHxHealthData(userid, encrypter);
    }

    public Data getHealthData(AESEncrypter encrypter) throws Exception {
        Data data = new Data();
        HealthData healthData = dataManager.getUnencryptedHealthData(userid, encrypter);
        // The decrypted data is also cached in the data manager before it is wrapped, so other
        // readers of the data manager see the same object.
        dataManager.setData(healthData);
        data.setHealthData(healthData);
        return data;
    }

    public void storeHxHealthData(HxHealthData hxHealthData, String json, AESEncrypter encrypter) throws Exception {
        // Writes under the current userid. The caller supplies both the object and its JSON form.
        dataManager.store(userid, encrypter, hxHealthData, json);
    }

    /** Keeps the lab report template; the panel storage holds the panels' counts, not the template. */
    public void setLabReportTemplate(String json) {
        labReportTemplate = json;
    }

    public DrugMetaData getDrugMetaData() {
        return drugApi.getDrugMetaData();
    }

    /* ---------------- understood lists ---------------- */

    public void addHasBeenUnderstood(ConditionsProcedures conditionsProcedures) {
        // Writes to preferences first, then reloads the whole list into the data manager so the
        // in-memory copy matches what was stored.
        sharedPreferencesUtils.addHasBeenUnderstood(conditionsProcedures);
        dataManager.setCommonConditionHasBeenUnderstood(sharedPreferencesUtils.getHasBeenUnderstoodConditionsProceduresList());
    }

    public boolean hasBeenUnderstood(ConditionsProcedures conditionsProcedures) {
        // Checks the in-memory list only, relying on ConditionsProcedures equality, so it reflects
        // the last load or add.
        return dataManager.getHasBeenReadUnderstoodCommonConditionsProceduresList().contains(conditionsProcedures);
    }

    public void addHasWarningBeenUnderstood(Drug drug) {
        sharedPreferencesUtils.addHasWarningBeenUnderstood(drug);
        dataManager.setHasWarningBeenUnderstood(sharedPreferencesUtils.getHasWarningBeenUnderstoodDrugList());
    }

    public boolean hasWarningBeenUnderstood(Drug drug) {
        // The lookup key is built from code and standard only, so two Drug objects that agree on
        // both count as the same drug whatever their other fields.
        return dataManager.getHasWarningBeenUnderstoodDrugList().containsKey(new com.valdanix.ibb.api.models.valdanix_services.BaseDrug(drug.getCode(), drug.getStandard()));
    }

    public void addHasInteractionBeenUnderstood(Drug drug) {
        sharedPreferencesUtils.addHasInteractionBeenUnderstood(drug);
        dataManager.setHasInteractionBeenUnderstood(sharedPreferencesUtils.getHasInteractionBeenUnderstoodDrugList());
    }

    public boolean hasInteractionBeenUnderstood(Drug drug) {
        return dataManager.getHasInteractionBeenUnderstoodDrugList().containsKey(new com.valdanix.ibb.api.models.valdanix_services.BaseDrug(drug.getCode(), drug.getStandard()));
    }

    /* ---------------- NPI ---------------- */

    private synchronized NpiDaoHelper npiDao() {
        // The database is opened on first use, and synchronized ensures one helper and session for
        // the whole process.
        if (npiDaoHelper == null) {
            npiDaoHelper = new NpiDaoHelper(appContext, new DaoMaster(new MyOpenHelper(appContext, NPI_DB_NAME).getWritableDb()).newSession());
        }
        return npiDaoHelper;
    }

    public List<NpiProvider> getNpiProviders() {
        if (userid == null) return new ArrayList<>();
        return sharedPreferencesUtilsKeys.getNpiJson(userid);
    }

    /**
     * Keeps the providers for the current profile and in the NPI database.
     */
    public void addNpiProviders(List<NpiProvider> providers) {
        // A null or empty list returns at once, so it never overwrites the profile's saved list.
        if (providers == null || providers.isEmpty()) return;
        // Only this batch is passed to saveNpiJson under the current profile, and the step is
        // skipped when no profile is selected.
        if (userid != null) sharedPreferencesUtilsKeys.saveNpiJson(userid, gson.toJson(providers));
        for (NpiProvider provider : providers) {
            // Every provider is also added or updated in the shared database, whether or not a
            // profile is selected.
            npiDao().addUpdateProvider(provider);
        }
    }

    public void insertNpiProvidersIntoDb(List<NpiProvider> providers) {
        addNpiProviders(providers);
    }

    /**
     * Looks in the current profile's list first and falls back to the database; null when neither
     * has the code.
     */
    public NpiProvider findNpiProvider(String npiCode) {
        if (npiCode == null) return null;
        for (NpiProvider provider : getNpiProviders()) {
            if (npiCode.equals(provider.getNpiCode())) return provider;
        }
        return npiDao().getNpiProvider(npiCode);
    }

    /**
     * Asks the Valdanix service for the details of the codes not known yet and keeps the answer.
     * Runs on the caller's thread.
     */
    public void updateNpiCodes(List<String> npiCodes) {
        if (npiCodes == null) return;
        Set<String> unknown = new HashSet<>();
        for (String code : npiCodes) {
            // The set removes duplicate codes. Null, empty and already known codes are left out,
            // and each check may query the database through findNpiProvider.
            if (code != null && !code.isEmpty() && findNpiProvider(code) == null) unknown.add(code);
        }
        if (unknown.isEmpty()) return;
        NpiRequest request = new NpiRequest();
        request.setNpiList(new ArrayList<>(unknown));
        try {
            // The body is an NpiRequest holding the unknown codes, sent to the npi path of the
            // base URL with the JSON and API-key headers.
            Pair<Integer, String> result = new Post(this).execute(gson.toJson(request), BuildConfig.IBBAPI_BASE_URL + "/npi",
                    valdanixHeaders(), null, true);
            // Only a 200 status with a body is parsed. Any other outcome is traced and nothing is
            // saved.
            if (result.first != null && result.first == 200 && result.second != null) {
                Type type = new TypeToken<List<NpiProvider>>() {}.getType();
                // Parsed with a default Gson rather than gson, so fields without @Expose are
                // filled too.
                List<NpiProvider> providers = new Gson().fromJson(result.second, type);
                addNpiProviders(providers);
            } else {
                trace(TAG, "updateNpiCodes: status " + result.first);
            }
        } catch (ApiException e) {
            trace(TAG, "updateNpiCodes: " + e.getHttpStatusCode() + " " + e.getMessage());
        }
    }

    /**
     * Maps every NPI code named by the items (those that implement Npi) to its provider details.
     */
    public Map<NpiKey, NpiProvider> createNpiMap(List<?> items) {
        Map<NpiKey, NpiProvider> map = new HashMap<>();
        if (items == null) return map;
        Map<String, NpiProvider> known = new HashMap<>();
        // The profile's list is turned into a map once, so each code costs a hash lookup before
        // any database query.
        for (NpiProvider provider : getNpiProviders()) known.put(provider.getNpiCode(), provider);
        for (Object item : items) {
            if (!(item instanceof Npi)) continue;
            List<String> npis = ((Npi) item).getNpis();
            if (npis == null) continue;
            for (String npi : npis) {
                // Codes already mapped are skipped, which relies on NpiKey equality. Items [A, A,
                // B] where B is known nowhere give a map holding A only.
                if (npi == null || map.containsKey(new NpiKey(npi))) continue;
                NpiProvider provider = known.get(npi);
                if (provider == null) provider = npiDao().getNpiProvider(npi);
                // Codes found neither in the profile list nor in the database are left out of the
                // map.
                if (provider != null) map.put(new NpiKey(npi), provider);
            }
        }
        return map;
    }

    public List<NpiProvider> createNpiProviders(List<Provider> providers) {
        List<NpiProvider> result = new ArrayList<>();
        if (providers == null) return result;
        for (Provider provider : providers) {
            String code = provider.getNpiCode();
            if (code == null) continue;
            NpiProvider npiProvider = findNpiProvider(code);
            // An unknown code still gets a placeholder NpiProvider built from the code alone, so
            // the output follows the input order minus providers without a code.
            result.add(npiProvider != null ? npiProvider : new NpiProvider(code));
        }
        return result;
    }

    /* ---------------- network services ---------------- */

    HashMap<String, String> valdanixHeaders() {
        // Package-private, so other clients in this package can send the same JSON content type
        // and build-config API key.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-api-key", BuildConfig.X_Api_Key);
        return headers;
    }

    public void getWebStatusAsync(SimpleHttpListener listener) {
        // Runs asynchronously; the listener gets the status code and body pair.
        new GetAsyncTask().httpsGetAsync(new Get(this), BuildConfig.IBBAPI_BASE_URL + "/status", valdanixHeaders(), null, listener);
    }

    /**
     * Looks up the MedlinePlus page for a record: by text for use_text/text, else by code in the
     * code system of the standard.
     */
    public void getMedlineUrl(String title, Standard standard, String text, String name, UrlListener listener) {
        Medline medline = new Medline();
        // A null standard, use_text, text and hx all search by text, with null arguments turned
        // into empty strings.
        if (standard == null || standard == Standard.use_text || standard == Standard.text || standard == Standard.hx) {
            medline.getByText(title == null ? "" : title, text == null ? "" : text, name == null ? "" : name, "application/json", listener);
            return;
        }
        // For code searches, the text argument carries the code itself.
        String code = text == null ? "" : text;
        MedlineUtils medlineUtils = new MedlineUtils();
        // ICD codes are reformatted by MedlineUtils before the lookup; other code systems are sent
        // as given.
        if (standard == Standard.icd9) code = medlineUtils.formatIc9(code);
        if (standard == Standard.icd10) code = medlineUtils.formatIc10(code);
        medline.getData(title == null ? "" : title, medlineCodeSystem(standard), code, "application/json", listener);
    }

    private static String medlineCodeSystem(Standard standard) {
        // Each standard maps to the code-system identifier string Medline.getData is given. acode
        // and any other unmatched standard fall to the default, the same value as icd10.
        switch (standard) {
            case icd9:
                return "2.16.840.1.113883.6.103";
            case icd10:
                return "2.16.840.1.113883.6.90";
            case snomed:
                return "2.16.840.1.113883.6.96";
            case rxnorm:
                return "2.16.840.1.113883.6.88";
            case ndc:
            case ndc_trunc:
                return "2.16.840.1.113883.6.69";
            case cvx:
                return "2.16.840.1.113883.12.292";
            default:
                return "2.16.840.1.113883.6.90";
        }
    }

    /**
     * Reads a VA Medication resource named by a MedicationOrder/Statement reference.
     */
    public VaMedicationResource getMedicationForResource(String bearer, String reference) throws ApiException {
        // A reference that already starts with http is used as is; otherwise it is appended to the
        // data-query path of the FHIR base URL.
        String url = reference.startsWith("http") ? reference
                : BuildConfig.VA_FHIR_BASE_URL + "services/fhir/v0/argonaut/data-query/" + reference;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The token is accepted with or without its Bearer prefix.
        headers.put("Authorization", bearer.startsWith("Bearer ") ? bearer : "Bearer " + bearer);
        Pair<Integer, String> result = new Get(this).execute(url, headers, null);
        // A missing status becomes UNKNOWN_ERROR. Any status other than 200 throws with the
        // response body as the message.
        if (result.first == null || result.first != 200) {
            throw new ApiException(result.first == null ? ApiException.UNKNOWN_ERROR : result.first, result.second);
        }
        // Parsed with gson, so only @Expose fields of the resource are filled.
        return gson.fromJson(result.second, VaMedicationResource.class);
    }

    /**
     * Refreshes the CMS token with its refresh token and stores the new one for the profile.
     * The listener is called on the main thread.
     */
    public void reAuth(final MedicareAuth auth, final String scope, final SimpleListener listener) {
        // The handler is bound to the main looper whatever thread calls reAuth, so every listener
        // callback below runs on the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("charset", "UTF-8");
                    String credentials = BuildConfig.CMS_CLIENT_ID + ":" + BuildConfig.CMS_CLIENT_SECRET;
                    // NO_WRAP keeps the Base64 credentials on one line; a trailing newline would
                    // break the header.
                    headers.put("Authorization", "Basic " + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP));
                    HashMap<String, String> body = new HashMap<>();
                    body.put("grant_type", "refresh_token");
                    // The refresh token is sent only when the auth holds one, and the scope only
                    // when given.
                    if (auth.getRefresh_token() != null) body.put("refresh_token", auth.getRefresh_token());
                    if (scope != null) body.put("scope", scope);
                    kotlin.Pair<Integer, String> result = new IbbPostForm(Api.this).execute(BuildConfig.CMS_BASE_URL + "v1/o/token/", null, headers, body);
                    // Any status other than 200 reports failure and returns before the auth object
                    // is touched.
                    if (result.getFirst() != 200) {
                        final ApiError error = new ApiError(result.getFirst(), result.getSecond());
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error);
                            }
                        });
                        return;
                    }
                    JSONObject json = new JSONObject(result.getSecond());
                    // Only the fields present in the response are overwritten, so a reply without
                    // a new refresh token keeps the old one.
                    if (json.has("access_token")) auth.setAccess_token(json.getString("access_token"));
                    if (json.has("refresh_token")) auth.setRefresh_token(json.getString("refresh_token"));
                    if (json.has("expires_in")) {
                        auth.setExpires_in(json.getLong("expires_in"));
                        // expires_at is now plus the lifetime in milliseconds: expires_in 3600
                        // puts it 3,600,000 ms ahead.
                        auth.setExpires_at(DateTime.now().getMillis() + json.getLong("expires_in") * 1000);
                    }
                    // The auth object is changed in place before it is stored under
                    // KEY_MEDICARE_AUTH for the current profile with the install encrypter, so the
                    // caller's object already holds the new tokens if storing throws.
                    sharedPreferencesUtilsKeys.storeAuth(auth, KEY_MEDICARE_AUTH, userid, aesEncrypter, MedicareAuth.class);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (final Exception e) {
                    // Network, JSON and storage exceptions alike become an ApiError through
                    // BaseApi and go to onFailure.
                    final ApiError error = new BaseApi().handleFailure(e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    /* ---------------- my records ---------------- */

    /**
     * The files of the profile's my_records folder that the user can open: the saved TRICARE and
     * VA originals, PDFs, pictures and encrypted downloads; newest first.
     */
    public List<MyRecord> readRecordFolder() {
        List<MyRecord> records = new ArrayList<>();
        // The folder path uses the current userid, so a profile must be selected.
        File folder = new File(filesDir, userid + "/my_records");
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or not a directory, and that case
        // returns an empty list.
        if (files == null) return records;
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        // Sorted newest first by last-modified time, and the list keeps that order.
        Collections.sort(sorted, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : sorted) {
            // Subfolders are skipped.
            if (!file.isFile()) continue;
            String name = file.getName();
            // Names are matched in lower case, so Scan.PDF counts as a pdf.
            String lower = name.toLowerCase();
            MyRecordType type;
            // Exact file names are checked before extensions. The jpg type also covers .jpeg and
            // .png.
            if (lower.equals("tricare_original.enc") || lower.equals("tricare_records.enc")) type = MyRecordType.TRICARE;
            else if (lower.equals("va_original.enc")) type = MyRecordType.VA;
            else if (lower.endsWith(".pdf")) type = MyRecordType.pdf;
            else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) type = MyRecordType.jpg;
            // other .enc files are the app's record stores: MyRecordsAdapter has no row for them
            else continue;
            records.add(new MyRecord(name, file, type));
        }
        return records;
    }
}
