/*
 * Declares the callbacks a caller implements to follow progress, each keyed by an int emrKey. The
 * companion holds the key values plus the int codes passed as messageType.
 */
package com.valdanix.android.hxservices.public_models.common

interface ProgressListener {

    // Progress messages
    fun progress(emrKey: Int, message: String?)

    fun downloadProgress(emrKey: Int, messageType: Int)

    fun parsingProgress(emrKey: Int, messageType: Int)

    fun transformProgress(emrKey: Int, messageType: Int)

    fun complete(emrKey: Int)

    /**
     * The keys and message ids are var, so any code can reassign them at runtime. The message
     * types are val and cannot be reassigned. The key values skip 5.
     */
    companion object {

        /* Keys */
        var keyHumana = 1
        var keyVa = 2
        var keyEpic = 3
        var keyTricare = 4
        var keyHealthPartners = 6
        var keyMedicare = 7
        var keyCareSource = 8
        var keyUnitedHealthcare = 9


        /* Common message ids */
        var ID_PARSING_RECORDS = 2
        var ID_TRANSFORMING_CODES = 3


        /* Message types */
        val messageTypeConditions = 1
        // Message types run from 1 to 11 with no gaps.
        val messageTypeMedications = 2
        val messageTypeAllergies = 3
        val messageTypeImmunizations = 4
        val messageTypeProcedures = 5
        val messageTypeEobs = 6
        val messageTypeLabs = 7
        val messageTypeParsing = 8
        val messageTypeDecoding = 9
        val messageTypeComplete = 10
        val messageTypePatient = 11

    }
}
