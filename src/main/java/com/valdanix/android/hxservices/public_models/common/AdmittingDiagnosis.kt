/*
 * Carries an admitting diagnosis's code, coding system and readable name as a Parcelable with
 * mutable fields.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AdmittingDiagnosis(var code: String,
                              var codingSystem: String,
                              var name: String) : Parcelable
