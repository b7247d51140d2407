/*
 * Parcelable range value holding an optional int, double and string, plus unit, loInc and type;
 * @Expose marks each field for Gson when exposure filtering is on. The fields must be read back in
 * exactly the order writeToParcel writes them.
 */
package com.valdanix.android.hxservices.private_models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

open class RangeObject(
    @Expose var iValue: Int?, @Expose var dValue: Double?, @Expose var sValue: String?,
    @Expose var unit: String? = null, @Expose var loInc: String? = null,
    @Expose open var type: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        // A Parcel int or double cannot be null, so each nullable number is written as a presence
        // flag: 0 alone for null, or 1 followed by the value.
        if (iValue == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(iValue!!)
        }
        if (dValue == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeDouble(dValue!!)
        }
        out.writeString(sValue)
        out.writeString(unit)
        out.writeString(loInc)
        out.writeInt(type)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeObject> = Creator()
    }

    class Creator() : Parcelable.Creator<RangeObject> {
        override fun createFromParcel(parcel: Parcel): RangeObject {
            // A 0 flag means null with no value after it; flag 1 then 7 gives iValue 7.
            val iVal = if (parcel.readInt() == 0) null else parcel.readInt()
            val dVal = if (parcel.readInt() == 0) null else parcel.readDouble()
            val sVal = parcel.readString()
            val unit = parcel.readString()
            val loInc = parcel.readString()
            val type = parcel.readInt()
            return RangeObject(iVal, dVal, sVal, unit, loInc, type)
        }

        override fun newArray(size: Int): Array<RangeObject?> {
            return arrayOfNulls(size)
        }
    }
}
