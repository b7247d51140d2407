/*
 * Carries one count across a Parcel: writeToParcel stores it as a single int, and Creator reads
 * that int back, so any added field must be written and read in the same order.
 */
package com.valdanix.android.hxservices

import android.os.Parcel
import android.os.Parcelable

data class ProcessDataResponse(
        val count:Int):Parcelable{


    override fun describeContents(): Int {
        return 0;
    } // describeContents


    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.count);
    } // writeToParcel


    class Creator:Parcelable.Creator<ProcessDataResponse> {

        override fun createFromParcel(parcel: Parcel): ProcessDataResponse {
            return ProcessDataResponse(parcel.readInt())
        }


        override fun newArray(size: Int): Array<ProcessDataResponse?> {
            return arrayOfNulls(size)
        }
    } // class Creator


    companion object {

        /**
         * Android finds this static field by its name when it rebuilds the object.
         */
        @JvmField val CREATOR: Parcelable.Creator<ProcessDataResponse> = Creator()
    }
}
