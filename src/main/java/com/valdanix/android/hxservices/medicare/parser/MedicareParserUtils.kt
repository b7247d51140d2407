/*
 * Maps each code in a resource's "type" coding array to true, giving a set-like map built through
 * the Api's Medicare coding helper.
 */
package com.valdanix.android.hxservices.medicare.parser

import android.util.Log

import com.valdanix.android.hxservices.Api

import java.util.HashMap

import org.json.JSONObject

class MedicareParserUtils(var api: Api) {

    /**
     * Throws if "type" is missing. Returns an empty map when there is no "coding" or the helper
     * returns null. Null codes are skipped, and repeated codes keep one key.
     */
    fun getTypes(resource: JSONObject): HashMap<String, Boolean> {
        var types = HashMap<String, Boolean>()
        val typeObject = resource.getJSONObject("type")
        if(!typeObject.has("coding")){
            return types
        }
        val typeObjectCoding = typeObject.getJSONArray("coding")
        val codings = api.medicareApi.codingUtils.getCodings(typeObjectCoding)

        if (codings == null) {
            if(api.isVerbose) {
                Log.d("verbose", "no codings found to determine if this is a CARRIER type")
                Log.d(TAG, "MedicareConditionHandler() no codings found to determine if this is a CARRIER type")
            }
            return types
        }

        codings.forEach { coding ->
            coding.code?.let { types[it] = true }
        }

        return types
    }

    companion object {
        var TAG = "MedicareParserUtils"
    }


}
