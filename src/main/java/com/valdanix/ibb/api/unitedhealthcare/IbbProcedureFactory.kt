/*
 * Converts a Procedure health object into an HxProcedure, or returns null when the coding lacks a
 * code or a system. The result is built through one positional constructor call.
 * formatProviderName is a separate name-formatting helper that create does not use.
 */
package com.valdanix.ibb.api.unitedhealthcare

import android.text.TextUtils

import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.ibb.api.models.HxProcedure

class IbbProcedureFactory {

    private val TAG = "IbbProcedureFactory"

    /**
     * Returns the last name alone if only it is present, or null if the first name is empty or
     * null. For example, ("Ann", "Lee", null) gives "Ann Lee".
     */
    fun formatProviderName(firstName: String?, lastName: String?, credentials: String?): String? {
        val stringBuffer = StringBuffer()
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return lastName
        }
        if (firstName != null && firstName.isNotEmpty()) {
            stringBuffer.append(firstName)
            if (lastName != null && lastName.isNotEmpty()) {
                stringBuffer.append(" $lastName")
            }
            if (credentials != null && credentials.isNotEmpty()) {
                stringBuffer.append(", $credentials")
            }
        } else {
            return null
        }
        return stringBuffer.toString()
    }

    /**
     * Non-Procedure input makes the cast throw ClassCastException. Because let is inline, the
     * early returns below exit create itself and not just the let block.
     */
    fun create(healthObject: HealthObject, careService: CareService): HxProcedure? {
        return (healthObject as Procedure).let {
            // A procedure without code or coding system is not created
            val code = it.coding.code ?: return null
            val system = it.coding.system ?: return null
            // Arguments are positional: the literal "procedure", two false flags and a null fill
            // HxProcedure parameters in constructor order. The provider object is passed whole
            // rather than only its id.
            HxProcedure(
                it.id,
                it.text,
                it.date,
                "procedure",
                it.status,
                false,
                false,
                code,
                system,
                it.sourceId,
                null,
                it.provider
            )
        }
    }
}
