/*
 * Performs authorized GET requests against a care service's base URL, follows paging links carried
 * in a response's "link" array, and obtains or refreshes tokens by posting forms to the care
 * service's token URL. The entry point get() calls getResource, which calls execute and then Get.
 * On a 401 or 403 it calls reAuth, applies the token body to the same auth object and retries
 * once. It then loops getNextLink, getDataForLink and getResultForLink until no "next" relation
 * remains. Callers must call setCareService and setClientInfo first: without a care service the
 * URLs fall back to empty strings, and without client info the token calls fail with
 * CLIENT_INFO_NOT_SET. Most failures surface as HxException, and socket or concurrent timeouts are
 * mapped to HTTP_CLIENT_TIMEOUT (408).
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.PostForm
import com.valdanix.android.hxservices.VaApi
import com.valdanix.android.hxservices.caresource.rest.BaseCareSourceRest
import com.valdanix.android.hxservices.private_models.HxBundleResponse
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareClientInfo
import com.valdanix.android.hxservices.update
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * Abstract base holding the shared Get client and the mutable careService and clientInfo state
 * that every request method reads, so one instance keeps whatever care service was set last.
 */
abstract class BaseUnitedHealthcareRest(val api: Api) {

    companion object {
        /**
         * Compared against the response body after it is lowercased, so this constant has to stay
         * all lowercase for the scope check to ever match.
         */
        val TOKEN_DOES_NOT_CONTAIN_SCOPE = "token not granted requested scope."
        val TAG = "BaseUnitedHealthcareRest"
    }

    /**
     * Declared lateinit but assigned in the init block during construction, so it is initialized
     * before any method can run.
     */
    protected lateinit var get: Get
    /**
     * The JvmName annotations rename the generated accessors so they do not collide on the JVM
     * with the explicit getCareService and setCareService functions further down; the same applies
     * to clientInfo.
     */
    @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
    @get:JvmName("readClientInfo") @set:JvmName("writeClientInfo") var clientInfo: UnitedHealthcareClientInfo? = null

    /**
     * Overload taking the raw Get pair; it parses pair.second as a JSON object. It returns null
     * when there is no "link" key, or when the array holds a single entry, whether or not that
     * entry's "url" is "self". With two or more entries it returns the first entry whose relation
     * is "next".
     */
    protected fun getNextLink(pair: Pair<Int, String?>):String? {
        val json = JSONObject(pair.second)
        if (json.has("link")) {
            val link = json.getJSONArray("link")
            if (link != null && link.length() == 1) {
                val jo = link.get(0) as JSONObject
                // JSONObject.get throws JSONException if the entry has no "url" key, and the ==
                // comparison matches only a value equal to the string "self".
                if (jo.get("url") == "self") {
                    return null
                }
            }
            if (link != null && link.length() > 1) {
                val nextLink = getNextUrlFromLink(link)
                if (api.isVerbose) {
                    Log.d(TAG, "nextUrl=$nextLink")
                }
                return nextLink
            }
            return null
        }
        return null
    }

    init {
        get = Get(api)
    }

