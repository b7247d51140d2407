/*
 * Sends one HTTPS POST per call to execute and returns the response status with its body text, or
 * null when the body is empty. The URL gets optional query parameters, and the request can carry
 * headers and a JSON body. While a call runs, a local-broadcast receiver listens for the
 * "hxcancel" action and sets a shared volatile flag, which the response read loop checks between
 * chunks. The receiver is unregistered and the connection is disconnected in the finally block.
 * Other failures are either rethrown as they are or wrapped in HxException carrying the response
 * code.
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
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection

class Post(val api: Api) {
  /**
   * Inner class, so setting cancel here writes the flag of the enclosing Post, which execute is
   * reading.
   */
  inner class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      Log.d(TAG, "on MyReceiver Post intent")
      when (intent.action) {
        "hxcancel" -> {
          Log.d(TAG, "onReceive hxcancel")
          cancel = true
        }
      }
    }
  }

  /**
   * Stays null when HxServices.application is unset. Then no receiver is registered and an
   * "hxcancel" broadcast cannot stop a read.
   */
  var localBroadcastManager: LocalBroadcastManager? = null
  init {
    HxServices.application?.let {
      localBroadcastManager = LocalBroadcastManager.getInstance(it.applicationContext)
    }
  }
  val TAG = "Post"

  /**
   * Written from the receiver callback and read by the loop on the thread running execute.
   * Volatile makes that write visible to the loop. The flag is only set in this class and never
   * cleared.
   */
  @Volatile
  private var cancel = false

  @Throws(
    CancellationException::class,
    IOException::class,
    TimeoutException::class
  )
  fun execute(
    url: String, json: String? = null, headers: HashMap<String, String>? = null, params: HashMap<String, String>? = null
  ): Pair<Int, String?> {
    if (api.isVerbose) {
      Log.d(TAG, "startTime=" + Date(System.currentTimeMillis()))
      Log.d(TAG, "url=" + url)
      Log.d(TAG, "connectTimout=" + api.connectTimeout)
      Log.d(TAG, "readTimout=" + api.readTimeout)
    }

    // Parameters are appended straight after the given URL, each value URL-encoded in map order.
    // For example, {a="x y", b="2"} appends "a=x+y&b=2".
    val urlParams = StringBuilder(url)
    params?.let {
      var index = 0
      it.forEach {
        val key = it.key
        val value = it.value
        if (index == 0) {
          urlParams.append("")
        } else {
          urlParams.append("&")
        }
        urlParams.append(key)
          .append("=")
          .append(URLEncoder.encode(value, "UTF-8"))
        index += 1
      }
    }
    // Built outside the try, so a bad URL throws here without the catch blocks wrapping it.
    val download_url = URL(urlParams.toString())

    if (api.isVerbose) Log.d(TAG, "url=" + download_url)
    var urlConnection: HttpsURLConnection? = null
    val myReceiver = MyReceiver()

    // The receiver is registered before the connection opens, so a cancel can arrive at any point
    // during the call.
    try {
      HxServices.application?.let {
        val iFilter = IntentFilter()
        iFilter.addAction("hxcancel")
        localBroadcastManager?.registerReceiver(myReceiver, iFilter)
      }
      urlConnection = download_url.openConnection() as HttpsURLConnection
      urlConnection!!.setReadTimeout(api.readTimeout)
      urlConnection!!.setConnectTimeout(api.connectTimeout)
      Log.d(TAG, "-----------connectTimeout=" + api.connectTimeout)
      urlConnection!!.setRequestMethod("POST")

      if (headers != null) {
        val headerEntries = headers.entries
        for (entry in headerEntries) {
          urlConnection!!.setRequestProperty(entry.key, entry.value)
        }
      }

      if (api.isVerbose) Log.d(TAG, "headers=" + headers)
      urlConnection.setDoOutput(true)
      if (json != null) {
        urlConnection.setAllowUserInteraction(true);
        urlConnection.setDoInput(true)
        // The body length is fixed in advance from the JSON's bytes, so the body is streamed with
        // that exact length.
        urlConnection.setFixedLengthStreamingMode(json.toByteArray().size)
        if (api.isVerbose) Log.d(TAG, "json=" + json)
      }

      if (json != null) {
        if (api.isVerbose) Log.d(TAG, "uploading input json " + Date(System.currentTimeMillis()))
        val outputStream = urlConnection!!.outputStream
        val out = BufferedOutputStream(outputStream)
        val osw = OutputStreamWriter(out)
        osw.write(json)
        osw.flush()
        osw.close()
        if (api.isVerbose) Log.d(TAG, "uploading complete " + Date(System.currentTimeMillis()))
      }
      urlConnection.connect()
      val status = urlConnection.responseCode
      if (api.isVerbose) Log.d(TAG, "connect httpStatus=" + status)
      val sb = StringBuilder()
      // HttpURLConnection returns a null error stream unless the response is an error with a body.
      // So a null here means the normal input stream is read.
      if (urlConnection!!.errorStream == null) {
        Log.d(TAG, "checking input stream")
        val inputStream = urlConnection!!.inputStream
        if (api.isVerbose) Log.d(TAG, "inputStream.available() = " + inputStream.available())
        val inputStreamBuff = BufferedInputStream(inputStream)
        try {
          Log.d(TAG, "building response")
          val bytes = ByteArrayOutputStream()
          // Cancellation is only noticed between 4 KB reads, so a read that is blocked returns or
          // times out before the flag is checked.
          while (!cancel) {
            val buff = ByteArray(1024 * 4)
            val readBytes = inputStreamBuff.read(buff)
            // A read of 0 bytes is not end of stream; only -1 ends the loop. Chunks are collected
            // as bytes and decoded together with the default charset once reading ends.
            if (readBytes == -1) {
              break
            }
            bytes.write(buff, 0, readBytes)
            Log.d(TAG, "test" + bytes.size())
          }
          if (cancel) {
            throw CancellationException("hxcancelled")
          }
          sb.append(String(bytes.toByteArray()))
        } finally {
          inputStreamBuff.close()
        }

        if (api.isVerbose) Log.d(TAG, "success returning Pair<Int,String> statusCode,data")
        // An empty body comes back as (status, null), not as an empty string.
        return if (TextUtils.isEmpty(sb)) {
          Pair(urlConnection!!.responseCode, null)
        } else {
          Pair(urlConnection!!.responseCode, sb.toString())
        }
      }

      if (api.isVerbose)
        Log.d(TAG, "input stream was null for some reason throwing exception")
      // This path is taken only when an error stream exists. Whatever readErrorMessage builds from
      // it and the status is thrown, and it is handled by the catch clauses below.
      throw urlConnection!!.errorStream.readErrorMessage(urlConnection!!.responseCode)

    } catch (e: SocketTimeoutException) {
      Log.d(TAG, "SocketTimeoutException  message=" + e.message)
      throw e
    } catch (e: IOException) {
      Log.d(TAG, "IOException  message=" + e.message)
      throw e
    } catch (e: CancellationException) {
      throw e
    } catch (e: HxException) {
      e.message?.let {
        Log.d(TAG, "HxException statusCode=" + e.statusCode + ", message=" + e.message)
      }
      Log.d(TAG, "HxException statusCode=" + e.statusCode + ", message=null")
      throw e
    } catch (e: Exception) {
      if (urlConnection == null) {
        throw HxException(HxException.UNKNOWN, e.message)
      } else {
        e.message?.let {
          throw HxException(urlConnection.responseCode, e.message)
        }
        throw HxException(urlConnection.responseCode, "Unknown Error")
      }
    } finally {
      // Runs on every exit path, including success, so the receiver never outlives the call.
      localBroadcastManager?.unregisterReceiver(myReceiver)
      urlConnection?.let {
        urlConnection.disconnect()
      }
    }
  }
}
