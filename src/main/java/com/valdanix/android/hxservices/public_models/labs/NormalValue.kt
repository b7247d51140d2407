/*
 * Pairs an optional value type with an optional ValueRange so both can be passed in an Android
 * parcel. The range is written inline after a presence flag, not as a self-describing Parcelable,
 * so the writer and the creator must use the same layout.
 */
package com.valdanix.android.hxservices.public_models.labs

import android.os.Parcel
import android.os.Parcelable

 data class NormalValue(
    val valueType: String?,
    val valueRange: ValueRange?
 ) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(valueType)
        // Presence flag precedes the optional range
        if (valueRange == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Writes only the range's two strings, with no class name, so reading must call
            // ValueRange.createFromParcel directly.
            valueRange.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<NormalValue> {
        override fun createFromParcel(parcel: Parcel): NormalValue {
            // Reads in write order: a flag of 0 gives a null range, and any other value parses the
            // two strings that follow.
            return NormalValue(
                parcel.readString(),
                if (parcel.readInt() == 0) null else ValueRange.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<NormalValue?> {
            return arrayOfNulls(size)
        }
    }
}
