/*
 * Runs a Post request off the main thread and reports the outcome to an Api.SimpleHttpListener.
 * Each httpsPostAsync call creates and starts a new HttpsPostAsync. Its doInBackground calls
 * Post.execute, and its onPostExecute, on the main thread, delivers either the response pair or an
 * ApiError.
 */
package com.valdanix.ibb.api.http_url_connect;

import android.os.AsyncTask;
import android.util.Log;

import androidx.core.util.Pair;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiError;
import com.valdanix.ibb.api.models.ApiException;

import java.util.HashMap;

public class PostAsyncTask {

    private static final String TAG = "PostAsyncTask";

    public PostAsyncTask(){
    }

    public void httpsPostAsync(Post post, String json, String serverURL,
                               HashMap<String, String> headerParams,
                               HashMap<String, String> postParams, boolean hasResponse,
                               final Api.SimpleHttpListener resultsCallback) {
        new HttpsPostAsync(post, json, serverURL, headerParams, postParams, hasResponse, resultsCallback).execute();
    }

    /**
     * The background step returns the caught ApiException, or null on success. The response pair
     * is passed separately through the result field.
     */
    private static class HttpsPostAsync extends AsyncTask<Void, Void, ApiException> {
        private Pair<Integer, String> result;
        private String json;
        private String serverURL;
        private HashMap<String, String> headerParams;
        private HashMap<String, String> postParams;
        private boolean hasResponse;
        private Api.SimpleHttpListener resultsCallback;
        private Post post;

        private HttpsPostAsync(Post post, String json, String serverURL, HashMap<String, String> headerParams,
                               HashMap<String, String> postParams, boolean hasResponse,
                               Api.SimpleHttpListener callback) {
            resultsCallback = callback;
            this.json = json;
            this.serverURL = serverURL;
            this.headerParams = headerParams;
            this.postParams = postParams;
            this.post = post;
            this.hasResponse = hasResponse;
        }

        @Override
        protected ApiException doInBackground(Void... voids) {

            try {
                // result is assigned only when execute returns normally, so it is set exactly when
                // null is returned below.
                result = post.execute(json, serverURL, headerParams, postParams, hasResponse);
            } catch (ApiException error) {
                Log.d(TAG, "doInBackground: " + error.getMessage());
                return error;
            }
            return null;

        }

        @Override
        protected void onPostExecute(ApiException error) {

            if (error != null) {
                // The ApiError copies the status code and message carried by the exception, often
                // -1 because Post.execute rewraps most failures with that code.
                resultsCallback.onFailure(new ApiError(error.getHttpStatusCode(), error.getMessage()));
            } else {
                resultsCallback.onSuccess(result);
            }
        }
    }
}
