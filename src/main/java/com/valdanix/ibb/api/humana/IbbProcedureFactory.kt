/*
 * Converts a procedure health object into an HxProcedure, or returns null when it lacks a code or
 * a coding system. It passes id, text, date, status, code, system, source id and provider straight
 * into the constructor. The result has no hash or Humana-specific fields. formatProviderName uses
 * the same name rules as in the other factories.
 */
package com.valdanix.ibb.api.humana

import android.text.TextUtils
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.Procedure
import com.valdanix.ibb.api.models.HxProcedure

class IbbProcedureFactory {

    private val TAG = "IbbProcedureFactory"

    fun create(healthObject: HealthObject, careService: CareService): HxProcedure? {
        // Throws ClassCastException if the health object is not a Procedure.
        val hxProcedure = healthObject as Procedure

        // The id may be null and is passed through without a check.
        val id: String? = hxProcedure.id
        val name = hxProcedure.text
        val date = hxProcedure.date
        val status = hxProcedure.status

        var code: String? = null
        var system: String? = null

        if (hxProcedure.coding.code != null) {
            code = hxProcedure.coding.code
        }

        if (hxProcedure.coding.system != null) {
            system = hxProcedure.coding.system
        }

        // Callers must handle null, since a procedure with no code is skipped entirely rather than
        // built without one.
        if (code == null) {
            return null
        }
        // The same applies when the coding system is missing, even with a code present.
        if (system == null) {
            return null
        }

        // The type is fixed to "procedure", and the provider is passed as is, without going
        // through formatProviderName.
        return HxProcedure(
            id,
            name,
            date,
            "procedure",
            status,
            false,
            false,
            code,
            system,
            hxProcedure.sourceId,
            null,
            hxProcedure.provider
        )
    }

    /**
     * Example: ("Ann", "Lee", "MD") gives "Ann Lee, MD"; (null, "Lee", null) gives "Lee"; (null,
     * null, "MD") gives null.
     */
    fun formatProviderName(firstName: String?, lastName: String?, credentials: String?): String? {
        val sb = StringBuffer()
        // only a last name: return it as is
        if (!TextUtils.isEmpty(lastName) && TextUtils.isEmpty(firstName)) {
            return lastName
        }
        if ((firstName != null) && (firstName.isNotEmpty() == true)) {
            sb.append(firstName)
            if ((lastName != null) && (lastName.isNotEmpty() == true)) {
                sb.append(" $lastName")
            }
            if ((credentials != null) && (credentials.isNotEmpty() == true)) {
                sb.append(", $credentials")
            }
            return sb.toString()
        }
        return null
    }
}
