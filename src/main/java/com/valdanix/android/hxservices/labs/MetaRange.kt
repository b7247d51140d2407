/*
 * Wraps one string value and parcels it as a single string, which is rebuilt through CREATOR.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class MetaRange(

    @Expose val value: String

) : Parcelable {
    /**
     * The read asserts non-null with !!, so a parcel holding a null string here throws
     * NullPointerException instead of producing a MetaRange.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaRange> {
        override fun createFromParcel(parcel: Parcel): MetaRange {
            return MetaRange(parcel)
        }

        override fun newArray(size: Int): Array<MetaRange?> {
            return arrayOfNulls(size)
        }
    }
}
