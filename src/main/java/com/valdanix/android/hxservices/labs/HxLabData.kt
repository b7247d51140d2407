/*
 * Bundles five optional collections (lab entries, daily labs, trends, panels and date strings) so
 * the whole set can travel in one Parcel. writeToParcel emits them in declaration order, each list
 * as a presence flag, a count and every element's own record. The private constructor reads them
 * back in that same order. Element records are written inline with no length prefix, so a format
 * mismatch in any element type misaligns everything after it.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class HxLabData(
        val labEntries: MutableList<LabEntry>?,
        val dailyLabs: MutableList<DailyLab>?,
        val panelTrends: MutableList<Trend>?,
        val allPanels: MutableList<Panel>?,
        val supersetDates: MutableList<String>?
) : Parcelable {
    private constructor(source: Parcel) : this(
            source.readInt().let {
                val list: MutableList<LabEntry>?
                if (it == 0) {
                    list = null
                } else {
                    list = mutableListOf()
                    repeat(source.readInt()) {
                        list.add(LabEntry.CREATOR.createFromParcel(source))
                    }
                }
                list
            },
            source.readInt().let {
                val list: MutableList<DailyLab>?
                if (it == 0) {
                    list = null
                } else {
                    list = mutableListOf()
                    repeat(source.readInt()) {
                        list.add(DailyLab.CREATOR.createFromParcel(source))
                    }
                }
                list
            },
            source.readInt().let {
                val list: MutableList<Trend>?
                if (it == 0) {
                    list = null
                } else {
                    list = mutableListOf()
                    repeat(source.readInt()) {
                        list.add(Trend.CREATOR.createFromParcel(source))
                    }
                }
                list
            },
            if (source.readInt() != 0) {
                mutableListOf<Panel>().apply {
                    repeat(source.readInt()) {
                        add(Panel.CREATOR.createFromParcel(source))
                    }
                }
            } else {
                null
            },
            source.createStringArrayList()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            // Each branch writes the flag before the size, so the reader knows whether to expect a
            // count at all.
            if (labEntries == null) {
                this?.writeInt(0)
            } else {
                this?.writeInt(1)
                this?.writeInt(labEntries.size)
                labEntries.forEach {
                    it.writeToParcel(this, flags)
                }
            }

            if (dailyLabs == null) {
                this?.writeInt(0)
            } else {
                this?.writeInt(1)
                this?.writeInt(dailyLabs.size)
                dailyLabs.forEach {
                    it.writeToParcel(this, flags)
                }
            }

            if (panelTrends == null) {
                this?.writeInt(0)
            } else {
                this?.writeInt(1)
                this?.writeInt(panelTrends.size)
                panelTrends.forEach {
                    it.writeToParcel(this, flags)
                }
            }

            if (allPanels == null) {
                this?.writeInt(0)
            } else {
                this?.writeInt(1)
                this?.writeInt(allPanels.size)
                allPanels.forEach {
                    it.writeToParcel(this, flags)
                }
            }

            this?.writeStringList(supersetDates)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HxLabData> = object : Parcelable.Creator<HxLabData> {
            override fun createFromParcel(source: Parcel): HxLabData {
                return HxLabData(source)
            }

            override fun newArray(size: Int): Array<HxLabData?> {
                return arrayOfNulls(size)
            }

        }
    }
}
