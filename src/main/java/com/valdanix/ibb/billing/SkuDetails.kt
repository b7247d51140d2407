package com.valdanix.ibb.billing

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One subscription offer as SkuDialog shows it, handed over in the launching intent.
 */
@Parcelize
data class SkuDetails(
    val title: String?,
    val description: String?,
    val price: String?,
    val priceCurrencyCode: String?
) : Parcelable
