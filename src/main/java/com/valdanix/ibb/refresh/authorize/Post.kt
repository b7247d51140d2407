/*
 * Sends an HTTPS POST whose body is URL-encoded form parameters followed by optional raw json, and
 * returns the response code with the response body. The form string is built first; then the
 * connection is opened, configured with timeouts and headers, and written. After that, either the
 * error stream is turned into an HxException or the input stream is read as text. Any other
 * failure is wrapped in an HxException carrying the response code, -2 when no code can be read, or
 * UNKNOWN when no connection was opened, and the connection is disconnected on every path.
 */
package com.valdanix.ibb.refresh.authorize

import android.util.Log
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.readErrorMessage
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

class Post {
    val TAG: String = Post::class.java.simpleName

    @Throws(HxException::class, IOException::class)
    fun execute(
        url: String,
        json: String? = null,
        headers: HashMap<String, String>? = null,
        params: HashMap<String, String>? = null
    ): Pair<Int, String> {
        // Pairs are joined as key=value with "&". Values are UTF-8 URL-encoded and keys are
        // written as given, so {a: "x y", b: "1"} yields "a=x+y&b=1", in HashMap iteration order.
        val postData = StringBuilder()

        if (params != null) {
            params.forEach {
                // The first pair gets no separator, so the body never starts with "&".
                if (postData.isEmpty()) {
                    postData.append("")
                } else {
                    postData.append("&")
                }
                postData.append(it.key).append("=")
                postData.append(URLEncoder.encode(it.value, "UTF-8"))
            }
        }
        // This runs before the try, so a malformed URL string escapes as an IOException rather
        // than being wrapped in HxException.
        val url = URL(url)

        var conn: HttpsURLConnection? = null

        try {
            // For a non-https URL the cast throws, conn stays null, and the generic catch reports
            // HxException.UNKNOWN; the timeouts are in milliseconds (80 s read, 30 s connect).
            conn = (url.openConnection() as HttpsURLConnection).apply {
                readTimeout = 80000
                readTimeout = 80000
                connectTimeout = 30000
            }

            // set content length
            if (params != null && json == null) {
                Log.d(TAG, "setting content length=${postData.length}")
                // Only form-only bodies declare a length, since any json is appended after the
                // form data.
                conn.setRequestProperty("Content-Length", postData.length.toString())
            }

            conn.apply {
                doOutput = true
                useCaches = false
                requestMethod = "POST"
            }

            headers?.forEach { it ->
                Log.d(TAG, "headers k=${it.key}, v=${it.value}")
                // Any caller-supplied Content-Type is replaced by the form type set on the next
                // line.
                conn.setRequestProperty(it.key, it.value)
            }

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            if (json != null) {
                conn.apply {
                    allowUserInteraction = true
                    doInput = true
                }
            }

            // Closing the writer also closes the underlying output stream, so the form body and
            // any json are fully sent before the response is read.
            conn.outputStream.apply {
                // The form data is written before the json, so when both are given the body is
                // their concatenation.
                BufferedWriter(OutputStreamWriter(this, "UTF-8")).apply {
                    write(postData.toString())
                    json?.let { write(it) }
                    flush()
                    close()
                }
                close()
            }


            conn.connect()
            val builder = StringBuilder()

            // A non-null error stream means an error status; readErrorMessage builds an
            // HxException with that code, which the first catch rethrows.
            if (conn.errorStream != null) {
                val stream = conn.errorStream
                throw stream.readErrorMessage(conn.responseCode)
            }

            val input = conn.inputStream

            // Line breaks are dropped, so a multi-line body comes back as one joined line.
            val reader = BufferedReader(InputStreamReader(input))
            try {
                val stringBuffer = StringBuilder()
                var line: String? = null
                while (reader.readLine().also { line = it } != null) {
                    stringBuffer.append(line)
                }
                builder.append(stringBuffer.toString())
            } finally {
                reader.close()
            }

            return Pair(conn.responseCode, builder.toString())

        } catch (e: HxException) {
            // HxExceptions pass through unchanged after logging, keeping the status from
            // readErrorMessage.
            Log.d(TAG, "e=${e.message}")
            if (e.message != null) {
                Log.d(TAG, "HxException statusCode=${e.statusCode}, message=${e.message}")

            }
            Log.d(TAG, "HxException statusCode=${e.statusCode}, message=null")

            throw e
        } catch (e: Exception) {
            // IOExceptions from writing, connecting or reading, and any other non-HxException, are
            // converted here.
            Log.d(TAG, "e1=${e.message}")
            // no connection could be opened
            if (conn == null) {
                throw HxException(HxException.UNKNOWN, e.message)
            }
            // -2 when no response arrived, since reading the code would fail again.
            val status = try { conn.responseCode } catch (e2: Exception) { -2 }
            // The original message is kept when present; otherwise "Unknown Error" is used.
            if (e.message != null) {
                throw HxException(status, e.message)
            }
            throw HxException(status, "Unknown Error")
        } finally {
            conn?.disconnect()
        }
    }
}
