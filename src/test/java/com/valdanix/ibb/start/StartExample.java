package com.valdanix.ibb.start;

import android.app.Activity;

import com.valdanix.ibb.TheApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app as a phone would and prints the screen it reaches.
 * With -Dstart.onboarded=true onboarding counts as done, as after a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property and is true only for "true", ignoring case.
        // The flag is set before launch so the start screens see it.
        if (Boolean.getBoolean("start.onboarded")) {
            ((TheApplication) RuntimeEnvironment.getApplication()).getApi()
                    .getSharedPreferencesUtils().setOnboardingCompleteFlag();
        }
        Activity screen = StartDriver.launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : StartDriver.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
