/*
 * Holds an optional start and end date string and parcels them as two nullable strings. Equality
 * and hashing use both values, with null treated as a value of its own.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class DatePeriod(var start: String? = null, var end: String? = null) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(start)
        parcel.writeString(end)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatePeriod) return false
        if (start != other.start) return false
        if (end != other.end) return false
        return true
    }

    override fun hashCode(): Int {
        var result = start?.hashCode() ?: 0
        result = 31 * result + (end?.hashCode() ?: 0)
        return result
    }

    companion object CREATOR : Parcelable.Creator<DatePeriod> {
        override fun createFromParcel(parcel: Parcel): DatePeriod {
            return DatePeriod(parcel)
        }

        override fun newArray(size: Int): Array<DatePeriod?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Private so that unparceling goes through CREATOR. Reads start then end to match
     * writeToParcel, with no !!, so a null written for either field comes back as null.
     */
    private constructor(parcelIn: Parcel) : this(
        parcelIn.readString(),
        parcelIn.readString()
    )
}
