/*
 * Test helpers that drive an FHIR import end to end and then check its results. tapProvider saves
 * a single care service and taps its row on UpdateRecords. importFrom then follows the intent that
 * tap starts, replays the browser sign-in and sends the redirect back through the manifest, and
 * awaitFinished waits for the screen to close. The remaining helpers inspect what the import
 * produced: storedCodes, storedJson and assertStored decrypt the profile's record files under
 * my_records, and assertSummaryShows and assertListed poll the Summary screen until the expected
 * words appear.
 */
package com.valdanix.ibb.jobs.fhir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.valdanix.android.hxservices.Api;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.DataStore;
import com.valdanix.ibb.models.UserProfile;
import com.valdanix.ibb.refresh.UpdateRecords;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.summary.button.SummaryButton;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static com.valdanix.ibb.jobs.cms.CmsJobs.await;
import static com.valdanix.ibb.jobs.cms.CmsJobs.browse;
import static com.valdanix.ibb.jobs.cms.CmsJobs.nextStarted;
import static com.valdanix.ibb.jobs.cms.CmsJobs.texts;

/** The host's part shared by the FHIR import job tests: profile, providers list, browser, waiting. */
public final class FhirJobs {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FhirJobs() {
    }

    /** Opens My Providers holding the one care service and taps its row; returns the screen. */
    static ActivityController<UpdateRecords> tapProvider(com.valdanix.ibb.api.Api api, CareService careService) {
        // The care-service list is saved as a one-element JSON array before the activity is built,
        // so the screen built next lists that service at adapter position 0.
        api.getSharedPreferencesUtils().saveMyCareServicesList(new Gson().toJson(Collections.singletonList(careService)));
        ActivityController<UpdateRecords> controller = Robolectric.buildActivity(UpdateRecords.class).setup();
        UpdateRecords providers = controller.get();
        RecyclerView list = providers.findViewById(R.id.recycler_view);
        // A RecyclerView binds no rows until it is measured and laid out; the exact 1080x1920
        // frame makes findViewHolderForAdapterPosition(0) return a holder instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root).performClick();
        // Idling the main looper runs the work the click posted, so an activity started from the
        // click is recorded before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Taps the provider, checks the records screen it starts, plays the browser's sign-in, hands the
     * redirect to the screen the manifest's activity-alias names, and waits for the screen to close.
     */
    static void importFrom(com.valdanix.ibb.api.Api api, CareService careService, Class<? extends Activity> recordsScreen)
            throws Exception {
        UpdateRecords providers = tapProvider(api, careService).get();
        Intent records = nextStarted(providers);
        // The tap must start exactly the records screen this caller expects; any other component
        // fails here.
        assertEquals(recordsScreen.getName(), records.getComponent().getClassName());

        // The records screen is built from the intent the tap produced, so it receives the same
        // extras the real app would pass.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(recordsScreen, records).setup();
        Activity screen = controller.get();
        // A one-element array lets the lambda store the intent it finds; await keeps polling until
        // the screen has started the browser intent.
        Intent[] browser = new Intent[1];
        await(() -> (browser[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The Uri that browse returns is used as the sign-in redirect.
        Uri redirect = browse(browser[0]);

        // ACTION_VIEW with CATEGORY_BROWSABLE matches how a browser opens a link, so the
        // resolution below follows the same intent-filter path as a real redirect.
        Intent back = new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = screen.getPackageManager().resolveActivity(back, 0);
        assertNotNull("no activity-alias takes " + redirect, target);
        // ActivityInfo.targetActivity is only set for activity-alias entries, so this check
        // requires an alias whose target is recordsScreen.
        assertEquals(recordsScreen.getName(), target.activityInfo.targetActivity);

        // Pausing before newIntent and resuming after follows the order in which Android delivers
        // a new intent to an activity that is already running.
        controller.pause();
        controller.newIntent(back);
        controller.resume();
        awaitFinished(screen);
    }

    /** Waits for the screen to close; an error dialog shown on the way fails with its texts. */
    static void awaitFinished(Activity screen) throws InterruptedException {
        // Each poll first checks the latest dialog, so a visible AppCompat error dialog ends the
        // wait at once instead of letting it run out.
        try {
            await(() -> {
                Dialog shown = ShadowDialog.getLatestDialog();
                if (shown instanceof androidx.appcompat.app.AlertDialog && shown.isShowing()) {
                    throw new AssertionError("import failed: " + texts(shown.getWindow().getDecorView()));
                }
                return screen.isFinishing();
            });
        } catch (AssertionError e) {
            Dialog shown = ShadowDialog.getLatestDialog();
            throw new AssertionError(e.getMessage() + "; screen shows " + texts(screen.getWindow().getDecorView())
                    + (shown == null ? "" : ", dialog " + shown.isShowing() + " " + texts(shown.getWindow().getDecorView())), e);
        }
    }

    /** Opens the profile's Summary and the given sections; fails unless the texts come to hold every expected word. */
    public static void assertSummaryShows(String userid, SummaryButton.RecordType[] sections, String... expected) throws Exception {
        // The userid extra tells Summary which profile to open.
        Summary summary = Robolectric.buildActivity(Summary.class,
                new Intent(RuntimeEnvironment.getApplication(), Summary.class).putExtra("userid", userid)).setup().get();
        View decor = summary.getWindow().getDecorView();
        List<SummaryButton> buttons = new ArrayList<>();
        collectButtons(decor, buttons);
        for (SummaryButton button : buttons) {
            // Only buttons whose record type appears in sections are clicked, and each button is
            // clicked at most once even if a type is listed twice.
            if (java.util.Arrays.asList(sections).contains(button.getRecordType())) button.performClick();
        }
        List<String> shown = new ArrayList<>();
        try {
            await(() -> {
                // Each poll measures and lays out again, because rows can arrive after the clicks;
                // the 20000-pixel height leaves room for long open sections to lay out every row.
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 1080, 20000);
                // shown is cleared on each pass, so a failure message holds only the last
                // snapshot.
                shown.clear();
                shown.addAll(texts(decor));
                String all = String.join("\n", shown).toLowerCase();
                // Matching ignores case and looks for substrings across all texts joined together,
                // so "metformin" matches "metFORMIN 500 MG"; with no expected words, the first
                // poll succeeds.
                return java.util.Arrays.stream(expected).allMatch(w -> all.contains(w.toLowerCase()));
            });
        } catch (AssertionError e) {
            throw new AssertionError("Summary shows " + shown, e);
        }
    }

    /**
     * Searches depth-first and checks the view itself before its children, so a SummaryButton that
     * is also a ViewGroup is collected and its children are searched too.
     */
    private static void collectButtons(View view, List<SummaryButton> buttons) {
        if (view instanceof SummaryButton) buttons.add((SummaryButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), buttons);
        }
    }

    /** Every "code" value in a stored (encrypted JSON) record file of the profile. */
    static Set<String> storedCodes(com.valdanix.ibb.api.Api api, String fileName) throws Exception {
        // Record files are stored at <filesDir>/<userid>/my_records/<fileName>.
        File file = new File(api.getFilesDir(), api.getUserid() + "/my_records/" + fileName);
        assertEquals(fileName + " written", true, file.exists());
        // A TreeSet drops duplicate codes and keeps them sorted, so failure messages list each
        // code once, in order.
        Set<String> codes = new TreeSet<>();
        // The file is decrypted with the profile's AES encrypter, and the result must be a JSON
        // object at its top level.
        collectCodes(new JSONObject(DataStore.decrypt(api.getAesEncrypter(), file)), codes);
        return codes;
    }

    /** A stored (encrypted JSON) record file of the profile, decrypted. */
    static String storedJson(com.valdanix.ibb.api.Api api, String fileName) throws Exception {
        File file = new File(api.getFilesDir(), api.getUserid() + "/my_records/" + fileName);
        assertEquals(fileName + " written", true, file.exists());
        return DataStore.decrypt(api.getAesEncrypter(), file);
    }

    /** Fails unless the stored record file holds every expected code; shows what it holds. */
    static void assertStored(com.valdanix.ibb.api.Api api, String fileName, String... expected) throws Exception {
        Set<String> codes = storedCodes(api, fileName);
        // containsAll means extra stored codes are allowed and an empty expected list always
        // passes; only a missing code triggers the dump below.
        if (!codes.containsAll(java.util.Arrays.asList(expected))) {
            String json = DataStore.decrypt(api.getAesEncrypter(), new File(api.getFilesDir(), api.getUserid() + "/my_records/" + fileName));
            // The decrypted JSON in the message is cut to its first 4000 characters, and Math.min
            // keeps shorter files whole.
            throw new AssertionError(fileName + " holds codes " + codes + ": " + json.substring(0, Math.min(4000, json.length())));
        }
    }

    private static void collectCodes(Object json, Set<String> codes) {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = o.opt(key);
                // A "code" value is collected only when it is a String; an object or array under
                // "code" is searched instead. For example, {"coding":[{"code":"E11.9"}]} yields
                // E11.9, while a numeric code adds nothing.
                if ("code".equals(key) && value instanceof String) codes.add((String) value);
                else collectCodes(value, codes);
            }
        } else if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) collectCodes(a.opt(i), codes);
        }
    }

    /** Opens the Summary section and waits until it shows every word (in any of its rows); fails with what it shows. */
    static void assertListed(Activity summary, com.valdanix.ibb.summary.button.SummaryButton.RecordType type, String... words)
            throws InterruptedException {
        // Only the container's direct children are checked, and if several match the type, the
        // last one is used.
        ViewGroup container = summary.findViewById(R.id.button_container);
        com.valdanix.ibb.summary.button.SummaryButton button = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof com.valdanix.ibb.summary.button.SummaryButton
                    && ((com.valdanix.ibb.summary.button.SummaryButton) child).getRecordType() == type) {
                button = (com.valdanix.ibb.summary.button.SummaryButton) child;
            }
        }
        assertNotNull("no " + type + " section", button);
        // The button is clicked only while it is closed, so a section that is already open is not
        // clicked again.
        if (!button.isOpen()) button.performClick();
        View decor = summary.getWindow().getDecorView();
        // button is assigned inside the loop, so the lambda cannot capture it; this copy lets the
        // lambda read it, and limits the search to the button's own subtree.
        View section = button;
        try {
            await(() -> {
                decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, 1080, 1920);
                String shown = texts(section).toString().toLowerCase();
                // Every word must appear, ignoring case, somewhere in the section's texts; one
                // missing word keeps the wait going.
                for (String w : words) if (!shown.contains(w.toLowerCase())) return false;
                return true;
            });
        } catch (AssertionError e) {
            // The failure message lists the section's texts as they stand when the wait fails.
            throw new AssertionError(type + " shows " + texts(section), e);
        }
    }

}
