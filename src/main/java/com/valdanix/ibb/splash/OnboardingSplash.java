package com.valdanix.ibb.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.onboarding.OnboardingInformation;

/**
 * Start screen of a first run: hands over to the onboarding information and finishes, so back
 * does not return here.
 */
public class OnboardingSplash extends AppCompatActivity {
    private static final String TAG = "OnboardingSplash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest's application class to be TheApplication. Any other class
        // throws ClassCastException before anything starts.
        Api api = ((TheApplication)this.getApplication()).getApi();
        api.trace(TAG, "Starting OnboardingInformation screen");
        startActivity(new Intent(this, OnboardingInformation.class));
        finish();
    }
}
