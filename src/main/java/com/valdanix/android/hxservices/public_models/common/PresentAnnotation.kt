/*
 * Adds a presence flag, true by default, to the base annotation's id and state flags.
 */
package com.valdanix.android.hxservices.public_models.common

class PresentAnnotation(
        id: String,
        in_error: Boolean,
        is_private: Boolean,
        in_use: Boolean,
        var is_present: Boolean = true)
    : BaseAnnotation(id, in_error, is_private, in_use)
