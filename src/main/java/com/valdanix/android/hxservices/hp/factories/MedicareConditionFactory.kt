/*
 * Passes a Medicare condition resource to a MedicareConditionParser built from this factory's api
 * and utils, after optional verbose logging.
 */
package com.valdanix.android.hxservices.hp.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.medicare.parser.MedicareConditionParser
import com.valdanix.android.hxservices.medicare.parser.MedicareParserUtils
import org.json.JSONObject

class MedicareConditionFactory(val api: Api,
                               val utils : MedicareParserUtils) {

    companion object {
        var TAG : String = "MedicareConditionFactory"
    }

    fun handle(resource : JSONObject ) {
        if (api.isVerbose()) {
            Log.d("verbose",MedicareConditionFactory.TAG+ " MedicareConditionHandler()")
            Log.d(MedicareConditionFactory.TAG,"MedicareConditionHandler()")
        }

        // A fresh parser is made per call, with an empty string as the first parse argument;
        // whatever parse returns is discarded.
        var parser = MedicareConditionParser(api,utils)
        parser.parse("",resource )
    }

}
