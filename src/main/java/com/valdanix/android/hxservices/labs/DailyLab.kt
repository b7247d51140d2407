/*
 * Carries a date string and an optional list of DailyPanel records through an Android Parcel.
 * writeToParcel writes the date, then a presence flag, then a count and each panel's record. The
 * private Parcel constructor reads exactly that sequence, so both sides must change together.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class DailyLab(
        val panelDisplayDate: String?,
        val panels: MutableList<DailyPanel>?
) : Parcelable {
    private constructor(source: Parcel) : this(
            source.readString(),
            source.readInt().let {
                // A flag of 0 restores null, and any other value is followed by a count. An empty
                // list is written as flag 1 and count 0, so it comes back as an empty list, not
                // null.
                val list: MutableList<DailyPanel>?
                if (it == 0) {
                    list = null
                } else {
                    list = mutableListOf()
                    repeat(source.readInt()) {
                        list.add(DailyPanel.CREATOR.createFromParcel(source))
                    }
                }
                list
            }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            this?.writeString(panelDisplayDate)
            if (panels == null) {
                this?.writeInt(0)
            } else {
                this?.writeInt(1)
                this?.writeInt(panels.size)
                // Each panel writes its fields inline into this same Parcel, so the reader calls
                // DailyPanel.CREATOR once per panel in the same order.
                panels.forEach {
                    it.writeToParcel(this, flags)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DailyLab> = object : Parcelable.Creator<DailyLab> {
            override fun createFromParcel(source: Parcel): DailyLab {
                return DailyLab(source)
            }

            override fun newArray(size: Int): Array<DailyLab?> {
                return arrayOfNulls(size)
            }

        }
    }
}
