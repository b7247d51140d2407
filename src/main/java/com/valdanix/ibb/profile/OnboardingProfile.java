/*
 * First-run screen where the user names a profile and may add a photo before continuing. Continue,
 * or Done on the keyboard, checks that the trimmed name has at least 3 characters, then shows
 * progress and hands the name to the Presenter. The Presenter calls onProfileCreated on success or
 * onProfileUpdatedFailed on error, and each of these hides the progress. On success the
 * onboarding-complete flag and the user id are stored, and the Profiles screen opens in place of
 * this one.
 */
package com.valdanix.ibb.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.profiles.Profiles;

import java.io.File;

public class OnboardingProfile extends BaseProfile implements ProfileContract.View {
    private static final String TAG = "OnboardingProfile";

    private boolean camearaImageChanged;
	private ViewGroup continueContainer;
    private EditText profileEt;
	private TextView errorTv;
	private Context context;

    @Override
    public File createTemporaryCameraFile() {
        return presenter.createTempCameraFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up after super.onCreate, which has already run setView, so the layout
		// exists here.
		continueContainer = (ViewGroup)findViewById(R.id.continue_container);
        profileEt = (EditText)findViewById(R.id.profile_et);
        errorTv = (TextView)findViewById(R.id.profile_error_tv);

        setClickHandlers();

    }

    private void setClickHandlers() {
		continueContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                String str = profileEt.getText().toString().trim();
                if (str.length() < 3) {
                    errorTv.setVisibility(View.VISIBLE);
                    errorTv.setText(getResources().getString(R.string.profile_less_than_3));
                } else {
                    showProgress();
                    // This flag is set before the save starts, so it is recorded even if
                    // saveProfile later fails.
                    api.getSharedPreferencesUtils().setUpgradeFromDirectAddress();
                    presenter.saveProfile(str);
                }
            }
		});

        profileEt.setHorizontallyScrolling(false);
        profileEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // GONE removes the error from the layout. The base class's watcher on the same
                // field sets INVISIBLE, and since both run, the error is hidden on each edit.
                errorTv.setVisibility(View.GONE);
            }
            public void afterTextChanged(Editable s) {}
        });

        profileEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done reuses the Continue handler, so the keyboard path gets the same length
                    // check. Returning true consumes the action.
                    continueContainer.performClick();
                    return true;
                }
                return false;
            }
        });

        profileEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        profileEt.setSingleLine(true);
	}

    @Override
    public void setView() {
        DataBindingUtil.setContentView(this, R.layout.onboarding_profile_details);
    }

    /**
     * This replaces the base toolbar setup, so onResume only logs on this screen.
     */
    @Override
    protected void setupActionBar() {
        Log.d(TAG, "setupActionBar");
    }

    @Override
    public void setCameraImageChanged() {
        presenter.setCameraImageChanged();
    }

    @Override
    public void onProfileCreated(final String profileName) {
        cancelProgress();
        api.getSharedPreferencesUtils().setOnboardingCompleteFlag();
        // profileName arrives from the Presenter with spaces replaced by underscores, so "Home
        // Care" is stored and passed on as "Home_Care".
        api.setUserId(profileName);
        Intent intent = new Intent(this, Profiles.class);
        intent.putExtra("userid", profileName);
        startActivity(intent);
        // finish removes onboarding from the back stack, so Back from Profiles does not return
        // here.
        finish();
    }

    @Override
    public void onProfileUpdated(String userId) {}

    @Override
    public void onProfileUpdatedFailed(ApiError apiError) {
        cancelProgress();
        showOKDialog("Alert! Profile update failed (" + apiError.getMessage() + ")");
    }

    @Override
    public void updateProfileImage(File tempFile) {
        updateProfilePicWith(tempFile, R.dimen.profile_image_outer_circle_size, R.dimen.profile_image_size);
    }

    @Override
    public void onProfileDeleteFailed(ApiError apiError) {}

    @Override
    public void onProfileDeleted() {}
}
