/*
 * Carries a diagnosis record, with its text, an HxCoding and a deduplication key, across Android
 * parcels. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order,
 * with the coding written inline between shortText and deduplicationKey. Equality and hashing look
 * only at the coding's code.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.private_models.HxCoding

data class Diagnosis(
    var id: String,
    var text: String,
    var shortText: String,
    var hxCoding: HxCoding,
    var deduplicationKey: String,
    var subType: String = "other"
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(shortText)
        hxCoding.writeToParcel(parcel, flags)
        parcel.writeString(deduplicationKey)
        parcel.writeString(subType)
    }

    companion object CREATOR : Parcelable.Creator<Diagnosis> {
        override fun createFromParcel(parcel: Parcel): Diagnosis {
            // Reads the values in the order they were written, and each !! throws if a null comes
            // back where a string is required.
            return Diagnosis(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                HxCoding.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Diagnosis?> {
            return arrayOfNulls(size)
        }
    }


    // Two diagnoses are considered the same when their coding codes match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Diagnosis

        // Only the code is compared, so two diagnoses with different id, text or subType but the
        // same code are equal.
        if (hxCoding.code != other.hxCoding.code) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the single field that equals compares, so equal diagnoses always hash alike.
        return hxCoding.code.hashCode()
    }


}
