/*
 * Fetches paged JSON bundles from a REST service using bearer-token GETs. It follows "next"
 * relation links across pages and refreshes the access token with a refresh-token form post when a
 * request is rejected. The multi-page get() calls getResource for the first page, then alternates
 * getNextLink and getDataForLink until no next link remains. The mutable careService supplies the
 * base and token URLs, and clientInfo supplies the client fields; both are read on each call, so
 * they must be set before the token methods are used. Failures surface as HxException: both
 * timeout types become 408, and CancellationException is rethrown unchanged.
 */
package com.valdanix.android.hxservices.caresource.rest

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.PostForm
import com.valdanix.android.hxservices.VaApi
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import com.valdanix.android.hxservices.update
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state shared by all request methods: the Get executor and the careService and
 * clientInfo fields. These fields are read at call time rather than captured, so changing them
 * affects every later request.
 */
abstract class BaseCareSourceRest(val api: Api) {

    /**
     * Protected and mutable so a subclass can replace it. Every GET issued here goes through this
     * one instance.
     */
    protected var get: Get = Get(api)
    /**
     * JvmName on the accessors prevents a JVM signature clash with the explicit
     * getCareService/setCareService below. While this is null, execute, executeRequest and reAuth
     * use an empty base or token URL, and getAuthFor throws CARE_SERVICE_NOT_SET.
     */
    @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
    /**
     * Renamed the same way as careService. While this is null, reAuth and getAuthFor raise
     * CLIENT_INFO_NOT_SET.
     */
    @get:JvmName("readClientInfo") @set:JvmName("writeClientInfo") var clientInfo: CareSourceClientInfo? = null

    fun getCareService(): CareService? {
        return careService
    }

    /**
     * Takes a non-null value, so this method cannot clear the field; only the renamed property
     * setter can.
     */
    fun setCareService(careService: CareService) {
        this.careService = careService
    }

    fun getClientInfo(): CareSourceClientInfo? {
        return clientInfo
    }

    fun setClientInfo(clientInfo: CareSourceClientInfo) {
        this.clientInfo = clientInfo
    }

    /**
     * Pair overload of the next-link lookup. It reads only the body in second and ignores the
     * status. It returns null when there is no link array, when the array holds exactly one entry
     * whose url equals "self", or when no entry has relation "next".
     */
    fun getNextLink(pair: Pair<Int, String?>): String? {
        var nextUrl: String? = null
        val jsonObject = JSONObject(pair.second)
        if (jsonObject.has("link")) {
            val link = jsonObject.getJSONArray("link")

            if (link != null && link.length() == 1
                && (link.get(0) as JSONObject).get("url").equals("self")) {
                return null
            }

            // Only arrays of two or more entries are searched, so a single entry that is not
            // "self" also yields null.
            if (link != null && link.length() > 1) {
                nextUrl = getNextUrlFromLink(link)
                if (api.isVerbose()) {
                    Log.d(TAG, "nextUrl=$nextUrl")
                }
                return nextUrl
            }
        }
        return nextUrl
    }

