/*
 * Groups observations under one date string, optionally tied to a source, and parcels them for
 * Android IPC. @Expose marks the three fields for Gson when it excludes unannotated fields.
 * Equality and hashing depend only on date, so entries with the same date string count as the same
 * regardless of sourceId or observations.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class DateObservation(
    @Expose var date: String, // two datepoints should not match if one contains time
    @Expose var sourceId: String? = null,
    @Expose var observations: List<Observation>? = null
) : Parcelable {
    /**
     * Mirrors writeToParcel: date (a null there makes !! throw), then sourceId, then a 0/1 flag. A
     * 1 is followed by a count and that many Observation objects.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            val listObservation: ArrayList<Observation> = ArrayList<Observation>(size)
            for (i in 0..size - 1) {
                listObservation.add(Observation.CREATOR.createFromParcel(parcel))
            }
            listObservation
        }
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(date)
        dest.writeString(sourceId)
        if (observations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(observations!!.size)
            observations!!.forEach { it.writeToParcel(dest, flags) }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other == null || javaClass != other.javaClass) {
            return false
        }

        other as DateObservation

        // compareTo returning 0 means exact string equality, so a date that includes a time part
        // never equals the bare date.
        return date.compareTo(other.date) == 0
    }

    override fun hashCode(): Int {
        return date.hashCode()
    }

    companion object CREATOR : Parcelable.Creator<DateObservation> {
        override fun createFromParcel(parcel: Parcel): DateObservation {
            return DateObservation(parcel)
        }

        override fun newArray(size: Int): Array<DateObservation?> {
            return arrayOfNulls(size)
        }
    }
}
