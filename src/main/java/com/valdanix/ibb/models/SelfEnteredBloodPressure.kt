/*
 * Parcelable pair of diastolic and systolic readings kept as strings, empty by default, with both
 * fields marked @Expose for Gson.
 */
package com.valdanix.ibb.models

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.parcelize.Parcelize

@Parcelize
data class SelfEnteredBloodPressure constructor(@Expose var diastolic: String = "",
                                                @Expose var systolic: String = "")
    : Parcelable
