/*
 * ProviderServices pairs a Provider with a Diagnosis and parcels them by writing each one's fields
 * back to back, provider first. The Parcel constructor reads them in the same order, and neither
 * value has a null marker.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcel
import android.os.Parcelable

data class ProviderServices(
    var provider: Provider,
    var diagnosis: Diagnosis
) : Parcelable {

    internal constructor(parcel: Parcel) : this(
        Provider.CREATOR.createFromParcel(parcel),
        Diagnosis.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        provider.writeToParcel(parcel, flags)
        diagnosis.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }
    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<ProviderServices> {
        override fun createFromParcel(parcel: Parcel): ProviderServices {
            return ProviderServices(parcel)
        }

        override fun newArray(size: Int): Array<ProviderServices?> {
            return arrayOfNulls(size)
        }
    }
}
