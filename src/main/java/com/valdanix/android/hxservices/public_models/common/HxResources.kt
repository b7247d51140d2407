/*
 * Collects each kind of health record in its own mutable list, along with a providers holder and a
 * lab data object. Every collection starts empty, so callers can append without null checks.
 * Deduplicated medications and conditions live in lists separate from the raw ones.
 */
package com.valdanix.android.hxservices.public_models.common

import com.valdanix.android.hxservices.labs.HxLabData
import com.valdanix.ibb.api.models.HxProcedure

open class HxResources {
    var providers = HxProviders()
    var medications: MutableList<HxMedication> = mutableListOf()
    var conditions: MutableList<HxCondition> = mutableListOf()
    var immunizations: MutableList<HxImmunization> = mutableListOf()
    var allergies: MutableList<AllergyIntolerance> = mutableListOf()
    var erVisits: MutableList<HxErVisit> = mutableListOf()
    var diagnosticTests: MutableList<HxDiagnosticTest> = mutableListOf()
    var imagingStudies: MutableList<HxImagingStudy> = mutableListOf()
    var hospitalAndRehab: MutableList<HxHospitalRehab> = mutableListOf()
    var outpatientVisits: MutableList<HxOutpatientVisit> = mutableListOf()
    var deduplicatedMedications: MutableList<HxDeduplicatedMedication> = mutableListOf()
    var deduplicatedConditions: MutableList<HxDeduplicatedCondition> = mutableListOf()
    var procedures: MutableList<HxProcedure> = mutableListOf()
    /**
     * Lab data is built from five empty mutable lists passed by position, so their roles follow
     * the HxLabData constructor's parameter order.
     */
    var labData = HxLabData(mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf(), mutableListOf())
}
