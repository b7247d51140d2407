/*
 * Pulls pieces out of JSON health records that follow the FHIR layout: billing periods, statuses,
 * provider and facility identifiers, dosage bounds and resource types. Provider identifiers are
 * gathered in two ways. addFacility and addProviders append NPI strings to a list owned by the
 * caller and skip duplicates, while getProviderJson builds a new one-element array. comparePeriods
 * and compareSimpleDates share the format field and compare values by calendar day only. applyType
 * writes a "type" key into the object it is given; the other getters return values without
 * changing their input, except getBillablePeriod.
 */
package com.valdanix.android.hxservices.lighthouse

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.HxServices
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.trimDateStr

import java.text.SimpleDateFormat

import org.json.JSONArray
import org.json.JSONObject

//function to extract values from the EHR Provider
class LighthouseUtils(var api:Api) {
    /**
     * Used as the log tag for the verbose messages. Most of these are also sent under the fixed
     * "verbose" tag.
     */
    var TAG:String? = "LighthouseUtils"
    //extract date values

    var format = SimpleDateFormat()
    init {
        // Parses only a plain day. Callers first cut each date string to its first ten characters,
        // so "2020-03-05T10:00:00Z" is read as 2020-03-05 at midnight, which makes the time part
        // irrelevant to every comparison.
        format = SimpleDateFormat("yyyy-MM-dd")
    }

    /**
     * Returns the billablePeriod object that sits inside resource, not a copy. It stores start and
     * end back as their getString form, so the change also appears in resource.
     */
    fun getBillablePeriod(resource:JSONObject):JSONObject? {
        if(!resource.has("billablePeriod")) return null
        val bPeriod = resource.getJSONObject("billablePeriod")
        if(bPeriod != null) {
            if(bPeriod.has("start")) bPeriod.put("start",bPeriod.getString("start"))
            if(bPeriod.has("end")) bPeriod.put("end",bPeriod.getString("end"))
            return bPeriod
        }
        return null
    }

    /**
     * A "status" key takes priority over "clinicalStatus". When both are absent the result is
     * null.
     */
    fun getClinicalStatus(resource:JSONObject):String? {
        if(resource.has("status")) {
            val status = resource.getString("status")
            return status
        } else if(resource.has("clinicalStatus")) {
            return resource.getString("clinicalStatus")
        }
        return null
    }

    fun getVerificationStatus(resource:JSONObject):String? {
        if(resource.has("verificationStatus")) {
            return resource.getString("verificationStatus")
        }
        return null
    }

    /**
     * When facility.identifier has both a system and a value, the value is appended to npis if it
     * is not already there. Unlike addProviders, the system string is not compared with the NPI
     * system, so any identifier value is added.
     */
    fun addFacility(resource:JSONObject,npis:MutableList<String>) {
        if(api.isVerbose()) {
            Log.d("verbose","getFacility()")
            Log.d(TAG,"getFacility()")
        }
        if(resource.has("facility")) {
            if(api.isVerbose()) {
                Log.d("verbose","has facility object")
                Log.d(TAG,"has facility object")
            }
            // This line runs whenever facility is present, so resource must also hold an "id" or
            // getString throws.
            Log.d("verbose","id=" + resource.getString("id"))
            val obj  = resource.getJSONObject("facility")
            Log.d("verbose","obj=" + obj)
            if(obj != null && obj.has("identifier")) {
                val ident = obj.getJSONObject("identifier")
                if(ident != null) {
                    if(ident.has("system")) {
                        val system = ident.getString("system")
                        val facObj = JSONObject()
                        facObj.put("system",system)
                        var npiStr:String? = null
                        if(ident.has("value")) {
                            Log.d("verbose","facility npi trying to find value")
                            npiStr = ident.getString("value")
                            Log.d("verbose","facility npi trying to find value")
                            if(!npis.contains(npiStr)) npis.add(npiStr)
                        }
                    }
                }
            }
        }
        Log.d("verbose","returning")
    }

