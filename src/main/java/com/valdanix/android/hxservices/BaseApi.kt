/*
 * Holds a private CareService reference that getCareService hands to subclasses as stored,
 * possibly null.
 */
package com.valdanix.android.hxservices

import com.valdanix.android.hxservices.public_models.CareService

abstract class BaseApi {
    private var careService: CareService? = null

    protected fun getCareService(): CareService? {
        if (careService == null) {
            careService = null
        }

        return careService
    }
}
