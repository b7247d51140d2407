/*
 * A lab component whose fields are all non-null. Its Parcel form therefore has no presence flags,
 * just title, order, preferred observation, list size and the observations in sequence. The
 * constructor reads the same sequence, so the two must change together.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

data class Component(
    val title: String,
    val order: Double,
    val preferredObservation: PreferredObservation,
    val allObservations: List<AllObservation>
) : Parcelable {
    /**
     * readString()!! throws NullPointerException if the title was written as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readDouble(),
        PreferredObservation.CREATOR.createFromParcel(parcel),
        ArrayList<AllObservation>().apply {
            repeat(parcel.readInt()) {
                add(AllObservation.createFromParcel(parcel))
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeDouble(order)
        preferredObservation.writeToParcel(parcel, flags)
        // The size goes first so the constructor's repeat knows how many items follow. An empty
        // list writes 0 and reads back as an empty ArrayList.
        parcel.writeInt(allObservations.size)
        for (index in 0 until allObservations.size) {
            allObservations[index].writeToParcel(parcel, flags)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Component> {
        override fun createFromParcel(parcel: Parcel): Component {
            return Component(parcel)
        }

        override fun newArray(size: Int): Array<Component?> {
            return arrayOfNulls(size)
        }
    }
}
