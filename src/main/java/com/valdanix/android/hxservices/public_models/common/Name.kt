/*
 * A name's use plus optional family and given parts, exposed for Gson.
 */
package com.valdanix.android.hxservices.public_models.common

import com.google.gson.annotations.Expose

data class Name(
        @Expose var use: String,
        @Expose var family: String? = null,
        @Expose var given: List<String>? = null) {
}
