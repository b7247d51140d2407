/*
 * Sends an HTTPS PUT request whose body is either a JSON string or a file's bytes, and returns the
 * response status code together with the response body decoded as UTF-8. Cancellation works
 * through a local broadcast: the inner receiver sets a volatile flag when it gets the "hxcancel"
 * action, and execute checks that flag between steps and inside both copy loops. The receiver is
 * registered when a request starts, and the finally block unregisters it and disconnects the
 * connection on every exit. An error stream from the server is turned into an exception by
 * readErrorMessage, and other failures are wrapped in HxException with the status code, or -2 when
 * no status can be read.
 */
package com.valdanix.android.hxservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valdanix.android.hxservices.public_models.HxException

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.CancelledKeyException
import java.util.Date
import java.util.concurrent.CancellationException

import javax.net.ssl.HttpsURLConnection

import kotlin.text.Charsets

/**
 * The cancel flag belongs to the instance and is only ever set to true, so once an instance is
 * cancelled every later execute call on it sees the flag.
 */
internal class Put(val api:Api) {
    val TAG =
        "Put"
    /** cancel the thread.  Set when the hxcancel action is received by the broadcast receiver */
    @Volatile
    private var cancel = false
    /**
     * Stays null when HxServices.application is null at construction, and then the safe calls skip
     * both registering and unregistering the receiver.
     */
    var localBroadcastManager: LocalBroadcastManager? = null

