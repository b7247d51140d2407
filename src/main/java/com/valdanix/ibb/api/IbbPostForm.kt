/*
 * Sends an HTTPS POST whose body is URL-encoded form parameters, optionally followed by a raw JSON
 * string, and returns the status code with the response text. execute builds the form string
 * first, then sets timeouts, method and headers before any output is opened. It then writes the
 * body and reads either the response or the error stream. Failures leave as HxException, carrying
 * the response code when one can be read.
 */
package com.valdanix.ibb.api

import android.util.Log
import com.valdanix.android.hxservices.public_models.HxException
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection

internal class IbbPostForm(val api: Api) {
    val TAG = "IbbPostForm"

    /**
     * Returns (responseCode, body), where the body's lines are joined without newlines; a json
     * body is still sent under the form Content-Type.
     */
    @Throws(HxException::class)
    fun execute(url: String,
                  json: String? = null,
                  headers: HashMap<String,String>? = null,
                  params: HashMap<String,String>? = null) : Pair<Int,String>
    {
        var sb = StringBuilder()

        if(api.isVerbose){
            Log.d(TAG, "startTime=" + Date(System.currentTimeMillis()))
            Log.d(TAG,"url=$url")
        }

        var urlConnection: HttpsURLConnection? = null

        // Keys are appended as given and only values are encoded, so
        // {"grant_type":"code","scope":"a b"} becomes grant_type=code&scope=a+b; HashMap gives the
        // pairs no fixed order.
        if(params != null) {
            var first = true
            for((k,v) in params) {
                if (first) {
                    sb.append("")
                    first = false
                } else {
                    sb.append("&")
                }
                sb.append(k).append("=")
                sb.append(URLEncoder.encode(v, "UTF-8"))
            }
        }

        // Only the keys are logged, and outside the verbose check, so parameter values stay out of
        // the log.
        Log.d(TAG,"params${params?.keys}")

        val u = URL(url)

        if(api.isVerbose) {
            Log.d(TAG,"url=$u")
        }

        try {
            urlConnection = u.openConnection() as HttpsURLConnection
            urlConnection!!.readTimeout = 60 * 1000
            urlConnection!!.connectTimeout = 10 * 1000

            if(params != null && json == null) {
                Log.d(TAG,"setting content length=${sb.length}")
                // Content-Length uses character count; a value whose encoded form holds multibyte
                // characters would mismatch, but URL encoding keeps the body ASCII. A json body
                // follows the form body, so then the connection counts the length.
                urlConnection.setRequestProperty("Content-Length", sb.length.toString())

            }

            // doOutput is what lets the output stream be opened below; all request setup must come
            // before that point, because the connection is established then and later property
            // changes are rejected.
            urlConnection.doOutput = true
            urlConnection.useCaches = false

            urlConnection.requestMethod = "POST"

            if(headers != null) {
                for ((k,v) in headers) {
                    Log.d(TAG,"headers k=$k")
                    urlConnection.setRequestProperty(k, v)
                }
            }
            // Set after the caller's headers, so it replaces any Content-Type they supplied.
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            if(api.isVerbose) {
                Log.d(TAG,"headers=${headers?.keys}")
            }
            if(api.isVerbose) {
                Log.d(TAG,"params=${params?.keys}")
            }

            if(json != null) {
                urlConnection!!.allowUserInteraction = true
                urlConnection!!.doInput = true

                if(api.isVerbose) {
                    Log.d(TAG,"json=$json")
                }
            }

            // Writing to the output stream starts the request; the form body and any json are sent
            // here before connect().
            val os = urlConnection!!.outputStream
            val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            // The json is written straight after the form text with no separator, so when both are
            // present the body is the form pairs followed directly by the JSON.
            writer.write(sb.toString())
            if(json != null) {
                if(api.isVerbose) {
                    Log.d(TAG,"uploading input json ${Date(System.currentTimeMillis())}")
                }
                writer.write(json)
                if(api.isVerbose) {
                    Log.d(TAG,"uploading complete ${Date(System.currentTimeMillis())}")
                }
            }
            writer.flush()
            writer.close()
            os.close()

            Log.d(TAG,"connecting to $url")
            urlConnection.connect()

            val allText3 = StringBuilder()

            // A null error stream is taken as success; if reading the input stream then throws,
            // that IOException reaches the generic catch and is wrapped with the response code.
            if (urlConnection!!.errorStream == null) {

                val st = urlConnection!!.inputStream
                if(api.isVerbose) {
                    Log.d(TAG,"inputStream.available() = ${st.available()}")
                }
                val bufferReader = BufferedReader(InputStreamReader(st))
                try {
                    var line: String? = bufferReader.readLine()
                    val allText = StringBuilder()

                    // The Elvis break stops at end of stream, and lines join with no newline, so a
                    // two-line body "a","b" yields "ab".
                    while (true) {
                        allText.append(line ?: break)
                        line = bufferReader.readLine()
                    }
                    allText3.append(allText.toString())

                    Log.d(TAG,"-21")
                } finally {
                    bufferReader.close()
                }
                if(api.isVerbose) {
                    Log.d(TAG,"success returning Pair<Int,String> statusCode,data")
                }
            } else {
                if(api.isVerbose) {
                    Log.d(TAG,"input stream was null for some reason throwing exception")
                }
                // readErrorMessage always ends in an HxException, whether returned or thrown, and
                // both leave through the HxException catch unchanged.
                throw urlConnection!!.errorStream.readErrorMessage(urlConnection.responseCode)
            }

            Log.d(TAG,"allText3 length=${allText3.length}")
            return Pair(urlConnection!!.responseCode, allText3.toString())
        } catch (to: TimeoutException) {
            val statusCode = urlConnection?.responseCode ?: -1
            Log.d(TAG,"timeout exception status=$statusCode, message=${to.message}")
            throw HxException(statusCode, to.message)
        } catch (hx: HxException) {
            Log.d(TAG,"e=${hx.message}")
            if(hx.message != null) {
                Log.d(TAG,"HxException statusCode=${hx.statusCode}, message=${hx.message}")
            }
            Log.d(TAG,"HxException statusCode=${hx.statusCode}, message=null")
            throw hx
        } catch (e: Exception) {
            Log.d(TAG,"e1=${e.message}")
            // urlConnection is still null only if opening or casting the connection failed; no
            // status exists then, so UNKNOWN is used.
            if (urlConnection == null) {
                throw HxException(HxException.UNKNOWN, e.message)
            } else if (e.message != null) {
                throw HxException(safeResponseCode(urlConnection), e.message)
            } else {
                throw HxException(safeResponseCode(urlConnection), "Unknown Error")
            }
        } finally {
            urlConnection?.disconnect()
        }
    }

    /**
     * Reading responseCode can itself throw when no response arrived; -1 then marks the code as
     * unavailable.
     */
    private fun safeResponseCode(conn: HttpsURLConnection): Int =
        try { conn.responseCode } catch (ex: Exception) { -1 }
}
