package com.valdanix.ibb.jobs.profiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanix.android.hxservices.HxServices;
import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** What the profile and summary job tests share: the app's Api with the stand-in serving, and waiting on background work. */
final class ProfileJobs {
    private ProfileJobs() {
    }

    /** The app's Api, with the stand-in serving and the device owner's Valdanix client set. */
    static Api api() throws Exception {
        // Runs on every call to api(), including the second call that the summary tests make after
        // a profile is already open.
        StandIn.start();
        HxServices.INSTANCE.setValdanixClientInfo(new ValdanixClientInfo(com.valdanix.android.hxservices.Api.BuildSystem.prod, "standin-app", "standin-app-secret"));
        return ((TheApplication) RuntimeEnvironment.getApplication()).getApi();
    }

    /** Onboarding done and a saved profile, as a device has after its first run. */
    static Api onboardedWithProfile(String name) throws Exception {
        Api api = api();
        api.getSharedPreferencesUtils().setOnboardingCompleteFlag();
        // Holds Boolean.TRUE on success or the ApiError on failure. While it is null the callback
        // has not run yet, and that is what the wait below polls for.
        AtomicReference<Object> saved = new AtomicReference<>();
        api.saveProfile(name, new Api.SimpleListener() {
            @Override
            public void onSuccess() {
                saved.set(Boolean.TRUE);
            }

            @Override
            public void onFailure(ApiError apiError) {
                saved.set(apiError);
            }
        });
        waitUntil(() -> saved.get() != null);
        // The identity check works because success only ever stores the Boolean.TRUE constant.
        // Anything else stored here is the ApiError.
        if (saved.get() != Boolean.TRUE) throw new AssertionError("profile not saved: " + ((ApiError) saved.get()).getMessage());
        return api;
    }

    /** Idles the main looper until the condition holds (background threads post to it), at most 30 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Idles once before the first check, so a callback that is already posted counts without a
        // 50 ms sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that holds at
            // the deadline still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next activity the screen starts, once it has started one. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the intent is kept in the
        // array inside the poll rather than fetched again afterwards.
        waitUntil(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The names the Profiles screen lists, top to bottom. */
    static List<String> listedProfiles(Activity profiles) {
        ViewGroup panel = profiles.findViewById(R.id.list_panel);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Every row in list_panel must hold a TextView with id name_tv. A row without one
            // fails here with a NullPointerException.
            names.add(((TextView) panel.getChildAt(i).findViewById(R.id.name_tv)).getText().toString());
        }
        return names;
    }
}
