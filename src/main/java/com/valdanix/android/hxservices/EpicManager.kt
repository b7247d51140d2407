/*
 * Fetches FHIR-style JSON bundles for one patient from a care service and retries once after
 * refreshing the OAuth token when a request is answered with 403. execute builds the first-page
 * request from careService.base plus an endpoint; getResultForLink follows an absolute link URL.
 * getBundles and getDataForLink wrap those two with the same refresh path through reAuth, which
 * mutates the shared EpicAuth through update so later calls send the new bearer token. getNextLink
 * reads a bundle's "link" array to find the next page. Timeouts become HxException 408,
 * cancellations pass through unchanged, and other failures become HxException UNKNOWN.
 */
package com.valdanix.android.hxservices

import android.util.Base64
import android.util.Log

import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.epic.EpicAuth
import com.valdanix.android.hxservices.public_models.epic.EpicClientInfo

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONObject

class EpicManager constructor(
    var api: Api,
    var careService: CareService?,
    var clientInfo: EpicClientInfo?
) {
    /**
     * Only an exact 200 is returned; any other status, including a 403 left after a failed
     * refresh, is thrown as HxException with the response's status and error text.
     */
    private fun getAllOfType(
        endpoint: String,
        auth: EpicAuth,
        extraParams: HashMap<String, String>? = null
    ): HxBundleResponse {
        val conditions = getBundles(endpoint, auth, extraParams)
        if (isOk(conditions.statusCode)) {
            return conditions
        }
        throw HxException(conditions.statusCode, conditions.error)
    }

    /**
     * Returns the "url" of the first entry whose "relation" is "next", or null if no entry has
     * one.
     */
    private fun getNextUrlFromLink(links: JSONArray): String? {

        for (index in 0..links.length() - 1) {
            val link = links[index] as JSONObject
            if (link["relation"].equals("next")) {
                val nextUrl = link.getString("url")
                if (api.isVerbose()) {
                    Log.d(TAG, "getNextUrl returned url=" + nextUrl)
                }
                return nextUrl
            }
        }

        return null
    }

    /**
     * With a "link" array of exactly one entry this returns null whatever that entry holds; only
     * arrays of two or more entries are searched for a "next" relation. A body without "link" also
     * yields null, and a body that is not a JSON object throws JSONException.
     */
    private fun getNextLink(data: String): String? {
        val dataJson = JSONObject(data)

        if (dataJson.has("link")) {
            val linkJson = dataJson.getJSONArray("link")

            // A single "self" link means there is no next page
            if (linkJson != null && linkJson.length() == 1) {
                val link = linkJson[0] as JSONObject
                if (link["url"].equals("self")) {
                    return null
                }
            }

            // get next
            if (linkJson != null && linkJson.length() > 1) {
                val nextUrl = getNextUrlFromLink(linkJson)
                if (api.isVerbose()) {
                    Log.d(TAG, "nextUrl=$nextUrl")
                }
                return nextUrl
            }

        }
        return null
    }


    /**
     * Sends a GET to the endpoint appended to careService.base, or to the bare endpoint when
     * careService is null.
     */
    fun execute(
        auth: EpicAuth,
        url: String,
        extraParams: HashMap<String, String>? = null
    ): Pair<Int, String?> {
        val get = Get(api)

        val base = careService?.base ?: ""

        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)

        val fullUrl = base + url

        val params = HashMap<String, String>()

        // The non-null assertion throws NullPointerException when auth.patient is null.
        params.put("patient", auth.patient!!)
        params.put("page", "1")
        params.put("_count", "100")

        // putAll runs after the defaults, so extraParams can replace them; for example, passing
        // "_count" to "20" sends _count=20 instead of 100.
        if (extraParams != null) {
            params.putAll(extraParams)
        }

        return get.execute(fullUrl, params, headers)
    }


    /**
     * Exchanges auth.refresh_token for a new token at careService.token and returns the raw status
     * and body without touching auth. Missing client info is raised here but caught by the
     * HxException handler below, so the caller gets Pair(CLIENT_INFO_NOT_SET, message) rather than
     * an exception.
     */
    fun reAuth(auth: EpicAuth): Pair<Int, String?> {
        try {
            val savedClientInfo = clientInfo
            if (savedClientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java!!.getName() + ".setClientInfo() and pass a EpicClientInfo instance"
                )
            }
            val clientId = savedClientInfo.clientId?.let { it } ?: ""
            val clientSercret = clientInfo?.clientSercret?.let { it } ?: ""

            val post = PostForm(api)

            val postUrl = careService?.token ?: ""
            Log.d(TAG, "url=" + postUrl)
            val body = HashMap<String, String>()
            auth?.scope?.let { body.put("scope", it) }
            body.put("grant_type", "refresh_token")
            auth?.refresh_token?.let { body.put("refresh_token", it) }

            val headers = HashMap<String, String>()
            headers.put("charset", "UTF-8")
            // Base64.DEFAULT inserts line breaks, so they are removed to keep the Basic credential
            // on one header line.
            headers.put("Authorization", "Basic " + Base64.encodeToString("$clientId:$clientSercret".toByteArray(), Base64.DEFAULT).replace("\n", ""))

            return post.execute(postUrl, null, headers, body)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + e.statusCode)
           return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            // in any event, throw
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * On 403 with a refresh token, a successful refresh (200 with a body) updates auth, stores the
     * raw token body in the response's auth field and repeats the request once. If the refresh
     * fails, the first 403 stays in the response; for example, a refresh answered with 401 leaves
     * statusCode 403, which getAllOfType then throws.
     */
    private fun getBundles(
        endpoint: String,
        auth: EpicAuth,
        extraParams: HashMap<String, String>? = null
    ): HxBundleResponse {

        var hxBundleResponse = HxBundleResponse()
        try {
            // Status and error text come from the first request unless a retry follows.
            var conditionsPair = execute(auth, endpoint, extraParams)

            hxBundleResponse.apply {
                statusCode = conditionsPair!!.first
                error = conditionsPair!!.second
            }

            if (isForbidden(conditionsPair!!.first)) {
                // done is Unit when a refresh was attempted and null when there is no refresh
                // token; the null case falls into the 403 "access token empty" throw.
                val done =
                    if (auth!!.refresh_token != null) {
                        val reAuth = reAuth(auth)
                        if (reAuth.first == 200 && reAuth?.second != null) {
                            auth.update(reAuth.second!!)
                            hxBundleResponse.auth = reAuth.second!!
                            // The retry keeps extraParams and its result replaces the first
                            // status and error text.
                            conditionsPair = execute(auth, endpoint, extraParams)
                            hxBundleResponse.statusCode = conditionsPair.first
                            hxBundleResponse.error = conditionsPair.second
                        }
                        Unit
                    } else {
                        null
                    }
                done ?: run {
                    throw HxException(403, "access token empty")
                }
            }

            return hxBundleResponse

        }
        catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getConditions() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            // in any event, throw
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }


    /**
     * Same single-retry refresh as getBundles, but for an absolute paging link; the refreshed
     * token reaches the caller only through the mutated auth.
     */
    private fun getDataForLink(url: String, auth: EpicAuth): Pair<Int, String?> {
        try {
            var pair = getResultForLink(auth, url)

            if (isForbidden(pair.first)) {
                val done =
                    if (auth!!.refresh_token != null) {
                        val reAuth = reAuth(auth)
                        if (reAuth.first == 200 && reAuth?.second!=null) {
                            auth.update(reAuth.second!!)
                            pair = getResultForLink(auth, url)
                        }
                        Unit
                    } else {
                        null
                    }

                done ?: run {
                    throw HxException(403, "access token empty")
                }
            }

            return pair

        }
        catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            // in any event, throw
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * The link is used as given, with no base prefix and no patient, page or _count parameters, so
     * paging values come from the URL itself.
     */
    fun getResultForLink(auth: EpicAuth, link: String): Pair<Int, String?> {
        val get = Get(api)
        val headers = HashMap<String, String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)

        return get.execute(link, HashMap<String, String>(), headers)
    }

    /**
     * Only 403 triggers a token refresh; a 401 is returned as is.
     */
    fun isForbidden(statusCode: Int): Boolean {
        return statusCode == 403
    }

    /**
     * Exact match, so 201 or 204 count as failures in getAllOfType.
     */
    fun isOk(statusCode: Int): Boolean {
        return statusCode == 200
    }


    companion object {

        /**
         * Tag used for every Log.d call in this class.
         */
        var TAG = "EpicManager"
    }
}
