/*
 * Entry screen that picks the first real screen. It reads the onboarding-complete flag from shared
 * preferences, then starts Splash when the flag is set and OnboardingSplash otherwise, tracing
 * each step through the Api. It finishes itself right away, so it does not stay on the back stack.
 */
package com.valdanix.ibb.launcher;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.splash.OnboardingSplash;
import com.valdanix.ibb.splash.Splash;

public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = "LauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api api = ((TheApplication)this.getApplication()).getApi();
        api.trace(TAG, "Started App");
        Boolean onboardingCompleted = api.getSharedPreferencesUtils().getOnboardingCompleteFlag();
        api.trace(TAG, "onboarding complete=" + onboardingCompleted);
        if(onboardingCompleted) {
            api.trace(TAG, "Starting splash screen");
            startActivity(new Intent(this, Splash.class));
        }
        else {
            api.trace(TAG, "Starting OnboardingSplash screen");
            startActivity(new Intent(this, OnboardingSplash.class));

        }
        // Finishing here means back from the next screen leaves the app instead of returning to
        // this blank launcher.
        finish();
    }
}
