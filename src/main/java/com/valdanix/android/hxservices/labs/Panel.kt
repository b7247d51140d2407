/*
 * Carries a titled panel and its optional list of PanelDate entries across Android parcels. The
 * title goes first, then a presence flag, then a count, then each PanelDate through its own
 * writeToParcel. createFromParcel reads the same fields in the same order, so the two methods must
 * change together.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class Panel(val title: String,
                 /*TODO - check if this needs to be list*/
                 val panelDates: List<PanelDate>?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        // A presence flag precedes the list so that null survives the round trip
        if (panelDates == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(panelDates.size)
            for(panel in panelDates) panel.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Panel> {
        override fun createFromParcel(parcel: Parcel): Panel {
            // The title is read with !!, so a null string in this slot throws instead of building
            // a Panel with a null title.
            val title = parcel.readString()!!
            val panelDates = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<PanelDate>(size)
                // Each element is rebuilt by PanelDate's creator, which must read exactly what
                // PanelDate.writeToParcel wrote, or every later read shifts.
                for (i in 0 until size) list.add(PanelDate.CREATOR.createFromParcel(parcel))
                list
            }
            return Panel(title, panelDates)
        }

        override fun newArray(size: Int): Array<Panel?> {
            return arrayOfNulls(size)
        }
    }
}
