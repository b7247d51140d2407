/*
 * Turns the body of a failed HTTP response, read as an InputStream, into an error message or an
 * HxException. Each function reads the whole stream as text, logs it, then parses it as a JSON
 * object and looks for known shapes: a message with an optional trace, or an issue array whose
 * entries carry details.text. getErrorDetails returns a status and text pair. The two
 * readErrorMessage variants return some HxException values and throw others, and the url variant
 * also puts a shortened url into the message. Each one opens and closes a reader again in finally,
 * ignoring any failure there.
 */
package com.valdanix.android.hxservices

import android.util.Log
import com.valdanix.android.hxservices.public_models.HxException
import java.io.InputStream
import org.json.JSONObject

internal fun InputStream.getErrorDetails(statusCode: Int): Pair<Int, String> {
    val errorMessage = this.bufferedReader().use { it.readText() }

    // An empty body yields the status code as the text; for example, 404 gives (404, "404").
    if (errorMessage == "") return Pair(statusCode, "$statusCode")
    Log.d("InputStream", "errorMessage=$errorMessage")

    // Non-JSON bodies such as HTML get a fixed text. A body starting with '[' passes this check
    // but then fails JSONObject parsing and is thrown below.
    if (errorMessage[0] != '{' && errorMessage[0] != '[') return Pair(statusCode, "unknown issue")
    try {
        val myError = JSONObject(errorMessage)
        if (myError.has("issue")) {
            val issueArray = myError.getJSONArray("issue")
            val lastIndex = issueArray.length() - 1
            // The first issue that has details.text wins and later issues are not read. If none
            // has it, the loop falls through to the fixed text.
            for (i in 0..lastIndex) {
                val issue = issueArray.getJSONObject(i)
                if (issue.has("details")) {
                    val details = issue.getJSONObject("details")
                    if (details.has("text")) {
                        val text = details.getString("text")
                        Log.d("InputStream", "text=$text")
                        return Pair(statusCode, text)
                    }
                }
            }
        }
        return Pair(statusCode, "unknown issue")
    } catch (e: HxException) {
        throw e
    } catch (e: Exception) {
        // Parse errors and wrong field types end up here and are rethrown as an HxException whose
        // message is the raw body.
        throw HxException(statusCode, errorMessage)
    } finally {
        try {
            this.bufferedReader().close()
        } catch (_: Exception) {}
    }
}

/**
 * Callers get either a returned or a thrown HxException. A message with a trace and any
 * issue-shaped body are returned; every other case is thrown.
 */
internal fun InputStream.readErrorMessage(statusCode: Int): HxException {

    val errorMessage = this.bufferedReader().use { it.readText() }

    Log.d("InputStream", "errorMessage=$errorMessage")

    if (errorMessage != null)
        Log.d("verbose", "InputStream.readErrorMessage Exception$errorMessage")

    try {
        val myError = JSONObject(errorMessage)
        if (myError.has("message")) {
            if (myError.has("trace")) {
                val trace = myError.getString("trace")
                val hxException = HxException(statusCode, myError.getString("message"))
                hxException.trace = trace
                return hxException
            } else {
                // Thrown inside the try, it passes through the HxException catch below unchanged
                // instead of being rewrapped with the raw body.
                throw HxException(statusCode, myError.getString("message"))
            }
        } else if (myError.has("issue")) {
            val issueArray = myError.getJSONArray("issue")

            // Only the first issue is inspected, unlike getErrorDetails, which scans them all.
            if (issueArray.length() > 0) {
                val firstIssue = issueArray.getJSONObject(0)
                if (firstIssue.has("details")) {
                    val details = firstIssue.getJSONObject("details");
                    if (details.has("text")) {
                        // For example, status 400 with text "Invalid id" gives "400 error:Invalid
                        // id".
                        val msg = statusCode.toString() + " error:" + details.getString("text")
                        return HxException(statusCode, msg)
                    }
                }
            }
            val unknownIssue=  HxException(statusCode, "unknown error, issue does not contain text field")
            unknownIssue.trace = "unknown error, issue does not contain text field"
            return unknownIssue
        } else if (myError.has("error") && myError.has("Internal error") && myError.has("stack")) {
            throw HxException(statusCode, myError.getString("stack"))
        } else
            throw HxException(statusCode, "Unknown error")

    } catch (e: HxException) {
        throw e
    } catch (e: Exception) {
        throw HxException(statusCode, errorMessage)
    }
    finally {
        try {
            this.bufferedReader().close()
        } catch (_: Exception) {}
    }
}

internal fun InputStream.readErrorMessage(url:String,statusCode: Int): HxException {
    // Shadows the parameter so the patient part can be cut out of the url below.
    var url = url
    val errorMessage = this.bufferedReader().use { it.readText() }

    Log.d("InputStream", "errorMessage=$errorMessage")

    if (errorMessage != null)
        Log.d("verbose", "InputStream.readErrorMessage Exception$errorMessage")

    try {
        val myError = JSONObject(errorMessage)
        if (myError.has("message")) {
            if (myError.has("trace")) {
                val trace = myError.getString("trace")
                val hxException = HxException(statusCode, myError.getString("message"))
                hxException.trace = trace
                return hxException
            } else {
                throw HxException(statusCode, myError.getString("message"))
            }
        } else if (myError.has("issue")) {
            val issueArray = myError.getJSONArray("issue")

            if (issueArray.length() > 0) {
                val firstIssue = issueArray.getJSONObject(0)
                if (firstIssue.has("details")) {
                    val details = firstIssue.getJSONObject("details")
                    if (details.has("text")) {
                        // Lower-case "patient" is tried first, then "Patient". For
                        // "a/b/Patient/123" the index lands before "Patient", which leaves "a/b/
                        // ".
                        var startIndex = url.indexOf("patient")
                        if (startIndex == -1) startIndex = url.indexOf("Patient")
                        if(startIndex != -1){
                            try {
                                // Replaces the text from startIndex to the end of the url, the
                                // patient path, with a space.
                                url = url.replaceRange(startIndex, url.length, " ")
                            }catch (e2:Exception){}
                        }
                        // With status 400, that url and the text "Not found", the message is
                        // "400\nurl=a/b/ , error:Not found".
                        val msg = statusCode.toString() + "\nurl=" + url +", error:" + details.getString("text")
                        return HxException(statusCode, msg)
                    }
                }
            }
            val unknownIssue=  HxException(statusCode, "unknown error, issue does not contain text field")
            unknownIssue.trace = "unknown error, issue does not contain text field"
            return unknownIssue
        } else if (myError.has("error") && myError.has("Internal error") && myError.has("stack")) {
            throw HxException(statusCode, myError.getString("stack"))
        } else
            throw HxException(statusCode, "Unknown error")

    } catch (e: HxException) {
        throw e
    } catch (e: Exception) {
        throw HxException(statusCode, errorMessage)
    }
    finally {
        try {
            this.bufferedReader().close()
        } catch (_: Exception) {}
    }
}
