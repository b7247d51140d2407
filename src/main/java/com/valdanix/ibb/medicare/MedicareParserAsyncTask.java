/*
 * Reports the outcome of the background work to a MedicarePresenter.Listener through exactly one
 * callback. That callback is onDataRetrieved for a null result, taskCancelled for a TASK_CANCELLED
 * error and onFailure for any other error. doInBackground turns every exception into an ApiError,
 * and cancellation reaches the same mapping through onCancelled.
 */
package com.valdanix.ibb.medicare;

import android.os.AsyncTask;
import android.util.Log;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.refresh.MedicarePresenter;

import java.io.File;
import java.util.concurrent.CancellationException;

/*
 * File Description:
 *   AsyncTask that, in a background thread, reads the stored Medicare authorization
 *   (api.getSharedPreferencesUtilsKeys().getStoredMedicareAuth(api.getUserid(), api.getAesEncrypter()))
 *   and clears the Medicare manager.
 * */
public class MedicareParserAsyncTask extends AsyncTask<String, Void, ApiError> {

    private static final String TAG = MedicareParserAsyncTask.class.getSimpleName();

    private Api api;
    private MedicarePresenter.Listener listener;

    public MedicareParserAsyncTask(File file, MedicarePresenter.Listener listener, Api api) {
        Log.i(TAG, "MedicareParserAsyncTask");

        this.api = api;
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled Medicare: set is cancelled flag");
        // AsyncTask does not call onPostExecute after a cancel, so it is called here directly with
        // a TASK_CANCELLED error so that the listener still receives taskCancelled.
        onPostExecute(new ApiError(ApiError.TASK_CANCELLED, ""));

        super.onCancelled();
    }

    @Override
    protected ApiError doInBackground(final String... params) {

        Log.d(TAG, "doInBackground Medicare: entering doInBackground");

        // Runs on the background thread, not the main thread.
        listener.taskStarted();

        api.trace(TAG, "getting medicare data");

        try {
            // The returned value is not kept; if this call throws, the clear below is skipped and
            // the exception becomes the task's error.
            api.getSharedPreferencesUtilsKeys().getStoredMedicareAuth(api.getUserid(), api.getAesEncrypter());


            api.getDataManager().getMedicareManager().clear();

        }
        catch (final CancellationException e)	{
            api.trace(TAG, "doInBackground() cancelled by user");
            Log.d(TAG, "doInBackground: CancellationException " + e.getMessage());
            Log.d(TAG, "doInBackground: return CancellationException");
            return new ApiError(ApiError.TASK_CANCELLED, "Task canceled");
        }
        catch (Exception e) {
            // Any other exception becomes an UNKNOWN error carrying its message, which may be
            // null.
            return new ApiError(ApiError.UNKNOWN, e.getMessage());
        }

        // A null result tells onPostExecute that the work succeeded.
        return null;
    }

    @Override
    protected void onPostExecute(ApiError error) {
        if (error != null) {
            if (error.getCode() == ApiError.TASK_CANCELLED) listener.taskCancelled();
            else listener.onFailure(error);
        }
        else
            listener.onDataRetrieved();
    }
}
