/*
 * Hands a Medicare condition resource to a new MedicareConditionParser, passing an empty string as
 * the first parse argument and returning nothing.
 */
package com.valdanix.android.hxservices.medicare.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.parser.MedicareConditionParser
import com.valdanix.android.hxservices.medicare.parser.MedicareParserUtils

import org.json.JSONObject

class MedicareConditionFactory(val api: Api, val utils: MedicareParserUtils) {

  companion object {

    var TAG = "MedicareConditionFactory"
  }

  /**
   * Each call builds its own parser from the shared api and utils.
   */
  fun handle(resource: JSONObject) {
    if (api.isVerbose) {
      Log.d("verbose", "$TAG MedicareConditionHandler()")
      Log.d(TAG, "MedicareConditionHandler()")
    }
    val parser = MedicareConditionParser(api, utils)
    parser.parse("", resource)
  }
}
