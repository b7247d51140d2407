package com.valdanix.android.hxservices.public_models.common

/**
 * Fields every user annotation of a health object carries.
 */
open class BaseAnnotation(
    var id: String,
    var in_error: Boolean,
    var is_private: Boolean,
    var in_use: Boolean
)