    /**
     * Collects every page of a resource into one list, fetching the first page with getResource
     * and each following page with getDataForLink. A first page with the -23 scope marker is
     * returned as a one-element list instead of throwing. Any other non-200 first status throws
     * HxException with the body. A null first body gives an empty list. Example: pages linked
     * A→B→C give [A, B, C], while a 500 on B throws and A is not returned.
     */
    @Throws(CancellationException::class, HxException::class, JSONException::class)
    operator fun get(resourceType: String, auth: CareSourceAuth, params: HashMap<String, String>): List<HxBundleResponse> {
        val list = ArrayList<HxBundleResponse>()
        var hxBundleResponse: HxBundleResponse
        hxBundleResponse = getResource(resourceType, auth, params)
        // getResource sets -23 when the server says the token lacks the requested scope. The
        // caller receives it as data, not as an error.
        if (hxBundleResponse.statusCode == -23) {
            list.add(hxBundleResponse)
            return list
        }

        if (!hxBundleResponse.statusCode.isOk()) {
            throw HxException(hxBundleResponse.statusCode, hxBundleResponse.data)
        }
        if (hxBundleResponse.data == null)
            return list

        list.add(hxBundleResponse)

        // The Elvis return ends a single-page result here, with just the first page in the list.
        var nextLink: String? = getNextLink(hxBundleResponse.data) ?: return list

        // On entry nextLink is non-null. The loop ends once the check at the bottom sees that the
        // last response had no next link.
        do {
            if (nextLink != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "calling getDataForLink=$nextLink params=" + params.entries)
                    Log.d(TAG, "calling getDataForLink=$nextLink")
                }

                hxBundleResponse = getDataForLink(nextLink, auth, params)
                if (api.isVerbose()) {
                    Log.d("verbose", "do loop() nextHxResponse=" + hxBundleResponse.statusCode)
                    Log.d(TAG, "nextHxResponse=" + hxBundleResponse.statusCode)
                }

                // Only exactly 200 counts as a page; other 2xx codes fall into the throwing branch
                // below.
                if (hxBundleResponse.statusCode == 200) {
                    list.add(hxBundleResponse)
                } else if (hxBundleResponse.statusCode == 403 || hxBundleResponse.statusCode == 401) {
                    val pair = reAuth(auth)
                    if (pair.first == 200) {
                        HxServices.api.getCareSourceApi().reAuth(auth)
                        // The token response body is parsed into a new CareSourceAuth and marked
                        // updated before it is used for the retry.
                        val refreshedAuth = Gson().fromJson(pair.second, CareSourceAuth::class.java)
                        refreshedAuth.updated = true
                        val retriedResponse = getDataForLink(nextLink, refreshedAuth, params)
                        if (retriedResponse.statusCode != 200) {
                            throw HxException(retriedResponse.statusCode, retriedResponse.error)
                        }
                    } else {
                        throw HxException(hxBundleResponse.statusCode, hxBundleResponse.error)
                    }
                } else {
                    if (api.isVerbose()) {
                        Log.d("verbose", "exception=" + hxBundleResponse.statusCode)
                        Log.d(TAG, "exception=" + hxBundleResponse.statusCode)
                    }

                    throw HxException(hxBundleResponse.statusCode, hxBundleResponse.error)
                }
                // Advances to the next page. A null result ends the loop at the check below.
                nextLink = getNextLink(hxBundleResponse.data)
            }
            if (nextLink == null)
                break
        } while (true)
        return list
    }

    /**
     * String overload used by get(). It follows the same rules as the Pair overload, and a null
     * body returns null without parsing. It throws JSONException when the body is not a JSON
     * object or "link" is not an array. Example: link
     * [{relation:self,url:u1},{relation:next,url:u2}] gives u2.
     */
    @Throws(JSONException::class)
    fun getNextLink(data: String?): String? {
        var nextUrl: String? = null
        if (data == null)
            return nextUrl
        val jsonObject = JSONObject(data)

        if (jsonObject.has("link")) {
            val link = jsonObject.getJSONArray("link")

            if (link != null && link.length() == 1
                && (link.get(0) as JSONObject).get("url").equals("self")) {
                if (api.isVerbose()) {
                    Log.d("verbose", "link=$link")
                    Log.d(TAG, "link=$link")
                }
                return nextUrl
            }

            if (link != null && link.length() > 1) {
                if (api.isVerbose()) {
                    Log.d("verbose", "has more link=$link")
                    Log.d(TAG, "has more link=$link")
                }
                nextUrl = getNextUrlFromLink(link)
                if (api.isVerbose()) {
                    Log.d("verbose", "nextUrl=$nextUrl")
                    Log.d(TAG, "nextUrl=$nextUrl")
                }
            }
        }
        return nextUrl
    }

    /**
     * Scans the entries in order and returns the url of the first one whose relation is "next";
     * any later entries are ignored. An array with no "next" entry gives null. Each entry scanned
     * must be a JSON object with a "relation" key, or get throws JSONException.
     */
    @Throws(JSONException::class)
    private fun getNextUrlFromLink(links: JSONArray): String? {
        for (j in 0 until links.length()) {
            val jsonObject = links.getJSONObject(j)
            if (jsonObject.get("relation").equals("next")) {
                val url = jsonObject.getString("url")
                if (api.isVerbose()) {
                    Log.d("verbose", "getNextUrl returned url=$url")
                    Log.d(TAG, "getNextUrl returned url=$url")
                }
                return url
            }
        }
        return null
    }

    /**
     * Fetches one resource path, relative to careService.base, through execute. On 401, 403 or -1
     * it does one refresh-and-retry. Scope-denial text returns a -23 result, and a missing refresh
     * token throws 403. A failed refresh or a non-200 retry throws HxException with the last
     * request's status and body. Any other first status is returned without throwing.
     */
    @Throws(CancellationException::class, HxException::class)
    private fun getResource(resourceType: String, auth: CareSourceAuth, params: HashMap<String, String>): HxBundleResponse {
        try {
            val hxBundleResponse = HxBundleResponse()
            var pair = execute(auth, resourceType, params)
            Log.d(TAG, pair.first.toString())
            // -1 from Get is handled the same way as 401 and 403.
            if (pair.first.isForbidden() || pair.first == -1) {
                // The whole body is lowercased and compared with the constant, so the match
                // ignores case but must cover the entire body.
                if (pair.second?.lowercase(Locale.getDefault()) == TOKEN_DOES_NOT_CONTAIN_SCOPE) {
                    hxBundleResponse.statusCode = -23
                    hxBundleResponse.error = "$resourceType not alowed per scope"
                    return hxBundleResponse
                }
                if (auth.refresh_token == null) {
                    throw HxException(403, "access token empty")
                }
                val refreshPair = reAuth(auth)
                if (refreshPair.first == 200 && refreshPair.second != null) {
                    // The retry below reuses this same auth object after update. The raw token
                    // response is put on the result's auth field so callers can see the new
                    // tokens.
                    auth.update(refreshPair.second!!)
                    hxBundleResponse.auth = refreshPair.second!!

                    pair = execute(auth, resourceType, params)
                    if (pair.first == 200) {
                        hxBundleResponse.data = pair.second
                        hxBundleResponse.statusCode = pair.first
                        return hxBundleResponse
                    }
                }
                // Reports the status of the last request made with the access token
                throw HxException(pair.first, pair.second)
            } else {
                // Statuses such as 500 come back here without throwing. get(), getPatient and
                // getDynamicUrl apply the isOk check themselves.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second
                return hxBundleResponse
            }
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "getConditions() HxException=" + hxe.statusCode)
            throw hxe
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Builds the URL as careService.base + url; when careService is null the base is empty, so url
     * is used as given. Sends a GET with bearer, API key and Accept headers, passes params
     * straight to Get.execute, and returns its (status, body) pair unchanged.
     */
    fun execute(auth: CareSourceAuth, url: String, params: HashMap<String, String>): Pair<Int, String?> {
        val baseUrl = if (careService != null) careService!!.base else ""
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        headers["Authorization"] = "Bearer " + auth.access_token

        val uniqApiKey = "YOUR_API_KEY"
        headers["X-Api-Key"] = uniqApiKey
        headers["Accept"] = "*/*"

        val baseStr = baseUrl + url
        return get.execute(baseStr, params, headers)
    }

    /**
     * Single GET with no refresh or paging. It always sends the patient from auth plus a fixed
     * status filter. The body is kept only on 200; any other status returns a result with the
     * status and no data or error.
     */
    fun executeRequest(auth: CareSourceAuth, url: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {
        val baseUrl = if (careService != null) careService!!.base else ""
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        val token = auth.access_token
        headers["Authorization"] = "Bearer $token"

        val str = baseUrl + url
        val newParams = HashMap<String, String>()

        // The non-null assertion throws NullPointerException when auth has no patient.
        newParams["patient"] = auth.patient!!
        newParams["status"] = "active,completed,intended"

        // Merged after the defaults, so caller values win. For example, passing status=active
        // replaces the three-value filter.
        if (extraParams != null) newParams.putAll(extraParams)

        var pair = get.execute(str, newParams, headers)
        val hxBundleResponse = HxBundleResponse()
        hxBundleResponse.statusCode = pair.first
        if (hxBundleResponse.statusCode == 200) {
            hxBundleResponse.data = pair.second
        }
        return hxBundleResponse
    }

    /**
     * Same as executeRequest, but fullUrl is already absolute, so no base is prepended and no API
     * key header is sent.
     */
    fun executeRawRequest(auth: CareSourceAuth, fullUrl: String, extraParams: HashMap<String, String>? = null): HxBundleResponse {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        val token = auth.access_token
        headers["Authorization"] = "Bearer $token"

        val newParams = HashMap<String, String>()

        newParams["patient"] = auth.patient!!
        newParams["status"] = "active,completed,intended"

        if (extraParams != null) newParams.putAll(extraParams)

        var pair: Pair<Int, String?>

        var url = fullUrl
        // In mock mode the host part of the reference url is swapped for the api base url
        if (api.isMock()) {
            val indexOfFirst = fullUrl.indexOf("https://")
            if (indexOfFirst == -1) {
                val hxBundleResponse = HxBundleResponse()
                hxBundleResponse.statusCode = 400
                hxBundleResponse.error = "no https:// found on the reference url"
                return hxBundleResponse
            }
            val indexOfSecond = fullUrl.indexOf("/", startIndex = indexOfFirst + "https://".length)
            if(indexOfSecond!= -1){
                val oldBase = fullUrl.substring(startIndex = 0, endIndex = indexOfSecond)
                // replace substitutes every occurrence of oldBase in the string, not only the
                // leading one.
                url = fullUrl.replace(oldBase, api.baseUrl)
            }
        }

        pair = get.execute(url, newParams, headers)

        val hxBundleResponse = HxBundleResponse()
        hxBundleResponse.statusCode = pair.first
        if (hxBundleResponse.statusCode == 200) {
            hxBundleResponse.data = pair.second
        }
        return hxBundleResponse
    }

    /**
     * Single-request fetch in which getResource handles the refresh. Any status other than 200,
     * including the -23 scope marker, is thrown with the body as the message.
     */
    @Throws(CancellationException::class, HxException::class)
    fun getPatient(resourceType: String, auth: CareSourceAuth, params: HashMap<String, String>): HxBundleResponse {
        val hxBundleResponse = getResource(resourceType, auth, params)
        if (hxBundleResponse.statusCode.isOk()) {
            return hxBundleResponse
        }
        throw HxException(hxBundleResponse.statusCode, hxBundleResponse.data)
    }

    /**
     * Same as getPatient but with no params. resourceType is concatenated directly onto
     * careService.base by execute.
     */
    @Throws(CancellationException::class, HxException::class)
    fun getDynamicUrl(resourceType: String, auth: CareSourceAuth): HxBundleResponse {
        val hxBundleResponse = getResource(resourceType, auth, HashMap<String, String>())
        if (hxBundleResponse.statusCode.isOk()) {
            return hxBundleResponse
        }
        throw HxException(hxBundleResponse.statusCode, hxBundleResponse.data)
    }

    /**
     * Posts a refresh_token grant to careService.token and returns the raw (status, body) pair.
     * The refresh token and client_id are added only when present. HxException, whether from
     * PostForm or a missing clientInfo, is returned as a (status, message) pair instead of thrown,
     * so callers must check first. Timeouts still throw 408.
     */
    @Throws(CancellationException::class, HxException::class)
    fun reAuth(auth: CareSourceAuth): Pair<Int, String?> {
        var pair: Pair<Int, String?>
        try {
            val postForm = PostForm(api)
            val url = if (careService != null) careService!!.token else ""

            val clientInfo = this.clientInfo
                ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a VaClientInfo instance")
            val clientId = clientInfo.clientId ?: ""
            Log.d(TAG, "url=$url")
            val params = HashMap<String, String>()
            params["grant_type"] = "refresh_token"

            val codeVerifier = clientInfo.codeVerifier
            val refreshToken = auth.refresh_token
            if (refreshToken != null) {
                params["refresh_token"] = refreshToken
            }

            val header = HashMap<String, String>()
            header["charset"] = "UTF-8"
            if (clientInfo.clientId != null) {
                params.put("client_id", clientInfo.clientId!!)
            }

            pair = postForm.execute(url, null, header, params)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + hxe.statusCode)
            pair = Pair(hxe.statusCode, hxe.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
        return pair
    }

    /**
     * Exchanges the "code" query parameter of a redirect URI for tokens, using an
     * authorization_code form post to careService.token. A missing clientInfo or careService
     * raises HxException, which the catch below turns into a returned (code, message) pair. The
     * URI must contain "?": otherwise indexOf gives -1, substring throws, and the error surfaces
     * as HxException UNKNOWN.
     */
    @Throws(CancellationException::class, HxException::class)
    fun getAuthFor(uri: Uri): Pair<Int, String?> {
        var pair: Pair<Int, String?>
        try {
            val clientInfo = this.clientInfo
                ?: throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${VaApi::class.java.name}.setClientInfo() and pass a VaClientInfo instance")
            val clientId = clientInfo.clientId ?: ""
            val codeParam = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            val codeVerifier = clientInfo.codeVerifier
            var str = uri.toString()
            var index = str.indexOf("?")
            val redirect = uri.toString().substring(0, index)
            val auth = "$clientId:"
            val encodedAuth = Base64.encodeToString(auth.toByteArray(), Base64.DEFAULT)
            val authHeader = "Basic " + encodedAuth.replace("\n", "")
            Log.d(TAG, "authHeader=$authHeader")
            val postForm = PostForm(api)

            val url: String
            if (careService != null) {
                url = careService!!.token
            }
            else{
                Log.d(TAG, "hxeception careservice not set")
                throw HxException(HxException.CARE_SERVICE_NOT_SET,"CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response")
            }

            val params = HashMap<String, String>()
            if (codeParam != null) {
                params["code"] = codeParam
            }
            if (clientInfo.clientId != null) {
                params["client_id"] = clientInfo.clientId!!
                params["client_secret"] = ""
            }
            if (clientInfo.redirectUri != null) {
                params["redirect_uri"] = clientInfo.redirectUri!!
            }
            if (codeVerifier != null) {
                params["code_verifier"] = codeVerifier
            }
            // Set last and always. Each optional field above is omitted, not sent empty, when its
            // source is null.
            params["grant_type"] = "authorization_code"
            val header = HashMap<String, String>()
            header["charset"] = "UTF-8"
            pair = postForm.execute(url, null, header, params)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (ce: CancellationException) {
            Log.d(TAG, "ce=" + ce.message)
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + hxe.statusCode)
            pair = Pair(hxe.statusCode, hxe.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
        return pair
    }


    /**
     * Fetches one absolute page URL through getResultForLink, with one refresh-and-retry on
     * 401/403. Unlike getResource, -1 is not treated as forbidden, and a failed retry does not
     * throw. The result carries the retry's status, with the body in data on 200 or in error
     * otherwise.
     */
    @Throws(CancellationException::class, HxException::class)
    fun getDataForLink(url: String, auth: CareSourceAuth, params: HashMap<String, String>): HxBundleResponse {

        try {
            val hxBundleResponse = HxBundleResponse()
            Log.d("verbose", "getDataForLink() in BaseCareSourceReset params=" + params.entries)

            var pair = getResultForLink(auth, url, params)
            if (pair.first.isForbidden()) {
                if(pair.second?.lowercase(Locale.getDefault()) == TOKEN_DOES_NOT_CONTAIN_SCOPE){
                    hxBundleResponse.statusCode = -23
                    hxBundleResponse.error = url+" was denied scope access"
                    return hxBundleResponse
                }
                if (auth.refresh_token == null) {
                    throw HxException(403, "refresh token empty")
                }
                // pair is reused for the token response, so the original 401/403 body is no longer
                // available after this.
                pair = reAuth(auth)
                if (pair.first == 200 && pair.second != null) {
                    auth.update(pair.second!!)

                    hxBundleResponse.auth = pair.second!!

                    // Retry result: statusCode is set from the retry, and data or error is
                    // filled.
                    pair = getResultForLink(auth, url, params)
                    hxBundleResponse.statusCode = pair.first
                    if (pair.first.isOk()) {
                        hxBundleResponse.data = pair.second
                    } else if (pair.second != null) {
                        hxBundleResponse.error = pair.second
                    }
                }
            } else {
                // Non-forbidden statuses, including errors such as 500, are copied with their body
                // into data. get() decides what to do with them.
                hxBundleResponse.statusCode = pair.first
                hxBundleResponse.data = pair.second

                if (api.isVerbose()) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok")
                    Log.d(TAG, "success returned building hxBundleResponse with 200 ok")
                }
            }
            return hxBundleResponse
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(408, timeoutException.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "HxException=" + hxe.statusCode)
            throw hxe
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Sends a GET to link as an absolute URL with bearer headers. Only the patient entry of params
     * reaches the request; all other entries are dropped. The masked URL and the result status are
     * reported to the event tracking callback when one is registered.
     */
    fun getResultForLink(auth: CareSourceAuth, link: String, params: HashMap<String, String>): Pair<Int, String?> {
        var linkUrl = link
        var pair: Pair<Int, String?>
        if (api.isVerbose()) {
            Log.d("verbose", "calling Getter linkUrl=" + link + " params=" + params.entries)
            Log.d(TAG, "calling Getter for link=$link")
        }

        // Mask the patient id before reporting the url to the tracking callback
        val localUrl = linkUrl.replace("patient=[^&]*".toRegex(), "patient=123")
        // Example: a query patient=abc&_count=5 is reported as patient=123&_count=5, because [^&]*
        // stops at the next ampersand.
        api.getEventTrackingCallback()?.onEvent("HxServices LH", "localUrl=$localUrl")
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        val token = auth.access_token
        headers["Authorization"] = "Bearer $token"

        val uniqApiKey = "YOUR_API_KEY"
        headers["X-Api-Key"] = uniqApiKey
        headers["Accept"] = "*/*"

        // The patient value is appended with a leading "&" to the link text as it stands. The map
        // passed to Get below is empty.
        if (params.containsKey("patient")) {
            val patient = params["patient"]
            if (patient != null) {
                linkUrl += "&patient=$patient"
            }
        }

        pair = get.execute(linkUrl, HashMap<String, String>(), headers)

        if (pair.first == 403) {
            Log.d(TAG, "test")
        }

        if (api.isVerbose()) {
            Log.d("verbose", "status from Get=" + pair.first)
            Log.d(TAG, "status from Get=" + pair.first)
        }

        api.getEventTrackingCallback()?.onEvent("HxServices LH", "result=" + pair.first)
        return pair
    }

    /**
     * Both 401 and 403 count as forbidden. These are member extensions, so they are usable only
     * where a BaseCareSourceRest is the implicit receiver.
     */
    fun Int.isForbidden(): Boolean {
        return this == 403 || this == 401
    }

    /**
     * Only exactly 200 counts as OK; 201 or 204 do not.
     */
    fun Int.isOk(): Boolean {
        return this == 200
    }

    companion object {

        val TAG = "BaseCareSourceRest"
        /**
         * Compared with the whole lowercased response body, so this constant must stay all
         * lowercase to match.
         */
        val TOKEN_DOES_NOT_CONTAIN_SCOPE = "token not granted requested scope."

    }


}
