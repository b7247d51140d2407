/*
 * Describes a panel by type, with an optional title and LOINC templates.
 */
package com.valdanix.android.hxservices.private_models

data class PanelTemplate(
    var type:String,
    var title:String? = null,
    var loincCodes:List<LoincTemplate>? = null
){
    /**
     * Equality and hashing use type alone, so two panels with the same type but different titles
     * or codes count as equal in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        return type == (other as PanelTemplate).type
    }

    override fun hashCode(): Int {
        return type.hashCode()
    }


}
