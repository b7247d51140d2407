/*
 * Runs the Medicare load step on an AsyncTask worker thread and reports one outcome to a
 * MedicarePresenter.Listener. onDataRetrieved is called when doInBackground returns null,
 * taskCancelled for an ApiError with code TASK_CANCELLED, and onFailure for any other error. The
 * execute parameters are not read.
 */
package com.valdanix.ibb.hp;

import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.refresh.MedicarePresenter;

import java.io.File;
import java.util.concurrent.CancellationException;

public class MedicareParserAsyncTask extends AsyncTask<String, Void, ApiError> {

    private final static String TAG = MedicareParserAsyncTask.class.getSimpleName();
    private Api api;
    private MedicarePresenter.Listener listener;

    /**
     * Load the Medicare data in the background
     *
     * @param medicareJson not used
     * @param listener     who to callback with data
     * @param api          the api to use
     */
    public MedicareParserAsyncTask(File medicareJson, MedicarePresenter.Listener listener, Api api) {
        Log.i(TAG, "MedicareParserAsyncTask");
        this.api = api;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled Medicare: set is cancelled flag");
        onPostExecute(new ApiError(ApiError.TASK_CANCELLED, ""));
        super.onCancelled();
    }

    @Override
    protected ApiError doInBackground(String... params) {
        Log.d(TAG, "doInBackground Medicare: entering doInBackground");
        listener.taskStarted();
        api.trace("MedicareParserAsyncTask", "getting medicare data");
        try {
            api.getSharedPreferencesUtilsKeys().getStoredMedicareAuth(api.getUserid(), api.getAesEncrypter());
            api.getDataManager().getMedicareManager().clear();
            return null;
        } catch (CancellationException e) {
            api.trace("MedicareParserAsyncTask", "doInBackground() cancelled by user");
            Log.d(TAG, "doInBackground: CancellationException " + e.getMessage());
            Log.d(TAG, "doInBackground: return CancellationException");
            return new ApiError(ApiError.TASK_CANCELLED, "Task canceled");
        } catch (Exception e) {
            return new ApiError(ApiError.UNKNOWN, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ApiError result) {
        if (result != null) {
            // -11 marks a cancelled task
            if (result.getCode() == ApiError.TASK_CANCELLED) {
                listener.taskCancelled();
            } else {
                listener.onFailure(result);
            }
        } else {
            listener.onDataRetrieved();
        }
    }
}
