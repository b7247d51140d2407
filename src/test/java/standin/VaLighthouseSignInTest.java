/*
 * Tests the VA Lighthouse client end to end over HTTP against the local server that
 * StandIn.start() runs. setUp points a VaApi at the VA_LIGHTHOUSE entry of the care-service JSON,
 * with client info whose page count is 3. signIn acts as the browser: it opens the authorize URL,
 * reads the code from the 302 redirect, and has getAuthFor exchange that code for a VaAuth. search
 * builds the query parameters from that VaAuth. The tests then check paging through next links,
 * the refresh of a rejected access token, and how health data is built from medication records.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.Api;
import com.valdanix.android.hxservices.VaApi;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.private_models.HxBundleResponse;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.common.ProgressListener;
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth;
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * The SDK's VA Lighthouse client (VaApi / BaseVaRest) against the stand-in server: sign-in
 * (authorize, redirect, token), a search that spans two pages, and a rejected access token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VaLighthouseSignInTest {
    /**
     * The server redirects the browser here with the code. This URL is never opened; browse only
     * reads it from the Location header.
     */
    private static final String REDIRECT = "https://info.records-app.example/va_fhir_redirector.php";
    /**
     * The patient that the token response must name, because the server signs in a single patient
     * for this provider.
     */
    private static final String PATIENT = "1012845331V153043";

    private VaApi va;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        va = new VaApi(new Api());
        // The last argument is the page size that search reads back through get_count(). With 3,
        // the Condition results come back as pages of 3 and 1.
        va.setClientInfo(new VaClientInfo("standin-va", "standin-va-secret", REDIRECT, 3));
        va.setCareService(careService("VA_LIGHTHOUSE"));
    }

    /** The VA entry of the backend's care-service list, read as the app reads that list. */
    private static CareService careService(String emrType) throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that contains stubs.
        String json = new String(Files.readAllBytes(new File("stubs/server/data/backend/care-services.json").toPath()),
                StandardCharsets.UTF_8);
        Map<String, List<CareService>> groups =
                new Gson().fromJson(json, new TypeToken<Map<String, List<CareService>>>() { }.getType());
        for (List<CareService> group : groups.values()) {
            // The first entry with a matching emrType in any group is used; if none matches, the
            // AssertionError below fails the test.
            for (CareService cs : group) if (cs.getEmrType().equals(emrType)) return cs;
        }
        throw new AssertionError("no " + emrType + " care service");
    }

    /** Plays the browser: opens the authorize URL and returns where the server redirects to. */
    private static Uri browse(Uri authorize) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are not followed, so the redirect URL that carries the code and state is read
        // instead of being fetched.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return Uri.parse(location);
    }

    private VaAuth signIn() throws Exception {
        // The state must come back unchanged in the redirect, which the next line checks.
        Uri redirect = browse(va.createOauthIntentBuilder("va-state", "openid patient/Condition.read"));
        assertEquals("va-state", redirect.getQueryParameter("state"));
        // getAuthFor returns the HTTP status and the response body, and the body is parsed into a
        // VaAuth.
        Pair<Integer, String> token = va.getAuthFor(redirect);
        assertEquals(200, (int) token.getFirst());
        return new Gson().fromJson(token.getSecond(), VaAuth.class);
    }

    private HashMap<String, String> search(VaAuth auth) {
        HashMap<String, String> params = new HashMap<>();
        params.put("patient", auth.getPatient());
        // The _count parameter makes the server split the results into pages.
        params.put("_count", String.valueOf(va.getClientInfo().get_count()));
        return params;
    }

    private static int entries(String bundle) throws Exception {
        return new JSONObject(bundle).getJSONArray("entry").length();
    }

    @Test
    public void signInThenSearchFollowsTheNextLinkToTheSecondPage() throws Exception {
        VaAuth auth = signIn();
        assertEquals(PATIENT, auth.getPatient());

        // get follows each next link and returns one response per page, which is why there are 2
        // for 3 + 1 entries.
        List<HxBundleResponse> pages = va.get("/Condition", auth, search(auth));

        assertEquals(2, pages.size());
        assertEquals(3, entries(pages.get(0).getData()));
        assertEquals(1, entries(pages.get(1).getData()));
    }

    @Test
    public void aRejectedAccessTokenIsRefreshedWithTheRefreshToken() throws Exception {
        VaAuth auth = signIn();
        // The server does not know this access token, so the first request is refused and the
        // client must use the refresh token. The assertions below show that the new token is
        // written back into this same VaAuth.
        auth.setAccess_token("not-a-token-the-server-issued");

        List<HxBundleResponse> pages = va.get("/Condition", auth, search(auth));

        assertEquals(2, pages.size());
        assertNotEquals("not-a-token-the-server-issued", auth.getAccess_token());
        assertNotNull(pages.get(0).getAuth());
    }

    @Test
    public void anAccessTokenRejectedOnTheNextPageIsRefreshedAndThePageIsRead() throws Exception {
        VaAuth auth = signIn();
        // The next link is taken from the first page before the token is replaced, so the refresh
        // has to happen inside getDataForLink.
        String next = va.getNextLink(va.get("/Condition", auth, search(auth)).get(0).getData());
        auth.setAccess_token("not-a-token-the-server-issued");

        HxBundleResponse page = va.getDataForLink(next, auth);

        assertEquals(200, page.getStatusCode());
        assertEquals(1, entries(page.getData()));
    }

    @Test
    public void aRejectedAccessTokenWithoutRefreshTokenFails() throws Exception {
        VaAuth auth = signIn();
        auth.setAccess_token("not-a-token-the-server-issued");
        // With no refresh token the client cannot recover, and it reports the failure as an
        // HxException whose status is 403.
        auth.setRefresh_token(null);

        HxException e = assertThrows(HxException.class, () -> va.get("/Condition", auth, search(auth)));

        assertEquals(403, e.getStatusCode());
    }

    /**
     * createHealthData keeps the albuterol order written on the day a lisinopril statement was asserted, as an
     * order of its own, instead of folding it into that statement.
     */
    @Test
    public void healthDataKeepsAnOrderOfAnotherMedicationWrittenOnAStatementsAssertedDate() throws Exception {
        // The VaApi comes from a full Api, because createHealthData writes into that Api's
        // internal data manager, which is read at the end.
        Api api = new Api();
        api.setClientInfo(new ValdanixClientInfo(Api.BuildSystem.prod, "standin-app", "standin-app-secret"));
        va = api.getVaApi();
        va.setClientInfo(new VaClientInfo("standin-va", "standin-va-secret", REDIRECT, 3));
        va.setCareService(careService("VA_LIGHTHOUSE"));
        Uri redirect = browse(va.createOauthIntentBuilder("va-state",
                "openid patient/Patient.read patient/Medication.read patient/MedicationOrder.read patient/MedicationStatement.read"));
        // The status of the token exchange is not checked here; a failed exchange would show up
        // later as missing codes.
        VaAuth auth = new Gson().fromJson(va.getAuthFor(redirect).getSecond(), VaAuth.class);

        // The listener ignores every callback. The codes are read as soon as this call returns, so
        // the test relies on createHealthData finishing before it returns.
        va.createHealthData(auth, new ProgressListener() {
            @Override public void progress(int emrKey, String message) { }
            @Override public void downloadProgress(int emrKey, int messageType) { }
            @Override public void parsingProgress(int emrKey, int messageType) { }
            @Override public void transformProgress(int emrKey, int messageType) { }
            @Override public void complete(int emrKey) { }
        });

        JSONObject codes = api.getInternalDataManager().getJSONObject("codes");
        // Both keys must exist, which shows the order was kept as its own entry. codes.toString()
        // as the message lists the keys that were found.
        assertTrue(codes.toString(), codes.has("medstmt-3"));
        assertTrue(codes.toString(), codes.has("medorder-2"));
    }
}
