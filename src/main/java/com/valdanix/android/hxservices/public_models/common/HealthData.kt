/*
 * Open container for patients, health objects and NPIs, each marked @Expose for Gson exposure
 * filtering.
 */
package com.valdanix.android.hxservices.public_models.common

import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.public_models.Npi

open class HealthData {
    @Expose var patientList: MutableList<Patient>? = null
    @Expose var healthObjects: MutableList<HealthObject> = mutableListOf<HealthObject>()
    @Expose var npis: MutableList<Npi> = mutableListOf()
}
