/*
 * Receives progress updates as text messages through one callback.
 */
package com.valdanix.android.hxservices.medicare.parser

interface MedicareParserListener  {
    fun onProgress(message: String)
}
