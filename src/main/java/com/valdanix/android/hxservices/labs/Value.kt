/*
 * Keeps six nullable strings that describe a lab value and its LOINC coding, and moves them
 * through a Parcel as six consecutive strings.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

data class Value(
        val valueUnits: String?,
        val valueNumber: String?,
        val loincCode: String?,
        val loincDisplayName: String?,
        val displayName: String?,
        val valueString: String?
) : Parcelable {

    override fun describeContents() = 0

    /**
     * The creator reads fields back in this write order. Swapping two writes would silently swap
     * those fields, because every slot is a string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(valueUnits)
        writeString(valueNumber)
        writeString(loincCode)
        writeString(loincDisplayName)
        writeString(displayName)
        writeString(valueString)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Value> {
            // Arguments are evaluated left to right, so each readString fills the parameter at the
            // position its field was written from.
            override fun createFromParcel(source: Parcel): Value = Value(
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString()
            )
            override fun newArray(size: Int): Array<Value?> = arrayOfNulls(size)
        }
    }
}
