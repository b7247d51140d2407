/*
 * Links a diagnosis id to a provider id and makes the pair Parcelable, writing both strings in
 * order and reading them back in the same order.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable

data class DiagnosisProviderLink(
    var diagnosisId: String,
    var providerId: String
 ): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(diagnosisId)
        parcel.writeString(providerId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DiagnosisProviderLink> {
        override fun createFromParcel(parcel: Parcel): DiagnosisProviderLink {
            // Both reads use !!, so a parcel holding a null string throws rather than building the
            // link.
            return DiagnosisProviderLink(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<DiagnosisProviderLink?> {
            return arrayOfNulls(size)
        }
    }
}
