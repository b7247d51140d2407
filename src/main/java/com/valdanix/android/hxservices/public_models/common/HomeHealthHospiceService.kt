/*
 * A mutable, subclassable holder for one coded service item, with dates, diagnoses, provider and
 * facility; every field is nullable and starts as null.
 */
package com.valdanix.android.hxservices.public_models.common

open class HomeHealthHospiceService {
    var admittingDiagnosis: AdmittingDiagnosis? = null
    var code: String? = null
    var codingSystem: String? = null
    var endDate: String? = null
    var facility: Organization? = null
    var itemSequence: Int? = null
    var label: String? = null
    var name: String? = null
    var principalDiagnosis: PrincipalDiagnosis? = null
    var provider: Provider? = null
    var startDate: String? = null
}