    /**
     * Walks careTeam in order and adds at most one identifier per call. Only identifiers whose
     * system is the US NPI URI count. Example: entries with systems [other, npi "123", npi "456"]
     * add only "123", because the method returns on the first match. An empty careTeam gives the
     * range 0..-1, so the loop does not run.
     */
    fun addProviders(resource:JSONObject,npis:MutableList<String>) {
        if(api.isVerbose()) {
            Log.d("verbose","getProvider()")
            Log.d(TAG,"getProvider()")
        }
        if(resource.has("careTeam")) {
            if(api.isVerbose()) {
                Log.d("verbose","has careTeam object")
                Log.d(TAG,"has careTeam object")
            }
            val carray = resource.getJSONArray("careTeam")
            if(carray != null) {
                for (i in 0..carray.length()-1) {
                    val pobj = carray.getJSONObject(i)
                    if (pobj.has("provider")) {
                        val provider = pobj.getJSONObject("provider")
                        if (provider.has("identifier")) {
                            val ident = provider.getJSONObject("identifier")
                            if (ident != null) {
                                if (ident.has("system")) {
                                    val system = ident.getString("system")
                                    var npiStr: String? = null
                                    if (ident.has("value") && system == "http://hl7.org/fhir/sid/us-npi") {
                                        Log.d("verbose","careTeam npi trying to find value")
                                        npiStr = ident.getString("value")
                                        Log.d("verbose","careTeam npi after trying to find value" + npiStr)
                                    }
                                    if (npiStr != null) {
                                        if (!npis.contains(npiStr)) npis.add(npiStr)
                                        // Returning here stops the scan after the first NPI, even
                                        // when it was already in the list and nothing was added.
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a one-element array describing the first careTeam provider whose identifier has a
     * system, whatever that system is. If no such provider exists, it falls back to asserter.
     * Careteam example: {system:S, value:"9"} gives
     * [{"type":"code","value":"9","code":"9","coding":{"system":S}}]. Without a value, the entry
     * keeps only type and coding. Returns null when neither path applies.
     */
    fun getProviderJson(resource:JSONObject):JSONArray? {
        if(api.isVerbose()) {
            Log.d("verbose","getProvider()")
            Log.d(TAG,"getProvider()")
        }
        if(resource.has("careTeam")) {
            if(api.isVerbose()) {
                Log.d("verbose","has careTeam object")
                Log.d(TAG,"has careTeam object")
            }
            val carray = resource.getJSONArray("careTeam")
            if(carray != null) {
                for(i in 0..carray.length()-1) {
                    val pobj = carray.getJSONObject(i)
                    if(pobj.has("provider")) {
                        val provider = pobj.getJSONObject("provider")
                        if(provider.has("identifier")) {
                            val ident = provider.getJSONObject("identifier")
                            if(ident != null) {
                                // Entries without a system are skipped and the loop moves on. The
                                // first entry that has a system ends the search, whether or not it
                                // has a value.
                                if(ident.has("system")) {
                                    val system = ident.getString("system")
                                    var npiStr:String? = null
                                    if(ident.has("value")) {
                                        npiStr = ident.getString("value")
                                    }
                                    val sysobj = JSONObject()
                                    sysobj.put("type","code")
                                    val obj = JSONObject()
                                    obj.put("system",system)
                                    if(npiStr != null) {
                                        sysobj.put("value",npiStr)
                                        sysobj.put("code",npiStr)
                                    }
                                    sysobj.put("coding",obj)
                                    val array = JSONArray()
                                    array.put(sysobj)
                                    if(api.isVerbose()) {
                                        Log.d("verbose","providersJsonList=" + array)
                                        Log.d(TAG,"providersJsonList=" + array)
                                    }
                                    return array
                                }
                            }
                        }
                    }
                }
            }
        }
        // This path is reached only when no careTeam entry produced a result. It returns
        // [{"type":"reference","reference":...}], and the reference key is left out if asserter
        // has none.
        if(resource.has("asserter")) {
            val asserter = resource.getJSONObject("asserter")
            var obj = JSONObject()
            obj.put("type","reference")
            if(asserter.has("reference")) {
                val refString = asserter.getString("reference")
                obj.put("reference",refString)
            }
            val array = JSONArray()
            array.put(obj)
            if(api.isVerbose()) {
                Log.d("verbose","adding provider " + array)
                Log.d(TAG,"adding provider " + array)
            }
            return array
        }
        return null
    }

    /**
     * Decides whether two periods fall on the same days. When both sides have a start and an end,
     * both must match. When either side lacks a start and both have ends, only the ends are
     * compared. When both have starts and either side lacks an end, only the starts are compared.
     * Every other mix of missing values returns false. Example: {start:"2020-01-01T08:00",
     * end:"2020-01-05"} against {end:"2020-01-05T23:59"} compares only the ends, and both are
     * 2020-01-05, so the result is true. Each date string used needs at least ten characters, or
     * substring throws.
     */
    fun comparePeriods(period1:JSONObject,period2:JSONObject):Boolean {

        val start1 = if(period1.has("start")) period1.getValue("start") else null
        val end1 = if(period1.has("end")) period1.getValue("end") else null
        val start2 = if(period2.has("start")) period2.getValue("start") else null
        val end2 = if(period2.has("end")) period2.getValue("end") else null

        if(start1 != null && start2 != null && end1 != null && end2 != null) {
            val startDate1 = format.parse(start1.substring(0,10)).time
            val startDate2 = format.parse(start2.substring(0,10)).time
            if(startDate1 != startDate2) return false
            val endDate1 = format.parse(end1.substring(0,10)).time
            val endDate2 = format.parse(end2.substring(0,10)).time
            return endDate1 == endDate2
        }

        if(start1 == null && start2 != null && end1 != null && end2 != null) {
            val endDate1 = format.parse(end1.substring(0,10)).time
            val endDate2 = format.parse(end2.substring(0,10)).time
            return endDate1 == endDate2
        }

        if(start1 != null && start2 == null && end1 != null && end2 != null) {
            val endDate1 = format.parse(end1.substring(0,10)).time
            val endDate2 = format.parse(end2.substring(0,10)).time
            return endDate1 == endDate2
        }

        if(start1 != null && start2 != null && end1 == null && end2 != null) {
            val startDate1 = format.parse(start1.substring(0,10)).time
            val startDate2 = format.parse(start2.substring(0,10)).time
            return startDate1 == startDate2
        }

        if(start1 != null && start2 != null && end1 != null && end2 == null) {
            val startDate1 = format.parse(start1.substring(0,10)).time
            val startDate2 = format.parse(start2.substring(0,10)).time
            return startDate1 == startDate2
        }

        if(start1 == null && start2 == null && end1 != null && end2 != null) {
            val endDate1 = format.parse(end1.substring(0,10)).time
            val endDate2 = format.parse(end2.substring(0,10)).time
            return endDate1 == endDate2
        }

        if(start1 != null && start2 != null && end1 == null && end2 == null) {
            val startDate1 = format.parse(start1.substring(0,10)).time
            val startDate2 = format.parse(start2.substring(0,10)).time
            return startDate1 == startDate2
        }

        return false
    }

    /**
     * True when both strings name the same day. For example, "2021-06-01T00:00:00Z" and
     * "2021-06-01" both parse to 2021-06-01. Both strings need at least ten characters.
     */
    fun compareSimpleDates(date1:String,date2:String):Boolean {
        val time1 = format.parse(date1.substring(0,10)).time
        val time2 = format.parse(date2.substring(0,10)).time
        return time1 == time2
    }

    /**
     * Returns the index of the first entry that has timing, together with a new object holding its
     * boundsPeriod start and end passed through trimDateStr. That object is empty if boundsPeriod
     * has neither key. Later entries are never looked at, and the result is null when no entry has
     * timing.
     */
    fun getDosageIntructions(arr:JSONArray):Pair<Int,JSONObject>? {
        for(i in 0..arr.length()-1) {
            val obj = arr.getJSONObject(i)
            if(obj.has("timing")) {
                val timing = obj.getJSONObject("timing")
                if(timing != null) {
                    val repeat = timing.getJSONObject("repeat")
                    if(repeat != null) {
                        val boundsPeriod = repeat.getJSONObject("boundsPeriod")
                        if(boundsPeriod != null) {
                            val periodObj = JSONObject()
                            if(boundsPeriod.has("start")) {
                                val start = boundsPeriod.getString("start")
                                periodObj.put("start",start.trimDateStr())
                            }
                            if(boundsPeriod.has("end")) {
                                val end = boundsPeriod.getString("end")
                                periodObj.put("end",end.trimDateStr())
                            }
                            return Pair(i,periodObj)
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Writes a "type" key into originalObject in place. A missing resourceType gives
     * "noresourcetypedefined".
     */
    fun applyType(originalObject:JSONObject) {
        var resourceType:String? = null
        if(originalObject.has("resourceType")) {
            resourceType = originalObject.getString("resourceType")
        }
        if(resourceType == null) {
            if(api.isVerbose()) {
                Log.d("verbose",TAG + " resourceType was not found in this originalObject=" + originalObject)
                Log.d(TAG, "resourceType was not found in this originalObject=" + originalObject)
            }
            originalObject.put("type","noresourcetypedefined")
            return
        }
        if(api.isVerbose()) {
            Log.d("verbose",TAG + " applyType=" + resourceType)
            Log.d(TAG," applyType=" + resourceType)
        }

        //setup fhir stuff
        when(resourceType.lowercase()) {
            "observation" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.observation)
            }
            "medicationstatement" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.medication)
            }
            "condition" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.condition)
            }
            "allergyintolerance" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.allergy)
            }
            "procedure" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.procedure)
            }
            "medicationorder" -> {
                originalObject.put("type",HxServices.HealthObjectTypes.medication)
            }
            else -> {
                originalObject.put("type","unknown")
            }

        }
    }

}
