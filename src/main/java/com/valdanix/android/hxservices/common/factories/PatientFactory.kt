/*
 * Converts a patient JSON object into a Patient that keeps only its id, birth date and name
 * entries. Each element of the name array becomes a Name with its use, family name and list of
 * given names. Elements without a use are skipped. The result is null only when the id is missing.
 */
package com.valdanix.android.hxservices.common.factories

import com.valdanix.android.hxservices.public_models.common.Name
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient

import org.json.JSONObject

class PatientFactory {
    /**
     * Example: names [{use:"official", family:"F", given:["A","B"]}, {family:"G"}] yield one
     * Name("official", "F", [A, B]). The second element has no use and is dropped.
     */
    fun create(patientJson: JSONObject): Patient? {
        val birthDate = if (patientJson.has(OutputModelConstants.birthDate)) {
            patientJson.getString(OutputModelConstants.birthDate)
        } else null
        val id = if (patientJson.has(OutputModelConstants.id)) {
            patientJson.getString(OutputModelConstants.id)
        } else null
        val names = if (patientJson.has(OutputModelConstants.name)) {
            val nameArray = patientJson.getJSONArray(OutputModelConstants.name)
            // r stays null until a name is kept, so an empty array, or one with no usable entries,
            // leaves names null rather than empty.
            var r: MutableList<Name>? = null
            val len = nameArray.length()
            for (x in 0 until len) {
                val nameObj = nameArray.getJSONObject(x)
                val use = if (nameObj.has(OutputModelConstants.name_use)) {
                    nameObj.getString(OutputModelConstants.name_use)
                } else null
                val family = if (nameObj.has(OutputModelConstants.name_family)) {
                    nameObj.getString(OutputModelConstants.name_family)
                } else null
                // givens stays null when "given" is absent or is an empty array. Given names keep
                // their array order.
                var givens: MutableList<String>? = null
                if (nameObj.has("given")) {
                    val g = nameObj.getJSONArray("given")
                    val gLen= g.length()
                    for( y in 0 until gLen){
                        val given = g.getString(y)
                        if(givens == null) givens = ArrayList<String>()
                        givens.add(given)
                    }
                }
                if (use != null) {
                    val name = Name(use, family, givens)
                    if (r == null) r =
                        ArrayList<Name>()
                    r.add(name)
                }
            }
            r
        } else {
            null
        }
        // Only the id is required. birthDate and names pass through as null when they are absent.
        if (id != null){
            return Patient(id, birthDate, names)
        }
        return null
    }
}
