package com.valdanix.ibb.jobs.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.util.Utils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The host's part shared by the provider-list and CMS-style import job tests. */
final class CmsJobs {
    private CmsJobs() {
    }

    /** Starts the stand-in, gives the backend client as a device owner would, and opens an empty profile. */
    static com.valdanix.ibb.api.Api profile(String userid) throws Exception {
        StandIn.start();
        HxServices.INSTANCE.setValdanixClientInfo(new ValdanixClientInfo(Api.BuildSystem.prod, "standin-app", "standin-app-secret"));
        com.valdanix.ibb.api.Api api = ((TheApplication) RuntimeEnvironment.getApplication()).getApi();
        api.setUserId(userid);
        new Utils().checkForFileDirs(api.getFilesDir(), userid);
        return api;
    }

    private static Map<String, List<CareService>> careServices() throws Exception {
        String json = new String(Files.readAllBytes(new File("stubs/server/data/backend/care-services.json").toPath()),
                StandardCharsets.UTF_8);
        return new Gson().fromJson(json, new TypeToken<Map<String, List<CareService>>>() { }.getType());
    }

    /** The care services by id and by type, as opening a profile (DecryptionViewModel) leaves them on the Api. */
    static void knowCareServices(com.valdanix.ibb.api.Api api) throws Exception {
        Map<String, CareService> byId = new HashMap<>();
        for (List<CareService> group : careServices().values()) {
            for (CareService cs : group) {
                byId.put(cs.getId(), cs);
                byId.put(cs.getEmrType(), cs);
            }
        }
        api.setSourceIdCareServicesMap(byId);
    }

    /** One entry of the stand-in backend's care-service list. */
    static CareService careService(String emrType) throws Exception {
        Map<String, List<CareService>> groups = careServices();
        for (List<CareService> group : groups.values()) {
            for (CareService cs : group) if (cs.getEmrType().equals(emrType)) return cs;
        }
        throw new AssertionError("no " + emrType + " care service");
    }

    /** Idles the main looper until the condition holds (background work runs on anko's pool). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Plays the browser: the URL a Custom Tab was asked to open, asked of the stand-in; returns its redirect. */
    static Uri browse(Intent browserIntent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, browserIntent.getAction());
        assertNotNull(browserIntent.getData());
        HttpURLConnection c = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        return Uri.parse(location);
    }

    /** The next activity the given one started, skipping none. */
    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
