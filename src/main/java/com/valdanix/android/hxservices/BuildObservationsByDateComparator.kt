/*
 * Orders Observations newest date first by comparing o2 against o1, so null dates sort last.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.common.Observation

internal class BuildObservationsByDateComparator<T> : Comparator<Observation> {
    override fun compare(o1: Observation, o2: Observation): Int =
        compareValues(o2.date, o1.date)
}
