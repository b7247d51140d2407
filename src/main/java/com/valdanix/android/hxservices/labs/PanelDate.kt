/*
 * Holds a nullable date string and an optional list of AllPanelObservation values, and parcels
 * them in a fixed order: date string, presence flag, count, then each observation through its own
 * writeToParcel. Panel's creator calls this creator once per element, so this layout is nested
 * inside Panel's.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class PanelDate(val panelDate: String?, val observations: List<AllPanelObservation>?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(panelDate)
        // A presence flag precedes the list so that null survives the round trip
        if (observations == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(observations.size)
            for (obs in observations) obs.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PanelDate> {
        override fun createFromParcel(parcel: Parcel): PanelDate {
            val panelDate = parcel.readString()
            // A flag of 0 restores null, not an empty list. Flag 1 with size 0 gives an empty
            // ArrayList, so the two cases stay distinct after the round trip.
            val observations = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<AllPanelObservation>(size)
                for (i in 0 until size) list.add(AllPanelObservation.CREATOR.createFromParcel(parcel))
                list
            }
            return PanelDate(panelDate, observations)
        }

        override fun newArray(size: Int): Array<PanelDate?> {
            return arrayOfNulls(size)
        }
    }
}
