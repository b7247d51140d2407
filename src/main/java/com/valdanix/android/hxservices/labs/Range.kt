/*
 * Stores a nullable value and unit, both marked with @Expose for Gson, and writes and reads them
 * as two strings; either may be null because writeString and readString carry null.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class Range(@Expose val value: String?, @Expose val unit: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(value)
        writeString(unit)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Range> {
            // Arguments are evaluated left to right, so value is read before unit, matching the
            // write order.
            override fun createFromParcel(source: Parcel): Range = Range(source.readString(), source.readString())
            override fun newArray(size: Int): Array<Range?> = arrayOfNulls(size)
        }
    }
}
