/*
 * Wraps a single Coding so it can cross a Parcel, handing both writing and reading to Coding's own
 * parcel code.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable
import com.valdanix.android.hxservices.public_models.fhirr2.Coding

data class MedicareProvider(
    var coding: Coding,
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MedicareProvider> = object : Parcelable.Creator<MedicareProvider> {
            override fun createFromParcel(source: Parcel): MedicareProvider {
                // Nothing is written besides the Coding, so it is read back through
                // Coding.CREATOR. Any new field must be written and read at the same position.
                return MedicareProvider(
                    coding =  Coding.CREATOR.createFromParcel(source),
                )
            }

            override fun newArray(size: Int): Array<MedicareProvider?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        coding.writeToParcel(parcel,flags)
    }
}
