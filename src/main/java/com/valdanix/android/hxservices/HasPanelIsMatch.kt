/*
 * Predicate that is true when an Observation's subType exactly equals the given PanelType's enum
 * name, case-sensitively. A null subType never matches.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation
import com.valdanix.android.hxservices.public_models.common.PanelType

internal class HasPanelIsMatch(private val type: PanelType): (Observation) -> Boolean {
    override fun invoke(observation: Observation): Boolean =
        observation.subType == type.name
}
