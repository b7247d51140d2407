package com.valdanix.ibb.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.profiles.Profiles;

/**
 * Start screen once onboarding is complete: hands over to the profile list and finishes, so back
 * does not return here.
 */
public class Splash extends AppCompatActivity {
    private static final String TAG = "Splash";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the manifest naming TheApplication as the application class. Otherwise this
        // cast throws ClassCastException.
        Api api = ((TheApplication)this.getApplication()).getApi();
        api.trace(TAG, "Starting Profiles screen");
        startActivity(new Intent(this, Profiles.class));
        finish();
    }
}
