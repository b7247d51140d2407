/*
 * Declares one callback receiving an event's origin and trace strings.
 */
package com.valdanix.android.hxservices

interface EventTrackingCallback {
    fun onEvent(origin: String, trace: String)
}
