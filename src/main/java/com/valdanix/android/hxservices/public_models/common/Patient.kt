/*
 * Holds a patient's id, birth date and names, each marked @Expose for Gson.
 */
package com.valdanix.android.hxservices.public_models.common

import com.google.gson.annotations.Expose

data class Patient(
    @Expose
    var id: String,
    @Expose
    var birthDate: String? = null,
    @Expose
    var names: List<Name>? = null)
