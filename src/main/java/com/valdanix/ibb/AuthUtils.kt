/*
 * Refreshes an expired VA access token. checkAndReAuth looks at a response status and, for 401 or
 * 403, calls reAuth to post a refresh_token grant to the care service's token URL, then passes the
 * returned text to update on the existing auth and saves it in shared preferences. A failed
 * refresh surfaces as an HxException.
 */
package com.valdanix.ibb

import android.util.Base64
import android.util.Log
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.IbbPostForm
import com.valdanix.ibb.api.update
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

class AuthUtils constructor(var api: Api) {

    private var TAG = AuthUtils::class.java.simpleName

    /**
     * Any other status code returns without doing anything. With no refresh token, or a null body
     * from a 200 refresh, it throws 403 "access token empty".
     */
    fun checkAndReAuth(auth: VaAuthInfo, statusCode: Int, careService: CareService) {
        if (statusCode.isForbidden()) {
            if (auth.refreshToken != null) {
                //re auth

                val pair = reAuth(auth, careService)
                if (pair.first != 200) {
                    throw HxException(pair.first, pair.second)
                }

                val newAuth = pair.second
                if (newAuth != null) {
                    auth.update(newAuth)
                    // The updated auth is stored under the key va_auth_info for api.userid, using
                    // api.aesEncrypter.
                    api.sharedPreferencesUtilsKeys.storeAuth(auth, "va_auth_info", api.userid, api.aesEncrypter, VaAuthInfo::class.java)
                } else {
                    throw HxException(403, "access token empty")
                }
            } else {
                throw HxException(403, "access token empty")
            }
        }
    }

    /**
     * Returns the status code and response text from form.execute. Scope and refresh_token are
     * added to the body only when they are set.
     */
    fun reAuth(auth: VaAuthInfo, careService: CareService): Pair<Int, String?> {
        try {
            val form = IbbPostForm(api)
            var url = careService.token
            val headerMap = HashMap<String, String>()
            val bodyMap = HashMap<String, String>()
            val scope = auth.scope
            if (scope != null) {
                bodyMap["scope"] = scope
            }
            bodyMap["grant_type"] = "refresh_token"
            val refreshToken = auth.refreshToken
            if (refreshToken != null) {
                bodyMap["refresh_token"] = refreshToken
            }

            headerMap["charset"] = "UTF-8"

            // the VA client that the app configured (HxServices.setVaClientInfo)
            val clientInfo = HxServices.vaApi.clientInfo
            // Client credentials go in a Basic header as base64 of clientId:secret. Base64.DEFAULT
            // wraps long output and ends it with a newline, so the newlines are removed before
            // use.
            val encoded = Base64.encodeToString("${clientInfo?.clientId}:${clientInfo?.clientSercret ?: ""}".toByteArray(), Base64.DEFAULT)
            headerMap["Authorization"] = "Basic " + encoded.replace("\n", "")

            Log.d(TAG, "url=$url")

            return form.execute(url, headers = headerMap, params = bodyMap)
        } catch (e: SocketTimeoutException) {
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            return Pair(e.statusCode, e.message)
        } catch (e: Exception) {
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * 401 and 403 are treated alike as needing a token refresh.
     */
    fun Int.isForbidden(): Boolean {
        return this == 403 || this == 401
    }

    fun Int.isOk(): Boolean {
        return this == 200
    }
}
