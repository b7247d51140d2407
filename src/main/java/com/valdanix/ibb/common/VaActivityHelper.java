/*
 * Abstract base activity that, in onCreate, takes the shared Api instance from the application
 * object and reads a "userid" string extra from the launching intent. It also offers two dialog
 * helpers. It declares the callback interfaces and the abstract record-loading hooks that
 * subclasses fill in. Subclasses must call super.onCreate before using api, because the field
 * stays null until then.
 */
package com.valdanix.ibb.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.TheApplication;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.BaseListener;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.refresh.VaPresenter;

public abstract class VaActivityHelper extends BaseActivity {

    protected static final int RESULT_MEDICARE_TRIAL_PERIOD_NOTICE = 40;
    protected static final int RESULT_FOR_INTENT_UPDATE_PROFILE = 40;
    private static final int RESULT_PURCHASE_CHOICE = 50;
    private static String TAG = "VaActivityHelper";
    static final String SKU_PREMIUM = "Premium";
    protected Api api;


    /**
     * The title is always the network error string resource, whatever message is passed. The Ok
     * button cancels the dialog, which also dismisses it.
     */
    @Override
    public void showOKDialog(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.network_error)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();

    }

    private VaListener listener;
    protected VaPresenter presenter;
    // The interface the activity must implement
    public interface Listener extends BaseListener {
        void hasSubscription();
        void showHomegrownTrialPeriodScreen();
    }
    /**
     * Progress and result callbacks for a data fetch. cancelProgress and onFailure come in an
     * ApiError-taking form so the implementer can end the progress display and report the cause in
     * one call.
     */
    public interface VaListener {
        void launchVaAuth();
        void showProgress();
        void updateProgress(String progressMessage);
        void cancelProgress();
        void cancelProgress(ApiError apiError);
        void onFailure(ApiError apiError);
        void onDataRetrieved();
        void onUserDeniedApp(ApiError apiError);

    }

    private String userid;
    /**
     * The cast requires the manifest's application class to be TheApplication, or a
     * ClassCastException is thrown here. userid is null when the intent carries no "userid" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((TheApplication) this.getApplication()).getApi();
        Intent intent = getIntent();
        userid = intent.getStringExtra("userid");
    }

    /**
     * The neutral button has a null listener, so pressing it only dismisses the dialog. The
     * message is also written to the debug log under TAG before the dialog is shown.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    static final int RC_REQUEST = 10001;
    private Listener paymentListener;

    /**
     * Hooks each concrete activity implements to start, cancel and report the outcome of loading
     * Medicare records.
     */
    public abstract void getMedicareRecordsCancelled();
    public abstract void getRecords();
    public abstract void onMedicareDataLoadFailed(ApiError apiError);
    public abstract void onMedicareDataLoaded();


    private String buildKey(){
        return "BILLING_PUBLIC_KEY_PLACEHOLDER";
        }


}
