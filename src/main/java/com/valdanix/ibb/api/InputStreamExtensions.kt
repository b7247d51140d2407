/*
 * Reads an HTTP response body stream into text, closing the stream, and turns server error bodies
 * into messages or HxException values.
 */
package com.valdanix.ibb.api

import android.text.TextUtils
import android.util.Log
import com.valdanix.android.hxservices.public_models.HxException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class)
fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
    bufferedReader(charset).use {
        return it.readText()
    }
}

/**
 * Expects a JSON object with an ErrorMessage field; a body that is not JSON, or lacks that field,
 * raises JSONException.
 */
@Throws(IOException::class, JSONException::class)
fun InputStream.readErrorMessage(charset: Charset = Charsets.UTF_8): String {
    var errorMessage = ""
    bufferedReader(charset).use {
        errorMessage = it.readText()
    }

    val jsonError = JSONObject(errorMessage)
    val message = jsonError.getString("ErrorMessage")

    return message
}

/**
 * Only a body with both message and trace is returned; every other case throws, so callers get an
 * HxException either way.
 */
fun InputStream.readErrorMessage(statusCode:Int): HxException {
    var errorMessage = ""
    bufferedReader(Charsets.UTF_8).use {
        errorMessage = it.readText()
    }

    // An empty body yields "Empty Error"; this throw sits outside the try below.
    if (TextUtils.isEmpty(errorMessage)) {
        throw HxException(statusCode, "Empty Error")
    } else {
        Log.d("InputStream","errorMessage=$errorMessage")
    }

    try {
        val jsonError = JSONObject(errorMessage)

        if(jsonError.has("message")) {
            if(jsonError.has("trace")) {
                val trace = jsonError.getString("trace")
                val res = HxException(statusCode, jsonError.getString("message"))
                res.trace = trace
                return res

            } else {
                throw HxException(statusCode, jsonError.getString("message"))
            }
        } else if(jsonError.has("error")) {
            // Under an error key, stack is used only when both the "Internal error" and stack keys
            // exist; otherwise control falls to "Unknown error".
            if(jsonError.has("Internal error") && jsonError.has("stack")) {
                throw HxException(statusCode, jsonError.getString("stack"))
            }
        }
        throw HxException(statusCode, "Unknown error")
    } catch (hx: HxException) {
        throw hx
    } catch (e: Exception) {
        throw HxException(statusCode, errorMessage)
    }

}
