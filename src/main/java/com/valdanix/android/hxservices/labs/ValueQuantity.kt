/*
 * Holds one lab result as a unit, an optional Double, Int or String value and a loinc code, and
 * moves it through an Android Parcel. writeToParcel writes the fields in one fixed order, and
 * createFromParcel reads them back in that same order.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose

data class ValueQuantity(
    @Expose val unit:String?,
    @Expose val dValue:Double?,
    @Expose val iValue:Int?,
    @Expose val sValue:String?,
    @Expose var loinc:String?): Parcelable {

    override fun describeContents():Int { return 0}
    override fun writeToParcel(parcel:Parcel,flags:Int) {
        parcel.writeString(this.unit);
        // Each nullable number is written as a 0/1 presence flag followed by the value only when
        // the flag is 1. createFromParcel reads the flag first, so the two methods must keep the
        // same field order and flag scheme.
        if(this.dValue == null) parcel.writeInt(0)
        else {parcel.writeInt(1); parcel.writeDouble(this.dValue)}

        if(this.iValue == null) parcel.writeInt(0)
        else { parcel.writeInt(1); parcel.writeInt(this.iValue) }

        parcel.writeString(this.sValue)
        parcel.writeString(this.loinc)
    }
    companion object CREATOR : Parcelable.Creator<ValueQuantity> {
        override fun createFromParcel(parcel:Parcel): ValueQuantity {
            return ValueQuantity(
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble(),
                if(parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString())
        }
        override fun newArray(size:Int): Array<ValueQuantity?> { return arrayOfNulls(size)}
    }
}
