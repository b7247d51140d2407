/*
 * Parcels one nullable route text with writeString and readString, which handle null themselves,
 * so no presence marker is written.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

/**
 * FHIR dosage route, kept as its text.
 */
data class Route(
    var text: String? = null
) : Parcelable {
    /**
     * Reads the single string that writeToParcel wrote; a null written comes back as null.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            return Route(parcel)
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}
