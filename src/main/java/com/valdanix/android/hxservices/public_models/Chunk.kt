/*
 * Open base class pairing a chunk number with a chunk type string.
 */
package com.valdanix.android.hxservices.public_models

open class Chunk(var chunk_number: Int, var chunk_type: String)
