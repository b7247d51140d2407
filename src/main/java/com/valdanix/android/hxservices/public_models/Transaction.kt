/*
 * Mutable transaction record with id, state, creation date and received chunks.
 */
package com.valdanix.android.hxservices.public_models

open class Transaction {
    var createdDate: String? = null
    var state: String? = null
    var txid: String? = null
    var chunksReceived = mutableListOf<Chunk>()
}
