/*
 * Represents a value given as a string, with an optional unit and a mutable LOINC code, and passes
 * Constants.VALUE_QUANTITY_STRING to the BaseValueQuantity constructor. It parcels unit, value and
 * loinc in that order and rebuilds them in the same order.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.BaseValueQuantity
import com.valdanix.ibb.util.Constants

class StringValueQuantity(
        @Expose
        val unit: String?,
        @Expose
        val value: String,
        @Expose
        var loinc: String?): BaseValueQuantity(Constants.VALUE_QUANTITY_STRING),  Parcelable {

    /**
     * Only this class's three fields are written. A rebuilt instance gets its BaseValueQuantity
     * state only from the constructor call with the same constant.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(unit)
        writeString(value)
        writeString(loinc)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StringValueQuantity> {
            // value is read with !! because the constructor requires it to be non-null.
            // Left-to-right argument evaluation keeps the reads in write order.
            override fun createFromParcel(source: Parcel): StringValueQuantity =
                    StringValueQuantity(source.readString(), source.readString()!!, source.readString())
            override fun newArray(size: Int): Array<StringValueQuantity?> = arrayOfNulls(size)
        }
    }
}
