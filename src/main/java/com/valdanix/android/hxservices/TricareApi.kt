package com.valdanix.android.hxservices

import android.content.Intent

class TricareApi(var api: Api) {
    private val TAG = "TricareApi"

    /** Intents whose data uri contains this string are handled here */
    var redirectUri = ""

    /**
     * Matches when redirectUri occurs anywhere in the data URI string. An intent without data
     * never matches.
     */
    fun isMyIntent(intent: Intent): Boolean {
        val uri = intent.data ?: return false;
        return  uri.toString().indexOf(redirectUri, 0) != -1
    }

}
