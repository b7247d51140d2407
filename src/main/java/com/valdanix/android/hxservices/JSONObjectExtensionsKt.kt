/*
 * Extension functions on org.json's JSONObject that read lab measurements and codings out of
 * FHIR-style JSON and copy, rename or remove keys between objects. The readers check has() before
 * each get, so a missing key gives null rather than an exception, but a key that is present with
 * the wrong type still throws JSONException. getValueQuantity handles one object; the private list
 * builder runs it on the top-level object and on each component entry. updateAuth runs
 * buildNewAuth first and then sets the auth's updated flag, so callers that rely on that flag
 * should go through updateAuth.
 */
package com.valdanix.android.hxservices

import android.util.Log

import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.android.hxservices.private_models.RangeObject
import com.valdanix.android.hxservices.public_models.ComponentValues
import com.valdanix.android.hxservices.public_models.hp.HpAuth
import com.valdanix.android.hxservices.public_models.medicare.MedicareAuth
import com.valdanix.ibb.api.models.eob.Coding
import com.valdanix.ibb.util.Constants

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the nested object under name and chooses the RangeObject type by precedence: double, then
 * int, then string. For example, {"dValue":5.2,"iValue":5} gives type DOUBLE with both numbers
 * kept. The LOINC code stored in the result comes from the nested object's own "loinc" key. An
 * absent object, or one with none of the three value keys, gives null.
 */
@Throws(JSONException::class)
fun JSONObject.getValueAndUnitNew(loinc: String, name: String): RangeObject? {
    return if (this.has(name)) {
        val jsonObject = this.getJSONObject(name)
        val dValue = if (jsonObject.has("dValue")) jsonObject.getDouble("dValue") else null
        val unit = if (jsonObject.has("unit")) jsonObject.getString("unit") else null
        val sValue = if (jsonObject.has("sValue")) jsonObject.getString("sValue") else null
        val iValue = if (jsonObject.has("iValue")) jsonObject.getInt("iValue") else null
        val mloinc: String? = if (jsonObject.has("loinc")) jsonObject.getString("loinc") else null
        if (dValue != null) {
            return RangeObject(iValue, dValue, sValue, unit, mloinc, Constants.RANGE_OBJECT_TYPE_DOUBLE)
        } else if (iValue != null) {
            return RangeObject(iValue, dValue, sValue, unit, mloinc, Constants.RANGE_OBJECT_TYPE_INT)
        } else if (sValue != null) {
            return RangeObject(iValue, dValue, sValue, unit, mloinc, Constants.RANGE_OBJECT_TYPE_STRING)
        } else {
            null
        }
    } else {
        return null
    }
}


/**
 * Reads "value" under name whatever its JSON type, then retypes it from its string form. The
 * stored LOINC is the loinc argument, and the result is null when name or "value" is absent.
 */
@Throws(JSONException::class)
fun JSONObject.getValueAndUnit(loinc: String, name: String): RangeObject? {
    if (this.has(name)) {
        if(loinc=="2951-2"){
            Log.d("t","t")
        }
        val jsonObject = this.getJSONObject(name)
        if (jsonObject.has("value")) {
            var value: Any? = jsonObject.get("value")
            if(value=="27"){
                Log.d("tat","sdsd")
            }
            // Both checks run one after the other on the current string form. "7" becomes Int 7,
            // then "7" still parses as a double and becomes 7.0, while "5.2" skips the first step
            // and becomes 5.2. So any numeric text ends as a Double here.
            if (value.toString().isInt()) {
                value = value.toString().toInt()
            }
            if (value.toString().isDouble()) {
                value = value.toString().toDouble()
            }
            if (value is Int) {
                val value = jsonObject.getInt("value")
                val unit = if (jsonObject.has("unit")) jsonObject.getString("unit") else null
                return RangeObject(value, null, null, null, loinc, Constants.RANGE_OBJECT_TYPE_INT)
            }

            // The number is read again from the JSON with getDouble rather than taken from the
            // converted value, and the unit is attached only when the "unit" key exists.
            if (value is Double) {
                val doubleValue = jsonObject.getDouble("value")
                return if (jsonObject.has("unit")) {
                    val unit = jsonObject.getString("unit")
                    RangeObject(null, doubleValue, null, unit, loinc, Constants.RANGE_OBJECT_TYPE_DOUBLE)
                } else {
                    RangeObject(null, doubleValue, null, null, loinc, Constants.RANGE_OBJECT_TYPE_DOUBLE)
                }
            }

            if (value is String) {
                try {
                    val value = jsonObject.getString("value")
                    value.toDouble()
                    return if (jsonObject.has("unit")) {
                        val unit = jsonObject.getString("unit")
                        RangeObject(null, null, value, unit, loinc, Constants.RANGE_OBJECT_TYPE_STRING)
                    } else {
                        RangeObject(null, null, value, null, loinc, Constants.RANGE_OBJECT_TYPE_STRING)
                    }
                } catch (ex: Exception){
                    val valueStr = jsonObject.getString("value")
                    return if (jsonObject.has("unit")) {
                        val unit = jsonObject.getString("unit")
                        if(valueStr=="5.2" && unit=="mmol/L"){
                            Log.d("tag","sssiawagoogl0")
                        }
                        RangeObject(null, null, valueStr, unit, loinc, Constants.RANGE_OBJECT_TYPE_STRING)
                    } else {
                        RangeObject(null, null, valueStr, null, loinc, Constants.RANGE_OBJECT_TYPE_STRING)
                    }
                }

            }
        } else {
            return null
        }
    } else {
        return null
    }
    // A value that is not a string or a number is left unconverted and ends up here as null;
    // booleans, nested objects and JSON null all take this path.
    return null
}