    init {
        val appContext = HxServices.application
        if (appContext != null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext.applicationContext)
        }
    }

    /**
     * The url must be HTTPS because the connection is cast to HttpsURLConnection. An http URL
     * makes that cast throw ClassCastException, which reaches the generic catch while conn is
     * still null and becomes HxException(UNKNOWN).
     */
    @Throws(HxException::class, CancellationException::class, IOException::class)
    fun execute(
        url: String,
        file: String? = null,
        json: String? = null,
        params: HashMap<String, String>? = null,
        headers: HashMap<String, String>? = null,
        expectingOutput: Boolean = false
    ): Pair<Int, String?> {
        if (api.isVerbose())  Log.d(TAG, "url=${url}")
        val urlObject = URL(url)
        val receiver = MyReceiver()
        var conn:HttpsURLConnection? = null
        try {
            // Use a broadcast to let us know if our user cancels us
            if(HxServices.application != null) {
                val intentFilter = IntentFilter()
                intentFilter.addAction("hxcancel")
                localBroadcastManager?.registerReceiver(receiver, intentFilter)
            }
            conn = urlObject.openConnection() as HttpsURLConnection

            if (file != null) conn.doInput = true

            conn.readTimeout = api.readTimeout // milliseconds
            conn.connectTimeout = api.connectTimeout // time until connects to server
            conn.requestMethod = "PUT"
            if (headers != null) {
                for ((key, value) in headers) {
                    conn.setRequestProperty(key, value)
                }
                if (cancel) Log.d(TAG, "headers=${headers}")
            }
            // Params are sent as request headers, the same way as headers, not as a query string
            // or body.
            if (params != null) {
                for ((key, value) in params) {
                    conn.setRequestProperty(key, value)
                }
                if (api.isVerbose()) Log.d(TAG, "params=${params}")
            }
            // - doOutput: set to true if your app is going to send data.
            if (api.isVerbose()) Log.d(TAG, "connect() ${Date(System.currentTimeMillis())}")

            if (expectingOutput) {
                conn.doOutput = true // if you are only getting  data set to false
            }
            if (json != null) {
                conn.allowUserInteraction = true
                conn.doInput = true
            }
            // - doInput: set to true if you are going to read.
            conn.connect() // takes time, should not be in main activity thread
            // write the json to the request body
            if (json != null) {
                val wr =
                    OutputStreamWriter(
                        BufferedOutputStream(
                            conn.outputStream
                        )
                    )
                wr.write(json)
                wr.flush()
                wr.close()
            }
            // CancelledKeyException is not a CancellationException, so it goes to the generic
            // catch below and comes out as an HxException carrying the current status code.
            if (cancel) {
                throw CancelledKeyException()
            }
            if (file != null) {
                val connectionStream =
                    BufferedOutputStream(
                        conn.outputStream
                    )

                val inputStream =  FileInputStream(file)
                val outputStream = BufferedOutputStream(connectionStream)
                // Copies the file in 1024-byte chunks. The loop stops at end of file, on a
                // zero-length read, or when cancel is set, and the finally block closes the file
                // and flushes and closes the request stream in all three cases.
                val buffer = ByteArray(1024)
                var length: Int
                try {
                    while (!cancel) {
                        length = inputStream.read(buffer)
                        if (length > 0) {
                            outputStream.write(buffer, 0, length)
                        } else break
                    }
                } finally {
                    inputStream.close()
                    outputStream.flush()
                    outputStream.close()
                }
                if (cancel) {
                    throw CancelledKeyException()
                }
            }
            val sb = StringBuilder()
            // A non-null error stream means the server answered with an error status. The
            // exception built by readErrorMessage is thrown directly, skipping the success path.
            val errorStream = conn.errorStream
            if (errorStream != null) {
                if (api.isVerbose()) Log.d(TAG, "input stream is null")

                throw errorStream.readErrorMessage(
                    conn.responseCode
                )
            }

            try {
                val inputStream =  BufferedInputStream(conn.inputStream)
                val bytes = ByteArrayOutputStream()

                // Collects raw bytes and decodes them once at the end, so a multi-byte UTF-8
                // character split across two 4096-byte chunks still decodes correctly.
                while (!cancel) {
                    val buffer = ByteArray(4096)
                    val bytesRead = inputStream.read(buffer)
                    if (bytesRead == -1){
                        break
                    }
                    else {
                        bytes.write(buffer, 0, bytesRead)
                    }
                }
                sb.append(bytes.toByteArray().toString(Charsets.UTF_8))
                if (cancel) {
                    throw CancellationException("hxcancelled")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "error e${e.message}")
                // If the read failed and there is no error stream, the original exception is
                // rethrown to the outer handlers.
                val errorStream = conn.errorStream ?: throw e

                throw errorStream.readErrorMessage(
                    conn.responseCode
                )
            }
            // An empty body becomes null, so a 204 reply with no content returns Pair(204, null).
            return if (TextUtils.isEmpty(sb)) {
                Pair(conn.responseCode, null)
            } else {
                Pair(conn.responseCode, sb.toString())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            // conn is null only when the failure happened before the connection was assigned.
            val connF = conn ?: throw HxException(HxException.UNKNOWN, e.message)
            // -2 also when no response arrived, since reading the code would fail again.
            val status = try { connF.responseCode } catch (e2: Exception) { -2 }
            if (e.message != null) {
                throw HxException(status, e.message)
            } else {
                throw HxException(status, "Unknown error")
            }
        } finally {
            // Runs on success, error and cancellation alike, so the receiver is never left
            // registered after execute returns.
            localBroadcastManager?.unregisterReceiver(receiver)
            conn?.disconnect()
        }
    }

    /**
     * Logs the status code, then every response header name with its list of values.
     */
    private fun logConnection(httpConnection:HttpURLConnection){
        // put for debugging
        val statusCode = httpConnection.responseCode
        Log.d(TAG, "status: $statusCode")
        val allHeaders = httpConnection.headerFields
        for ((key, value) in allHeaders) Log.d(TAG, "$key=$value")
    }

    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "on MyReceiver Put intent")
            val action = intent.action
            // Only the "hxcancel" action sets the flag; any other action is just logged.
            if (action == "hxcancel") {
                Log.d(TAG, "onReceive hxcancel")
                cancel = true // execute() checks this flag to stop itself
            }
        }
    }
}
