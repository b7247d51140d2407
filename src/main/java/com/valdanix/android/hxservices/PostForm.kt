/*
 * Sends one HTTPS POST built from optional form parameters, optional JSON text and optional
 * headers, and returns the status code with the response body. execute URL-encodes the params into
 * a key=value&... body, opens a connection using the timeouts and verbosity of api, writes the
 * form body and then the json, and reads the reply. Inside the request block, failures surface as
 * HxException: an error stream is turned into an exception by readErrorMessage, and other
 * exceptions are wrapped. Once that block is entered, the finally clause disconnects the
 * connection on every exit.
 */
package com.valdanix.android.hxservices

import android.util.Log

import com.valdanix.android.hxservices.public_models.HxException

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection

/**
 * Holds the Api whose readTimeout, connectTimeout and isVerbose shape each request.
 */
class PostForm(val api: Api) {

    val TAG = "PostForm"

    /**
     * Returns Pair(status, body). For params {a="x y"} the body sent is a=x+y, because URLEncoder
     * encodes a space as a plus sign.
     */
    fun execute(url:String, json: String? = null, headers: HashMap<String, String>? = null, params: HashMap<String,String>? = null):Pair<Int,String> {
        val response = StringBuilder()
        var lurl: URL
        var connection: HttpsURLConnection? = null

        if (api.isVerbose) {
            Log.d(TAG, "startTime=${Date(System.currentTimeMillis())}")
        }

        if (api.isVerbose) {
            Log.d(TAG, "url=${url}")
            Log.d(TAG, "connectTimout=${api.connectTimeout}")
            Log.d(TAG, "readTimout=${api.readTimeout}")
            Log.d(TAG, "readTimout=${api.readTimeout}")
        }

        var first = true
        var post_data = StringBuilder()
        val iter_params = params?.iterator()
        if ((null != iter_params)) {
            while (iter_params.hasNext()) {
                // The first flag keeps a leading ampersand out, so {a=1, b=2} becomes a=1&b=2, in
                // HashMap iteration order.
                if (first) {
                    first = false
                    post_data.append("")
                } else {
                    post_data.append("&")
                }
                val pairs = iter_params.next()
                // Keys are appended as given; only values go through URLEncoder.
                post_data.append(pairs.key).append("=")
                post_data.append(URLEncoder.encode(pairs.value, "UTF-8"))
            }
        } // if

        // Built before the try, so a MalformedURLException here reaches the caller as is, not as
        // an HxException.
        lurl = URL(url)
        if (api.isVerbose) {
            Log.d(TAG, "url=${lurl}")
        }

        try {
            try {
                // An http URL makes this cast fail; connection is then still null, so the generic
                // catch throws HxException.UNKNOWN.
                connection = (lurl.openConnection() as HttpsURLConnection)
                val sslSocketFactory = connection.sslSocketFactory
                sslSocketFactory.defaultCipherSuites
                sslSocketFactory.toString()
                connection.readTimeout = api.readTimeout

                connection.readTimeout = api.readTimeout
                connection.connectTimeout = api.connectTimeout
                if (params != null && json == null) {
                    Log.d(TAG, "setting content length=${post_data.length}")
                    // The length counts UTF-16 chars of the form body; it matches the written
                    // bytes only while the body is ASCII, which encoding guarantees for values.
                    // A json body follows the form body, so then the connection counts the length.
                    connection.setRequestProperty("Content-Length", post_data.length.toString())
                }
                connection.doOutput = true
                connection.useCaches = false
                connection.requestMethod = "POST"
                if (headers != null) {
                    val request_headers = headers.entries
                    for ((k, v) in request_headers) {
                        // only the header name is logged, values may carry credentials
                        Log.d(TAG, "headers k=${k}")
                        connection.setRequestProperty(k, v)
                    }
                }

                // Set after the custom headers, so it replaces any Content-Type passed in headers.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (api.isVerbose) {
                    Log.d(TAG, "headers=${headers}")
                }
                if (api.isVerbose) {
                    Log.d(TAG, "params=${params}")
                }
                if (json != null) {
                    connection.setAllowUserInteraction(true)
                    connection.setDoInput(true)
                    if (api.isVerbose) {
                        Log.d(TAG, "json=${json}")
                    }
                }
                // Getting the output stream connects implicitly, so the later connect() call has
                // no further effect.
                val os = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(post_data.toString())
                if (json != null) {
                    if (api.isVerbose) {
                        Log.d(TAG, "uploading input json ${Date(System.currentTimeMillis())}")
                    }
                    // The json follows the form body on the same request stream, before the
                    // response is read.
                    writer.write(json)
                    if (api.isVerbose) {
                        Log.d(TAG, "uploading complete ${Date(System.currentTimeMillis())}")
                    }
                }

                // Flushing pushes the buffered characters out; closing the writer also closes the
                // underlying stream.
                writer.flush()
                writer.close()
                os.close()
                connection.connect()
                // Blocks until the status line arrives and caches it, so the second
                // getResponseCode call in the return statement yields the same value.
                val status = connection.responseCode

                if (connection.errorStream != null) {
                    if (api.isVerbose) {
                        Log.d(TAG, "input stream was null for some reason throwing exception")
                    }
                    // If the object readErrorMessage returns is an HxException, the next catch
                    // rethrows it unchanged; any other exception is wrapped by the generic catch.
                    throw connection.errorStream.readErrorMessage(status)
                }

                // No charset is given, so the reader uses the platform default.
                val isw = InputStreamReader(connection.getInputStream())
                val inReader = BufferedReader(isw)
                inReader.use {
                    var sb = StringBuilder()
                    var inputLine:String?

                    do {
                        // readLine drops line endings, so a reply of a, newline, b comes back as
                        // ab.
                        inputLine = inReader.readLine()
                        if(inputLine!=null) {
                            sb.append(inputLine)
                        }
                    }while (inputLine!=null)

                    response.append(sb.toString())
                }
                if (api.isVerbose) {
                    Log.d(TAG, "success returning Pair<Int,String> statusCode,data")
                }
                return Pair(connection.getResponseCode(), response.toString())
            } catch (e: HxException) {
                Log.d(TAG, "e=${e.message}")
                if(null!=e.message ) {
                    Log.d(TAG, "HxException statusCode=${e.statusCode}, message=${e.message}")
                }
                Log.d(TAG, "HxException statusCode=${e.statusCode}, message=null")
                throw e
            } catch ( e:Exception) {
                // Any other failure is wrapped; if no response arrived, code -2 is used.
                Log.d(TAG, "e1=${e?.message}")

                if (null!=connection) {
                    // After a read timeout that follows an already received 200, the cached 200 is
                    // used, with the timeout message.
                    val statusCode = try { connection?.responseCode } catch (e2: Exception) { -2 }
                    throw HxException(statusCode!!, e.message ?: "Unknown Error")
                } else {
                    throw HxException(HxException.UNKNOWN, e.message)
                }
            } //catch generic exception
        } //try

        //finally we always want to disconnect
        finally {
            // Runs after the return value is built and also when an exception is thrown.
            connection?.disconnect()
        }
    }

}