fun String.isDouble(): Boolean {
    return try {
        toDouble()
        true
    } catch (e: NumberFormatException) {
        false
    }
}

/**
 * "5.0" and values past the Int range, such as "2147483648", return false. "+5" and "-5" return
 * true.
 */
fun String.isInt(): Boolean {
    return try {
        toInt()
        true
    } catch (e: NumberFormatException) {
        false
    }
}

/**
 * Collects ValueQuantity entries from the object itself and then from each component, in array
 * order. It returns null when neither source has a "valueQuantity" key. Once any component has
 * that key the list exists even if nothing parses, so the caller can get an empty list rather than
 * null.
 */
@Throws(JSONException::class)
private fun getValueQantities(obj: JSONObject): MutableList<ValueQuantity>? {
    var valueQuantities: MutableList<ValueQuantity>? = null
    if (obj.has("valueQuantity")) {
        val valueQuantityObj = obj.getJSONObject("valueQuantity")
        val valueQuantity = valueQuantityObj.getValueQuantity()
        if (valueQuantity != null) {
            valueQuantities = ArrayList()
            valueQuantities.add(valueQuantity)
        }
    }
    if (obj.has("component")) {
        val jsonArray = obj.getJSONArray("component")
        val jSize = jsonArray.length()

        for (j in 0 until jSize) {
            val componentObj = jsonArray.getJSONObject(j)
            //create value Quantity
            if (componentObj.has("valueQuantity")) {
                val valueQuantity = componentObj.getValueQuantity()
                if(valueQuantities==null){
                    valueQuantities = ArrayList()
                }
                if (componentObj.has("code")) {
                    val code = componentObj.getJSONObject("code")
                    if (code.has("coding")) {
                        val codeArray = code.getJSONArray("coding")
                        if (codeArray.length() > 0) {
                            val codingObj = codeArray.getJSONObject(0)
                            val loinc = codingObj.getString("code")
                        }
                    }
                }
                // Components whose value could not be typed are skipped, and the loop moves on to
                // the next component.
                if (valueQuantity != null) {
                    valueQuantities.add(valueQuantity)
                }
            }
        }
    }
    return valueQuantities
}

/**
 * The unit is required: getString("unit") throws JSONException when the valueQuantity has a value
 * but no unit. The result is null when "valueQuantity" or "value" is absent, or when the value's
 * JSON type is none of Int, Double or String.
 */
@Throws(JSONException::class)
fun JSONObject.getValueQuantity(): ValueQuantity? {
    // Takes the last LOINC code found in code.coding, then reads valueQuantity by its JSON type
    if (this.has("valueQuantity")) {
        val valueQuantity = this.getJSONObject("valueQuantity")
        if (valueQuantity.has("value")) {
            val value = valueQuantity.get("value")
            var loincCodeToUpdate: String? = null
            if (this.has("code")) {
                val codeValue = this.getJSONObject("code")
                if (codeValue.has("coding")) {
                    val coding = codeValue.getJSONArray("coding")
                    if (coding != null) {
                        for (i in 0 until coding.length()) {
                            val codingSystemValue = coding.getJSONObject(i)
                            // Codings without a system or a code are ignored. A later LOINC match
                            // overwrites an earlier one, so [{LOINC, "A"}, {LOINC, "B"}] yields
                            // "B".
                            if (codingSystemValue.has("system") && codingSystemValue.getString("system") == "http://loinc.org" && codingSystemValue.has("code")) {
                                loincCodeToUpdate = codingSystemValue.getString("code")
                            }
                        }
                    }
                }
            }

            when (value) {
                is Int -> {
                    val intValue = valueQuantity.getInt("value")
                    val unit = valueQuantity.getString("unit")
                    return ValueQuantity(unit, null, intValue, null, loincCodeToUpdate)
                }
                is Double -> {
                    val doubleValue = valueQuantity.getDouble("value")
                    val unit = valueQuantity.getString("unit")
                    return ValueQuantity(unit, doubleValue, null, null, loincCodeToUpdate)

                }
                is String -> {
                    val stringValue = valueQuantity.getString("value")
                    val unit = valueQuantity.getString("unit")
                    return ValueQuantity(unit, null, null, stringValue, loincCodeToUpdate)
                }
            }
        }
    }
    return null
}

