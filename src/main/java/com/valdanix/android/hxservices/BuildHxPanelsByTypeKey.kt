/*
 * Key selector that maps an Observation to its nullable type string, for grouping by type.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

internal object BuildHxPanelsByTypeKey : (Observation) -> String? {
    override fun invoke(observation: Observation): String? =
        observation.type
}
