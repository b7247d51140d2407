/*
 * Collects the codes in a resource's type.coding array into a map that serves as a set, with each
 * code mapped to true, using the Api's coding utils to read the array.
 */
package com.valdanix.android.hxservices.hp.parser

import android.util.Log
import com.valdanix.android.hxservices.Api
import org.json.JSONObject

class MedicareParserUtils(var api: Api) {

    companion object {
        var TAG = MedicareParserUtils::class.java.simpleName
    }

    /**
     * Throws JSONException if the resource has no type object. It returns an empty map when coding
     * is missing or getCodings returns null. Null codes are skipped and duplicates merge, so codes
     * "A", "B", "A" give {A: true, B: true}.
     */
    fun getTypes(resource: JSONObject): HashMap<String, Boolean> {
        val types = HashMap<String, Boolean>()
        val typeObj = resource.getJSONObject("type")
        if (!typeObj.has("coding")) {
            return types
        }
        val codingArr = typeObj.getJSONArray("coding")
        val codings = api.medicareApi.codingUtils.getCodings(codingArr)
        if (codings != null) {
            for (coding in codings) {
                val code = coding.code
                if (code != null) {
                    types.put(code, true)
                }
            }
        } else {
            // The empty map returned in this case looks the same as a type with no codes, so only
            // the verbose log tells the two apart.
            if (api.isVerbose) {
                Log.d(
                    "verbose",
                    "no codings found to determine if this is a CARRIER type"
                )
                Log.d(
                    TAG,
                    "MedicareConditionHandler() no codings found to determine if this is a CARRIER type"
                )
            }
        }
        return types
    }
}
