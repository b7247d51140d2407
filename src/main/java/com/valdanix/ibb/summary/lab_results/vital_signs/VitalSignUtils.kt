/*
 * Picks blood-pressure readings out of short lists by LOINC code, with "8480-6" always placed in
 * the first slot and "8462-4" in the second. Only the first two entries are ever examined, so
 * callers must put the pair at the head of the list.
 */
package com.valdanix.ibb.summary.lab_results.vital_signs

import com.valdanix.android.hxservices.labs.Value
import com.valdanix.android.hxservices.labs.ValueQuantity

class VitalSignUtils {

    /**
     * Returns the "8480-6" entry first and the "8462-4" entry second, whatever the input order.
     * For example, [8462-4 A, 8480-6 B] gives (B, A). A duplicated code keeps only values[0], so
     * [8480-6 A, 8480-6 B] gives (A, null). Empty lists, lists longer than two and unknown codes
     * all give (null, null).
     */
    fun getOrderedBpValues(values : List<ValueQuantity>) : Pair<ValueQuantity?, ValueQuantity?> {
        var secondLoinc : String? = null
        var firstLoinc : String? = null

        if ( values.size == 1 ) {
            firstLoinc = values[0].loinc
        }

        if ( values.size > 1 ) {
            firstLoinc = values[0].loinc
            secondLoinc = values[1].loinc
        }

        if ( values.size == 2 ) {
            if ( firstLoinc == "8480-6" ) {
                if ( secondLoinc == "8462-4" ) {
                    return Pair(values[0], values[1])
                } else if ( secondLoinc == "8480-6" ) {
                    return Pair(values[0], null)
                }
            } else if ( firstLoinc == "8462-4" ) {
                if ( secondLoinc == "8480-6" ) {
                    return Pair(values[1], values[0])
                } else if ( secondLoinc == "8462-4" ) {
                    return Pair(null, values[0])
                }
            }
        } else if ( values.size == 1 ) {
            if ( firstLoinc == "8480-6" ) {
                return Pair(values[0], null)
            } else if ( firstLoinc == "8462-4" ) {
                return Pair(null, values[0])
            }
        }
        return Pair(null, null)

    }

    /**
     * True only when the first two entries hold both codes, in either order. Unlike
     * getOrderedBpValues, entries after the second are ignored rather than causing a false result.
     */
    fun hasBpValues( values : List<Value> ) : Boolean {

        return if ( values.size < 2 ) {
            false
        } else if ( values[0].loincCode == "8480-6" && values[1].loincCode == "8462-4" ) {
            true
        } else values[1].loincCode == "8480-6" && values[0].loincCode == "8462-4"

    }

}
