/*
 * Performs a blocking HTTPS GET and returns the status code with the response body as a Pair, or
 * throws ApiException. Query parameters are URL-encoded onto the URL, caller headers are applied,
 * and a fixed User-Agent is added. A non-empty error stream is read and parsed as JSON by
 * getErrorMessage, which always throws. Every ApiException raised inside the request is rethrown
 * with code -1, keeping only its message. Other exceptions carry the connection's status code when
 * one can be read, and -1 otherwise.
 */
package com.valdanix.ibb.api.http_url_connect;

import android.util.Log;

import androidx.core.util.Pair;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.ApiException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Get {

    private static String TAG = "Get";
    /**
     * Consulted only for the verbose flag that gates logging of non-200 responses.
     */
    private Api api;

    public Get(Api api) {
        this.api = api;
    }
    /** https Get request
     *
     * @param url - url of the Get request
     * @param headers - headers for the Get request
     * @param params - url parameters for the Get request
     * @return the Get request response
     * @throws ApiException - exception related to the Get request
     */
    public Pair<Integer, String> execute(String url,
                                         HashMap<String, String> headers,
                                         HashMap<String, String> params)
        throws ApiException {
        HttpsURLConnection connection = null;
        BufferedInputStream in = null;
        BufferedReader reader = null;
        StringBuilder sb;
        InputStream errorStream;
        String errorMsg;
        String urlParameters = null;

        try {
            URL urlSingle = new URL(url);
            if (params != null && params.entrySet() != null) {
                sb = new StringBuilder(url);
                int i = 0;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (i == 0) {
                        sb.append("?");
                    } else {
                        sb.append("&");
                    }
                    sb.append(entry.getKey()).append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    i += 1;
                }
                urlParameters = sb.toString();
                urlSingle = new URL(urlParameters);
            }
            // A non-HTTPS URL makes this cast fail before connection is assigned, so the generic
            // catch throws ApiException(-1, "Network failure").
            connection = (HttpsURLConnection) urlSingle.openConnection();

            // Timeouts are in milliseconds: 80 s to read and 30 s to connect.
            connection.setReadTimeout(80000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            // Headers must be set before getResponseCode sends the request, because request
            // properties cannot be changed after connecting.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // Set after the caller's headers, so it replaces any User-Agent they passed.
            connection.setRequestProperty("User-Agent", "iBB/android 10.0.2.101");
            int responseCode = connection.getResponseCode();
            errorStream = connection.getErrorStream();
            if (errorStream != null) {
                try {
                    in = new BufferedInputStream(errorStream);
                    reader = new BufferedReader(new InputStreamReader(in));
                    sb = new StringBuilder();
                    String l;
                    while ((l = reader.readLine()) != null) {
                        sb.append(l);
                    }
                    errorMsg = sb.toString();
                    // An empty error body is rejected here, but the outer catch still rewraps it
                    // with code -1.
                    if (errorMsg.length() == 0) {
                        throw new ApiException(ApiException.RESPONSE_ERROR_STREAM_NULL,
                            ApiException.RESPONSE_ERROR_STREAM_NULL_MSG);
                    }
                    // Every path in getErrorMessage throws, so the code below runs only when the
                    // connection had no error stream.
                    getErrorMessage(errorMsg);
                } finally {
                    if (in != null) in.close();
                    if (reader != null) reader.close();
                    if (errorStream != null) errorStream.close();
                }
            }

            InputStream is = connection.getInputStream();
            if (is != null) {
                try {
                    // This branch returns the status message instead of the body for status codes
                    // that still yield an input stream.
                    if (responseCode != 200) {
                        if (api.isVerbose()) {
                            Log.d("GET", "Error, Code = " + responseCode + ", message = " +
                                connection.getResponseMessage());
                        }
                        Pair<Integer, String> response = new Pair<>(responseCode, connection.getResponseMessage());
                        if (is != null) is.close();
                        return response;
                    }
                    in = new BufferedInputStream(is);
                    reader = new BufferedReader(new InputStreamReader(in));
                    sb = new StringBuilder();
                    String responseStr = null;
                    String l;
                    while ((l = reader.readLine()) != null) {
                        sb.append(l);
                    }
                    // An empty body gives a null string in the Pair, not "".
                    if (sb.length() > 0) {
                        responseStr = sb.toString();
                    }
                    Pair<Integer, String> response = new Pair<>(responseCode, responseStr);
                    in.close();
                    reader.close();
                    if (is != null) is.close();
                    return response;
                }
                finally {
                    if (in != null) in.close();
                    if (reader != null) reader.close();
                    if (is != null) is.close();
                }
            }
            else {
                throw new ApiException(-1, "Network failure");
            }
        }
        catch (ApiException e) {
            // Codes such as -2, -3 or FATAL_ERROR from getErrorMessage are replaced by -1 here;
            // callers receive only the message.
            throw new ApiException(-1, e.getMessage());
        }
        catch (Exception e) {
            if (connection != null) {
                try {
                    // Reading the status code here can itself fail, and that failure falls to the
                    // inner catch and becomes -1.
                    throw new ApiException(connection.getResponseCode(), e.getMessage());
                }
                catch (IOException ex) {
                    Log.d("GET", "IOException " + ex.getMessage());
                    throw new ApiException(-1, ex.getMessage());
                }
            }
            throw new ApiException(-1, "Network failure");
        }
        finally {
            if (connection != null) {
                // Runs on every exit path, including the returns inside the try, so the connection
                // is always released.
                connection.disconnect();
            }
        }
    }

    /**
     * Expects a body whose errorMessage value is itself a JSON string carrying another
     * errorMessage; for example, {"errorMessage":"{\"errorMessage\":\"Bad token\"}"} throws
     * ApiException(-3, "Bad token").
     */
    private void getErrorMessage(String s) throws ApiException{
        try {
            // parse the error body
            JSONObject json = new JSONObject(s);
            if (json.has("errorMessage")) {
                s = json.getString("errorMessage");
                // check if there's an error message return from the server
                if (s != null) {
                    // get inner error message
                    JSONObject json2 = new JSONObject(s);
                    s = json2.getString("errorMessage");
                    if (s == null) {
                        throw new ApiException(-2, "No error message found");
                    }
                    throw new ApiException(-3, s);
                }
                throw new ApiException(-2,
                    "No error message found");
            }
            // A body that is valid JSON but has no errorMessage key is reported as FATAL_ERROR.
            throw new ApiException(ApiException.FATAL_ERROR, "Fatal error");
        } catch (JSONException e) {
            // Malformed JSON at either level, or a missing inner key, becomes code -1 with the
            // parser's message.
            throw new ApiException(-1, e.getMessage());
        }
    }
}
