/*
 * Holds optional low and high bounds as strings and parcels them as two strings, low first.
 * NormalValue writes and reads it inline through these methods, so both sides must keep this
 * order.
 */
package com.valdanix.android.hxservices.public_models.labs

import android.os.Parcel
import android.os.Parcelable

data class ValueRange(
    val low: String?,
    val high: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Either bound may be null; it is written as null and read back as null.
        dest.writeString(low)
        dest.writeString(high)
    }

    companion object CREATOR : Parcelable.Creator<ValueRange> {
        override fun createFromParcel(parcel: Parcel): ValueRange {
            return ValueRange(
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ValueRange?> {
            return arrayOfNulls(size)
        }
    }
}
