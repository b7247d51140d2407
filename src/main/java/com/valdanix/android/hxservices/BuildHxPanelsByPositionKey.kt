/*
 * Key selector that maps an Observation to its integer position, for ordering by position.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

internal object BuildHxPanelsByPositionKey: (Observation) -> Int {
    override fun invoke(observation: Observation): Int =
        observation.position
}
