/*
 * Issues bearer-token GET requests against the host in careService, refreshes the token once when
 * a call comes back 401 or 403, and follows "next" links through paged JSON responses. get() runs
 * the first request through getResource() and execute(), then pulls each further page through
 * getNextLink(), getDataForLink() and getResultForLink(). Both retry paths call reAuth() and apply
 * its JSON to the caller's VaAuth in place with auth.update(). careService and clientInfo are
 * shared mutable state and must be set before token calls can succeed. getAuthFor() exchanges an
 * authorization code, taken from a redirect Uri, for tokens.
 */
package com.valdanix.android.hxservices.lighthouse.rest

import android.net.Uri
import android.util.Base64
import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.update
import com.valdanix.android.hxservices.EventTrackingCallback
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.PostForm
import com.valdanix.android.hxservices.VaApi
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth
import com.valdanix.android.hxservices.public_models.lighthouse.VaClientInfo

import java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import kotlin.text.Charsets
import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

/**
 * Subclasses get the shared Get instance and helpers here, and expose them to callers holding a
 * VaAuth.
 */
abstract class BaseVaRest(val api: Api) {

    /**
     * Supplies both the request host (base) and the token URL (token). When null, the host is
     * treated as empty, so execute() sends the relative resource path as given.
     */
    var careService: CareService? = null
    /**
     * Needed by reAuth() and getAuthFor() to build the Basic client header. While null, both
     * return CLIENT_INFO_NOT_SET as a Pair instead of posting.
     */
    var clientInfo: VaClientInfo? = null

    /**
     * Built once in init from the same api, then reused by every GET in this class.
     */
    protected lateinit var get: Get

    init {
        get = Get(api)
    }

    companion object {

        val TAG = "BaseVaRest"

        /**
         * Compared with the whole response body after lowercasing it in the default locale, so
         * only a body equal to this exact text counts as a scope denial.
         */
        val TOKEN_DOES_NOT_CONTAIN_SCOPE = "token not granted requested scope."

    }

    /**
     * Works like the String? overload below, but does no null check on the body and logs less. A
     * single entry whose "url" field is the literal text self means no paging. Any other single
     * entry also yields null, because only arrays of two or more entries are searched for a next
     * relation.
     */
    protected fun getNextLink(pair: Pair<Int, String?>): String? {

        val obj = JSONObject(pair.second)
        if (obj.has("link")){
            val links =  obj.getJSONArray("link")
            if (links != null){
                if (links.length() == 1){
                    val onlyLink = links[0] as JSONObject
                    if (onlyLink.get("url").equals("self")){
                        //self link no paging
                        return null
                    }
                }
                //there may be more than one link entry, or just one entry paging
                if (links.length() > 1){
                    val nextUrl = getNextUrlFromLink(links)
                    if (api.isVerbose) {
                        Log.d(TAG, "nextUrl=$nextUrl")
                    }
                    return nextUrl
                }
            }
        }
        return null
    }

