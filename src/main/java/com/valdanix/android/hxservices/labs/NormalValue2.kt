/*
 * Parcels an optional value type string and an optional ValueQuantity. The string is written
 * directly. The quantity is preceded by a 0 or 1 flag, so a null quantity is read back as null.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class NormalValue2(
    val valueType: String?,
    val valueQuantity: ValueQuantity?
) : Parcelable {
    /**
     * The string must be read before the flag, as writeToParcel writes it. Reading them in the
     * other order would take the flag from the wrong position in the parcel.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else ValueQuantity.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(valueType)
        if (valueQuantity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            valueQuantity.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NormalValue2> {
        override fun createFromParcel(parcel: Parcel): NormalValue2 {
            return NormalValue2(parcel)
        }

        override fun newArray(size: Int): Array<NormalValue2?> {
            return arrayOfNulls(size)
        }
    }
}
