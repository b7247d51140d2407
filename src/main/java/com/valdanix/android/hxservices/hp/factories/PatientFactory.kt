/*
 * Builds a Patient from a JSON object by copying its birthDate and id and turning each entry of
 * its name array into a Name. Missing keys leave the matching field null, and a patient with no id
 * yields null.
 */
package com.valdanix.android.hxservices.hp.factories

import com.valdanix.android.hxservices.public_models.common.Name
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Patient

import org.json.JSONObject

/**
 * This class is responsible for building a subset FHIR patient
 */
internal class PatientFactory   {

    /**
     * Returns null only when the id key is absent. A missing birthDate or name array leaves that
     * field null rather than empty, so callers must null-check names.
     */
    fun create(patientJson: JSONObject): Patient? {
        var birthDate: String? = null
        var id: String? = null
        var name: MutableList<Name>? = null

        if (patientJson.has(OutputModelConstants.birthDate)) {
            birthDate = patientJson.getString(OutputModelConstants.birthDate)
        }
        if (patientJson.has(OutputModelConstants.id)) {
            id =    patientJson.getString(OutputModelConstants.id)
        }
        if (patientJson.has(OutputModelConstants.name)) {
            val nameArray = patientJson.getJSONArray(OutputModelConstants.name)
            val count = nameArray.length()
            // For an empty array, count-1 is -1 and the range 0..-1 runs zero times, so no Name is
            // added.
            for (i in 0..count-1) {
                val rec = nameArray.getJSONObject(i)
                var nameUse: String? = null
                var nameFamily: String? = null
                var givenNames: MutableList<String>? = null
                if (rec.has(OutputModelConstants.name_use)) {
                    nameUse = rec.getString(OutputModelConstants.name_use)
                }
                if (rec.has(OutputModelConstants.name_family)) {
                    nameFamily = rec.getString(OutputModelConstants.name_family)
                }
                if (rec.has("given")) {
                    val given = rec.getJSONArray("given")
                    val givenCount = given.length()
                    for (g in 0..givenCount-1) {
                        val givenName = given.getString(g)
                        // The list is created on the first given name only, so a record with no
                        // given array, or with an empty one, keeps given as null.
                        if (givenNames == null) givenNames = mutableListOf()
                        givenNames.add(givenName)
                    }
                }
                // A name record without a use value is dropped, even if it has family or given
                // names. If every record lacks use, names stays null.
                if (nameUse != null) {
                    val fullName = Name(
                        use = nameUse,
                        family = nameFamily,
                        given = givenNames
                    )
                    if (name == null) name = mutableListOf()
                    name.add(fullName)
                }
            }
        }
        return (
            if (id != null) {
                Patient(
                    id = id!!,
                    birthDate = birthDate,
                    names = name
                )
            } else null
        )
    }
}
