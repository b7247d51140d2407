/*
 * Turns a shared Procedure health object into an HxProcedure, returning null when the code or code
 * system is absent. create reads the id, text, date, status, source id and provider off the cast
 * object and passes them positionally into the constructor. formatProviderName is a standalone
 * helper that create does not use.
 */
package com.valdanix.ibb.api.health_partners

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.ibb.api.models.HxProcedure

class IbbProcedureFactory  {
    private val TAG = IbbProcedureFactory::class.java.simpleName
    fun create(healthObject: HealthObject, careService: CareService) : HxProcedure? {
        val procedure = healthObject as Procedure
        val id = procedure.id
        val name = procedure.text
        val servicedDate = procedure.date
        val status = procedure.status
        var code = procedure.coding.code
        if (code == null)
            code = null
        var codeSystem = procedure.coding.system
        if (codeSystem == null)
            codeSystem = null
        // A procedure missing either part of its coding is dropped, so callers must handle a null
        // result.
        if (code == null) return null
        if (codeSystem == null) return null


        // The kind slot is fixed to procedure and both flags to false; the provider object passes
        // through as is.
        return HxProcedure(id, name, servicedDate, "procedure", status, false, false, code, codeSystem, procedure.sourceId, null, procedure.provider)
    }

    /**
     * Treats empty and null names alike; a lone last name comes back without credentials.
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
