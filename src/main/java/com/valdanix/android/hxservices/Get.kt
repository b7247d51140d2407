/*
 * Performs HTTPS GET requests built from a base URL plus URL-encoded query parameters, and returns
 * the status code with the body text, or null when the body is empty. When HxServices.application
 * is set, each Get registers a local receiver for the "hxcancel" action at construction, and
 * onDestroy unregisters it. The cancel flag and active counter live in the companion object, so
 * they are shared by all instances: a broadcast during any running execute stops every body read
 * loop, and whichever execute catches the resulting exception resets the flag. Both execute
 * overloads follow the same path; the second also writes trace lines to the passed javaApi and has
 * an extra catch clause for ExecuteException.
 */
package com.valdanix.android.hxservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valdanix.ExecuteException
import com.valdanix.android.hxservices.public_models.HxException
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection

/**
 * api supplies isVerbose and the read and connect timeouts used by both execute overloads.
 */
class Get(val api: Api) {
    val TAG = Get::class.java.simpleName
    /**
     * Stays null when HxServices.application was null at construction; in that case no receiver is
     * registered.
     */
    var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * Initialised in the same branch that sets localBroadcastManager, so onDestroy, which checks
     * that field first, never reads it uninitialised.
     */
    private lateinit var myReceiver: MyReceiver

    companion object {
        // Set by the "hxcancel" broadcast; checked while reading a response body.
        @Volatile
        var cancel: Boolean = false
        // Number of execute calls in progress; a broadcast sets cancel only while this is above zero.
        private val active = AtomicInteger(0)
    }

    init {
        val app = HxServices.application
        if (app != null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(app.applicationContext)
            myReceiver = MyReceiver()
            val ifilter = IntentFilter()
            ifilter.addAction("hxcancel")
            if (localBroadcastManager != null) {
                (localBroadcastManager as LocalBroadcastManager).registerReceiver(myReceiver, ifilter);
            }
        }

    }

