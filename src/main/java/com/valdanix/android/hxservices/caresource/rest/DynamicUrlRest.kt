/*
 * Fetches a caller-chosen CareSource endpoint with the given auth and returns its body as a JSON
 * object.
 */
package com.valdanix.android.hxservices.caresource.rest

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.caresource.CareSourceClientInfo
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class DynamicUrlRest (val api: Api, val clientInfo: CareSourceClientInfo?, val auth: CareSourceAuth, val endpoint:String) {

    companion object{
        val TAG = DynamicUrlRest::class.java.simpleName
    }

    @Throws(CancellationException::class, HxException::class, JSONException::class)
    fun getData():JSONObject{
        val bundleResponse = api.careSourceApi.getDynamicUrl(endpoint, auth)
        val data = bundleResponse.data
        // Only a 200 response with a body is parsed. Any other status or a null body yields an
        // empty JSONObject, so callers cannot tell failure from an empty result. A 200 body that
        // is not a JSON object throws JSONException.
        if(bundleResponse.statusCode == 200 && data!=null){
            return JSONObject(data)
        }else{
            return JSONObject()
        }
    }

}
