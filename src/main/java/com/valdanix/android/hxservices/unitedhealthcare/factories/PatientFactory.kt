/*
 * Builds a Patient from patient JSON, reading id, birthDate and the name array through
 * OutputModelConstants keys; it returns null only when id is missing, while birthDate and names
 * stay optional and may be null.
 */
package com.valdanix.android.hxservices.unitedhealthcare.factories

import com.valdanix.android.hxservices.public_models.common.Name
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient

import org.json.JSONObject

class PatientFactory() {
    fun create(patientJson:JSONObject): Patient? {
        val birthDate = if (patientJson.has(OutputModelConstants.birthDate)) patientJson.getString(
            OutputModelConstants.birthDate) else null
        val id = if (patientJson.has(OutputModelConstants.id)) patientJson.getString(
            OutputModelConstants.id) else null
        // names stays null rather than empty unless at least one name object has a non-empty given
        // array; a name object with only a family name, or with given missing or empty, adds
        // nothing, so for two entries where only one has given names the list holds one Name.
        var names:MutableList<Name>? = null
        if (patientJson.has(OutputModelConstants.name)) {
            val nameList = patientJson.getJSONArray(OutputModelConstants.name)
            val count = nameList.length()
            for (i in 0 until count) {
                val nameObject = nameList.getJSONObject(i)
                val family = if (nameObject.has("family")) nameObject.getString("family") else null
                if (nameObject.has("given")) {
                    val nameArray = nameObject.getJSONArray("given")
                    val nameArrayCount = nameArray.length()
                    var nameListForArray:MutableList<String>? = null
                    for (j in 0 until nameArrayCount) {
                      val givenName = nameArray.getString(j)
                      if (nameListForArray == null) {
                          nameListForArray = mutableListOf<String>()
                      }
                      nameListForArray.add(givenName)
                    }
                    // one name entry per name object, holding all of its given names
                    if (nameListForArray != null) {
                      // Every Name is built with the literal string "true" as its first argument.
                      val name = Name("true",family,nameListForArray)
                      if (names == null) {
                          names = mutableListOf()
                      }
                      names?.add(name)
                    }

                }

            }
        }
        if (id != null) {
            return  Patient(id,birthDate,names)
        } else {
            return null
        }
    }
}