    /**
     * Call once when the instance is no longer needed; it does nothing if registration was skipped
     * in init.
     */
    fun onDestroy() {
        if (localBroadcastManager != null) {
            localBroadcastManager!!.unregisterReceiver(myReceiver)
        }
    }

    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Once cancel is set, further broadcasts are ignored until an execute resets it.
            if (cancel) {
                return
            }
            Log.d(TAG, "on MyReceiver Get intent")
            val action = intent.action
            if (action != null) {
                // Requiring active above zero keeps a broadcast that arrives while no request runs
                // from leaving cancel set, which would make the next request fail at once.
                if (action.equals("hxcancel") && active.get() > 0) {
                    Log.d(TAG, "onReceive hxcancel")
                    cancel = true
                }
            }
        }
    }

    /**
     * Reading responseCode sends the request if it has not been sent yet; the header map from
     * HttpURLConnection also holds the status line under a null key, so that entry logs as
     * "null=[...]".
     */
    @Throws(IOException::class)
    private fun logConnection(httpConnection: HttpURLConnection) {
        val responseCode = httpConnection.responseCode
        Log.d(TAG, "status: $responseCode")
        val headerFields = httpConnection.headerFields
        for ((key, value) in headerFields) {
            Log.d(TAG, "$key=$value")
        }
    }

    @Throws(CancellationException::class)
    fun execute(url: String, params: HashMap<String, String>, headers: HashMap<String, String>): Pair<Int, String?> {
        val sb = StringBuilder(url)
        var i = 0
        for ((key, value) in params) {
            if (i == 0) sb.append("?") else sb.append("&")

            if (key.equals("date2")) {
                sb.append("$key=")
            } else {
                sb.append("$key=")
            }

            sb.append(URLEncoder.encode(value, "UTF-8"))
            i += 1
        }
        val theurl = sb.toString()
        // A malformed URL throws here, before the try, so it reaches the caller unwrapped and
        // active is never incremented.
        val requestUrl = URL(theurl)
        if (api.isVerbose) {
            Log.d("verbose", "url=$requestUrl")
            Log.d(TAG, "theurl=$requestUrl")
        }
       var conn: HttpsURLConnection? = null
       var status = -2
        // Incremented before the try and decremented in finally, so the count stays balanced on
        // every exit path.
        active.incrementAndGet()
        try {
            conn = requestUrl.openConnection() as HttpsURLConnection
            val it: Iterator<*> = headers.entries.iterator()
            while (it.hasNext()) {
                val pair = it.next() as Map.Entry<String, String>
                conn.setRequestProperty(pair.key, pair.value)
            }
            conn.readTimeout = api.readTimeout
            conn.connectTimeout = api.connectTimeout
            conn.requestMethod = "GET"
            if (api.isVerbose) {
                Log.d("verbose", "headers=$headers")
                Log.d(TAG, "headers=$headers")
            }
            conn.connect()
            // Status is stored before any body read, so a later read failure is reported with this
            // code rather than -2.
            status = conn.responseCode
            if (api.isVerbose) {
                Log.d("verbose", "statusCode=" + status)
                Log.d(TAG, "statusCode=" + conn.responseCode)
            }
            val allText: StringBuilder = StringBuilder()
            // The error stream is null both on success and on an error status with no body; in the
            // latter case inputStream below throws an IOException, which the generic catch turns
            // into HxException(status, message).
            if (conn.errorStream == null) {
                val `in` = conn.inputStream
                val inputStream = BufferedInputStream(`in`)
                val buf = ByteArray(4096)
                val body = ByteArrayOutputStream()
                // The flag is checked only between reads; a read already blocked returns only when
                // data arrives or readTimeout expires.
                while (!cancel) {
                    val length = inputStream.read(buf)
                    if (length == -1) {
                        break
                    }
                    val temp = buf.copyOfRange(0, length)
                    // Chunks are collected as bytes and decoded once as UTF-8 after the loop, so a
                    // multi-byte character split across two chunks stays whole.
                    body.write(temp)
                }
                allText.append(body.toString("UTF-8"))
                // Checked after decoding, so a cancelled request discards whatever partial body
                // was read.
                if (cancel) {
                    throw CancellationException("hxcancelled")
                }

                if (api.isVerbose) {
                    Log.d("verbose", "allText1$allText")
                    Log.d(TAG, "allText2$allText")
                }

                if (api.isVerbose) HxServices.log(allText.toString())
                // An empty body returns null as the text while still reporting the status code.
                if (allText.isNotEmpty()) {
                    return Pair(conn.responseCode, allText.toString())
                } else {
                    return Pair(conn.responseCode, null)
                }
            } else {
                if (api.isVerbose) {
                    Log.d("verbose", "error stream is not null")
                    Log.d(TAG, "error stream is not null")
                }

                // 401 and 403 produce a returned result rather than an exception; every other
                // error status with a body ends in the throw below.
                if (conn.responseCode == 401 || conn.responseCode == 403) {
                    return conn.errorStream.getErrorDetails(conn.responseCode)
                }
                throw conn.errorStream.readErrorMessage(url, conn.responseCode)
            }

        } catch(ce: CancellationException) {
            if (api.isVerbose) {
                Log.d("verbose", "CancellationException")
                Log.d(TAG, "CancellationException")
            }
            // Resetting here lets the next request run; because the flag is shared, this also
            // clears a cancel meant for another running request.
            cancel = false
            throw ce
        }
        catch (te: HxException) {
            cancel = false
            if (api.isVerbose) {
                Log.d("verbose", "HxException" + te.statusCode)
                Log.d(TAG, "HxException" + te.statusCode)
            }
           throw te
        } catch (e: Exception) {
            cancel = false
            if (conn == null) {
                throw HxException(HxException.UNKNOWN, e.message)
            }
            if (e.message != null) {
                // status holds the code read in the try, or -2 if no response arrived.
                throw HxException(status, e.message)
            } else {
                throw HxException(status, "Unknown error")
            }
        }
        finally {
            active.decrementAndGet()
            // Disconnecting releases the connection on every exit, including cancellation.
            conn?.disconnect()
        }
    }
    /**
     * Same request path as the overload above, but also writes trace lines to javaApi at each step
     * and does not pass the body to HxServices.log.
     */
    @Throws(ExecuteException::class)
    fun execute(javaApi: com.valdanix.ibb.api.Api, url: String, params: HashMap<String, String>, headers: HashMap<String, String>): Pair<Int, String?> {
        val sb = StringBuilder(url)
        var i = 0
        for ((key, value) in params) {
            if (i == 0) sb.append("?") else sb.append("&")
            if (key.equals("date2")) {
                sb.append("$key=")
            } else {
                sb.append("$key=")
            }

            sb.append(URLEncoder.encode(value, "UTF-8"))
            i += 1
        }

        val theurl = sb.toString()
        val requestUrl = URL(theurl)
        if (api.isVerbose) {
            Log.d("verbose", "url=$requestUrl")
            Log.d(TAG, "theurl=$requestUrl")
        }
        var conn: HttpsURLConnection? = null
        var status = -2
        active.incrementAndGet()
        try {
            // Only the base url is traced, without the query parameters.
            javaApi.trace("get", "calling execute on URL=$url")
            conn = requestUrl.openConnection() as HttpsURLConnection
            val it: Iterator<*> = headers.entries.iterator()
            while (it.hasNext()) {
                val pair = it.next() as Map.Entry<String, String>
                conn.setRequestProperty(pair.key, pair.value)
            }
            conn.readTimeout = api.readTimeout
            conn.connectTimeout = api.connectTimeout
            conn.requestMethod = "GET"
            if (api.isVerbose) {
                Log.d("verbose", "headers=$headers")
                Log.d(TAG, "headers=$headers")
            }
            conn.connect()
            status = conn.responseCode
            if (api.isVerbose) {
                Log.d("verbose", "statusCode=" + status)
                Log.d(TAG, "statusCode=" + conn.responseCode)
            }
            val allText: StringBuilder = StringBuilder()
            if (conn.errorStream == null) {
                var `in` = conn.inputStream
                val inputStream = BufferedInputStream(`in`)
                val buf = ByteArray(4096)
                val body = ByteArrayOutputStream()
                // Unlike the overload above, the cancel check here traces the stop before leaving
                // the loop.
                while (true) {
                    if (!cancel) {
                        val length = inputStream.read(buf)
                        if (length == -1) {
                            break
                        }
                        val temp = buf.copyOfRange(0, length)
                        body.write(temp)
                    } else {
                        javaApi.trace("get", "cancel set true, ending request")
                        break
                    }
                }
                allText.append(body.toString("UTF-8"))
                if (cancel) {
                    javaApi.trace("get", "execute was cancelled by the user")
                    throw CancellationException("hxcancelled")
                }
                if (api.isVerbose) {
                    Log.d("verbose", "allText1$allText")
                    Log.d(TAG, "allText2$allText")
                }
                if (allText.isNotEmpty()) {
                    javaApi.trace("get", "execute completed successfully allText.length=" + allText.length + " response code =" + conn.responseCode)
                    return Pair(conn.responseCode, allText.toString())
                } else {
                    javaApi.trace("get", "execute completed but text length ==0")
                    return Pair(conn.responseCode, null)
                }
            } else {
                if (api.isVerbose) {
                    Log.d("verbose", "error stream is not null")
                    Log.d(TAG, "error stream is not null")
                }
                javaApi.trace("get", "execute error stream is not null")
                if (conn.responseCode == 401 || conn.responseCode == 403) {
                    javaApi.trace("get", "execute returning UNAUTHORIZED")
                    return conn.errorStream.getErrorDetails(conn.responseCode)
                }
                // The thrown value is handled by whichever catch below matches its type, so it may
                // be rethrown unchanged or wrapped by the generic catch.
                val e = conn.errorStream.readErrorMessage(url, conn.responseCode)
                javaApi.trace("get", "execute throwing exception with error message=$e")
                throw e
            }
        } catch(ce: CancellationException) {
            javaApi.trace("get", "execute exception ce" + ce.message)
            cancel = false
            throw ce
        } catch(ce: ExecuteException) {
            javaApi.trace("get", "execute exception ce" + ce.message)
            if (api.isVerbose) {
                Log.d("verbose", "CancellationException")
                Log.d(TAG, "CancellationException")
            }
            cancel = false
            throw ce
        }
        catch (te: HxException) {
            cancel = false
            if (api.isVerbose) {
                Log.d("verbose", "HxException" + te.statusCode)
                Log.d(TAG, "HxException" + te.statusCode)
            }
            throw te
        } catch (e: Exception) {
            // Cancel is reset on every failure, not just cancellations, so a stale flag never
            // affects the next request.
            cancel = false
            if (conn == null) {
                throw HxException(HxException.UNKNOWN, e.message)
            }
            // A CancellationException is caught above and rethrown as a cancellation, so it never
            // lands here.
            if (e.message != null) {
                throw HxException(status, e.message)
            } else {
                throw HxException(status, "Unknown error")
            }
        }finally {
            active.decrementAndGet()
            conn?.disconnect()
        }
    }
}
