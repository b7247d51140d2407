/*
 * Carries an optional DatePeriod across a Parcel. The writer puts an int marker first: 0 for a
 * null period, 1 otherwise. When the period is present, its own fields follow. The Parcel
 * constructor reads them back in the same order, so the writer and the constructor must change
 * together.
 */
package com.valdanix.android.hxservices.public_models.fhirr2

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.common.DatePeriod

/**
 * FHIR timing.repeat: the bounds period of the dosage.
 */
data class Repeat(
    var period: DatePeriod? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else DatePeriod.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Copied to a local so the null check and the write use the same value, since period is a
        // var.
        val periodValue = period
        if (periodValue == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            periodValue.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Repeat> {
        override fun createFromParcel(parcel: Parcel): Repeat {
            return Repeat(parcel)
        }

        override fun newArray(size: Int): Array<Repeat?> {
            return arrayOfNulls(size)
        }
    }
}
