/*
 * Parcels one reading date, an optional list of AllObservation entries and an optional
 * PreferredObservation, and rebuilds them through CREATOR. The writer and the constructor share
 * one layout: the date string, a list presence flag, then the list size and entries if present,
 * then a presence flag and the preferred entry if present.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class Observation(
    @Expose val readingDate: String?,
    @Expose val allObservations: List<AllObservation>?,
    @Expose val preferredObservation: PreferredObservation?
) : Parcelable {
    /**
     * If the list flag is 0, no size follows and the list is null. Otherwise the next int is the
     * count, so an empty list is written as flag 1 then size 0 and comes back as an empty list,
     * not null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else List(parcel.readInt()) {
            AllObservation.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() != 0) PreferredObservation.CREATOR.createFromParcel(parcel) else null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(readingDate)
        if (allObservations != null) {
            parcel.writeInt(1)
            parcel.writeInt(allObservations.size)
            for (obs in allObservations) obs.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }
        if (preferredObservation != null) {
            parcel.writeInt(1)
            preferredObservation.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Observation> {
        override fun createFromParcel(parcel: Parcel): Observation {
            return Observation(parcel)
        }

        override fun newArray(size: Int): Array<Observation?> {
            return arrayOfNulls(size)
        }
    }
}
