/*
 * Holds two JSON arrays: a page link and its entries.
 */
package com.valdanix.android.hxservices

import org.json.JSONArray

data class LinkEntries(
  var pageLink: JSONArray,
  var entries: JSONArray
)
