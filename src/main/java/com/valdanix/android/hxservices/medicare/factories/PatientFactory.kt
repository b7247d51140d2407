/*
 * Turns a patient JSON object into a Patient by reading the optional id, birthDate and name array,
 * and returns a Patient only when id is present.
 */
package com.valdanix.android.hxservices.medicare.factories

import com.valdanix.android.hxservices.public_models.common.Name
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient

import org.json.JSONObject

class PatientFactory {
    fun create(patientJson:JSONObject):Patient? {
        val birthDate: String? = if(patientJson.has(OutputModelConstants.birthDate)) patientJson.getString(OutputModelConstants.birthDate) else null
        val id: String? = if(patientJson.has(OutputModelConstants.id)) patientJson.getString(OutputModelConstants.id) else null
        var names:MutableList<Name>? = null
        // names stays null, not an empty list, when the name key is absent or no entry qualifies.
        if(patientJson.has(OutputModelConstants.name)) {
            val array = patientJson.getJSONArray(OutputModelConstants.name)
            val arrayLength = array.length()
            for(i in 0..<arrayLength) {
                val obj = array.getJSONObject(i)
                val use:String? = if(obj.has(OutputModelConstants.name_use) ) obj.getString(OutputModelConstants.name_use) else null

                val family:String? =  if (obj.has(OutputModelConstants.name_family)) obj.getString(
                    OutputModelConstants.name_family
                ) else null
                // givenArray likewise stays null when "given" is missing or is an empty array;
                // e.g. ["Ann","Lee"] yields a two-item list in array order.
                var givenArray:MutableList<String>? = null
                if(obj.has("given")) {
                    val array = obj.getJSONArray("given")
                    val arrayLength = array.length()
                    for(i in 0..<arrayLength) {
                        val name = array.getString(i)
                        if(givenArray == null)
                            givenArray = mutableListOf()
                        givenArray.add(name)
                    }
                }
                // An entry without a use is skipped after its fields are read, so a three-entry
                // name array where one entry lacks use yields two Names.
                if(use == null)
                    continue
                val name = Name(use,family,givenArray)
                if(names == null)
                    names = mutableListOf()
                names.add(name)
            }
        }
        // birthDate and names may be null; only a missing id makes the whole result null.
        if(id != null)
            return Patient(id,birthDate,names)
        else
            return null
    }
}
