/*
 * Immutable Gson-mapped holder for the patient, scope and aud strings.
 */
package com.valdanix.ibb.api.models.careSource

import com.google.gson.annotations.Expose

data class Configuration (
    @Expose val patient: String,
    @Expose val scope: String,
    @Expose val aud: String
)
