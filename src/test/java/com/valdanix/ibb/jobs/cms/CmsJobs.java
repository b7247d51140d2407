package com.valdanix.ibb.jobs.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.Api;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.models.UserProfiles;
import com.valdanix.ibb.profiles.Profiles;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/** The host's part shared by the provider-list and CMS-style import job tests (the Summary checks also serve the FHIR ones). */
public final class CmsJobs {
    private CmsJobs() {
    }

    /** Starts the stand-in, gives the backend client as a device owner would, and opens an empty profile. */
    public static com.valdanix.ibb.api.Api profile(String userid) throws Exception {
        StandIn.start();
        // Sets the backend client on the process-wide HxServices before the app's Api is fetched,
        // so every later backend call in the test uses this client.
        HxServices.INSTANCE.setValdanixClientInfo(new ValdanixClientInfo(Api.BuildSystem.prod, "standin-app", "standin-app-secret"));
        com.valdanix.ibb.api.Api api = ((TheApplication) RuntimeEnvironment.getApplication()).getApi();
        api.setUserId(userid);
        // The user's file directories are made before the profile ids are saved, so the encrypted
        // ids have a place to go.
        new Utils().checkForFileDirs(api.getFilesDir(), userid);
        // The singleton is copied into an ArrayList because Collections.singletonList is
        // fixed-size and could not take another profile.
        api.saveEncryptedProfileIds(new UserProfiles(new ArrayList<>(Collections.singletonList(new UserProfile(userid)))));
        return api;
    }

    /** Profiles → tap the profile's picture → the Summary that opens once DecryptionViewModel has read the stored records. */
    public static Summary reopenFromProfiles() throws Exception {
        Profiles profiles = Robolectric.buildActivity(Profiles.class, new Intent()).setup().get();
        ViewGroup panel = profiles.findViewById(R.id.list_panel);
        // The profile list fills asynchronously. Exactly one row is expected because profile()
        // saves one profile id.
        await(() -> panel.getChildCount() == 1);
        panel.getChildAt(0).findViewById(R.id.picture_iv).performClick();
        Intent[] toSummary = new Intent[1];
        await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            // If an alert dialog shows, the test fails at once with the dialog's texts instead of
            // waiting out the 60 s timeout.
            if (shown != null && shown.isShowing() && texts(shown.getWindow().getDecorView()).contains(profiles.getString(R.string.alert))) {
                throw new AssertionError("the profile does not open: " + texts(shown.getWindow().getDecorView()));
            }
            // starts that earlier screens of the test made are still queued: the Summary's is the one wanted
            while ((toSummary[0] = shadowOf(profiles).getNextStartedActivity()) != null) {
                // Starts of other screens, and implicit intents with no component, are taken off
                // the queue and dropped.
                if (toSummary[0].getComponent() != null && toSummary[0].getComponent().getClassName().equals(Summary.class.getName())) return true;
            }
            return false;
        });
        // toSummary[0] holds the Summary intent here, because await only returns once the
        // condition above is true and otherwise throws.
        Summary summary = Robolectric.buildActivity(Summary.class, toSummary[0]).setup().get();
        assertEquals(View.VISIBLE, summary.findViewById(R.id.share_container).getVisibility());
        return summary;
    }

    /** Opens the Summary section and waits until its rows show the texts, each as often as given (the section's filter publishes on the main looper). */
    public static void assertListed(Summary summary, SummaryButton.RecordType type, String... expected) throws Exception {
        ViewGroup buttons = summary.findViewById(R.id.button_container);
        SummaryButton[] button = new SummaryButton[1];
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            // When several children have the type, the last one wins.
            if (child instanceof SummaryButton && ((SummaryButton) child).getRecordType() == type) button[0] = (SummaryButton) child;
        }
        // The button is clicked only while closed, so a section opened by an earlier call stays
        // open.
        if (!button[0].isOpen()) button[0].performClick();
        View decor = summary.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        try {
            await(() -> {
                // The width is fixed at 1080 and the height is unspecified, so every row of the
                // opened section is measured and laid out, not only those that fit 1920 px.
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.UNSPECIFIED));
                decor.layout(0, 0, 1080, decor.getMeasuredHeight());
                shown.clear();
                shown.addAll(texts(button[0]));
                // Each expected text removes one occurrence from a copy. For example, expecting
                // "A", "A" needs two rows reading "A", while one "A" row fails.
                List<String> left = new ArrayList<>(shown);
                for (String text : expected) if (!left.remove(text)) return false;
                return true;
            });
        } catch (AssertionError timedOut) {
            throw new AssertionError(type + " lists " + shown + ", not all of " + Arrays.toString(expected));
        }
    }

    private static Map<String, List<CareService>> careServices() throws Exception {
        String json = new String(Files.readAllBytes(new File("stubs/server/data/backend/care-services.json").toPath()),
                StandardCharsets.UTF_8);
        // The anonymous TypeToken subclass keeps the generic Map<String, List<CareService>> type
        // for Gson.
        return new Gson().fromJson(json, new TypeToken<Map<String, List<CareService>>>() { }.getType());
    }

    /** The care services by id and by type, as opening a profile (DecryptionViewModel) leaves them on the Api. */
    static void knowCareServices(com.valdanix.ibb.api.Api api) throws Exception {
        Map<String, CareService> byId = new HashMap<>();
        for (List<CareService> group : careServices().values()) {
            for (CareService cs : group) {
                byId.put(cs.getId(), cs);
                // The same map is keyed by both id and EMR type. A later service with an equal key
                // overwrites the earlier entry.
                byId.put(cs.getEmrType(), cs);
            }
        }
        api.setSourceIdCareServicesMap(byId);
    }

    /** One entry of the stand-in backend's care-service list. */
    public static CareService careService(String emrType) throws Exception {
        Map<String, List<CareService>> groups = careServices();
        for (List<CareService> group : groups.values()) {
            // This returns the first match in the map's iteration order. Throws AssertionError
            // when no entry has the EMR type.
            for (CareService cs : group) if (cs.getEmrType().equals(emrType)) return cs;
        }
        throw new AssertionError("no " + emrType + " care service");
    }

    /** Idles the main looper until the condition holds (background work runs on anko's pool). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 60 s. The looper is idled once before the first check, so results already
        // posted to the main thread count.
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives background threads time to post their results before the next idle.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Plays the browser: the URL a Custom Tab was asked to open, asked of the stand-in; returns its redirect. */
    public static Uri browse(Intent browserIntent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, browserIntent.getAction());
        assertNotNull(browserIntent.getData());
        HttpURLConnection c = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
        // Redirects are not followed, so the 302's Location header is returned instead of being
        // fetched.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return Uri.parse(location);
    }

    /** The next activity the given one started, skipping none. */
    public static Intent nextStarted(Activity activity) {
        // Unlike reopenFromProfiles and next(), this takes the head of the queue whatever screen
        // it is for.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    /**
     * This collects the non-empty text of visible TextViews, depth first in child order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
        // collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
