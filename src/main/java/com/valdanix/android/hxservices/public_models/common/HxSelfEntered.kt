/*
 * Keeps medications, conditions, immunizations and allergies in four mutable lists, each starting
 * empty; allergies use HxAllergy.
 */
package com.valdanix.android.hxservices.public_models.common

open class HxSelfEntered {
    var medications : MutableList<HxMedication> = mutableListOf()
    var conditions : MutableList<HxCondition> = mutableListOf()
    var immunizations : MutableList<HxImmunization> = mutableListOf()
    var allergies : MutableList<HxAllergy> = mutableListOf()
}
