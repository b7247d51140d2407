/*
 * Mutable holder of optional descriptive fields; every property starts null and is set after
 * construction, and dates stay as unparsed strings.
 */
package com.valdanix.android.hxservices.public_models.common

open class OutpatientVisitService {
    var facility: Organization? = null
    var provider: Provider? = null
    var principalDiagnosis: PrincipalDiagnosis? = null
    var admittingDiagnosis: AdmittingDiagnosis? = null
    var startDate: String? = null
    var endDate: String? = null
    var label: String? = null
    var name: String? = null
    var itemSequence: Int? = null
    var code: String? = null
    var codingSystem: String? = null
}
