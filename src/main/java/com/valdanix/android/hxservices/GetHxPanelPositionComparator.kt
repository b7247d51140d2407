/*
 * Orders Observations by ascending integer position, and equal positions compare as zero, keeping
 * ties stable.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

internal class GetHxPanelPositionComparator<T> : Comparator<Observation> {
    override fun compare(o1: Observation, o2: Observation): Int =
        compareValues(o1.position, o2.position)
}
