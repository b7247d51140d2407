/*
 * Parcelable holder for a single id string. @Expose marks the field for Gson when it serializes
 * only exposed fields.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class AllObservation(
    @Expose val id: String
) : Parcelable {
    /**
     * Reads back the single string that writeToParcel wrote. A null there throws
     * NullPointerException through !!.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AllObservation> {
        override fun createFromParcel(parcel: Parcel): AllObservation {
            return AllObservation(parcel)
        }

        override fun newArray(size: Int): Array<AllObservation?> {
            return arrayOfNulls(size)
        }
    }
}
