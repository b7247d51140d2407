/*
 * Onboarding step that lets a user either start a TRICARE records import or skip to the summary.
 * Tapping the download container first asks the API for web status. A 200 response whose TRICARE
 * entry is not marked unavailable opens an instructions dialog. Acknowledging that dialog sets
 * tricareLaunched and opens the site through TricareHelper. The flag survives the browser round
 * trip, including through saved instance state, so onResume or a redirect delivered to onNewIntent
 * can show the helper's dialog and clear the flag; the helper's listener then drives the progress
 * UI and relabels the skip button on success.
 */
package com.valdanix.ibb.onboarding_tricare;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;

import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.HxServices;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.TricareFAQActivity;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.WebStatus;
import com.valdanix.ibb.common.BaseActivity;
import com.valdanix.ibb.refresh.TricareHelper;
import com.valdanix.ibb.summary.Summary;
import com.valdanix.ibb.tricare.TricareInstructionsDialog;

import java.lang.reflect.Type;

public class OnboardingTricare extends BaseActivity {


    private static final String TAG = "OnboardingSplash";
    /**
     * Request code handed to TricareHelper.showDialog, whether the dialog is opened from
     * onNewIntent or from onResume.
     */
    public static final int RESULT_TRICARE_DOWNLOAD = 80;
    private Api api;


    TextView notNowButton;
    private WebStatus webStatus;

    /**
     * Saved and restored with instance state, and reset to false each time the instructions are
     * acknowledged.
     */
    private boolean importCanceled = false;
    private String userId;
    private TricareHelper tricareHelper;


    /**
     * Set when the site is opened and cleared once the helper's dialog is shown, so the dialog
     * appears once per launch. It is a boxed Boolean that onSaveInstanceState unboxes, so it must
     * never become null.
     */
    private Boolean tricareLaunched = false;



    @Override
    protected void onNewIntent(Intent intent) {


        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");

        // Only intents carrying a data URI can be redirects; a plain re-delivery of this activity
        // stops here.
        if (intent.getData() == null)
            return;


        HxServices.Type redirectType = HxServices.INSTANCE.getRedirectIntentType(intent);
        if (redirectType == HxServices.Type.TRICARE) {
            // Clearing the flag before showing the dialog keeps onResume, which runs after
            // onNewIntent, from showing it a second time.
            tricareLaunched = false;
            tricareHelper.showDialog(RESULT_TRICARE_DOWNLOAD);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        onResumeSetNamePicture(userId);
        // Runs on every resume, so the toolbar is reinstalled and its title reset each time the
        // screen comes back.
        setupActionBar();


        // Covers a return from the browser with no redirect intent; the flag is cleared after
        // showing so later resumes do not repeat the dialog.
        if (tricareLaunched) {
            tricareHelper.showDialog(RESULT_TRICARE_DOWNLOAD);
            tricareLaunched = false;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {


        outState.putBoolean("import_canceled", importCanceled);
        outState.putBoolean("tricareLaunched", tricareLaunched);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // The false defaults cover bundles saved without these keys. The restored tricareLaunched
        // lets onResume show the dialog even if the activity was recreated while the browser was
        // open.
        importCanceled = savedInstanceState.getBoolean("import_canceled", false);
        tricareLaunched = savedInstanceState.getBoolean("tricareLaunched", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // api must be assigned before setupClickListeners and the listeners below, because they
        // all dereference it.
        api = ((TheApplication) getApplication()).getApi();
        // userId is null when the launching intent has no "userid" extra; it is passed on
        // unchanged to onResumeSetNamePicture and to the summary screen.
        userId = getIntent().getStringExtra("userid");
        Boolean fromOnboarding = getIntent().getBooleanExtra("has_any_profiles", false);


        DataBindingUtil.setContentView(this, R.layout.onboarding_tricare);

        setupClickListeners(userId);
        TextView textView = findViewById(R.id.instructions_tv);
        notNowButton = findViewById(R.id.not_now_container_tv);
        ViewGroup downloadContainer = findViewById(R.id.download_container);


        String text = getResources().getString(R.string.download_tap_here);
        SpannableStringBuilder string = new SpannableStringBuilder(text);
        StyleSpan biStyle = new StyleSpan(Typeface.BOLD);
        // The span offsets are fixed character indices into the download_tap_here string: bold
        // covers 0 to 68 and the clickable link covers 60 to 68. The string must therefore be at
        // least 68 characters long, or setSpan throws.
        string.setSpan(biStyle, 0, 68, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        Log.d(TAG, "onClick: ");

                        Intent intent = new Intent(OnboardingTricare.this, TricareFAQActivity.class);
                        startActivity(intent);
                    }
                }, 60, 68, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(string);
        // LinkMovementMethod is what makes the ClickableSpan react to taps; without it the span
        // only renders.
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        downloadContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "onClick: Get Tricare");


                // Both callbacks cancel this progress indicator, so every outcome of the status
                // check closes it.
                showProgress("Checking if Tricare Web site is on-line");
                api.getWebStatusAsync(new Api.SimpleHttpListener() {
                    @Override
                    public void onSuccess(Pair<Integer, String> result) {
                        cancelProgress();
                        if (result != null) {
                            // Only HTTP 200 is parsed. A null pair, a null code or any other code
                            // shows the generic alert instead.
                            if (result.first != null && result.first == 200) {
                                Type webStatusType = new TypeToken<WebStatus>() {
                                }.getType();
                                webStatus = api.getGson().fromJson(result.second, webStatusType);
                                // Only an availability identical to Boolean.FALSE stops here with
                                // the server's message. A null webStatus, or an availability that
                                // is null or true, goes on to the instructions dialog.
                                if (webStatus != null && webStatus.getTricare().getAvailable() == Boolean.FALSE) {
                                    showMessage(getString(R.string.alert), webStatus.getTricare().getMessage());
                                } else {

                                    launchTricareInstuctionsDialog();

                                }

                            } else {
                                showMessage(getString(R.string.alert), "Something went wrong.  Please try again.");
                            }
                        } else {
                            showMessage(getString(R.string.alert), "Something went wrong.  Please try again.");
                        }


                    }

                    @Override
                    public void onFailure(ApiError result) {

                        // The ApiError code and message become the dialog title and body as they
                        // stand.
                        showMessage("Error code = " + result.getCode(), "Error message = " + result.getMessage());
                        cancelProgress();
                    }
                });

            }
        });

