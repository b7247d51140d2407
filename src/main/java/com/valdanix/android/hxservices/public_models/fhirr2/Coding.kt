/*
 * Holds one coding as three nullable strings and flattens them into a Parcel in a fixed order:
 * system, code, display.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

data class Coding(
    var system: String? = null,
    var code: String? = null,
    var display: String? = null
) : Parcelable {
    /**
     * Reads the strings back in the same order that writeToParcel wrote them; changing the order
     * on only one side would put values in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(system)
        parcel.writeString(code)
        parcel.writeString(display)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Coding> {
        override fun createFromParcel(parcel: Parcel): Coding {
            return Coding(parcel)
        }

        override fun newArray(size: Int): Array<Coding?> {
            return arrayOfNulls(size)
        }
    }
}
