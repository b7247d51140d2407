/*
 * Parcelable holder for code, system and an optional name; writeToParcel and createFromParcel must
 * keep the same field order.
 */
package com.valdanix.android.hxservices.private_models

import android.os.Parcel
import android.os.Parcelable

data class HxCoding(
    var code:String,
    var system:String,
    var name:String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(code)
        out.writeString(system)
        out.writeString(name)
    }

    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<HxCoding> = Creator()
    }

    class Creator () : Parcelable.Creator<HxCoding>{
        override fun createFromParcel(parcel: Parcel):HxCoding {
            // Reads the fields back in the order they were written; the !! on code and system
            // throws if either comes back null, while name may be null.
            return HxCoding(parcel.readString()!!,parcel.readString()!!,parcel.readString())
        }

        override fun newArray(size: Int): Array<HxCoding?>{
            return arrayOfNulls(size)
        }
    }
}
