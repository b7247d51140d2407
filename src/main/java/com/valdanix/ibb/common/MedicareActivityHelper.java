package com.valdanix.ibb.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valdanix.ibb.api.BaseListener;
import com.valdanix.ibb.api.models.ApiError;

/**
 * Base for screens that load Medicare records. Subclasses supply the record-loading callbacks
 * declared below. MedicareListener is the progress callback that the Medicare, Hp and Humana
 * downloads and parsers report through.
 */
public abstract class MedicareActivityHelper extends BaseActivity {

    private static String TAG = "MedicareActivityHelper";

    // The interface the activity must implement
    public interface Listener extends BaseListener {
        void hasSubscription();
        void showHomegrownTrialPeriodScreen();
    }

    /**
     * Progress and outcome callbacks for a Medicare-style record download. cancelProgress(ApiError)
     * ends the progress display and reports an error in one call.
     */
    public interface MedicareListener {
        void showProgress();
        void updateProgress(String progressMessage);
        void cancelProgress();
        void cancelProgress(ApiError apiError);
        void onFailure(ApiError apiError);
        /**
         * Kept apart from onFailure so that a denial of the app can be handled differently from
         * other errors.
         */
        void onCmsResponseUserDeniedApp(ApiError apiError);
        void onDataRetrieved();
    }

    protected String userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The value is null when the launching intent carries no "userid" extra.
        userid = intent.getStringExtra("userid");
    }

    /**
     * Shows a one-button dialog on this activity. It must run on the UI thread while the activity
     * still has a window.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Subclasses implement these four record-loading callbacks. This class never calls them
     * itself.
     */
    public abstract void getMedicareRecordsCancelled();
    public abstract void getRecords();
    public abstract void onMedicareDataLoadFailed(ApiError apiError);
    public abstract void onMedicareDataLoaded();
}
