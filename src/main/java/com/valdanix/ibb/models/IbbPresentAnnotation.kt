/*
 * Extends IbbBaseAnnotation with a mutable present flag, and passes type to the base constructor
 * with the other arguments; type is "present" unless given.
 */
package com.valdanix.ibb.models

open class IbbPresentAnnotation(id: String,
                                deduplicationKey: String,
                                inError: Boolean,
                                flag: Boolean,
                                var present: Boolean,
                                type: String = "present")
    : IbbBaseAnnotation(id, deduplicationKey, inError, flag, type)
