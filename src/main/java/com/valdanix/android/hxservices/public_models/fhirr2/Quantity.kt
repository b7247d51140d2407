/*
 * Carries a FHIR quantity between Android components as a Parcelable. The nullable value is
 * written as a presence flag followed by the double, and the three strings follow in a fixed order
 * that the Parcel constructor reads back the same way.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

/**
 * FHIR quantity, as in doseQuantity.
 */
data class Quantity(
    var value: Double? = null,
    var unit: String? = null,
    var system: String? = null,
    var code: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val v = value
        // Flag 0 means null and 1 means present. Value 2.5 writes 1 and then 2.5, while null
        // writes only 0 and no double, so reader and writer must keep this order.
        if (v == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(v)
        }
        parcel.writeString(unit)
        parcel.writeString(system)
        parcel.writeString(code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Quantity> {
        override fun createFromParcel(parcel: Parcel): Quantity {
            return Quantity(parcel)
        }

        override fun newArray(size: Int): Array<Quantity?> {
            return arrayOfNulls(size)
        }
    }
}
