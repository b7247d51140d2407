/*
 * Holds the configuration, the provider clients and the per-parse working data that the rest of
 * the SDK reads through getters, and makes the signed calls to the backend. The constructor calls
 * clearCache before it creates the nine provider clients, and each client keeps this instance for
 * its lifetime. addPatient and addTemplateDataToObservation append lab and patient data to
 * healthData. buildHxPanels and buildObservationsByDate then group observations using the template
 * loaded by setLabReportTemplate. For backend work, a transaction is started, filled by
 * uploadChunk, closed by endTransaction, then polled with getTransactionStatus and read with
 * getTransactionData.
 */
package com.valdanix.android.hxservices;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.private_models.HxBundleResponse;
import com.valdanix.android.hxservices.private_models.LabDataTemplate;
import com.valdanix.android.hxservices.private_models.LoincTemplate;
import com.valdanix.android.hxservices.private_models.PanelTemplate;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.Transaction;
import com.valdanix.android.hxservices.public_models.Verifier;
import com.valdanix.android.hxservices.public_models.common.DateObservation;
import com.valdanix.android.hxservices.public_models.common.HealthData;
import com.valdanix.android.hxservices.public_models.common.HxHealthData;
import com.valdanix.android.hxservices.public_models.common.Observation;
import com.valdanix.android.hxservices.public_models.common.PanelType;
import com.valdanix.android.hxservices.public_models.common.Patient;
import com.valdanix.android.hxservices.public_models.labs.HxPanel;
import com.valdanix.android.hxservices.public_models.labs.ReferenceRange;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;
import com.valdanix.iBlueButton.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * The SDK's shared state and its calls to the Valdanix backend. One instance is held by
 * HxServices.api and handed to every provider client, parser and factory.
 */
public class Api {

    /** Selects the Valdanix backend: hx_base_url_dev or hx_base_url_prod. */
    public enum BuildSystem { dev, prod }

    private static final String TAG = "Api";

    /**
     * Only setVerbose writes this field, and only to true, so once debug logging is on it stays on
     * for this instance.
     */
    private boolean verbose = false;
    private boolean mock = false;
    private String baseUrl = "";
    private boolean webParsing = false;
    /**
     * Read only by backendBase, where it overrides the dev/prod choice that the build system would
     * make.
     */
    private boolean support = false;
    private int connectTimeout = 30000;
    private int readTimeout = 60000;
    /**
     * cancelRequests prefers this application and falls back to the one held by HxServices when it
     * is null.
     */
    private Application app;
    /**
     * Null until setClientInfo. While it is null, getBuildSystem falls back to BuildConfig and
     * every backend request fails in backendHeaders with CLIENT_INFO_NOT_SET.
     */
    private ValdanixClientInfo clientInfo;
    private EventTrackingCallback eventTrackingCallback;
    private CareService currentCareService;

    /**
     * clearCache replaces this object rather than emptying it, so a reference taken from
     * getDataManager earlier keeps the old contents.
     */
    private JSONObject dataManager;
    /**
     * clearCache gives it three keys: codes (an object), npis (an array) and resolved_providers
     * (an object).
     */
    private JSONObject internalDataManager;
    /**
     * The default target of addPatient, and of addTemplateDataToObservation when that call passes
     * a null HealthData.
     */
    private HealthData healthData;
    /**
     * Starts as an empty JSONObject, and setLabReportTemplate replaces it only for non-null JSON,
     * so getLabTemplate never returns null.
     */
    private JSONObject labTemplate = new JSONObject();
    /**
     * Gson view of the same template JSON. It stays null until setLabReportTemplate runs, and
     * until then panelTemplates yields an empty list.
     */
    private LabDataTemplate labDataTemplate;

    /**
     * Created once in the constructor and never replaced, so each client's own state, such as
     * client info, care service and PKCE values, lives as long as this Api.
     */
    private final EpicApi epicApi;
    private final HpApi hpApi;
    private final MedicareApi medicareApi;
    private final VaApi vaApi;
    private final CareSourceApi careSourceApi;
    private final UnitedHealthcareApi unitedHealthcareApi;
    private final HealthPartnersApi healthPartnersApi;
    private final HumanaApi humanaApi;
    private final TricareApi tricareApi;

