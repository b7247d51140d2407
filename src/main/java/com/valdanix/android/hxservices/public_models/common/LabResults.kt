/*
 * Wraps a list of lab panels so that it can be passed through a Parcel. The list is written as a
 * count followed by each panel, and the Creator rebuilds it from that count.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class LabResults(
        var panels: List<Panel>
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size prefix tells the reader how many panels follow. An empty list writes 0 and
        // reads back as an empty list.
        parcel.writeInt(panels.size)
        for (panel in panels) {
            panel.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LabResults> {
        override fun createFromParcel(parcel: Parcel): LabResults {
            val size = parcel.readInt()
            val list = ArrayList<Panel>(size)
            for (i in 0 until size) {
                // parcelableCreator comes from kotlinx.parcelize and looks up Panel's CREATOR,
                // which reads one panel from the current parcel position.
                list.add(parcelableCreator<Panel>().createFromParcel(parcel))
            }
            return LabResults(list)
        }

        override fun newArray(size: Int): Array<LabResults?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LabResults> = Creator()
    }
}
