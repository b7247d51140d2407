/*
 * Parcelable diagnosis record that pairs a code with its coding system and name.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PrincipalDiagnosis(var code: String, var codingSystem: String, var name: String) : Parcelable
