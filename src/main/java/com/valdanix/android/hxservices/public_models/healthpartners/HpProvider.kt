/*
 * Wraps a single Coding and parcels it by delegating entirely to Coding's own writer and CREATOR,
 * adding no presence flag or field of its own, so the parcel contents are exactly those of the
 * Coding; coding is non-nullable, which is why no flag is needed.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcel
import android.os.Parcelable

import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class HpProvider(
    var coding: Coding
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<HpProvider> {
        override fun createFromParcel(parcel: Parcel): HpProvider {
            return HpProvider(
                Coding.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<HpProvider?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        coding.writeToParcel(parcel, flags)
    }
}
