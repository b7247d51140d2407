/*
 * Holds one log entry, with its origin, time, status code and message, for Gson output of the
 * @Expose fields and for moving through Android parcels. The parcel layout is string, long, int,
 * string, and writeToParcel and createFromParcel must keep that order.
 */
package com.valdanix.ibb.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class IBBLog(
    @Expose val origin: String,
    @Expose val time: Long,
    @Expose val statusCode: Int,
    @Expose val message: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(origin)
        parcel.writeLong(time)
        parcel.writeInt(statusCode)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<IBBLog> {
        override fun createFromParcel(parcel: Parcel): IBBLog {
            // Both strings go through !!, so a null one read back throws.
            return IBBLog(
                parcel.readString()!!, parcel.readLong(), parcel.readInt(), parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<IBBLog?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IBBLog> = Creator()
    }

}