    public Api() {
        // Runs before any client is constructed, so the working objects exist before this instance
        // is handed to a client.
        clearCache();
        epicApi = new EpicApi(this);
        hpApi = new HpApi(this);
        medicareApi = new MedicareApi(this);
        vaApi = new VaApi(this);
        careSourceApi = new CareSourceApi(this);
        unitedHealthcareApi = new UnitedHealthcareApi(this);
        healthPartnersApi = new HealthPartnersApi(this);
        humanaApi = new HumanaApi(this);
        tricareApi = new TricareApi(this);
    }

    // ---- provider clients ----

    public EpicApi getEpicApi() { return epicApi; }
    public HpApi getHpApi() { return hpApi; }
    public MedicareApi getMedicareApi() { return medicareApi; }
    public VaApi getVaApi() { return vaApi; }
    public CareSourceApi getCareSourceApi() { return careSourceApi; }
    public UnitedHealthcareApi getUnitedHealthcareApi() { return unitedHealthcareApi; }
    public HealthPartnersApi getHealthPartnersApi() { return healthPartnersApi; }
    public HumanaApi getHumanaApi() { return humanaApi; }
    public TricareApi getTricareApi() { return tricareApi; }

    // ---- configuration ----

    public boolean isVerbose() { return verbose; }
    public void setVerbose() { verbose = true; }

    public boolean isMock() { return mock; }
    public void setMock(boolean mock) { this.mock = mock; }

