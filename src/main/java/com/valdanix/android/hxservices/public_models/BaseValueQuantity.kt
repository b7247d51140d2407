/*
 * Carries a single integer type that Gson serializes and Android parcels as one int.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

open class BaseValueQuantity(type: Int) : Parcelable {

    @Expose
    val type:Int = type

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
    }

    companion object CREATOR : Parcelable.Creator<BaseValueQuantity> {
        /**
         * Reads back the one int written by writeToParcel and always builds a plain
         * BaseValueQuantity from it.
         */
        override fun createFromParcel(parcel: Parcel) = BaseValueQuantity(parcel.readInt())

        override fun newArray(size: Int) : Array<BaseValueQuantity?> = arrayOfNulls(size)
    }
}
