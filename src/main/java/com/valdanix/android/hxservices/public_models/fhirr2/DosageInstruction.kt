/*
 * Uses the same parcel layout as a dosage for its first three fields, but timing is required and
 * routeText is a plain string. Fields are written in the order asNeeded, doseQuantity, extension,
 * timing, routeText, each optional object behind an int presence flag, and the Parcel constructor
 * must read them in exactly that order.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable

data class DosageInstruction (
    var asNeeded: Boolean? = false,
    var doseQuantity: Quantity? = null,
    var extension: List<Extension>? = null,
    var timing: Timing,
    var routeText: String? = null
) : Parcelable {
    /**
     * No flag precedes timing because it is non-null, and readString restores routeText even when
     * it is null, so only the first three arguments consume presence flags.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else Quantity.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else List(parcel.readInt()) { Extension.CREATOR.createFromParcel(parcel) },
        Timing.CREATOR.createFromParcel(parcel),
        parcel.readString()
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
        // Written without a flag, so the constructor reads Timing directly after the extension
        // list; adding a flag here alone would misalign every later read.
        timing.writeToParcel(parcel, flags)
        parcel.writeString(routeText)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DosageInstruction> {
        override fun createFromParcel(parcel: Parcel): DosageInstruction {
            return DosageInstruction(parcel)
        }

        override fun newArray(size: Int): Array<DosageInstruction?> {
            return arrayOfNulls(size)
        }
    }
}