        // Built at the end of onCreate but used only from later callbacks and lifecycle methods,
        // so onNewIntent and onResume depend on onCreate having run first.
        tricareHelper = new TricareHelper(api, this, new TricareHelper.Listener() {
            @Override
            public void updateProgress(String value) {
                OnboardingTricare.this.updateProgress(value);
            }

            @Override
            public void onFailure() {
                cancelProgress();
            }

            @Override
            public void onSuccess() {
                cancelProgress();
                // After a successful import only the skip button's label changes to point to the
                // summary; its click handler stays the same.
                notNowButton.setText(R.string.go_to_summary);
            }
        });

    }


    private void setupClickListeners(String userid) {

        findViewById(R.id.create_edit_account_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The registration page opens only when the network check reports online;
                // otherwise an OK dialog shows the offline message.
                if (!api.getNetworkUtils().isOnline()) {
                    showOKDialog(getResources().getString(R.string.offline_message));
                } else {
                    utils.launchBrowser(OnboardingTricare.this, "https://myaccess.dmdc.osd.mil/identitymanagement/registration.do?execution=e2s1");
                }


            }
        });

        findViewById(R.id.not_now_container).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "onClick: Not now clicked");
                Intent intent = new Intent(OnboardingTricare.this, Summary.class);
                intent.putExtra("userid", userid);
                intent.putExtra("from_onboarding", true);
                // NEW_TASK together with CLEAR_TASK empties the task, including this activity and
                // any earlier onboarding screens, so the summary becomes the task's root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        });


    }


    private void launchTricareInstuctionsDialog() {

        TricareInstructionsDialog tricareInstructionsDialog = TricareInstructionsDialog.newInstance();
        // Removing any fragment already under this tag before showing keeps repeated taps from
        // stacking duplicate dialogs.
        api.getUtil().removeFragment(getSupportFragmentManager(), "add_tricare_dialog");
        tricareInstructionsDialog.show(getSupportFragmentManager(), "add_tricare_dialog");
        tricareInstructionsDialog.setListener(new TricareInstructionsDialog.Listener() {
            @Override
            public void onAcknowledge() {
                importCanceled = false;

                // The flag is set before the browser opens, so that onResume, after the user
                // returns, knows to show the import dialog.
                tricareLaunched = true;

                Uri uri = Uri.parse("https://www.tricareonline.com");
                tricareHelper.createTricareOnboardingIntent(uri).launchUrl(OnboardingTricare.this, uri);
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow finishes this screen and returns to whatever launched it.
            case android.R.id.home:
                finish();
        }


        return super.onOptionsItemSelected(item);
    }


    private void setupActionBar() {


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setTitle((R.string.tricare_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

}
