/*
 * Builds a Patient from a patient JSON object, reading birth date, id and names by
 * OutputModelConstants keys. Only a missing id gives null; other absent fields stay null in the
 * result.
 */
package com.valdanix.android.hxservices.epic.factories

import com.valdanix.android.hxservices.public_models.common.Name
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient
import org.json.JSONObject

class PatientFactory {

    fun create(patientJson: JSONObject):Patient?{

        val birthDate:String? = if(patientJson.has(OutputModelConstants.birthDate)) patientJson.getString(
            OutputModelConstants.birthDate) else null
        val id = if(patientJson.has(OutputModelConstants.id)) patientJson.getString(
            OutputModelConstants.id) else null
        var names:MutableList<Name>? = null
        // Each name entry is kept only when it has a use value, and entries without one are
        // dropped; names stays null, not empty, if no entry qualifies. Given names keep array
        // order, and given is null when "given" is absent or empty.
        if(patientJson.has(OutputModelConstants.name)) {
            val namesArr = patientJson.getJSONArray(OutputModelConstants.name)
            for (i in 0..namesArr.length() - 1) {
                val nameObj = namesArr.getJSONObject(i)
                val use = if(nameObj.has(OutputModelConstants.name_use)) nameObj.getString(OutputModelConstants.name_use) else null
                val family = if(nameObj.has(OutputModelConstants.name_family)) nameObj.getString(
                    OutputModelConstants.name_family) else null
                var given:MutableList<String>? = null
                if(nameObj.has("given")) {
                    val givenArr = nameObj.getJSONArray("given")
                    for (j in 0..givenArr.length() - 1) {
                        val givenStr = givenArr.getString(j)
                        if(given == null)
                            given = mutableListOf<String>()

                        given.add(givenStr)
                    }
                }
                use?.let {
                    val name = Name(use = it,family = family,given = given)
                    if(names == null)
                        names = mutableListOf<Name>()

                    names.add(name)
                }
            }
        }
        // id is the only required field.
        if(id != null)
            return Patient(id = id,birthDate = birthDate,names = names)
        return null
    }
}
