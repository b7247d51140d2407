/*
 * Data class for one outpatient visit whose equals and hashCode replace the generated ones so that
 * only identity fields count. A visit with an id matches only by id. A visit with no id matches by
 * code, coding system, source and start date, plus more fields chosen by which dates it has.
 * Provider, organization, diagnoses, services and name never affect equality.
 */
package com.valdanix.android.hxservices.public_models.common

data class HxOutpatientVisit(
    var startDate: String? = null,
    var endDate: String? = null,
    var name: String? = null,
    var code: String,
    var codingSystem: String,
    var provider: Provider? = null,
    var source: String,
    var organization: Organization? = null,
    var principalDiagnosis: PrincipalDiagnosis? = null,
    var admittingDiagnosis: AdmittingDiagnosis? = null,
    var services: List<OutpatientVisitService>? = null,
    var id: String? = null,
    var private: Boolean = false,
    var inError: Boolean = false,

){

    override fun equals(other: Any?): Boolean {
        // 1. Check if they are the exact same object
        if (this === other) return true

        // 2. Check if the other object is the correct type
        if (other == null || javaClass != other.javaClass) return false

        // 3. Cast and compare the fields
        val that = other as HxOutpatientVisit

        // Content comparison is used only when both ids are null; if just one is null, the else
        // branch compares null with a value and returns false.
        if(this.id == null && that.id == null){
            // The branch is chosen by this visit's dates alone, so the other visit's end date is
            // never checked to decide which fields count.
            if( this.startDate != null && this.endDate != null){
                return (this.code == that.code &&
                        this.codingSystem == that.codingSystem &&
                        this.source == that.source &&
                        this.startDate == that.startDate &&
                        this.private == that.private &&
                        this.inError == that.inError &&
                        this.endDate == that.endDate
                        )
            }else if(this.startDate != null){
                // The end date is ignored here, so two visits that differ only in end date still
                // match.
                return (this.code == that.code &&
                        this.codingSystem == that.codingSystem &&
                        this.source == that.source &&
                        this.startDate == that.startDate &&
                        this.private == that.private &&
                        this.inError == that.inError
                        )
            }else{
                // With no start date, the private and inError flags are not compared, and the
                // other visit must also have a null start date.
                return (this.code == that.code &&
                        this.codingSystem == that.codingSystem &&
                        this.source == that.source &&
                        this.startDate == that.startDate
                        )
            }
        }else {
            return this.id == that.id
        }
    }

    /**
     * Hash follows equals: the id alone when set, otherwise the sum of the code, coding system and
     * source hashes, plus the start date hash when present, so equal visits without an id hash
     * alike.
     */
    override fun hashCode(): Int {
        return if(this.id == null) {
            if( this.startDate != null){
                (this.code.hashCode() + this.codingSystem.hashCode() + this.source.hashCode() + this.startDate.hashCode())
            }else {
                (this.code.hashCode() + this.codingSystem.hashCode() + this.source.hashCode())
            }
        }else {
            this.id.hashCode()
        }
    }
}
