/*
 * Annotation subclass that passes privateFlag as private and defaults type to "common".
 */
package com.valdanix.ibb.models

class IbbCommonAnnotation(
        id: String,
        deduplicationKey: String,
        inError: Boolean,
        privateFlag: Boolean,
        type: String="common"
) : IbbBaseAnnotation(id, deduplicationKey, inError, privateFlag, type)
