/*
 * An in-use annotation that also records whether a side effect occurred and, optionally, its text.
 * It hands the other fields to IbbInUseAnnotation, with type defaulting to "side_effects".
 */
package com.valdanix.ibb.model

import com.valdanix.ibb.models.IbbInUseAnnotation

open class IbbSideEffectsAnnotation(
    id: String,
    deduplicationKey: String,
    inError: Boolean,
    privateFlag: Boolean,
    var hasSideEffect: Boolean,
    inUse: Boolean,
    var theSideEffect: String? = null,
    type: String = "side_effects"
) :
    IbbInUseAnnotation(id, deduplicationKey, inError, privateFlag, inUse, type)
