/*
 * A lab panel with a title and nullable order, observation list and preferred observation, which
 * can be passed through an Android Parcel. Each nullable field is written as an int flag, 1 for
 * present and 0 for null, followed by the value if present. The constructor must read in exactly
 * the same order. For example, a null order and two observations write title, 0, 1, 2,
 * observation, observation, then the preferred flag.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class AllPanelObservation(
    val title: String,
    val order: Double?,
    val allObservations: List<AllObservation>?,
    val preferredObservation: PreferredObservation?
) : Parcelable {
    /**
     * Each readInt consumes the presence flag written by writeToParcel before the optional value
     * is read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else ArrayList<AllObservation>().apply {
            // The count written before the items tells repeat how many observations to read.
            repeat(parcel.readInt()) {
                add(AllObservation.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0) null else PreferredObservation.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        order?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)

        } ?: parcel.writeInt(0)

        allObservations?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (index in 0 until it.size) {
                it[index].writeToParcel(parcel, flags)
            }
        } ?: parcel.writeInt(0)

        // PreferredObservation writes its fields inline, and the constructor reads them back
        // through its CREATOR.
        preferredObservation?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)

        } ?: parcel.writeInt(0)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AllPanelObservation> {
        override fun createFromParcel(parcel: Parcel): AllPanelObservation {
            return AllPanelObservation(parcel)
        }

        override fun newArray(size: Int): Array<AllPanelObservation?> {
            return arrayOfNulls(size)
        }
    }
}
