/*
 * Runs the two steps of an OAuth authorization-code login with PKCE for one care service.
 * createOauthIntent builds the authorization URL and keeps the code verifier and state in this
 * instance. getAuthFor later sends the redirect's code with that verifier to the token URL. Both
 * steps need setClientInfo and setCareService first, and getAuthFor needs createOauthIntent to
 * have run on the same instance. revalidateAuthToken uses the refresh-token grant on the same
 * token URL, and the care-team and coding helpers are created with this instance.
 */
package com.valdanix.android.hxservices;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.valdanix.android.hxservices.medicare.CareTeamUtils;
import com.valdanix.android.hxservices.medicare.CodingUtils;
import com.valdanix.android.hxservices.medicare.ProviderUtils;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.common.CommonConstants;
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth;
import com.valdanix.android.hxservices.public_models.medicare.MedicareClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

import kotlin.Pair;

/**
 * The CMS Blue Button client: OAuth with PKCE on the care service's auth and token URLs, and the
 * helpers the medicare parsers and factories use. One instance serves both steps of a login.
 */
public class MedicareApi {

    private static final String TAG = "MedicareApi";
    /**
     * URL-safe, unpadded, unwrapped base64 keeps the verifier, challenge and state free of
     * characters that would need escaping in a URL.
     */
    private static final int PKCE_BASE64_ENCODE_SETTINGS = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;
    /**
     * 64 random bytes give an 86-character verifier, inside PKCE's 43-to-128 range; the state uses
     * the same length.
     */
    private static final int DEFAULT_CODE_VERIFIER_ENTROPY = 64;
    /**
     * Space-separated scopes; Uri.Builder percent-encodes the spaces when it appends them as a
     * query parameter.
     */
    private static final String SCOPE = "patient/Patient.read patient/ExplanationOfBenefit.read patient/Coverage.read profile";

    private final Api api;
    private MedicareClientInfo clientInfo;
    private CareService careService;
    /**
     * Null until createOauthIntent runs. Each call replaces it, so only the verifier of the latest
     * authorization URL works in getAuthFor.
     */
    private String codeVerifier;
    /** Empty means no state check; createOauthIntent fills it once. */
    private String oauthState = "";

    private final ProviderUtils providerUtils = new ProviderUtils();
    private final CareTeamUtils careTeamUtils;
    private final CodingUtils codingUtils;

    public MedicareApi(Api api) {
        this.api = api;
        careTeamUtils = new CareTeamUtils(this);
        codingUtils = new CodingUtils(this);
    }

    public MedicareClientInfo getClientInfo() { return clientInfo; }
    public void setClientInfo(MedicareClientInfo clientInfo) { this.clientInfo = clientInfo; }
    public CareService getCareService() { return careService; }
    public void setCareService(CareService careService) { this.careService = careService; }
    public ProviderUtils getProviderUtils() { return providerUtils; }
    public CareTeamUtils getCareTeamUtils() { return careTeamUtils; }
    public CodingUtils getCodingUtils() { return codingUtils; }

    /** The object's own source id, else the care service id, else CommonConstants.unknown. */
    public String getSourceId(JSONObject obj) throws JSONException {
        // getString also returns a non-string value, such as a number, as text.
        if (obj.has(CommonConstants.sourceId)) return obj.getString(CommonConstants.sourceId);
        return careService != null ? careService.getId() : CommonConstants.unknown;
    }

    public boolean isMyIntent(Intent intent) {
        Uri uri = intent.getData();
        // This is a substring match: any URI containing the redirect URI anywhere, including in
        // its query, is claimed. A URI with no data, or an instance with no client info, is never
        // claimed.
        return uri != null && clientInfo != null && uri.toString().contains(clientInfo.getRedirectUri());
    }

    private CareService requireCareService() throws HxException {
        if (careService == null) {
            throw new HxException(HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + MedicareApi.class.getName() + ".setCareService() and pass the careService instance");
        }
        return careService;
    }

    private MedicareClientInfo requireClientInfo() throws HxException {
        if (clientInfo == null) {
            throw new HxException(HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + MedicareApi.class.getName() + ".setClientInfo() and pass a MedicareClientInfo instance");
        }
        return clientInfo;
    }

    private static String basic(String clientId, String clientSecret) {
        // HTTP Basic credentials: base64 of "id:secret" with no line breaks.
        return "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).getBytes(), Base64.NO_WRAP);
    }

