/*
 * Annotation adding a side-effects flag; the error, privacy and use flags pass straight to
 * BaseAnnotation.
 */
package com.valdanix.android.hxservices.public_models.common

class SideEffectsAnnotation(
    id: String,
    in_error: Boolean,
    is_private: Boolean,
    in_use: Boolean,
    var has_side_effects: Boolean
): BaseAnnotation(
    id = id,
    in_error = in_error,
    is_private  = is_private,
    in_use  = in_use
)
