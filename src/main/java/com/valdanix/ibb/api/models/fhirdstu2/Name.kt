/*
 * Maps one name entry of a JSON patient record through Gson and is Parcelable through Parcelize,
 * so it can travel inside a PatientProfile.
 */
package com.valdanix.ibb.api.models.fhirdstu2

import android.os.Parcelable
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Name constructor(
        @SerializedName("use")
        @Expose
        var use: String = "",
        @SerializedName("text")
        @Expose
        var text: String = "",
        @SerializedName("family")
        @Expose
        var family: MutableList<String>?,
        @SerializedName("given")
        @Expose
        var given: MutableList<String>?
): Parcelable {

    class Deserializer : ResponseDeserializable<PatientProfile> {
        override fun deserialize(content: String) = Gson().fromJson(content, PatientProfile::class.java)
    }
}
