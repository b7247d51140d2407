/*
 * Pairs a service id with a provider id as a mutable Android Parcelable.
 */
package com.valdanix.android.hxservices.public_models.healthpartners

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ServiceProviderLink(
    var serviceId: String,
    var providerId: String
) : Parcelable
