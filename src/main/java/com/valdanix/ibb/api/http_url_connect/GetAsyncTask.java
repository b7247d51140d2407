package com.valdanix.ibb.api.http_url_connect;

import android.os.AsyncTask;
import android.util.Log;

import androidx.core.util.Pair;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;

import java.util.HashMap;

public class GetAsyncTask {
    private static final String TAG = "GetAsyncTask";
    /** Async https get
     *
     * @param get - get class - to access internal methods
     * @param url - url of the Get request
     * @param headers - headers for the Get request
     * @param params - url parameters for the Get request
     * @param listener - callback that return the response or an error message
     */
    public void httpsGetAsync(Get get, String url, HashMap<String, String> headers,
                              HashMap<String, String> params, Api.SimpleHttpListener listener) {
        // AsyncTask must be started from the main thread, and each instance runs once.
        new HttpsGetAsync(get, url, headers, params, listener).execute();
    }

    /**
     * The task result is null on success, with the reply held in response; otherwise it is the
     * exception thrown by execute.
     */
    private static class HttpsGetAsync extends AsyncTask<Void, Void, ApiException> {

        private Api.SimpleHttpListener listener;
        private HashMap<String, String> headers;
        private HashMap<String, String> params;
        private String url;
        private Get get;
        private Pair<Integer, String> response;

        private HttpsGetAsync(Get get, String url, HashMap<String, String> headers,
                              HashMap<String, String> params, Api.SimpleHttpListener listener) {
            this.listener = listener;
            this.headers = headers;
            this.params = params;
            this.url = url;
            this.get = get;
        }

        @Override
        protected ApiException doInBackground(Void... voids) {
            try {
                response = get.execute(url, headers, params);
            } catch (ApiException error) {
                Log.d(TAG, "doInBackground: " + error.getMessage());
                return error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ApiException error) {
            // This runs on the main thread, and listener must not be null. The status code is an
            // HTTP status or -1, as set by Get.execute.
            if (error != null ) {
                listener.onFailure(new ApiError(error.getHttpStatusCode(), error.getMessage()));
            } else {
                // Success does not imply status 200. The pair may carry another code with the
                // status message, or a null body.
                listener.onSuccess(response);
            }
        }
    }
}