/**
 * Builds one ComponentValues for each component that has both a LOINC coding and a value of type
 * Int, Double or String. Components lacking either are dropped, and the method returns null when
 * no component qualifies or when "component" is absent.
 */
@Throws(JSONException::class)
fun JSONObject.getComponentValueQuantity(): MutableList<ComponentValues>? {
    var listCVQ: MutableList<ComponentValues>? = null
    if (this.has("component")) {
        val jsonArray = this.getJSONArray("component")
        val jSize = jsonArray.length()
        for (j in 0 until jSize) {
            val componentObj = jsonArray.getJSONObject(j)
            var code: String?
            var display: String?
            var system: String?
            var codingObj: Coding? = null
            if (componentObj.has("code")) {
                val codeObj = componentObj.getJSONObject("code")
                if (codeObj.has("coding")) {
                    val codeArray = codeObj.getJSONArray("coding")
                    val jSize = codeArray.length()
                    // This loop's j shadows the outer component index. It covers only this
                    // component's codings, and the last LOINC entry found wins.
                    for (j in 0 until jSize) {
                        val codingCode = codeArray.getJSONObject(j)
                        code = if (codingCode.has("code")) codingCode.getString("code") else null
                        display = if (codingCode.has("display")) codingCode.getString("display") else null
                        system = if (codingCode.has("system")) codingCode.getString("system") else null
                        // A fresh Coding is made for each LOINC match. A non-LOINC coding after it
                        // does not clear the match, because codingObj is only reassigned on a
                        // match.
                        if (system != null) {
                            if (system == "http://loinc.org") {
                                codingObj = Coding()
                                codingObj.system = system
                                codingObj.code = code
                                codingObj.display = display
                            }
                        }
                    }
                }
            }
            var valueQuantityData: ValueQuantity? = null
            if (componentObj.has("valueQuantity")) {
                val valueQuantity = componentObj.getJSONObject("valueQuantity")
                if (valueQuantity.has("value")) {
                    val value = valueQuantity.get("value")
                    if (value is Int) {
                        val intValue = valueQuantity.getInt("value")
                        val unit = valueQuantity.getString("unit")
                        // The component's ValueQuantity takes its LOINC from the coding chosen
                        // above, or null when none was found. As in getValueQuantity, a missing
                        // unit throws JSONException.
                        valueQuantityData = ValueQuantity(unit, null, intValue, null, codingObj?.code)
                    } else if (value is Double) {
                        val doubleValue = valueQuantity.getDouble("value")
                        val unit = valueQuantity.getString("unit")
                        valueQuantityData = ValueQuantity(unit, doubleValue, null, null, codingObj?.code)
                    } else if (value is String) {
                        val stringValue = valueQuantity.getString("value")
                        val unit = valueQuantity.getString("unit")
                        valueQuantityData = ValueQuantity(unit, null, null, stringValue, codingObj?.code)
                    }

                }
            }
            if (valueQuantityData != null && codingObj != null) {
                if (listCVQ == null) {
                    listCVQ = ArrayList()
                }
                listCVQ.add(ComponentValues(codingObj, valueQuantityData))
            }
        }
    }
    return listCVQ
}

/**
 * updated is set even when the response holds none of the token keys, since buildNewAuth then
 * simply leaves every field as it was.
 */
@Throws(JSONException::class)
fun JSONObject.updateAuth(auth: MedicareAuth) {
    this.buildNewAuth(auth)
    auth.updated = true
}

@Throws(JSONException::class)
fun JSONObject.updateAuth(auth: HpAuth) {
    this.buildNewAuth(auth)
    auth.updated = true
}

/**
 * Only array values can be moved. getJSONArray throws before remove runs, so a non-array value
 * leaves the object unchanged. If newKey already exists, put replaces its value.
 */
