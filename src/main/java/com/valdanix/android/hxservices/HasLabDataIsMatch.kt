package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

/**
 * Matches every subType except an exact, case-sensitive "vital_signs": vital signs are not lab data.
 */
internal object HasLabDataIsMatch: (Observation) -> Boolean {
    override fun invoke(observation: Observation): Boolean =
        observation.subType != "vital_signs"
}
