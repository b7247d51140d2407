/*
 * Pairs a type with a url and parcels both as two strings, which CREATOR reads back in the same
 * order; both fields are marked @Expose for Gson.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class MedlineLookup(@Expose var type: String, @Expose var url: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(url)
    }

    companion object CREATOR: Parcelable.Creator<MedlineLookup> {
        override fun createFromParcel(parcel: Parcel): MedlineLookup {
            // A null string in the parcel throws here, since neither field is nullable.
            return MedlineLookup(parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<MedlineLookup?> {
            return arrayOfNulls(size)
        }
    }
}
