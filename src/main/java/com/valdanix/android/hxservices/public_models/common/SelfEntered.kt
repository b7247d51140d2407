/*
 * Holds mutable medication, condition and allergy lists, each starting empty, open to subclassing.
 */
package com.valdanix.android.hxservices.public_models.common

open class SelfEntered {
    var medications: MutableList<Medication> = mutableListOf()
    var conditions: MutableList<Condition> = mutableListOf()
    var allergies: MutableList<AllergyIntolerance> = mutableListOf()
}
