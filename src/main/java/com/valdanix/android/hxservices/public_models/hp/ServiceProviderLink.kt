package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcel
import android.os.Parcelable

/**
 * Both ids are non-null, and createFromParcel relies on that with !!.
 */
data class ServiceProviderLink(
        var serviceId: String,
        var providerId: String
) : Parcelable {

    /*
     * Writes the data of this object into the specified Parcel
     *
     * @param out The Parcel which this object will be written to.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            // Read back in this order, serviceId first; swapping the writes swaps the two ids.
            writeString(serviceId)
            writeString(providerId)
        }
    }

    /* Describe the kinds of special objects contained in this Parcelable's
   * marshaled representation.
   * */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ServiceProviderLink> {
        override fun createFromParcel(parcel: Parcel): ServiceProviderLink {
            return parcel.run {
                // The !! throws if a parcel holds a null string, which writeToParcel never writes
                // here.
                ServiceProviderLink(
                        readString()!!,
                        readString()!!
                )
            }
        }

        override fun newArray(size: Int): Array<ServiceProviderLink?> {
            return arrayOfNulls(size)
        }
    }
}
