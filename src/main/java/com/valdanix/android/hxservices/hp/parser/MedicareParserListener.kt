/*
 * Callback contract for receiving text progress messages during parsing.
 */
package com.valdanix.android.hxservices.hp.parser

interface MedicareParserListener {
    fun onProgress(message: String)
}
