/*
 * Mutable holder that groups a list of observations under a title, type and position.
 */
package com.valdanix.android.hxservices.public_models.labs

import com.valdanix.android.hxservices.public_models.common.Observation

data class HxPanel (
    var title: String,
    var type: String,
    var position: Int,
    var observations: List<Observation>
)
