/*
 * Parses the bundle's raw data string as JSON and returns its "link" and "entry" arrays wrapped in
 * LinkEntries. When the Api is verbose, it logs its progress under two tags.
 */
package com.valdanix.android.hxservices

import android.util.Log

import com.valdanix.android.hxservices.private_models.HxBundleResponse

import org.json.JSONArray
import org.json.JSONObject

fun HxBundleResponse.parseLinkEntries(api: Api): LinkEntries {
    if (api.isVerbose) {
        Log.d("verbose", "HxBundleResponse HxBundleResponse.parseLinkEntries() on obj=$data")
        Log.d("HxBundleResponse", "HxBundleResponse.parseLinkEntries() on obj=$data")
    }



    // Throws ClassCastException if data isn't a String, and JSONException if the text isn't a JSON
    // object.
    val jsonObject = JSONObject(data as String)

    // A missing key leaves an empty array rather than null, so both return paths hand back two
    // arrays.
    var links = JSONArray()
    if (jsonObject.has("link")) {
        links = jsonObject.getJSONArray("link")
    }

    var entries = JSONArray()
    if (jsonObject.has("entry")) {
        entries = jsonObject.getJSONArray("entry")

        if (api.isVerbose) {
            Log.d("verbose", "HxBundleResponse parseLinkEntries() found entries size=${entries.length()}")
            Log.d("HxBundleResponse", " parseLinkEntries() found entries size=${entries.length()}")

        }
        return LinkEntries(links, entries)
    }

    if (api.isVerbose) {
        Log.d("verbose", "HxBundleResponse parseLinkEntries() no entries found! returing empty object")
        Log.d("HxBundleResponse", " parseLinkEntries() no entries found! returning empty object")

    }

    return LinkEntries(links, entries)

}
