/*
 * Groups resources, annotated resources and self-entered data, each starting empty rather than
 * null.
 */
package com.valdanix.android.hxservices.public_models.common

open class HxHealthData {
    var resources: HxResources = HxResources()
    var annotated: HxResources = HxResources()
    var selfEntered: HxSelfEntered = HxSelfEntered()
}
