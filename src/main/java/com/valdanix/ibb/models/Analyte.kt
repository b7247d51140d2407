/*
 * One measured analyte, holding two timestamps, a required value1 with optional second value and
 * units, range bounds and flags, source and LOINC identifiers, and a name. @Parcelize generates
 * the Parcelable code, and @Expose includes each field when Gson filters by that annotation.
 */
package com.valdanix.ibb.models

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.parcelize.Parcelize

@Parcelize
data class Analyte(
    @Expose val date: Long,
    @Expose val truncatedDate: Long,
    @Expose val value1: String,
    @Expose val value2: String?,
    @Expose val unit1: String?,
    @Expose val unit2: String?,
    @Expose val highRange: String?,
    @Expose val lowRange: String?,
    @Expose val hasRange: Boolean,
    @Expose val outOfRange: Boolean,
    @Expose val sourceId: String,
    @Expose val loincId: String?,
    @Expose val name: String,
    @Expose val loinc1: String?,
    @Expose val loinc2: String?
) : Parcelable{
}
