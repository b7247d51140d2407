/*
 * Launches the app through StartDriver under Robolectric and checks which activity it lands on:
 * OnboardingInformation on a first run, Profiles once the onboarding-complete flag is in shared
 * preferences.
 */
package com.valdanix.ibb.start;

import static org.junit.Assert.assertEquals;

import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.onboarding.OnboardingInformation;
import com.valdanix.ibb.profiles.Profiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunReachesOnboardingInformation() throws Exception {
        // Robolectric gives each test a fresh application and fresh shared preferences, so the
        // flag set in the other test never reaches this one.
        assertEquals(OnboardingInformation.class, StartDriver.launch().getClass());
    }

    @Test
    public void afterOnboardingReachesProfiles() throws Exception {
        ((TheApplication) RuntimeEnvironment.getApplication()).getApi()
                .getSharedPreferencesUtils().setOnboardingCompleteFlag();
        assertEquals(Profiles.class, StartDriver.launch().getClass());
    }
}
