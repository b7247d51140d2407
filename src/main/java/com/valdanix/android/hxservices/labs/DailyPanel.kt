/*
 * Writes a title and a list of Component records to a Parcel and rebuilds them in the same order:
 * title first, then the list size, then each component's record in list order. Unlike DailyLab's
 * list, this list has no null flag, so after reading it is always a list, possibly empty.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class DailyPanel(
        val title: String,
        val components: MutableList<Component>
) : Parcelable {

    private constructor(source: Parcel) : this(
            source.readString()!!,
            mutableListOf<Component>().apply {
                repeat(source.readInt()) {
                    add(Component.CREATOR.createFromParcel(source))
                }
            }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            this?.writeString(title)
            this?.writeInt(components.size)
            components.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DailyPanel> = object : Parcelable.Creator<DailyPanel> {
            override fun createFromParcel(source: Parcel): DailyPanel {
                return DailyPanel(source)
            }

            override fun newArray(size: Int): Array<DailyPanel?> {
                return arrayOfNulls(size)
            }

        }
    }
}
