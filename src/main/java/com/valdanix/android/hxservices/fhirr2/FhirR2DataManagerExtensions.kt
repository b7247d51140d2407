/*
 * Adds addCode, which appends a keyed nested JSON object to the code list.
 */
package com.valdanix.android.hxservices.fhirr2

import org.json.JSONObject

fun FhirR2DataManager.addCode(key:String,jObj: JSONObject){
    // A missing key is a no-op. If the value is not an object, getJSONObject throws. Adding the
    // same key again appends a duplicate entry.
    if(jObj.has(key)){
        val obj = jObj.getJSONObject(key)
        code.add(obj)
    }
}
