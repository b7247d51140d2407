/*
 * Bundles an optional title with an optional list of Component values. They are parcelled as
 * title, presence flag, count, then each Component through its own writeToParcel. The creator
 * mirrors that sequence and hands each element to Component.CREATOR, so changing the order on
 * either side breaks unparceling.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class Trend(val title: String?, val components: List<Component>?): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // A presence flag precedes the list so that null survives the round trip
        if (components == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(components.size)
            for (component in components) component.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Trend> {
        override fun createFromParcel(parcel: Parcel): Trend {
            val title = parcel.readString()
            // For example, a Trend with two components writes the title, 1, 2, then two Component
            // blocks. Reading sees flag 1 and size 2, and calls the Component creator twice.
            val components = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<Component>(size)
                for (i in 0 until size) list.add(Component.CREATOR.createFromParcel(parcel))
                list
            }
            return Trend(title, components)
        }

        override fun newArray(size: Int): Array<Trend?> {
            return arrayOfNulls(size)
        }
    }

}
