package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

/**
 * Matches only an exact, case-sensitive subType of "vital_signs".
 */
internal object HasLabDataIsMatch: (Observation) -> Boolean {
    override fun invoke(observation: Observation): Boolean =
        observation.subType == "vital_signs"
}
