/*
 * Parcels a timing code and an optional Repeat. The layout is the code string, then an int marker
 * (0 for a null repeat, 1 otherwise), then the Repeat's own fields when present. The Parcel
 * constructor reads it back in exactly that order.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

/**
 * FHIR timing: code holds the timing text, repeat its bounds.
 */
data class Timing(
    var code: String? = null,
    var repeat: Repeat? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else Repeat.CREATOR.createFromParcel(parcel)
    )

    /**
     * Example: code "BID" with no repeat writes the string and then a single 0, so reading it back
     * yields Timing("BID", null).
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        val repeatValue = repeat
        if (repeatValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            repeatValue.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Timing> {
        override fun createFromParcel(parcel: Parcel): Timing {
            return Timing(parcel)
        }

        override fun newArray(size: Int): Array<Timing?> {
            return arrayOfNulls(size)
        }
    }
}
