/*
 * Extends IbbBaseAnnotation with a mutable inUse flag, and passes type to the base constructor
 * with the other arguments; type is "in_use" unless given.
 */
package com.valdanix.ibb.models

open class IbbInUseAnnotation(id: String,
                              deduplicationKey: String,
                              inError: Boolean,
                              flag: Boolean,
                              var inUse: Boolean,
                              type: String = "in_use"): IbbBaseAnnotation(id, deduplicationKey, inError, flag, type)
