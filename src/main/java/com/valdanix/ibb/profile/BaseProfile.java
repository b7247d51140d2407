/*
 * Shared base screen for entering a profile name and taking its picture. onCreate lets the
 * subclass set the layout through setView before any view is looked up. It then takes the Api from
 * the application, creates the Presenter that reports back through the ProfileContract.View
 * methods, and wires the picture click and the error-hiding text watcher. The toolbar is set up on
 * every resume, and subclasses may override setupActionBar to skip it.
 */
package com.valdanix.ibb.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.common.BaseCameraActivity;

import java.io.File;

public abstract class BaseProfile extends BaseCameraActivity implements ProfileContract.View{

    private static final String TAG = "BaseProfile";

    private static final int CAMERA_PERMISSION_REQUEST = 20;
    protected Api api;
    private int profile;
    protected Presenter presenter;

    protected abstract void setView();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must stay first, because the handlers and the watcher below look up profile_et,
        // picture_iv and profile_error_tv in the layout set here.
        setView();
		api = ((TheApplication)getApplication()).getApi();
        // Subclasses read presenter and api in their own onCreate after super.onCreate returns, so
        // both are ready by then.
        presenter = new Presenter(api, this);
        setupClickHandlers();
        setupTextWatchers();
    }
    
    protected void setupActionBar() {
	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.profile_title);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupActionBar();
    }

    private void setupTextWatchers() {
        EditText et = (EditText) findViewById(R.id.profile_et);
        et.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the error's space in the layout, so the form does not shift
                // while typing.
                BaseProfile.this.findViewById(R.id.profile_error_tv).setVisibility(View.INVISIBLE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupClickHandlers() {
        ImageView imageView = (ImageView)findViewById(R.id.picture_iv);
        (findViewById(R.id.picture_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = (EditText) findViewById(R.id.profile_et);
                String profile = et.getText().toString().trim();

                // A picture can only be taken once a name is entered. "ab" trims to length 2 and
                // shows the error text, while "  abc " trims to "abc" and goes on to takePicture.
                if (!TextUtils.isEmpty(profile) && (profile.trim().length() >= 3)) {
                    takePicture();
                } else {
                    findViewById(R.id.profile_error_tv).setVisibility(View.VISIBLE);
                    if (profile.trim().length() < 3) {
                        ((TextView)findViewById(R.id.profile_error_tv)).setText(R.string.profile_must_enter_profile_name);
                    }
                }
            }
        });
    }

    /**
     * This call is asynchronous: the result arrives later through onProfileUpdated or
     * onProfileUpdatedFailed on this view.
     */
    protected void updateProfileAsync(String profileName, String userId) {
        this.presenter.updateProfileTask(profileName, userId);
    }

    @Override
    abstract public void onProfileCreated(String profileName);

    @Override
    abstract public File createTemporaryCameraFile();

    @Override
    public void takePicture() {
        super.takePicture();
    }
    
    @Override
    abstract public void setCameraImageChanged();
    
    public void requestGoogleBackupHint() {
        ((TheApplication) this.getApplication()).requestBackup();
    }
}
