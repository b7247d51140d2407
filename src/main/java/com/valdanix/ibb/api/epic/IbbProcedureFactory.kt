/*
 * Turns a shared Procedure health object into an HxProcedure, or null when the procedure lacks a
 * code or code system. create reads fields straight off the cast object and passes them
 * positionally into the HxProcedure constructor. formatProviderName is a standalone
 * name-formatting helper that create does not call.
 */
package com.valdanix.ibb.api.epic

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.ibb.api.models.HxProcedure

class IbbProcedureFactory {
    private val TAG = IbbProcedureFactory::class.java.simpleName
    fun create(healthObject: HealthObject, careService: CareService) : HxProcedure? {
        val fhirProcedure = healthObject as Procedure
        val id = fhirProcedure.id
        val name = fhirProcedure.text
        val servicedDate = fhirProcedure.date
        val status = fhirProcedure.status
        var code = fhirProcedure.coding.code
        if (code == null)
            code = null
        var codeSystem = fhirProcedure.coding.system
        if (codeSystem == null)
            codeSystem = null
        // Both checks must pass before construction, so a procedure that has text but no code is
        // dropped rather than returned half-filled.
        if (code == null) return null
        if (codeSystem == null) return null


        // Arguments are positional. The kind is fixed to procedure, both booleans are false, one
        // slot is null, and the provider object is passed through unformatted.
        return HxProcedure(id, name, servicedDate, "procedure", status, false, false, code, codeSystem, fhirProcedure.sourceId, null, fhirProcedure.provider)
    }

    /**
     * A lone last name is returned bare; a missing first name otherwise yields null.
     */
    fun formatProviderName(
        firstName: String?,
        lastName: String?,
        credentials: String?
    ): String? {
        val name = StringBuffer()
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName))
            return lastName
        if (firstName == null || firstName.isEmpty()) return null
        name.append(firstName)
        if (lastName != null && !lastName.isEmpty()) name.append(" $lastName")
        if (credentials != null && !credentials.isEmpty()) name.append(", $credentials")
        return name.toString()
    }
}