    /**
     * Makes one request and allows at most one token refresh. A status other than 401, 403 or -1
     * is returned as is, including errors such as 404, which the public callers then turn into
     * exceptions. A matching scope body yields the local status -23. Otherwise it refreshes and
     * retries, returning only a retry that answers 200.
     */
    private fun getResource(
        resourceType: String,
        auth: UnitedHealthcareAuth,
        params: HashMap<String, String>
    ): HxBundleResponse {
        try {
            val response = HxBundleResponse()
            var pair = execute(auth, resourceType, params)
            Log.d(TAG, pair.first.toString())
            // A -1 status from Get is handled the same way as 401 and 403 here, but getDataForLink
            // treats only 401 and 403 this way.
            if (isForbidden(pair.first) || pair.first == -1) {
                if (pair.second?.lowercase(Locale.getDefault()) == TOKEN_DOES_NOT_CONTAIN_SCOPE) {
                    response.statusCode = -23
                    response.error  = resourceType + " not alowed per scope"
                    return response
                }
                // The refresh path runs only when a refresh token exists; with none, a 403
                // HxException is thrown at once.
                if (auth.refresh_token != null) {
                    val authPair = reAuth(auth)
                    if (authPair.first == HttpURLConnection.HTTP_OK) {
                        if(authPair.second != null)  {
                            // The retry passes the same auth object after auth.update, and
                            // response.auth hands the raw token body back to the caller.
                            auth.update(authPair.second!!)
                            response.auth = authPair.second
                            pair = execute(auth, resourceType, params)
                            if (pair.first == HttpURLConnection.HTTP_OK) {
                                response.data = pair.second
                                response.statusCode  = pair.first
                                return response
                            }
                        }
                    }
                } else {
                    throw HxException(HttpURLConnection.HTTP_FORBIDDEN, "access token empty")
                }
                // Reached when the refresh failed or the retry did not return 200. pair then holds
                // the retry's status and body if a retry ran, otherwise the original ones.
                throw HxException(pair.first, pair.second)
            }
            response.statusCode = pair.first
            response.data = pair.second
            return response
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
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
     * Builds the request URL by plain concatenation of the care service base and the resource
     * path, for example base "B/" plus "Condition" gives "B/Condition". With no care service set,
     * the path alone is used. params are handed to Get unchanged alongside the bearer and API-key
     * headers.
     */
    fun execute(
        auth: UnitedHealthcareAuth,
        url: String,
        params: HashMap<String, String>
    ): Pair<Int, String?> {
        val baseUrl = if (careService != null) careService!!.base else ""
        val headers = HashMap<String,String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)
        headers.put("X-Api-Key", "YOUR_API_KEY")
        headers.put("Accept", "*/*")
        val initUrl = baseUrl + url
        return get.execute(initUrl, params ,headers)
    }

    /**
     * Sends a GET with a patient filter and a status filter of active, completed and intended.
     * auth.patient must be non-null or the !! throws. Because extraParams are merged last, they
     * can override both defaults. There is no refresh or retry here: data is filled only on 200,
     * otherwise the response carries just the status code.
     */
    fun executeRequest(auth: UnitedHealthcareAuth, url: String, extraParams: HashMap<String,String>? = null):HxBundleResponse {
        val baseUrl = if (careService != null) careService!!.base else ""
        val headers = HashMap<String,String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)
        val initUrl = baseUrl + url
        val params = HashMap<String,String>()
        params.put("patient", auth.patient!!)
        params.put("status", "active,completed,intended")
        if (extraParams != null) params.putAll(extraParams)
        val pair =  get!!.execute(initUrl, params, headers)
        val hxResponse =  HxBundleResponse()
        hxResponse.statusCode = pair.first
        if (hxResponse.statusCode == HttpURLConnection.HTTP_OK) {
            hxResponse.data = pair.second
        }
        return hxResponse
    }

