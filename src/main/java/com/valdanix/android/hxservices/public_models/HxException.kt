/*
 * Holds a numeric status code next to the message, so callers can branch on the kind of failure
 * instead of parsing text; trace is an optional extra string that stays null unless set after
 * construction.
 */
package com.valdanix.android.hxservices.public_models

class HxException(var statusCode: Int, message: String?) : Exception(message) {

    var trace: String? = null

    /**
     * Every named code is negative and distinct, from -1 to -16.
     */
    companion object {
        const val APP_ID_NULL = -1
        const val UNKNOWN = -2
        const val API_KEY_NULL = -3
        const val DEVICE_NOT_CREATED = -4
        const val MEDICARE_VERIFIER_FIELDS_NULL = -5
        const val MEDICARE_OAUTH_INTENT_NULL = -6
        const val MEDICARE_OAUTH_INTENT_DATA_NULL = -7
        const val UNSUPPORTED_CHUNK_TYPE = -8
        const val IO_EXCEPTION = -9
        const val CANCELLED = -10
        const val EXCEPTION = -11
        const val CARE_SERVICE_NOT_SET = -12
        const val CLIENT_INFO_NOT_SET = -13
        const val FAILED_TO_PARSE = -14
        const val INVALID_INPUT = -15
        const val NO_DATA = -16
    }
}
