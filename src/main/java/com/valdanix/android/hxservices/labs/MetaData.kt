/*
 * Holds an optional low and high range and moves them through a Parcel. A presence flag is written
 * before each range so that either one can be null when written and when read.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class MetaData(
    @Expose val low: MetaRange?,
    @Expose val high: MetaRange?
) : Parcelable {
    /**
     * Each readInt consumes the flag for one range. A zero gives null and any non-zero value makes
     * the next bytes a MetaRange. Low must be read before high to match the write order.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else MetaRange.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) MetaRange.CREATOR.createFromParcel(parcel) else null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // each range is preceded by a presence flag
        if (low == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            low.writeToParcel(parcel, flags)
        }
        if (high == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            high.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MetaData> {
        override fun createFromParcel(parcel: Parcel): MetaData {
            return MetaData(parcel)
        }

        override fun newArray(size: Int): Array<MetaData?> {
            return arrayOfNulls(size)
        }
    }
}
