/*
 * Holds a required low bound and an optional high bound, both RangeObject, exposed to Gson and
 * passed in Android parcels. Each bound goes through writeParcelable, which records its class so
 * that reading can rebuild it with this class's loader.
 */
package com.valdanix.android.hxservices.public_models.labs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.private_models.RangeObject

open class ReferenceRange constructor(

    @Expose
    val low: RangeObject,
    @Expose
    val high: RangeObject?

) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(low, flags)
        // A null high is written as a null marker and reads back as null.
        dest.writeParcelable(high, flags)
    }

    companion object CREATOR : Parcelable.Creator<ReferenceRange> {
        override fun createFromParcel(parcel: Parcel): ReferenceRange {
            // Always builds a plain ReferenceRange. Low is asserted non-null to match its type,
            // and the class loader lets readParcelable find RangeObject's creator.
            return ReferenceRange(
                parcel.readParcelable<RangeObject>(ReferenceRange::class.java.classLoader)!!,
                parcel.readParcelable(ReferenceRange::class.java.classLoader)
            )
        }

        override fun newArray(size: Int): Array<ReferenceRange?> {
            return arrayOfNulls(size)
        }
    }
}
