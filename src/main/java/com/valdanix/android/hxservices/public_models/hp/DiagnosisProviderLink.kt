/*
 * Pairs a diagnosis id with a provider id as an Android Parcelable.
 */
package com.valdanix.android.hxservices.public_models.hp

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DiagnosisProviderLink(
    var diagnosisId: String,
    var providerId: String
) : Parcelable
