/*
 * Holds a software name, version and release date and parcels them as three strings. CareService
 * writes and reads this inline inside its own parcel.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcel
import android.os.Parcelable

data class CareServiceMetaData(var swName: String, var swVersion: String?, var swReleaseDate: String?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(swName)
        parcel.writeString(swVersion)
        parcel.writeString(swReleaseDate)
    }

    companion object CREATOR : Parcelable.Creator<CareServiceMetaData> {
        /**
         * Reads the strings in the order written; swName is unwrapped with !!, so a null there
         * throws, while version and date may be null.
         */
        override fun createFromParcel(parcel: Parcel) = CareServiceMetaData(parcel.readString()!!, parcel.readString(), parcel.readString())

        override fun newArray(size: Int) : Array<CareServiceMetaData?> = arrayOfNulls(size)

    }
}
