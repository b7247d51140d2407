/*
 * Has the same shape as DoubleValueQuantity but holds an Int value and passes the int-valued type
 * constant to BaseValueQuantity. Parcelled records of the two classes are therefore not
 * interchangeable, even though both write unit, value, loinc.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.BaseValueQuantity
import com.valdanix.ibb.util.Constants

class IntValueQuantity(
        @Expose
        val unit: String?,
        @Expose
        val value: Int,
        @Expose
        var loinc: String?
) : BaseValueQuantity(Constants.VALUE_QUANTITY_INT), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            this?.writeString(unit)
            this?.writeInt(value)
            this?.writeString(loinc)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IntValueQuantity> = object : Parcelable.Creator<IntValueQuantity> {
            override fun createFromParcel(source: Parcel): IntValueQuantity {
                // Arguments are evaluated left to right, so these reads line up with
                // writeToParcel's order of unit, value, loinc.
                return IntValueQuantity(source.readString(), source.readInt(), source.readString())
            }

            override fun newArray(size: Int): Array<IntValueQuantity?> {
                return arrayOfNulls(size)
            }

        }
    }
}
