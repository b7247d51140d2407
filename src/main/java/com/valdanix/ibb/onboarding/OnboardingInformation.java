/*
 * First onboarding screen: it shows the information layout, reveals the optional containers that
 * the build flags turn on, renders the second paragraph from an HTML string resource, and hands
 * off to profile creation when the user taps that container.
 */
package com.valdanix.ibb.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valdanix.iBlueButton.BuildConfig;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.profile.OnboardingProfile;

public class OnboardingInformation extends BaseActivity {

    private static final String TAG = OnboardingInformation.class.getSimpleName();


    private Api api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        

        setContentView(R.layout.onboarding_information);


        // Each container keeps the visibility the layout gives it unless its own build flag is
        // true; the two flags are independent, so either, both or neither may appear.
        if (BuildConfig.USE_VA_LIGHTHOUSE) {
            findViewById(R.id.va_lighthouse_container).setVisibility(View.VISIBLE);
        }
        if (BuildConfig.USE_TRICARE) {
            findViewById(R.id.tricare_container).setVisibility(View.VISIBLE);
        }
        TextView tvText2 = findViewById(R.id.text2);
        // Html.fromHtml turns the markup in the string resource into styled text; setting the raw
        // string would show the tags literally.
        tvText2.setText(Html.fromHtml(getResources().getString(R.string.onboarding_text2)));

        findViewById(R.id.create_a_profile_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "onClick: Create a profile clicked");
                Intent intent = new Intent(OnboardingInformation.this, OnboardingProfile.class);
                startActivity(intent);
                // finish() removes this screen from the back stack, so Back on the profile screen
                // does not return here.
                finish();

            }
        });

    }
}
