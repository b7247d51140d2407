/*
 * Writes a fixed UTF-8 string, chosen by comparing literals, into a shared 392-byte buffer and
 * returns the whole buffer decoded.
 */
package com.valdanix.ibb.billing

class BuildKey {

    companion object {

        /**
         * Shared across calls; each copy overwrites only the leading bytes and leaves the rest as
         * they were.
         */
        val key = ByteArray(392)

        fun getKey_2(): String? {
            if ("prod" == "prod") {
                "PROD_LICENSE_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8).copyInto(key)

                // Decodes all 392 bytes, so the bytes after the copied text are part of the
                // returned string.
                return String(key, Charsets.UTF_8)
            } else if ("prod" == "dev") {
                "DEV_LICENSE_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8).copyInto(key)

                return String(key, Charsets.UTF_8)
            }
            return null
        }
    }
}
