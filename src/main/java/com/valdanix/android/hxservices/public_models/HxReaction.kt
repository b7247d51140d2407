/*
 * Parcelable record of one reaction's certainty, display and coding, each nullable and null by
 * default.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class HxReaction(
        var certainty: String? = null,
        var display: String? = null,
        var codingSystem: String? = null,
        var code: String? = null
) : Parcelable
