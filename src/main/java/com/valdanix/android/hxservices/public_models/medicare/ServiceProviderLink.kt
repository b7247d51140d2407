/*
 * Carries two string ids through a Parcel as two strings, always serviceId first and providerId
 * second.
 */
package com.valdanix.android.hxservices.public_models.medicare

import android.os.Parcel
import android.os.Parcelable

data class ServiceProviderLink (
    var serviceId: String,
    var providerId: String
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceProviderLink> = object : Parcelable.Creator<ServiceProviderLink> {
            override fun createFromParcel(source: Parcel): ServiceProviderLink {
                // Both fields are non-null, so writeToParcel never writes a null here. A null
                // read, which makes !! throw, means these reads are out of step with the writes.
                return ServiceProviderLink(
                    serviceId = source.readString()!!,
                    providerId = source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<ServiceProviderLink?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(serviceId)
        parcel.writeString(providerId)
    }
}
