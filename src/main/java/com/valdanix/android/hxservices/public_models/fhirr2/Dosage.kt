/*
 * Carries dosage details and moves them through a Parcel. Every field is optional, so each is
 * written as an int presence flag, 0 for null and 1 otherwise, followed by its value. The Parcel
 * constructor reads flags and values back in the same order: asNeeded, doseQuantity, extension,
 * timing, route. Nested values are written by their own writeToParcel and read back by their
 * CREATOR.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

data class Dosage (
    var asNeeded: Boolean? = false,
    var doseQuantity: Quantity? = null,
    var extension: List<Extension>? = null,
    var timing: Timing? = null,
    var route: Route? = null
): Parcelable {
    /**
     * A Boolean takes two ints: the flag, then 1 for true or 0 for false. For example, 1,0 gives
     * false, while a lone 0 gives null and the next int is the quantity flag.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else Quantity.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else List(parcel.readInt()) { Extension.CREATOR.createFromParcel(parcel) },
        if (parcel.readInt() == 0) null else Timing.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Route.CREATOR.createFromParcel(parcel)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each nullable field is preceded by a presence flag
        val needed = asNeeded
        if (needed == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (needed) 1 else 0)
        }
        val quantity = doseQuantity
        if (quantity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            quantity.writeToParcel(parcel, flags)
        }
        // The list writes flag 1 and its size before the items, so an empty list is stored as 1,0
        // and stays distinct from a null list, which is stored as 0.
        val list = extension
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (item in list) {
                item.writeToParcel(parcel, flags)
            }
        }
        val timingValue = timing
        if (timingValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            timingValue.writeToParcel(parcel, flags)
        }
        val routeValue = route
        if (routeValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            routeValue.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Dosage> {
        override fun createFromParcel(parcel: Parcel): Dosage {
            return Dosage(parcel)
        }

        override fun newArray(size: Int): Array<Dosage?> {
            return arrayOfNulls(size)
        }
    }
}