    /**
     * Like executeRequest, but takes an already complete URL, such as a reference found in another
     * resource, and does not prepend the care service base.
     */
    fun executeRawRequest(auth: UnitedHealthcareAuth, fullUrl: String, extraParams: HashMap<String,String>? = null):HxBundleResponse {
        var fullUrl = fullUrl
        val headers = HashMap<String,String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)
        val params = HashMap<String,String>()
        params.put("patient", auth.patient!!)
        params.put("status", "active,completed,intended")
        if (extraParams != null) params.putAll(extraParams)
        if (api.isMock) {// in mock mode the reference url's domain is swapped for baseUrl
            val start = fullUrl.indexOf("https://")
            if (start == -1) {
                val response = HxBundleResponse()
                response.statusCode = HttpURLConnection.HTTP_BAD_REQUEST
                response.error = "no https:// found on the reference url"
                return response
            } else {
                val end = fullUrl.indexOf("/", start + 8)
                if (end != -1) {  // just got host
                    val domain = fullUrl.substring(0, end)
                    // String.replace swaps every occurrence of the domain, case-sensitively, not
                    // only the leading one.
                    fullUrl = fullUrl.replace(domain, api.baseUrl, false)
                }
            }
        }
        val pair =  get!!.execute(fullUrl, params, headers)
        val hxResponse =  HxBundleResponse()
        hxResponse.statusCode = pair.first
        if (hxResponse.statusCode == HttpURLConnection.HTTP_OK) {
            hxResponse.data = pair.second
        }
        return hxResponse
    }

    /**
     * Single-page fetch. Unlike get(), any non-200 status, including the scope-denied -23, is
     * thrown as HxException with the body as its message.
     */
    fun getPatient(resourceType: String, auth: UnitedHealthcareAuth, params: HashMap<String, String>): HxBundleResponse {
        val resource = getResource(resourceType = resourceType, auth =  auth, params = params)
        if (!isOk(resource.statusCode)) {
            throw HxException(resource.statusCode, resource.data)
        }
        return resource
    }

    /**
     * Same as getPatient but always sends an empty parameter map, so the resource path must
     * already carry whatever query it needs.
     */
    fun getDynamicUrl(resourceType: String, auth: UnitedHealthcareAuth):HxBundleResponse {
        var resource = getResource(resourceType = resourceType, auth =  auth, params = HashMap<String,String>())
        if (!isOk(resource.statusCode)) {
            throw HxException(resource.statusCode, resource.data)
        }
        return resource
    }

    /**
     * Returns every page of a paged result in fetch order. A scope-denied first response (-23)
     * comes back as a one-element list instead of an exception, and any other non-200 first
     * response throws. A 200 with a null body yields an empty list.
     */
    fun get(resourceType: String, auth: UnitedHealthcareAuth, params: HashMap<String,String>):List<HxBundleResponse> {
        val list = ArrayList<HxBundleResponse>()
        var resource = getResource(resourceType = resourceType, auth =  auth, params = params)
        if (resource.statusCode == -23) { // scope not granted: returned as is instead of failing
            list.add(resource)
            return list
        }
        else if (!isOk(resource.statusCode)) {
            throw HxException(resource.statusCode, resource.data)
        }
        else if (resource.data != null) {
            list.add(resource)
            // The String overload of getNextLink is chosen here because resource.data is a
            // String?.
            var nextLink:String? = getNextLink(resource.data)
            if (nextLink == null) {
                return list
            }
            do {
                if (nextLink != null) {

                    if (api.isVerbose) {
                        Log.d("verbose", "calling getDataForLink=" + nextLink + " params=" + params.entries)
                        Log.d(TAG, "calling getDataForLink=" + nextLink)
                    }
                    // Each later page goes through getDataForLink, which already attempts one
                    // refresh on 401 or 403 before returning.
                    resource = getDataForLink(url = nextLink, auth = auth, params=params)
                    if (api.isVerbose) {
                        Log.d("verbose", "do loop() nextHxResponse=" + resource.statusCode)
                        Log.d(TAG, "nextHxResponse=" + resource.statusCode)
                    }
                    if (resource.statusCode == HttpURLConnection.HTTP_OK) {
                        list.add(resource)
                    } else if (resource.statusCode == HttpURLConnection.HTTP_FORBIDDEN || resource.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        val pair = reAuth(auth)
                        if (pair.first == HttpURLConnection.HTTP_OK) {
                            // Gson builds a separate UnitedHealthcareAuth from the token JSON, so
                            // the caller's auth object is not modified on this path, unlike the
                            // auth.update path in getResource.
                            val newAuth = Gson().fromJson(pair.second, UnitedHealthcareAuth::class.java)
                            newAuth.updated = true

                            val retried = getDataForLink(url = nextLink, auth = newAuth, params=params)
                            if (retried.statusCode != HttpURLConnection.HTTP_OK) {
                                throw HxException(retried.statusCode, retried.error)
                            }
                        } else {
                            throw HxException(
                                resource.statusCode,
                                resource.error
                            )
                        }
                    } else {
                        if (api.isVerbose) {
                            Log.d("verbose", "exception=" + resource.statusCode)
                            Log.d(TAG, "exception=" + resource.statusCode)
                        }
                        throw HxException(resource.statusCode, resource.error)
                    }
                    // The next link is read from the page just handled, and the loop ends once a
                    // page carries no "next" relation.
                    nextLink = getNextLink(resource.data)
                }
            } while (nextLink != null)
        }
        return list
    }

    /**
     * Returns null for null data, for a body without "link", and for a single-entry array, whether
     * or not its url is "self". For example, [{relation:self,url:A},{relation:next,url:B}] yields
     * B. Invalid JSON throws JSONException from the JSONObject constructor.
     */
    fun getNextLink(data:String?):String? {
        var nextUrl: String? = null
        if (data == null) {
            return null
        }
        val link: JSONArray?
        val json = JSONObject(data)
        if (json.has("link")) {
            link = json.getJSONArray("link")
            if (link != null && link.length() == 1) {
                val jo = link.get(0) as JSONObject
                if (jo.get("url") == "self") {
                    if (api.isVerbose) {
                        Log.d("verbose", "link=$link")
                        Log.d(TAG, "link=$link")
                    }
                    return nextUrl
                }
            }
            if (link != null && link.length() > 1) {
                if (api.isVerbose) {
                    Log.d("verbose", "has more link=$link")
                    Log.d(TAG, "has more link=$link")
                }
                nextUrl = getNextUrlFromLink(link)
                if (api.isVerbose) {
                    Log.d("verbose", "nextUrl=$nextUrl")
                    Log.d(TAG, "nextUrl=$nextUrl")
                }
            }
        }
        return nextUrl
    }

    /**
     * Linear scan that returns the url of the first entry whose "relation" equals "next", or null
     * for an empty array or no match. Indexing a JSONObject calls get, which throws JSONException
     * when an entry lacks "relation".
     */
    private fun getNextUrlFromLink(links: JSONArray):String? {
        val last = links.length() - 1
        if (last >= 0) {
            for (i in 0..last) {
                val link = links.getJSONObject(i)
                if (link["relation"] == "next") {
                    val nextUrl = link.getString("url")
                    if (api.isVerbose) {
                        Log.d("verbose", "getNextUrl returned url=$nextUrl")
                        Log.d(TAG, "getNextUrl returned url=$nextUrl")
                    }
                    return nextUrl
                }
                if (i == last) {
                    break
                }
            }
        }
        return null
    }

    /**
     * Posts a refresh_token grant as a form to the care service's token URL, with client_id and
     * client_secret in the form body and only a charset entry in the headers. An HxException
     * raised inside, such as CLIENT_INFO_NOT_SET or one from PostForm, is returned as a (status,
     * message) pair rather than thrown, so callers see a non-200 status and skip their retry.
     */
    fun reAuth(auth: UnitedHealthcareAuth):Pair<Int, String?> {
        try {
            val post = PostForm(api)
            // With no care service set, the URL is empty and the post goes to an empty address.
            val url = if (careService != null) careService!!.token else ""
            // Checked before any request is built, so a missing clientInfo never reaches the
            // network.
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            val clientId = clientInfo?.clientId ?: ""
            val clientSecret = if (clientInfo != null) clientInfo!!.clientSercret else null
            Log.d(BaseCareSourceRest.TAG, "url=$url")
            val data = HashMap<String,String>()
            data.put("grant_type", "refresh_token")
            val code_verifier = if (clientInfo != null) clientInfo!!.codeVerifier else ""
            val refresh_token = auth.refresh_token
            if (refresh_token != null) {
                data.put("refresh_token", refresh_token)
            }
            val params = HashMap<String,String>()
            params.put("charset", "UTF-8")
            val credentials = clientId + ":"
            clientInfo?.clientId?.let { data.put("client_id", it) }
            if (clientSecret != null) {
                data.put("client_secret", clientSecret)
            }
            return post.execute(url = url, headers = params, params = data)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(BaseCareSourceRest.TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(BaseCareSourceRest.TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (hxe: HxException) {
            Log.d(BaseCareSourceRest.TAG, "getAuthFor() HxException=" + hxe.statusCode)
            return Pair(hxe.statusCode, hxe.message)
        } catch (e: Exception) {
            Log.d(BaseCareSourceRest.TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Variant that sends the refresh grant as a JSON string body rather than form fields, to the
     * token URL with "?" appended, or to an empty URL without a care service. Its HxException
     * handling matches reAuth.
     */
    fun reAuthOld(auth: UnitedHealthcareAuth):Pair<Int, String?> {
        try {
            val post = PostForm(api)
            val url2 = if (careService != null) careService!!.token + "?" else ""
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            val clientId = clientInfo?.clientId ?: ""
            val clientSecret = clientInfo?.clientSercret ?: ""
            Log.d(TAG, "url=$url2")
            val data = HashMap<String,String>()
            val code_verifier = if (clientInfo != null) clientInfo!!.codeVerifier else ""

            val params = HashMap<String,String>()

            val authHeader = "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).toByteArray(), Base64.DEFAULT).replace("\n", "")
            val refresh_token = auth.refresh_token
            // Built by string concatenation, so the values are inserted as they are. A null
            // refresh token appears as the text null.
            val body = "{\"client_secret\":\"" + clientSecret + "\",\"client_id\":\""+ clientId +"\",\"grant_type\":\"refresh_token\",\"refresh_token\":\"" + refresh_token +"\"}"

            return post.execute(url = url2, json = body, headers = params, params = data)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + hxe.statusCode)
            return Pair(hxe.statusCode, hxe.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Exchanges the authorization code from a redirect URI for tokens with an authorization_code
     * grant, including code_verifier when clientInfo provides one. The URI must contain "?":
     * otherwise indexOf returns -1, substring throws, and the generic catch rethrows it as
     * UNKNOWN. HxExceptions raised here, including CARE_SERVICE_NOT_SET, are returned as (status,
     * message) pairs.
     */
    fun getAuthFor(uri: Uri): Pair<Int, String?> {
        try {

            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            val clientId = clientInfo?.clientId ?: ""
            val code = uri.getQueryParameter("code")
            val state = uri.getQueryParameter("state")
            val codeVerifier = if (clientInfo != null) clientInfo!!.codeVerifier else null
            val url_ = uri.toString()
            val index = url_.indexOf("?")
            val urlStripped = uri.toString().substring(0, index)
            val authString = "$clientId:"
            // Base64.DEFAULT wraps lines and ends with a newline, so every "\n" is removed to keep
            // the encoded value on one line.
            val authHeader = "Basic " + Base64.encodeToString(authString.toByteArray(), Base64.DEFAULT).replace("\n", "")
            Log.d(TAG, "authHeader=$authHeader")

            val post = PostForm(api)
            // Unlike reAuth, a missing care service is an error here rather than an empty URL.
            val url = if (careService != null) careService!!.token else {
                Log.d(TAG, "hxeception careservice not set")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response")
            }

            val data = HashMap<String, String>()
            if (code != null) data.put("code", code)

            if (clientInfo != null) {
                clientInfo!!.clientId?.let { data.put("client_id", it) }
            }

            if (clientInfo != null) {
                clientInfo!!.clientSercret?.let { data.put("client_secret", it) }
            }
            if (clientInfo != null) {
                clientInfo!!.redirectUri?.let { data.put("redirect_uri", it) }
            }

            if (codeVerifier != null) data.put("code_verifier", codeVerifier)

            data.put("grant_type", "authorization_code")

            val params = HashMap<String, String>()
            params.put("charset", "UTF-8")
            return post.execute(url = url, headers = params, params = data)
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (ce: CancellationException) {
            Log.d(TAG, "ce=" + ce.message)
            throw ce
        } catch (hxe: HxException) {
            Log.d(TAG, "getAuthFor() HxException=" + hxe.statusCode)
            return Pair(hxe.statusCode, hxe.message)
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Fetches one paging link with one refresh attempt. Only 401 and 403 trigger the refresh; a
     * scope-denied body yields -23. For any other status the status and body are copied into
     * statusCode and data, whatever the status. If the refresh fails, the response is returned
     * with HxBundleResponse's default fields. A missing refresh token throws 403.
     */
    fun getDataForLink(url:String, auth: UnitedHealthcareAuth, params: HashMap<String,String>):HxBundleResponse  {
        try {
            val response = HxBundleResponse()
            Log.d("verbose", "getDataForLink() in BaseUnitedHealthcareReset params=" + params.entries)

            var result = getResultForLink(auth = auth, link = url, params= params)
            if (isForbidden(result.first)) {
                if (result.second?.lowercase(Locale.getDefault()) == TOKEN_DOES_NOT_CONTAIN_SCOPE) {
                    response.statusCode = -23
                    response.error  = url + " was denied scope access"
                    return response
                }
                // After a refresh, statusCode is set from the retry, and data or error is filled.
                if (auth.refresh_token != null) {
                    var pair = reAuth(auth)
                    if (pair.first == HttpURLConnection.HTTP_OK) {
                        if(pair.second != null) {
                            auth.update(pair.second!!)
                            response.auth = pair.second!!
                            // The retry reuses the auth object that auth.update was just applied
                            // to, and on success the token body travels back in response.auth.
                            result = getResultForLink(auth = auth, link = url, params = params)
                            response.statusCode = result.first
                            if (isOk(result.first)) {
                                response.data = result.second
                            } else {
                                if (result.second != null) {
                                    response.error = result.second!!
                                }
                            }
                        }
                    }
                }
                else {
                    throw HxException(HttpURLConnection.HTTP_FORBIDDEN, "refresh token empty")
                }
            } else {
                response.statusCode = result.first
                response.data = result.second
                if (api.isVerbose) {
                    Log.d("verbose", "success returned building hxBundleResponse with 200 ok" )
                    Log.d(TAG, "success returned building hxBundleResponse with 200 ok" )
                }
            }
            return response
        } catch (timeoutException: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
        } catch (timeoutException: TimeoutException) {
            Log.d(TAG, "timeoutException=" + timeoutException.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, timeoutException.message)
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
     * Appends the patient from params as "&patient=..." to a link that is expected to already hold
     * a query string. For example, "L?page=2" with patient p1 becomes "L?page=2&patient=p1". The
     * local params declared below shadows the argument, so Get receives an empty map and no other
     * entries from the caller are sent.
     */
    fun getResultForLink(auth: UnitedHealthcareAuth, link: String, params: HashMap<String,String>):Pair<Int, String?> {
        if (api.isVerbose) {
            Log.d("verbose", "calling Getter linkUrl=" + link + " params=" + params.entries)
            Log.d(TAG, "calling Getter for link=" + link)
        }
        // The regex rewrites the value of each patient= query parameter, and the rewritten URL is
        // only reported to the event callback. The request itself is built from link.
        val localUrl = link.replace("patient=[^&]*".toRegex(), "patient="+ "123")
        val callback = api.eventTrackingCallback
        callback?.onEvent("HxServices LH", "localUrl=$localUrl")
        val headers = HashMap<String,String>()
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization", "Bearer " + auth.access_token)
        headers.put("X-Api-Key", "YOUR_API_KEY")
        headers.put("Accept", "*/*")
        var fullUrl = link
        if (params.containsKey("patient")) {
            val patient = params.get("patient")
            if (patient != null) {
                 fullUrl = link + "&patient="+ patient

            }
        }
        val params = HashMap<String,String>()
        val result = get!!.execute(fullUrl ,params , headers)
        if (result.first == HttpURLConnection.HTTP_FORBIDDEN) {
            Log.d(TAG, "test")
        }

        if (api.isVerbose) {
            Log.d("verbose", "status from Get=" + result.first)
            Log.d(TAG, "status from Get=" + result.first)
        }
        api.eventTrackingCallback?.onEvent("HxServices LH", "result=" + result.first)
        return result
    }

    /**
     * Explicit Java-style accessors that read the same fields as the JvmName-renamed property
     * accessors.
     */
    fun getCareService(): CareService? {
        return careService
    }

    fun getClientInfo(): UnitedHealthcareClientInfo? {
        return clientInfo
    }

    /**
     * Treats both 401 and 403 as triggers for the refresh and scope checks.
     */
    fun isForbidden(statusCode: Int):Boolean {
        return statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
    }

    /**
     * Only exactly 200 counts as success, so statuses such as 201 or 204 are treated as failures
     * by the callers.
     */
    fun isOk(statusCode: Int) :Boolean {
      return statusCode == HttpURLConnection.HTTP_OK
    }

    /**
     * Must be called before requests so that execute, reAuth and getAuthFor see the care service's
     * base and token URLs.
     */
    fun setCareService(careService: CareService) {
        this.careService = careService
    }

    fun setClientInfo(clientInfo: UnitedHealthcareClientInfo) {
        this.clientInfo = clientInfo
    }

}