    /**
     * Runs one request, and on 401, 403 or -1 tries a single token refresh and retry. A scope
     * denial returns statusCode -23 instead of throwing. Apart from that case, any non-200 retry
     * throws, and every other first status is returned untouched.
     */
    private fun getResource(resource: String, auth: VaAuth, params: HashMap<String, String>): HxBundleResponse {
        try {

            var hxBundleResponse = HxBundleResponse()
            var resultPair = execute(auth, resource, params)
            Log.d(TAG, resultPair.first.toString())
            // A status of -1 from Get goes down the same refresh path as 401 and 403.
            if (isForbidden(resultPair.first) || resultPair.first == -1)  {
                if (resultPair.second?.lowercase(Locale.getDefault()) == TOKEN_DOES_NOT_CONTAIN_SCOPE){
                    //not granted to requested scope
                    hxBundleResponse.statusCode = -23
                    hxBundleResponse.error = "$resource not alowed per scope"
                    return hxBundleResponse
                }
                // Without a refresh token no retry is possible, so the caller gets 403 no matter
                // which forbidden code came back.
                if (auth.refresh_token == null) {
                    //no refresh token
                    throw HxException(403, "access token empty")
                }

                val authPair = reAuth(auth)
                if (authPair.first == 200) {
                    var pairData = authPair.second
                    if (pairData != null) {
                        // The caller's VaAuth is mutated here, and the raw token JSON is also
                        // handed back in the bundle so the caller can store it.
                        auth.update(pairData)
                        hxBundleResponse.auth = authPair.second
                        // The retry runs through execute(), which rebuilds the Authorization
                        // header from auth.access_token, so it reads that field again after
                        // update().
                        resultPair = execute(auth, resource, params)
                        if (resultPair.first == 200) {
                            hxBundleResponse.data = resultPair.second
                            hxBundleResponse.statusCode = resultPair.first

                            return hxBundleResponse
                        }
                    }
                }
                // If reAuth failed, resultPair still holds the first forbidden response, so that
                // status is thrown. If the retry ran, its non-200 status is thrown instead.
                throw HxException(resultPair.first, resultPair.second)
            }
            //not forbidden, return the response as received
            hxBundleResponse.statusCode = resultPair.first
            hxBundleResponse.data = resultPair.second

            return hxBundleResponse

        } catch (ste: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=${ste.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, ste.message)

        } catch (te: TimeoutException) {

            Log.d(TAG, "timeoutException=${te.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, te.message)

        } catch (e: CancellationException) {
            // Rethrown before the generic branch so cancellation is not wrapped as UNKNOWN. The
            // HxException branch likewise keeps status codes thrown inside the try.
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getConditions() HxException=${e.statusCode}")
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Joins the host and url with no separator, so url must begin with whatever separator base
     * lacks. Returns Get's status and body with no refresh handling.
     */
    fun execute(auth: VaAuth, url: String, params: HashMap<String, String>): Pair<Int, String?> {

        var host = careService?.base ?: ""

        val headers: HashMap<String, String> = HashMap<String, String>().apply {
            put("Content-Type", "application/json")
            put("charset", "UTF-8")
            put("Authorization", "Bearer ${auth.access_token}")
        }

        return get.execute("$host$url", params, headers)
    }

    /**
     * Adds patient and a status filter to every call. auth.patient must be non-null, or the !!
     * throws. There is no refresh on 401 or 403, and the body is kept only on 200.
     */
    fun executeRequest(auth: VaAuth, url: String, extraParams: HashMap<String, String>?  = null): HxBundleResponse {

        val host = careService?.base ?: ""

        val headers: HashMap<String, String> = HashMap<String, String>().apply {
            put("Content-Type", "application/json")
            put("charset", "UTF-8")
            put("Authorization", "Bearer ${auth.access_token}")
        }

        val hashmap =  HashMap<String,String>().apply {
            put("patient", auth.patient!!)
            put("status", "active,completed,intended")
        }

        // putAll runs after the defaults, so an extra "status" or "patient" entry replaces the
        // built-in one.
        if (extraParams != null){
            hashmap.putAll(extraParams)
        }

        val pair =  get.execute("$host$url", hashmap, headers)
        val bundle = HxBundleResponse()
        bundle.statusCode = pair.first

        if (bundle.statusCode == 200){
            bundle.data = pair.second
        }
        return bundle
    }

    /**
     * Takes a complete URL, for example a reference found inside earlier data, instead of a path
     * under careService.base. It applies the same default query parameters as executeRequest.
     */
    fun executeRawRequest(auth: VaAuth, fullUrl: String, extraParams: HashMap<String, String>?  = null): HxBundleResponse {
        var actualUrl = fullUrl

        val headers: HashMap<String, String> = HashMap<String, String>().apply {
            put("Content-Type", "application/json")
            put("charset", "UTF-8")
            put("Authorization", "Bearer ${auth.access_token}")
        }

        val hashmap =  HashMap<String,String>().apply {
            put("patient", auth.patient!!)
            put("status", "active,completed,intended")
        }

        if (extraParams != null){
            hashmap.putAll(extraParams)
        }

        if (api.isMock){
            var index:Int = fullUrl.indexOf("https://")
            if ( index == -1){
                val bundle = HxBundleResponse()
                bundle.statusCode = 400
                bundle.error = "no https:// found on the reference url"
                return bundle
            }
            index = fullUrl.indexOf("/", index + "https://".length )
            // A URL with no path after the host is left unchanged. replace() swaps every
            // occurrence of the host text, not only the leading one.
            if (index != -1){
                var host = fullUrl.substring(0, index )
                actualUrl = fullUrl.replace(host, api.baseUrl)
            }
        }

        val pair =  get.execute(actualUrl, hashmap, headers)
        val bundle = HxBundleResponse()
        bundle.statusCode = pair.first

        if (bundle.statusCode == 200){
            bundle.data = pair.second
        }
        return bundle
    }

    /**
     * Single-response variant of get(). It sleeps after the request before checking the status,
     * and any non-200, including the -23 scope result, is thrown with data as the message.
     */
    @Throws(HxException::class)
    fun getPatient(resourceType: String, auth: VaAuth, params: HashMap<String, String>): HxBundleResponse {

        val hxBundleResponse = getResource(resourceType, auth, params)

        // sleep for 1.1 second
        Thread.sleep(1100)

        if (!isOk(hxBundleResponse.statusCode)) {
            throw HxException(hxBundleResponse.statusCode, hxBundleResponse.data)
        }
        return hxBundleResponse
    }

    /**
     * Returns the pages in order, with the first request's page at index 0. A -23 scope result
     * comes back alone without sleeping, a null body gives an empty list, and any non-200 page
     * throws.
     */
    @Throws(HxException::class)
    fun get(resourceType: String, auth: VaAuth, params: HashMap<String, String>): List<HxBundleResponse> {

        var hxResponses = ArrayList<HxBundleResponse>()

        val hxBundleResponse = getResource(resourceType, auth, params)

        // Checked before the isOk test below, which would otherwise turn the scope denial into an
        // exception.
        if (hxBundleResponse.statusCode == -23){
            hxResponses.add(hxBundleResponse)
            return hxResponses
        }

        // sleep for 1.1 second
        Thread.sleep(1100)

        if (!isOk(hxBundleResponse.statusCode)) {
            throw HxException(hxBundleResponse.statusCode, hxBundleResponse.data)
        }
        // A 200 with no body ends paging, because there is nothing to search for links.
        if (hxBundleResponse.data == null) return hxResponses

        hxResponses.add(hxBundleResponse)
        // we have successfully called the resource for the data, now get the data for the link
        // if there is one, store, and repeat through the result bundles

        var nextLink = getNextLink(hxBundleResponse.data)

        if (nextLink == null) return hxResponses
        var loop = true
        do {

            if (nextLink != null) {
                if (api.isVerbose) {
                    Log.d("verbose", "calling getDataForLink=$nextLink")
                    Log.d(TAG, "calling getDataForLink=$nextLink")
                }
                // getResultForLink sleeps 1.1 s as well, so each further page waits at least 2.2
                // s. Three pages cost at least 1.1 + 2 × 2.2 = 5.5 s of sleep.
                val nextHxResponse = getDataForLink(nextLink, auth)
                // sleep for 1.1 second
                Thread.sleep(1100)
                if (api.isVerbose) {
                    Log.d("verbose", "do loop() nextHxResponse=${nextHxResponse.statusCode}")
                    Log.d(TAG, "nextHxResponse=${nextHxResponse.statusCode}")
                }
                // A -23 scope denial from getDataForLink is not 200 either, so it also ends paging
                // with an exception carrying the bundle's error text.
                if (nextHxResponse.statusCode != 200) {
                    if (api.isVerbose) {
                        Log.d("verbose", "exception=${nextHxResponse.statusCode}")
                        Log.d(TAG, "exception=${nextHxResponse.statusCode}")
                    }
                    throw HxException(nextHxResponse.statusCode, nextHxResponse.error)
                } else {
                    hxResponses.add(nextHxResponse)
                    // Loops until a page has no next relation, with no cap on the page count.
                    nextLink = getNextLink(nextHxResponse.data)
                    if (nextLink == null){
                        loop = false
                    }
                }

            } else {
                loop = false
            }

        } while (loop)
        return hxResponses
    }

    /**
     * Parses the body as a JSON object and returns the url of its "next" link, or null when there
     * is no body, no "link" array, or fewer than two entries. A malformed body throws
     * JSONException straight to the caller, because get() has no try here.
     */
    fun getNextLink(data: String?): String? {
        if (data == null) return null
        val obj = JSONObject(data)
        if (obj.has("link")){
            val links =  obj.getJSONArray("link")
            if (links != null){
                if (links.length() == 1){
                    val onlyLink = links[0] as JSONObject
                    if (onlyLink.get("url").equals("self")){
                        //self link no paging
                        if (api.isVerbose) {
                            Log.d("verbose", "link=${links.toString()}")
                            Log.d(TAG, "link=${links.toString()}")
                        }
                        return null
                    }
                }
                //there may be more than one link entry, or just one entry paging
                if (links.length() > 1){
                    if (api.isVerbose) {
                        Log.d("verbose", "has more link=$links")
                        Log.d(TAG, "has more link=$links")
                    }
                    val nextUrl = getNextUrlFromLink(links)
                    if (api.isVerbose) {
                        Log.d("verbose", "nextUrl=$nextUrl")
                        Log.d(TAG, "nextUrl=$nextUrl")
                    }
                    return nextUrl
                }
            }
        }
        return null
    }

    /**
     * Returns the url of the first entry whose relation is "next", scanning in array order.
     * getString throws if that entry has no url. The early return on the last index yields the
     * same null as leaving the loop.
     */
    private fun getNextUrlFromLink(links: JSONArray): String? {
        var nextUrl: String? = null

        for ((index) in (0 until links.length()).withIndex()) {
            if (links.getJSONObject(index).get("relation").equals("next")) {
                val linkInfo = links.getJSONObject(index)
                nextUrl = linkInfo.getString("url")

                if (api.isVerbose) {
                    Log.d("verbose", "getNextUrl returned url=$nextUrl")
                    Log.d(TAG, "getNextUrl returned url=$nextUrl")
                }
                return nextUrl
            }
            if (index == links.length() - 1) return null
        }
        return null
    }

    /**
     *
     * @param auth VaAuth instance whose scope and refresh token are used for the request
     * @return Pair<Int,String?> where first = status code, second == data
     */
    fun reAuth(auth: VaAuth): Pair<Int, String?> {

        // Failures inside this try come back as a Pair where possible, so getResource and
        // getDataForLink see a non-200 and fall through instead of catching.
        try {
            val poster = PostForm(api)

            val url = careService?.token ?: ""

            // Thrown inside the try and caught by the HxException branch below, so callers receive
            // Pair(CLIENT_INFO_NOT_SET, message) rather than an exception.
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a VaClientInfo instance")
            }

            val clientId = clientInfo?.clientId ?: ""
            val clientSecret = clientInfo?.clientSercret ?: ""

            Log.d(TAG, "url=$url")

            // scope and refresh_token are sent only when set, and grant_type is always
            // refresh_token. These go as form fields, not in the query.
            val params = HashMap<String, String>().apply {
                auth.scope?.let { put("scope",it) }
                put("grant_type","refresh_token")
                auth.refresh_token?.let { put("refresh_token", it) }
            }

            val headers = HashMap<String, String>().apply {
                put("charset", "UTF-8")
            }
            val authHeader = "${clientId}:${clientSecret}"

            // Base64.DEFAULT wraps long output and ends it with a newline, which would break the
            // header, so every newline is removed before the Basic prefix is added.
            val h = Base64.encodeToString(authHeader.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            headers.put("Authorization", "Basic ${h.replace("\n","")}")

            return poster.execute(url, null, headers, params)
        } catch (ste: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=${ste.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, ste.message)

        } catch (te: TimeoutException) {

            Log.d(TAG, "timeoutException=${te.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, te.message)

        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=${e.statusCode}")
            // Unlike getResource, this branch returns the code instead of throwing, and the
            // message becomes the Pair's data.
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)

        }
    }

    /**
     * Expects the OAuth redirect Uri: code and state come from its query, and redirect_uri is the
     * same URI with the query cut off. A URI with no "?" makes substring(0, -1) throw, which
     * surfaces as UNKNOWN.
     */
    fun getAuthFor(uri: Uri): Pair<Int, String?> {

        try {
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a VaClientInfo instance")
            }

            val clientId = clientInfo?.clientId ?: ""
            val clientSecret = clientInfo?.clientSercret ?: ""

            val code = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")

            val uriStr = uri.toString()
            val n = uriStr.indexOf("?")
            var rurl = uri.toString().substring(0, n)

            val authHeader = "${clientId}:${clientSecret}"
            val h = Base64.encodeToString(authHeader.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            val authHeaderStr = "Basic ${h.replace("\n","")}"

            val poster = PostForm(api)

            // Checked after clientInfo, so a missing clientInfo is reported first. Both checks
            // reach the HxException branch and are returned as a Pair.
            val url = careService?.token ?: run {
                Log.d(TAG, "hxeception careservice not set")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response")}

            val params = HashMap<String, String>().apply {
                code?.let { put("code", it) }
                state?.let { put("state", it) }
                put("grant_type", "authorization_code")
                // The redirect URI is percent-encoded here before it is handed to PostForm.
                put("redirect_uri", URLEncoder.encode(rurl, "utf-8"))
            }

            val headers = HashMap<String, String>().apply {
                put("charset", "UTF-8")
                put("Authorization", authHeaderStr)
            }
            return poster.execute(url, null, headers, params)

        } catch (ste: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=${ste.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, ste.message)

        } catch (te: TimeoutException) {

            Log.d(TAG, "timeoutException=${te.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, te.message)

        } catch (ce: CancellationException) {
            Log.d(TAG, "ce=${ce.message}")
            throw ce
        } catch (e: HxException) {
            Log.d(TAG, "getAuthFor() HxException=${e.statusCode}")
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Fetches one full next-page URL with one refresh retry. Unlike getResource, -1 is not treated
     * as forbidden, and a failed refresh or retry is returned in the bundle instead of thrown.
     */
    @Throws(HxException::class)
    fun getDataForLink(url: String, auth: VaAuth): HxBundleResponse {
        try {

            val hxBundleResponse = HxBundleResponse()
            var resultPair: Pair<Int, String?> = getResultForLink(auth, url)
            // forbidden? try to re-authorize and retry the link
            if (isForbidden(resultPair.first)) {

                // Set only when a refresh token exists, so the throw below fires just for a
                // missing token.
                var handled = false;

                if (resultPair.second?.lowercase(Locale.getDefault())  == TOKEN_DOES_NOT_CONTAIN_SCOPE){
                    // intercept a none resource call not granted by the scope
                    hxBundleResponse.statusCode = -23
                    hxBundleResponse.error = "$url was denied scope access"
                    return hxBundleResponse
                }

                if (auth.refresh_token != null) {
                    handled = true

                    // forbidden? reAuth
                    val resAuthPair = reAuth(auth)

                    // On success the token JSON is applied to auth and the link is fetched again.
                    // The bundle then carries the retry status, plus data on 200 or error
                    // otherwise.
                    if (resAuthPair.first == 200) {

                        resAuthPair.second?.let {

                            // update auth from the re-authorization response
                            auth.update(it)
                            hxBundleResponse.auth = it
                            // retry request
                            resultPair = getResultForLink(auth, url)
                            hxBundleResponse.statusCode = resultPair.first

                            if (isOk(resultPair.first)) {

                                // 200 ? we are good
                                hxBundleResponse.data = resultPair.second
                            } else {

                                resultPair.second?.let { it2 ->
                                    hxBundleResponse.error = it2
                                }

                            }
                        }
                    } else {
                        // Refresh failed, so the token endpoint's status and message are reported
                        // instead of the link's.
                        hxBundleResponse.statusCode = resAuthPair.first
                        resAuthPair.second?.let { hxBundleResponse.error = it }
                    }
                }
                if (!handled) {
                    // no refresh token to re-authorize with
                    throw HxException(403, "access token empty")
                }

            } else {

                // Not forbidden: any status, for example 404, is stored with its body as data.
                // Judging success is left to the caller.
                hxBundleResponse.statusCode = resultPair.first
                hxBundleResponse.data = resultPair.second
                if (api.isVerbose) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok")
                    Log.d(TAG, "success returned building hxBundleResponse with 200 ok")
                }
            }
            return hxBundleResponse
        } catch (ste: SocketTimeoutException) {

            Log.d(TAG, "timeoutException=${ste.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, ste.message)

        } catch (te: TimeoutException) {

            Log.d(TAG, "timeoutException=${te.message}")
            throw HxException(HTTP_CLIENT_TIMEOUT, te.message)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: HxException) {

            Log.d(TAG, "HxException=${e.statusCode}")
            throw e

        } catch (e: Exception) {
            Log.d(TAG, "Exception=${e.message}")

            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Sends a GET to the link exactly as given, with no extra query parameters, and reports the
     * masked URL and the status to the event tracking callback, if one is set.
     */
    fun getResultForLink(auth: VaAuth, link: String):Pair<Int, String?> {
        if (api.isVerbose) {
            Log.d("verbose", "calling Getter linkUrl=$link")
            Log.d(TAG, "calling Getter for link=$link")
        }

        // The whole patient value, up to the next parameter, is masked before the url is reported.
        val regex = Regex("patient=[^&]*")
        // Only the reported copy is masked; the request still uses the real link.
        val localUrl = link.replace(regex, "patient=123")

        api.eventTrackingCallback?.onEvent("HxServices LH", "localUrl=${localUrl}")
        // if forbidden, return 403 statuscode, else 200 or return other statuscodes
        val headers: HashMap<String, String> = HashMap<String, String>().apply {
            put("Content-Type", "application/json")
            put("charset", "UTF-8")
            put("Authorization", "Bearer ${auth.access_token}")
        }

        // Every call sleeps 1.1 s after the request, and a 403 adds another 1.1 s; a 401 does not.
        var hxResult = get.execute("$link", HashMap<String,String>(), headers)
        Thread.sleep(1100)

        if (hxResult.first == 403){
            Log.d(TAG, "test")
            Thread.sleep(1100)
        }


        if (api.isVerbose) {
            Log.d("verbose", "status from Get=${hxResult.first}")
            Log.d(TAG, "status from Get=${hxResult.first}")
        }
        api.eventTrackingCallback?.onEvent("HxServices LH", "result=${hxResult.first}")

        return hxResult
    }

    /**
     * Both 401 and 403 trigger the refresh path.
     */
    fun isForbidden(statusCode: Int): Boolean {
        return statusCode == 403 || statusCode == 401
    }

    /**
     * Only 200 counts as success, so 201 or 204 are treated as failures.
     */
    fun isOk(statusCode: Int): Boolean {
        return statusCode == 200
    }

}