    /** Authorization URL with a fresh PKCE verifier/challenge pair (S256). */
    public Uri createOauthIntent() throws Exception {
        byte[] random = new byte[DEFAULT_CODE_VERIFIER_ENTROPY];
        new SecureRandom().nextBytes(random);
        // A new verifier is made on every call.
        codeVerifier = Base64.encodeToString(random, PKCE_BASE64_ENCODE_SETTINGS);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(codeVerifier.getBytes("ISO_8859_1"));
        String codeChallenge = Base64.encodeToString(digest.digest(), PKCE_BASE64_ENCODE_SETTINGS);
        // The state is generated only while it is empty, so later calls on this instance reuse the
        // first state while the verifier changes.
        if (oauthState.isEmpty()) {
            byte[] state = new byte[DEFAULT_CODE_VERIFIER_ENTROPY];
            new SecureRandom().nextBytes(state);
            oauthState = Base64.encodeToString(state, PKCE_BASE64_ENCODE_SETTINGS);
        }
        // The settings are checked only after the verifier is made, so a call that fails here
        // still replaces codeVerifier.
        CareService cs = requireCareService();
        MedicareClientInfo ci = requireClientInfo();
        // Any query already on the auth URL is kept; the builder appends and encodes each
        // parameter.
        Uri uri = Uri.parse(cs.getAuth()).buildUpon()
                .appendQueryParameter("client_id", ci.getClientId())
                .appendQueryParameter("redirect_uri", ci.getRedirectUri())
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", oauthState)
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
        if (api.isVerbose()) Log.d(TAG, "intentUri=" + uri);
        return uri;
    }

    /**
     * Exchanges the code of the redirect for tokens. Returns (status, token JSON); an HxException
     * (state mismatch, missing settings, error status) comes back as (its status, its message).
     */
    public Pair<Integer, String> getAuthFor(Uri uri) throws HxException {
        try {
            MedicareClientInfo ci = requireClientInfo();
            String code = uri.getQueryParameter("code");
            String state = uri.getQueryParameter("state");
            // The state is checked only once one has been generated. A redirect without a state
            // then fails with 403, because null never equals a non-empty state.
            if (!oauthState.isEmpty() && !oauthState.equals(state)) {
                throw new HxException(403, "OAuth state does not match the authorization request");
            }
            CareService cs = requireCareService();
            // A null verifier means createOauthIntent never ran on this instance.
            if (codeVerifier == null) {
                throw new HxException(HxException.MEDICARE_VERIFIER_FIELDS_NULL, "call createOauthIntent() before getAuthFor()");
            }
            HashMap<String, String> body = new HashMap<>();
            // code and state are sent only when present; a redirect without a code is still posted
            // to the token URL.
            if (code != null) body.put("code", code);
            if (state != null) body.put("state", state);
            body.put("grant_type", "authorization_code");
            body.put("client_id", ci.getClientId());
            body.put("code_verifier", codeVerifier);
            body.put("redirect_uri", ci.getRedirectUri());
            HashMap<String, String> headers = new HashMap<>();
            headers.put("charset", "UTF-8");
            // Client credentials travel in the Basic header; the body carries the client id but no
            // secret.
            headers.put("Authorization", basic(ci.getClientId(), ci.getClientSercret()));
            Pair<Integer, String> pair = new PostForm(api).execute(cs.getToken(), null, headers, body);
            if (api.isVerbose()) Log.d(TAG, "getAuthFor() status=" + pair.getFirst());
            // A non-200 status is returned in the pair, not thrown, so the caller must check it
            // before reading the token JSON.
            return new Pair<>(pair.getFirst(), pair.getSecond());
        } catch (CancellationException e) {
            throw e;
        } catch (HxException e) {
            Log.d(TAG, "getAuthFor() HxException=" + e.getStatusCode() + " message=" + e.getMessage());
            return new Pair<>(e.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            // Any other failure becomes UNKNOWN; String.valueOf turns a null message into the text
            // "null".
            throw new HxException(HxException.UNKNOWN, String.valueOf(e.getMessage()));
        }
    }

    /** Refresh-token grant on the care service's token URL; updates auth in place. */
    public MedicareAuth revalidateAuthToken(MedicareAuth auth, String clientId, String clientSecret) throws Exception {
        // Unlike getAuthFor, the client secret is sent in the body as well as in the Basic header.
        HashMap<String, String> params = new HashMap<>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", auth.getRefresh_token());
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("charset", "UTF-8");
        headers.put("Authorization", basic(clientId, clientSecret));
        Pair<Integer, String> pair = new PostForm(api).execute(requireCareService().getToken(), null, headers, params);
        // Any status other than 200 throws, and the response body is not included in the message.
        if (pair.getFirst() != 200) {
            throw new HxException(pair.getFirst(), "Refresh token did not get a new Auth token from medicare.");
        }
        // The same auth instance is returned, so callers that hold it see the new token values.
        JSONObjectExtensionsKtKt.updateAuth(new JSONObject(pair.getSecond()), auth);
        return auth;
    }
}