    /** The host (scheme://host[:port]) that replaces reference and page hosts in mock mode. */
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public int getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public int getReadTimeout() { return readTimeout; }
    public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }

    public Application getApp() { return app; }
    public void setApp(Application app) { this.app = app; }

    public ValdanixClientInfo getClientInfo() { return clientInfo; }
    public void setClientInfo(ValdanixClientInfo clientInfo) { this.clientInfo = clientInfo; }

    /** The client info's build system; the app's SDK_BUILD_SYSTEM until a client info is set. */
    public BuildSystem getBuildSystem() {
        // When support mode is off, this value decides whether backendBase uses the dev host or
        // the prod host.
        return clientInfo != null ? clientInfo.getBuildSystem() : BuildConfig.SDK_BUILD_SYSTEM;
    }

    public EventTrackingCallback getEventTrackingCallback() { return eventTrackingCallback; }
    public void setEventTrackingCallback(EventTrackingCallback callback) { this.eventTrackingCallback = callback; }

    public void allowWebParsing() { webParsing = true; }

    /** Support mode sends the backend calls to HX_SUPPORT_URL until removeSupport(). */
    public void setSupport() { support = true; }
    public void removeSupport() { support = false; }

    public CareService getCurrentCareService() { return currentCareService; }
    public void setCurrentCareService(CareService careService) { this.currentCareService = careService; }

    // ---- working data ----

    public JSONObject getDataManager() { return dataManager; }
    public JSONObject getInternalDataManager() { return internalDataManager; }
    public HealthData getHealthData() { return healthData; }
    public JSONObject getLabTemplate() { return labTemplate; }

    /** Starts a new parse: empty health objects, empty code request, empty health data. */
    public void clearCache() {
        // JSONObject.put throws JSONException only for a null key or a non-finite number, and
        // neither can occur with these literal keys, so the checked exception is rethrown
        // unchecked.
        try {
            dataManager = new JSONObject();
            dataManager.put("healthObjects", new JSONArray());
            internalDataManager = new JSONObject();
            internalDataManager.put("codes", new JSONObject());
            internalDataManager.put("npis", new JSONArray());
            internalDataManager.put("resolved_providers", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // A fresh HealthData is created, so the patients and health objects of the previous parse
        // are dropped together with the JSON working objects.
        healthData = new HealthData();
    }

    public void addPatient(Patient patient) {
        // The patient list is created on the first patient, because HealthData may hold null here.
        if (healthData.getPatientList() == null) {
            healthData.setPatientList(new ArrayList<>());
        }
        healthData.getPatientList().add(patient);
    }

    /** Builds health objects from {"healthObjects": [...]}. */
    public HealthData createHealthObject(JSONObject json) throws JSONException {
        // Each call makes a new builder bound to this api. The result is returned to the caller
        // and is not stored in healthData.
        return new HealthDataBuilder(this).create(json);
    }

    /** The new data keeps the user's annotations and self-entered records of the existing data. */
    public void updateAnnotations(HxHealthData existing, HxHealthData newHealthData) {
        // Only the annotated and selfEntered fields are copied; every other field of newHealthData
        // stays as given. existing must be non-null.
        newHealthData.setAnnotated(existing.getAnnotated());
        newHealthData.setSelfEntered(existing.getSelfEntered());
    }

    /** Tells every running Get, Post and Put to stop. */
    public void cancelRequests() {
        // With neither setApp nor an HxServices application available, no broadcast is sent and
        // running requests carry on.
        Application application = app != null ? app : HxServices.INSTANCE.getApplication();
        if (application != null) {
            // LocalBroadcastManager delivers the hxcancel action only inside this process.
            LocalBroadcastManager.getInstance(application.getApplicationContext())
                    .sendBroadcast(new Intent("hxcancel"));
        }
    }

    /** The provider whose redirect the intent is; NONE when no client claims it. */
    public HxServices.Type getIntentType(Intent intent) {
        // Clients are asked in this fixed order and the first one that claims the intent wins. The
        // hp, care-source and health-partners clients are not asked.
        if (vaApi.isMyIntent(intent)) return HxServices.Type.LIGHTHOUSE;
        if (medicareApi.isMyIntent(intent)) return HxServices.Type.MEDICARE;
        if (tricareApi.isMyIntent(intent)) return HxServices.Type.TRICARE;
        if (epicApi.isMyIntent(intent)) return HxServices.Type.EPIC;
        if (humanaApi.isMyIntent(intent)) return HxServices.Type.HUMANA;
        if (unitedHealthcareApi.isMyIntent(intent)) return HxServices.Type.UNITEDHEALTHCARE;
        return HxServices.Type.NONE;
    }

    /** PKCE pair: a random URL-safe verifier and its S256 challenge. */
    public Verifier createVerifier() throws Exception {
        int flags = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;
        // 64 random bytes encode to an 86-character verifier, which lies inside PKCE's 43-to-128
        // character range.
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        String codeVerifier = Base64.encodeToString(random, flags);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers the verifier's text, not the raw random bytes, as S256 requires.
        // ISO_8859_1 encodes each base64 character as one byte.
        digest.update(codeVerifier.getBytes("ISO_8859_1"));
        Verifier verifier = new Verifier();
        verifier.setCodeVerifier(codeVerifier);
        // The 32-byte SHA-256 digest encodes to a 43-character challenge. URL_SAFE with no padding
        // keeps it to letters, digits, '-' and '_'.
        verifier.setCodeChallenge(Base64.encodeToString(digest.digest(), flags));
        return verifier;
    }

    /** GET of a full provider URL (a reference) with the bearer token. */
    public HxBundleResponse executeRawRequest(String accessToken, String fullUrl, HashMap<String, String> params) {
        // None of the backend HMAC headers are added here; the bearer token alone authorizes the
        // request to the given URL.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Accept", "application/json");
        Pair<Integer, String> pair = new Get(this).execute(fullUrl, params, headers);
        // Status and body are copied as they came back. Unlike backendGet, a non-200 status does
        // not raise an exception here.
        HxBundleResponse response = new HxBundleResponse();
        response.setStatusCode(pair.getFirst());
        response.setData(pair.getSecond());
        return response;
    }

    // ---- lab template and panels ----

    /** Reads labreports_template.json: {"panelsTemplate":[{type,title,loincCodes:[{id,description,ranges}]}]}. */
    public void setLabReportTemplate(String json) throws JSONException {
        // A null template is ignored, and the previously loaded template, if any, stays in place.
        if (json == null) return;
        // If the JSON is malformed, new JSONObject throws before either field changes. Both fields
        // are then parsed from the same string: the raw object for getLabTemplate and the typed
        // one for the panel lookups.
        labTemplate = new JSONObject(json);
        labDataTemplate = new Gson().fromJson(json, LabDataTemplate.class);
    }

    private List<PanelTemplate> panelTemplates() {
        // A null template and a null panel list both count as no panels, so callers can loop
        // without checking for null.
        if (labDataTemplate == null || labDataTemplate.getPanelsTemplate() == null) return Collections.emptyList();
        return labDataTemplate.getPanelsTemplate();
    }

    /** The template row of a loinc code, by its id or its "HX" id. */
    public LoincTemplate getHxLoinc(String code) {
        // Panels and their codes are searched in template order and the first match wins. For a
        // template id "A1", both "A1" and "HXA1" match. code must be non-null, and the result is
        // null when nothing matches.
        for (PanelTemplate panel : panelTemplates()) {
            if (panel.getLoincCodes() == null) continue;
            for (LoincTemplate loinc : panel.getLoincCodes()) {
                if (code.equals(loinc.getId()) || code.equals("HX" + loinc.getId())) return loinc;
            }
        }
        return null;
    }

    /**
     * Gives the observation its place in the template panel and, when it has none, the template's
     * reference ranges; then adds it to healthData (or to this api's health data when null).
     */
    public void addTemplateDataToObservation(String originalId, Observation observation, HealthData healthData) {
        // Unlike getHxLoinc, this loop visits every matching row. If a code appears in several
        // panels, the position ends as its index in the last match, while reference ranges come
        // from the first match that has them.
        for (PanelTemplate panel : panelTemplates()) {
            List<LoincTemplate> codes = panel.getLoincCodes();
            if (codes == null) continue;
            for (int i = 0; i < codes.size(); i++) {
                LoincTemplate loinc = codes.get(i);
                if (loinc.getId().equals(observation.getLoincId()) || loinc.getId().equals(observation.getHxLoincId())) {
                    // Position is the index within the panel's loincCodes list; for example, the
                    // third code in the panel gives position 2.
                    observation.setPosition(i);
                    List<ReferenceRange> ranges = observation.getReferenceRanges();
                    // Ranges the observation already has are kept; the template fills in only a
                    // null or empty list.
                    if ((ranges == null || ranges.isEmpty()) && loinc.getRanges() != null) {
                        observation.setReferenceRanges(loinc.getRanges());
                    }
                }
            }
        }
        // After this log, the observation is added whether or not any template row matched, so an
        // unmatched observation keeps whatever position it had.
        if (verbose) Log.d(TAG, "addTemplateDataToObservation() id=" + originalId + " position=" + observation.getPosition());
        (healthData != null ? healthData : this.healthData).getHealthObjects().add(observation);
    }

    /**
     * A type found in the template takes its template index. A type missing from the template goes
     * after all template panels, ordered by enum ordinal; for example, with 5 template panels, a
     * missing type with ordinal 2 gets position 7.
     */
    private int panelPosition(PanelType type) {
        List<PanelTemplate> panels = panelTemplates();
        for (int i = 0; i < panels.size(); i++) {
            if (type.name().equals(panels.get(i).getType())) return i;
        }
        return panels.size() + type.ordinal();
    }

    /**
     * Falls back to the enum name when no template panel of this type has a title.
     */
    private String panelTitle(PanelType type) {
        for (PanelTemplate panel : panelTemplates()) {
            if (type.name().equals(panel.getType()) && panel.getTitle() != null) return panel.getTitle();
        }
        return type.name();
    }

    /** The observations of one panel type, in template order; null when there are none. */
    public HxPanel getHxPanel(PanelType type, List<Observation> observations) {
        HasPanelIsMatch isMatch = new HasPanelIsMatch(type);
        // Matches are collected into a new list before sorting, so the caller's observation list
        // is not reordered.
        List<Observation> matching = new ArrayList<>();
        for (Observation observation : observations) {
            if (isMatch.invoke(observation)) matching.add(observation);
        }
        // Returning null instead of an empty panel lets buildHxPanels skip types that have no
        // observations.
        if (matching.isEmpty()) return null;
        Collections.sort(matching, new GetHxPanelPositionComparator<Observation>());
        return new HxPanel(panelTitle(type), type.name(), panelPosition(type), matching);
    }

    /** One panel per panel type that has observations, in template order. */
    public List<HxPanel> buildHxPanels(List<Observation> observations) {
        List<HxPanel> panels = new ArrayList<>();
        // Calls getHxPanel once per enum value, so the observation list is scanned once per panel
        // type.
        for (PanelType type : PanelType.values()) {
            HxPanel panel = getHxPanel(type, observations);
            if (panel != null) panels.add(panel);
        }
        // Sorting by panelPosition puts template panels first, in template order, followed by
        // missing types in ordinal order.
        Collections.sort(panels, (a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        return panels;
    }

    /** Groups observations by date (newest first), then by source, each group in panel order. */
    public List<DateObservation> buildObservationsByDate(List<Observation> observations) {
        // Works on a copy so the caller's list keeps its order.
        List<Observation> sorted = new ArrayList<>(observations);
        Collections.sort(sorted, new BuildObservationsByDateComparator<Observation>());
        // LinkedHashMaps keep first-seen order, so dates and sources come out in the order the
        // comparator produced. A null date or source id forms its own group, since LinkedHashMap
        // accepts null keys.
        Map<String, Map<String, List<Observation>>> byDate = new LinkedHashMap<>();
        for (Observation observation : sorted) {
            Map<String, List<Observation>> bySource = byDate.get(observation.getDate());
            if (bySource == null) {
                bySource = new LinkedHashMap<>();
                byDate.put(observation.getDate(), bySource);
            }
            List<Observation> group = bySource.get(observation.getSourceId());
            if (group == null) {
                group = new ArrayList<>();
                bySource.put(observation.getSourceId(), group);
            }
            group.add(observation);
        }
        List<DateObservation> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<Observation>>> date : byDate.entrySet()) {
            for (Map.Entry<String, List<Observation>> source : date.getValue().entrySet()) {
                List<Observation> group = source.getValue();
                // Only the innermost group is re-sorted by position; the outer date and source
                // order from the first sort stays. For example, two observations with the same
                // date from sources A and B become two DateObservation entries.
                Collections.sort(group, new BuildObservationsByDatePositionComparator<Observation>());
                result.add(new DateObservation(date.getKey(), source.getKey(), group));
            }
        }
        return result;
    }

    /** {"<panel type>": {"count": 0, "is_new": false}} for every panel type. */
    public JSONObject getPanelStorageTemplate() throws JSONException {
        // Builds new objects on each call, so one caller changing a count does not affect another.
        JSONObject template = new JSONObject();
        for (PanelType type : PanelType.values()) {
            JSONObject panel = new JSONObject();
            panel.put("count", 0);
            panel.put("is_new", false);
            template.put(type.name(), panel);
        }
        return template;
    }

    // ---- Valdanix backend (paths: stubs/server/ENDPOINTS.md) ----

    private String backendBase() {
        // Support mode takes precedence over the build system.
        if (support) return BuildConfig.HX_SUPPORT_URL;
        return getBuildSystem() == BuildSystem.dev ? BuildConfig.hx_base_url_dev : BuildConfig.hx_base_url_prod;
    }

    /** X-Client-Id, X-Date and the HMAC of "clientId:METHOD:endpoint:yyyyMMdd" keyed by the client secret. */
    private HashMap<String, String> backendHeaders(String method, String endpoint) throws HxException {
        // Checked first so that no backend request goes out without client info.
        if (clientInfo == null) {
            throw new HxException(HxException.CLIENT_INFO_NOT_SET,
                    "Please call HxServices.setValdanixClientInfo() and pass a ValdanixClientInfo instance");
        }
        HashMap<String, String> headers = new HashMap<>();
        // The stamp is an eight-digit UTC day. A new SimpleDateFormat per call avoids sharing that
        // class, which is not thread-safe.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        headers.put("X-Date", day.format(new Date()));
        try {
            // Any failure while signing is reported as API_KEY_NULL, whatever its cause.
            headers.put("Authorization", "Hmac " + new Authorization(this).createHeaderInfo(clientInfo, method, endpoint));
        } catch (Exception e) {
            throw new HxException(HxException.API_KEY_NULL, "could not sign the request: " + e.getMessage());
        }
        headers.put("X-Client-Id", clientInfo.getClientId());
        headers.put("Content-Type", "application/json");
        headers.put("charset", "UTF-8");
        return headers;
    }

    /**
     * Only status 200 with a body counts as success. Any other status, including other 2xx codes,
     * becomes an HxException that carries the status and the body or a fallback message.
     */
    private String backendGet(String endpoint) throws HxException {
        Pair<Integer, String> pair = new Get(this).execute(backendBase() + endpoint, new HashMap<>(), backendHeaders("GET", endpoint));
        if (pair.getFirst() != 200 || pair.getSecond() == null) {
            throw new HxException(pair.getFirst(), pair.getSecond() != null ? pair.getSecond() : "no data from " + endpoint);
        }
        return pair.getSecond();
    }

    /**
     * The query string is appended to the URL but left out of the signed endpoint, so the
     * signature covers only the path. Status and body are returned without any check.
     */
    private Pair<Integer, String> backendPost(String endpoint, String query, String json) throws Exception {
        return new Post(this).execute(backendBase() + endpoint + query, json, backendHeaders("POST", endpoint), null);
    }

    /**
     * Accepts any 2xx status that has a body, which is wider than backendGet's 200-only rule.
     */
    private static Transaction toTransaction(int status, String body) throws HxException {
        if (status < 200 || status > 299 || body == null) {
            throw new HxException(status, body != null ? body : "no transaction returned");
        }
        return new Gson().fromJson(body, Transaction.class);
    }

    /** JSON {"<group>": [CareService, ...]}. */
    public String getCareServices() throws HxException {
        return backendGet("/care-services");
    }

    /** Resolves the codes and NPIs of the request (the internalDataManager shape); null = no codes. */
    public JSONObject findCodingsOnValdanixServer(JSONObject request) throws Exception {
        // A null request skips the network call entirely.
        if (request == null) return null;
        if (verbose) Log.d(TAG, "findCodingsOnValdanixServer() codes=" + request.optJSONObject("codes"));
        Pair<Integer, String> pair = backendPost("/codings", "", request.toString());
        // A 200 response with no body returns null rather than failing.
        if (pair.getFirst() != 200) throw new HxException(pair.getFirst(), pair.getSecond() != null ? pair.getSecond() : "codings failed");
        return pair.getSecond() == null ? null : new JSONObject(pair.getSecond());
    }

    /** Entry point of the callers that pass oldCodeStyle; the backend answers both styles alike. */
    public JSONObject findCodingsOnValdanixServerOldCodeStyleWrapper(JSONObject request) throws Exception {
        return findCodingsOnValdanixServer(request);
    }

    public Transaction startTransaction() throws Exception {
        // An empty JSON object is posted, and the new transaction is parsed from the response
        // body.
        Pair<Integer, String> pair = backendPost("/transactions", "", "{}");
        return toTransaction(pair.getFirst(), pair.getSecond());
    }

    /** Uploads one raw provider bundle as chunk number chunkNumber of the transaction. */
    public Transaction uploadChunk(String txid, String data, int chunkNumber, HxServices.ChunkType type) throws Exception {
        // As in backendPost, the signed endpoint leaves out the chunk_type query.
        String endpoint = "/transactions/" + txid + "/chunks/" + chunkNumber;
        Pair<Integer, String> pair = new Put(this).execute(backendBase() + endpoint + "?chunk_type=" + type.name(),
                null, data, null, backendHeaders("PUT", endpoint), true);
        return toTransaction(pair.getFirst(), pair.getSecond());
    }

    /** Closes the transaction; count is the last chunk number. */
    public Pair<Integer, String> endTransaction(String txid, int count) throws Exception {
        // count goes in the query, not the signed path. Status and body are returned raw, without
        // the 2xx check the other transaction calls apply.
        return backendPost("/transactions/" + txid + "/end", "?count=" + count, "{}");
    }

    public Transaction getTransactionStatus(Transaction transaction) throws HxException {
        // backendGet has already rejected a non-200 status and a null body, so 200 is passed only
        // so that toTransaction parses the body.
        return toTransaction(200, backendGet("/transactions/" + transaction.getTxid()));
    }

    /** JSON of HxHealthData for the transaction. */
    public String getTransactionData(Transaction transaction) throws HxException {
        return backendGet("/transactions/" + transaction.getTxid() + "/data");
    }
}