@Throws(JSONException::class)
fun JSONObject.renameResource(oldKey: String, newKey: String) {
    if (this.has(oldKey)) {
        val value = this.getJSONArray(oldKey)
        this.remove(oldKey)
        this.put(newKey, value)
    }
}

fun JSONObject.removeKey(key: String) {
    if (has(key)) {
        this.remove(key)
    }
}

/**
 * Copies the value from resource into this object under the same key. getString coerces non-string
 * values to their string form.
 */
@Throws(JSONException::class)
fun JSONObject.putValue(key: String, resource: JSONObject) {
    if (resource.has(key)) {
        put(key, resource.getString(key))
    }
}

/**
 * getBoolean also accepts the strings "true" and "false", so those values are stored as real
 * booleans.
 */
@Throws(JSONException::class)
fun JSONObject.putBool(key: String, resource: JSONObject) {
    if (resource.has(key)) {
        put(key, resource.getBoolean(key))
    }
}

/**
 * Same copy as putValue, but the copied string is also returned, or null when resource lacks the
 * key and nothing is written.
 */
@Throws(JSONException::class)
fun JSONObject.createValue(key: String, resource: JSONObject): String? {
    return if (resource.has(key)) {
        val value = resource.getString(key)
        put(key, value)
        value
    } else {
        null
    }
}

@Throws(JSONException::class)
fun JSONObject.getValue(key: String): String? {
    return if (this.has(key)) {
        getString(key)
    } else {
        null
    }
}

@Throws(JSONException::class)
fun JSONObject.putObject(key: String, resource: JSONObject) {
    if (resource.has(key)) {
        put(key, resource.getJSONObject(key))
    }
}

/**
 * Copies resource's object under key into this object under newKey. resource itself keeps its key,
 * and a value that is not an object throws JSONException.
 */
@Throws(JSONException::class)
fun JSONObject.putObjectRenameTo(key: String, newKey: String, resource: JSONObject) {
    if (resource.has(key)) {
        put(newKey, resource.getJSONObject(key))
    }
}

@Throws(JSONException::class)
fun JSONObject.getObject(key: String): JSONObject? {
    return if (this.has(key)) {
        getJSONObject(key)
    } else {
        null
    }
}

/**
 * Each object in the array under key names, in its "key" field, a sibling key to delete from this
 * object. For example, {"drop":[{"key":"a"}],"a":1} loses "a". Items that are not objects or lack
 * "key" are skipped, and the array itself stays unless an item names it.
 */
@Throws(JSONException::class)
fun JSONObject.deleteArrayValues(key: String) {
    if (this.has(key)) {
        val items = this.getJSONArray(key)
        for (i in 0 until items.length()) {
            try {
                val item = items.getJSONObject(i)
                this.remove(item.getString("key"))
            } catch (e: Exception) {
                continue
            }
        }
    }
}

@Throws(JSONException::class)
fun JSONObject.getArray(key: String): JSONArray? {
    return if (this.has(key)) {
        getJSONArray(key)
    } else {
        null
    }
}

@Throws(JSONException::class)
fun JSONObject.putArray(key: String, resource: JSONObject) {
    if (resource.has(key)) {
        put(key, resource.getJSONArray(key))
    }
}

/**
 * Copies only the token fields present in the response. Absent fields keep their earlier values,
 * so a response without refresh_token leaves the stored one in place.
 */
@Throws(JSONException::class)
fun JSONObject.buildNewAuth(auth: HpAuth) {
    if (this.has("access_token")) {
        auth.access_token = this.getString("access_token")
    }
    if (this.has("refresh_token")) {
        auth.refresh_token = this.getString("refresh_token")
    }
    if (this.has("token_type")) {
        auth.token_type = this.getString("token_type")
    }
    if (this.has("scope")) {
        auth.scope = this.getString("scope")
    }
    if (this.has("patient")) {
        auth.patient = this.getString("patient")
    }
}

/**
 * Same field-by-field copy as the HpAuth overload, applied to MedicareAuth: absent keys leave the
 * existing values untouched.
 */
@Throws(JSONException::class)
fun JSONObject.buildNewAuth(auth: MedicareAuth) {
    if (this.has("access_token")) {
        auth.access_token = this.getString("access_token")
    }
    if (this.has("refresh_token")) {
        auth.refresh_token = this.getString("refresh_token")
    }
    if (this.has("token_type")) {
        auth.token_type = this.getString("token_type")
    }
    if (this.has("scope")) {
        auth.scope = this.getString("scope")
    }
    if (this.has("patient")) {
        auth.patient = this.getString("patient")
    }
}
