/*
 * Sends an HTTPS POST with an optional UTF-8 JSON body and optional query parameters, and turns
 * the outcome into a status-code and text pair or an ApiException. execute builds the URL,
 * configures the connection, writes the body and then checks the error stream first. When the
 * server sends an error body, getErrorMessage parses it and that path always ends in an exception.
 * Only without an error stream is the normal stream read. Every ApiException leaving execute is
 * rewrapped with code -1, except those built from the connection's response code.
 */
package com.valdanix.ibb.api.http_url_connect;

import android.util.Log;

import androidx.core.util.Pair;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST request executed on a background thread in AsynchTask
 */

public class Post {

    /**
     * Read only for its verbose flag, which controls the status-code log line.
     */
    private Api api;
    private static String TAG = "Post";
    public Post(Api api){
        this.api = api;
    }

    /**
     * Returns the reason phrase as the text for status 204 and for any non-200 status without an
     * error stream. For 200 it returns the body lines joined without separators. postParams go
     * into the query string, not the body.
     */
    public Pair<Integer, String> execute(String json, String urlParameters, HashMap<String, String> headerParams,
                                         HashMap<String, String> postParams, boolean hasResponse) throws ApiException {

        int statusCode = 0;

        HttpsURLConnection conn = null;
        InputStream errorStream;
        BufferedReader br = null;
        BufferedInputStream bis = null;
        InputStream stream = null;
        byte[] input = null;
        try {

            URL url = new URL(urlParameters);
            Log.d(TAG, "url="+url);
            if (postParams != null && postParams.entrySet() != null) {
                StringBuilder builder = new StringBuilder(urlParameters);
                int index = 0;
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    if (index == 0) {
                        builder.append("?");
                    } else {
                        builder.append("&");
                    }

                    builder.append(entry.getKey()).append("=");
                    builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    index++;
                }

                url = new URL(builder.toString());
            }

            input = null;
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoInput(true);
            if (json != null) {
                input = json.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode has to be set before the output stream is opened, and it sends
                // a Content-Length header instead of chunking.
                conn.setFixedLengthStreamingMode(input.length);
            }

            // Timeouts are in milliseconds: 80 s to wait for data and 30 s to connect.
            conn.setReadTimeout(80000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            // When hasResponse is true and there is no json, output is still enabled and an empty
            // body is flushed.
            if (hasResponse || input != null) {
                conn.setDoOutput(true);
            } else {
                conn.setDoOutput(false);
            }
            conn.setRequestMethod("POST");
            if (headerParams != null && headerParams.entrySet() != null) {
                for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Set after the caller's headers, so it replaces any User-Agent passed in
            // headerParams.
            conn.setRequestProperty("User-Agent", "iBB/android 10.0.2.101");

            // The body is written when hasResponse is true or a json body is given, so the fixed
            // length set above is always met.
            if (hasResponse || input != null) {
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                if (input != null) {
                    os.write(input);
                }
                os.flush();
                os.close();
            }

            statusCode = conn.getResponseCode();

            if (api.isVerbose()) Log.d("POST", "execute: statusCode = " + statusCode);

            // Non-null only when the server sends an error body. An empty body throws
            // RESPONSE_ERROR_STREAM_NULL, and a non-empty one goes to getErrorMessage, which
            // always throws.
            errorStream = conn.getErrorStream();
            br = null;
            if (errorStream != null) {
                try {
                    bis = new BufferedInputStream(errorStream);
                    br = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder result = new StringBuilder();

                    String line = "";
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }

                    if (result.length() == 0) {
                        throw new ApiException(ApiException.RESPONSE_ERROR_STREAM_NULL, ApiException.RESPONSE_ERROR_STREAM_NULL_MSG);
                    }

                    getErrorMessage(result.toString());
                } finally {
                    if (bis != null) {
                        bis.close();
                    }

                    if (br != null) {
                        br.close();
                    }

                    if (errorStream != null) {
                        errorStream.close();
                    }
                }
            }

            bis = null;
            br = null;
            try {
                if (bis != null) {
                    bis.close();
                }

                if (br != null) {
                    br.close();
                }

                if (errorStream != null) {
                    errorStream.close();
                }

                // A 204 has no content, so the reason phrase is returned without opening the input
                // stream.
                if (statusCode == 204) {
                    return new Pair<>(statusCode, conn.getResponseMessage());
                }

                stream = conn.getInputStream();
                if (stream == null) {
                    throw new ApiException(-1, "Network failure");
                }

                // Other statuses, for example 201, return the reason phrase and leave the body
                // unread.
                if (statusCode != 200) {
                    return new Pair<>(statusCode, conn.getResponseMessage());
                }

                String line;

                Log.d("POST", "response code = "+statusCode);

                bis = new BufferedInputStream(stream);
                br = new BufferedReader(new InputStreamReader(bis));
                StringBuilder result = new StringBuilder();

                while ((line = br.readLine()) != null) {
                    result.append(line);
                    Log.d(TAG, "line"+line);
                }
                return new Pair<>(statusCode, result.toString());

            } finally {
                if (bis != null) {
                    bis.close();
                }

                if (br != null) {
                    br.close();
                }

                if (stream != null) {
                    stream.close();
                }
            }


        } catch (ApiException error) {
            // ApiExceptions raised above, including the parsed server message, keep their message
            // but get code -1.
            throw new ApiException(-1, error.getMessage());
        } catch (Exception exception) {
            Log.d("POST", "Exception "+exception.getMessage());
            if (conn != null) {
                try {
                    // Other failures carry the connection's HTTP status when it can be read. If
                    // reading it throws an IOException, that exception's message is used with -1.
                    throw new ApiException(conn.getResponseCode(), exception.getMessage());
                } catch (IOException e) {
                    Log.d("POST", "IOException "+e.getMessage());
                    throw new ApiException(-1, e.getMessage());
                }
            }

            // Reached when the failure happened before the connection was opened, for example a
            // malformed URL.
            throw new ApiException(-1, "Network failure");
        } finally {
            if (conn != null) {
                // Runs on every exit, including the returns inside the try.
                conn.disconnect();
            }

        }
    }

    /**
     * Expects an errorMessage field whose value is itself JSON text with its own errorMessage. An
     * outer value of {"errorMessage":"Expired"} throws -3 with "Expired". A body without the outer
     * field gives FATAL_ERROR, and a parse failure or a missing inner field gives -1 with the JSON
     * error text.
     */
    private void getErrorMessage(String responseString) throws ApiException {
        try {
            JSONObject errorResponse = new JSONObject(responseString);
            if (errorResponse.has("errorMessage")) {
                String errorMessage = errorResponse.getString("errorMessage");
                if (errorMessage == null) {
                    throw new ApiException(-2, "No error message found");
                } else {
                    JSONObject errorObject = new JSONObject(errorMessage);
                    errorMessage = errorObject.getString("errorMessage");
                    if (errorMessage != null) {
                        throw new ApiException(-3, errorMessage);
                    } else {
                        throw new ApiException(-2, "No error message found");
                    }
                }
            } else {
                throw new ApiException(ApiException.FATAL_ERROR, "Fatal error");
            }
        } catch (JSONException jsonException) {
            throw new ApiException(-1, jsonException.getMessage());
        }
    }
}
