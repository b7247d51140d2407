/*
 * Key selector that returns an Observation's date as a nullable Comparable sorting or grouping
 * key.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

internal object BuildHxPanelsDateKey: (Observation) -> Comparable<*>? {
    override fun invoke(observation: Observation): Comparable<*>? =
        observation.date
}
