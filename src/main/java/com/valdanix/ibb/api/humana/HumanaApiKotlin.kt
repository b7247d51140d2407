/*
 * Fetches a URL with the caller's bearer token and returns the HTTP status paired with the body. A
 * 401 or 403 reply triggers one token refresh through the refresh token, then one retry. The
 * refreshed token is written back into the caller's HumanaAuth object. Each failure on the refresh
 * path ends in an HxException rather than a returned status. The timeouts are set on the shared
 * Api instance, so they outlast this call.
 */
package com.valdanix.ibb.api.humana

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.Get
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.humana.HumanaAuth
import com.valdanix.android.hxservices.public_models.humana.HumanaClientInfo
import com.valdanix.android.hxservices.update
import java.net.HttpURLConnection

class HumanaApiKotlin {

    /**
     * Shared by get and by the refresh call, so settings made on it apply to both.
     */
    private val api = Api()
    private val get = Get(api)

    fun getResultForLink(cs: CareService, clientInfo: HumanaClientInfo, auth: HumanaAuth, link: String): Pair<Int, String?> {
        val map = HashMap<String, String>()
        var rez: Pair<Int, String?>
        // 120000 ms is two minutes for connecting and two for reading.
        api.connectTimeout = 120000
        api.readTimeout = 120000
        map["Content-Type"] = "application/json"
        map["charset"] = "UTF-8"
        map["Authorization"] = "Bearer ${auth.access_token}"

        // No query parameters are sent, so the link must already hold any it needs.
        val parameters = HashMap<String, String>()

        var resultGet = get.execute(link, parameters, map)
        // Only 401 and 403 lead to a refresh; any other code, such as 404 or 500, is returned to
        // the caller as is.
        if ((resultGet.first == HttpURLConnection.HTTP_UNAUTHORIZED) || (resultGet.first == HttpURLConnection.HTTP_FORBIDDEN)) {
            // check auth by using refresh token
            if (auth.refresh_token != null) {
                rez = api.humanaApi.reAuth2(cs, clientInfo, auth)
                // Re-Auth
                if (rez.first != HttpURLConnection.HTTP_OK) {
                    throw HxException(rez.first, "revalidate")
                }
                val authResponse = rez.second ?: throw HxException(HttpURLConnection.HTTP_FORBIDDEN, "access token empty")
                // Mutates the passed auth in place, so the caller keeps the new token for later
                // calls.
                auth.update(authResponse)
                map["Authorization"] = "Bearer ${auth.access_token}"
                Log.d("auth", "token refreshed")
                // Only one retry is made; any non-200 reply, even a second 401, is reported as a
                // 403 "revalidate" exception.
                resultGet = get.execute(link, parameters, map)
                if (resultGet.first != HttpURLConnection.HTTP_OK) {
                    throw HxException(HttpURLConnection.HTTP_FORBIDDEN, "revalidate")
                }
            } else {
                throw HxException(HttpURLConnection.HTTP_FORBIDDEN ,"access token empty")
            }
        }
        return resultGet
    }

}
