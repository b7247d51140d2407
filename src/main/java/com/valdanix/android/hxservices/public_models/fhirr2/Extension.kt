/*
 * Pairs a url with an optional quantity for parcel transport. The url is written as a string, then
 * the quantity behind an int presence flag, and the Parcel constructor reads them back in that
 * order.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

data class Extension(
    var url: String? = null,
    var valueQuantity: Quantity?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else Quantity.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // Copying the value to a local lets the smart cast to non-null hold, since the property is
        // a mutable var.
        val quantity = valueQuantity
        if (quantity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            quantity.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Extension> {
        override fun createFromParcel(parcel: Parcel): Extension {
            return Extension(parcel)
        }

        override fun newArray(size: Int): Array<Extension?> {
            return arrayOfNulls(size)
        }
    }
}
