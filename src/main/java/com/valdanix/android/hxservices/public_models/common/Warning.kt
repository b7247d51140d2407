/*
 * Parcelable warning record with required text, optional code, type and update time, and a
 * translation that can be replaced later.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Warning (
    val text: String,
    val code : String?,
    val type : String?,
    val lastUpdated : String?,
    var translation : Translation?
) : Parcelable
