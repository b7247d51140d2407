/*
 * A value quantity holding a unit, a Double value and a loinc string, passed to BaseValueQuantity
 * with the double-valued type constant. The @Expose fields are the ones Gson keeps when it
 * excludes fields without that annotation. writeToParcel writes unit, value and loinc in that
 * order.
 */
package com.valdanix.android.hxservices.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.BaseValueQuantity
import com.valdanix.ibb.util.Constants

class DoubleValueQuantity(
        @Expose
        val unit: String?,
        @Expose
        val value: Double,
        @Expose
        var loinc: String?
) : BaseValueQuantity(Constants.VALUE_QUANTITY_DOUBLE), Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            this?.writeString(unit)
            this?.writeDouble(value)
            this?.writeString(loinc)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DoubleValueQuantity> = object : Parcelable.Creator<DoubleValueQuantity> {
            override fun createFromParcel(source: Parcel): DoubleValueQuantity {
                // Kotlin evaluates these arguments left to right, so the reads match the write
                // order unit, value, loinc, and changing either side alone shifts every later
                // field.
                return DoubleValueQuantity(source.readString(), source.readDouble(), source.readString())
            }

            override fun newArray(size: Int): Array<DoubleValueQuantity?> {
                return arrayOfNulls(size)
            }

        }
    }
}
