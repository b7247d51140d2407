/*
 * Models a patient record read from a JSON response: Gson fills fields by their serialized names,
 * the nested Deserializer lets a Fuel request turn a body into a PatientProfile, and Parcelize
 * makes it passable between Android components.
 */
package com.valdanix.ibb.api.models.fhirdstu2

import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class PatientProfile constructor(
        @SerializedName("id")
        @Expose
        var id: String = "",
        @SerializedName("resourceType")
        @Expose
        var resourceType: String = "",
        @SerializedName("name")
        @Expose
        var name: List<Name>?,
        @SerializedName("gender")
        @Expose
        var gender: String = "",
        @SerializedName("birthDate")
        @Expose
        var birthDate: String = ""
): Parcelable {

    class Deserializer : ResponseDeserializable<PatientProfile> {
        override fun deserialize(content: String) = Gson().fromJson(content, PatientProfile::class.java)
    }
}
