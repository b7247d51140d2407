/*
 * Holds one trace entry, with its origin, time and message, for Gson output of the @Expose fields
 * and for moving through Android parcels. It matches IBBLog without the status code, so its layout
 * is string, long, string.
 */
package com.valdanix.ibb.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class IBBTrace(
    @Expose val origin: String,
    @Expose val time: Long,
    @Expose val message: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(origin)
        parcel.writeLong(time)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<IBBTrace> {
        override fun createFromParcel(parcel: Parcel): IBBTrace {
            // The reads follow the write order, and a null string makes the !! throw.
            return IBBTrace(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<IBBTrace?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IBBTrace> = Creator()
    }
}
