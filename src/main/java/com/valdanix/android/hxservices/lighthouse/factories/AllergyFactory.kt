/*
 * Turns one allergy resource JSON and its server wrapper into an AllergyIntolerance, or returns
 * null when required data is missing. The create method reads identity, status, criticality, dates
 * and reactions from obj. It reads type and coding from serverObject, and text, short text,
 * deduplication key and medline link from serverObject's decodedObject child. The shared Api
 * supplies the care-service id and the EMR provider. Every value is gathered first, and only after
 * that is each required field checked in turn, so a missing field yields null while a malformed
 * lookup still throws.
 */
package com.valdanix.android.hxservices.lighthouse.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Reaction
import com.valdanix.android.hxservices.public_models.common.Text
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Api handle, which supplies the verbose flag, the current care service and the EMR
 * provider lookup. create keeps no state between calls.
 */
class AllergyFactory(
  var api: Api
) {
  private val TAG = "AllergyFactory"


  fun create(
    obj: JSONObject,
    serverObject: JSONObject
  ): HealthObject? {
    if (api.isVerbose()) {
      Log.d("verbose", " building allergy create(obj: JSONObject,serverObject:JSONObject)")
      Log.d(TAG, "building allergy")
    }


    var id: String? = null
    // getJSONObject throws JSONException when serverObject has no decodedObject, so that key is a
    // precondition for every call, even before any field is checked.
    var decodedObject: JSONObject = serverObject.getJSONObject("decodedObject")
    var status: String? = null
    var recordedDate: String? = null
    var resourceType: String? = null
    var type: String? = null
    var sourceId: String? = null
    var text: String? = null
    var shortText: String? = null
    var deduplicationKey: String? = null
    var code: Coding? = null
    var emrProvider: Provider? = null
    var reactionsList: ArrayList<Reaction>? = null
    var medlineLookup: MedlineLookup? = null

    var period: DatePeriod? = null
    var criticality: String? = null

    if (obj.has("id")) {
      id = obj.getString("id")
    }

    if (obj.has("status")) {
      status = obj.getString("status")
    }
    if (obj.has("criticality")) {
      criticality = obj.getString("criticality")
    }

    if (obj.has("resourceType")) {
      resourceType = obj.getString("resourceType")
    }


    // The recorded date is trimmed with trimDateStr and used as both start and end, so the period
    // covers a single instant. A period exists only when recordedDate is present.
    if (obj.has("recordedDate")) {
      recordedDate = obj.getString("recordedDate").trimDateStr()
      period = DatePeriod()
      if (api.isVerbose()) {
        Log.d("verbose", "found recordedDate")
        Log.d(TAG, "found recordedDate")
      }

      period.start = recordedDate
      period.end = recordedDate

    }

    if (serverObject.has("type")) {
      type = serverObject.getString("type")
    }


    // When no care service is set, the literal "Unknown" becomes the source id, and that value is
    // what getEmrProvider receives.
    sourceId = "Unknown"
    if (api.vaApi.careService != null) {
      sourceId = api.vaApi.careService!!.id
    }

    if (decodedObject.has("text")) {
      text = decodedObject.getString("text")
    }

    if (decodedObject.has("shortText")) {
      shortText = decodedObject.getString("shortText")
    }


    if (decodedObject.has("deduplicationKey")) {
      deduplicationKey = decodedObject.getString("deduplicationKey")
    }

    // A Coding is built whenever the key exists, even if code, system and display are all absent.
    // The later null check on code therefore only tests that serverObject had a coding entry.
    if (serverObject.has("coding")) {
      val codeObj = serverObject.getJSONObject("coding")
        var codeA: String? = null
        var systemA: String? = null
        var displayA: String? = null
        if (codeObj.has("code")) {
          codeA = codeObj.getString("code")
        }
        if (codeObj.has("system")) {
          systemA = codeObj.getString("system")
        }
        if (codeObj.has("display")) {
          displayA = codeObj.getString("display")
        }

      code = Coding(systemA, codeA, displayA)

    }



    // The provider is looked up from the raw resource. A null result is not rejected here but
    // makes create return null near the end.
    emrProvider = api.epicApi.getEmrProvider(obj,sourceId)
    if (obj.has("reaction")) {
      if (api.isVerbose()) {
        Log.d("verbose", "found reaction")
        Log.d(TAG, "found reaction")
      }


      val reactionsArray = obj.getJSONArray("reaction")
      val numItems = reactionsArray.length()
      // Each reaction starts from fresh locals, so certainty, onset, note and manifestations never
      // carry over from the previous entry.
      for (i in 0 until numItems) {
        var certainty: String? = null
        var date: String? = null
        var note: Text? = null
        var manifestationTextObject: Text? = null
        var manifestationList: ArrayList<Text>? = null
        val reactionObj = reactionsArray.getJSONObject(i)

        if (reactionObj.has("certainty")) {
          certainty = reactionObj.getString("certainty")
        }
        if (reactionObj.has("onset")) {
          date = reactionObj.getString("onset").trimDateStr()
        }


        var textObject: JSONObject? = null
        if (reactionObj.has("note")) {
          textObject = reactionObj.getJSONObject("note")
        }

          // A note object without a text key leaves note null rather than creating an empty Text.
          if (textObject != null && textObject.has("text")) {
              note = Text()
              note.text = textObject.getString("text")
          }

        val manifestationObjects: JSONArray
        var manifestationString: String

        if (reactionObj.has("manifestation")) {
          manifestationList = null
          manifestationObjects = reactionObj.getJSONArray("manifestation")

          // Every manifestation's coding entries are flattened into one list, and only entries
          // with a display are kept. For example, [{coding:[{display:"Hives"},{code:"X"}]}] yields
          // a single Text holding "Hives".
          val iter = manifestationObjects.length() - 1
          if (iter >= 0) {
            for (j in 0..iter) {
              val manifestationObject = manifestationObjects.getJSONObject(j)

              if (manifestationObject.has("coding")) {
                val codingObjectsArray = manifestationObject.getJSONArray("coding")
                val l = codingObjectsArray.length()
                for (k in 0 until l) {

                  val codingObject = codingObjectsArray.getJSONObject(k)
                  if (codingObject.has("display")) {
                    manifestationString = codingObject.getString("display")
                    manifestationTextObject = Text()
                    manifestationTextObject.text = manifestationString
                    if (manifestationList == null) {
                      manifestationList = ArrayList()
                    }
                    manifestationList.add(manifestationTextObject!!)
                  }

                }
              }
            }
          }
        }

        // A reaction with no displayable manifestation is dropped entirely. If every reaction is
        // dropped, reactionsList stays null rather than empty.
        if (manifestationList != null) {
          if (reactionsList == null) {
            reactionsList = ArrayList()
          }
          reactionsList.add(Reaction(certainty, date, manifestationList!!, note))
        }

      }
    }

    // Both type and url are read with getString, so a medlineLookup object missing either key
    // throws JSONException instead of being skipped.
    if (decodedObject.has("medlineLookup")) {
      val medlineLookupObject = decodedObject.getJSONObject("medlineLookup")
        val typeV: String = medlineLookupObject.getString("type")
        val urlV: String = medlineLookupObject.getString("url")
      medlineLookup = MedlineLookup(typeV,urlV)


    }

    if (api.isVerbose()) {
      Log.d("verbose","creating allergyIntolerance from" + obj)
      Log.d(TAG, "creating allergy from" + obj)
    }

    // The required fields are checked one at a time in a fixed order. The first missing one ends
    // the call with null, and in verbose mode the log names that field.
    if (id == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG id is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }

    if (text == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG text is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }
    if (shortText == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG shortText is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }
    Log.d("verbose","checking coding")
    if (code == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG the coding is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }

    if (type == null) {
      if (api.isVerbose()) {
        Log.d("verbose", "$TAG type is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }

    // period is non-null exactly when recordedDate was present, so this check rejects the same
    // inputs as the recordedDate test further down.
    if (period == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG period is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }

    if (status == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG status is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }


    if (deduplicationKey == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG deduplicationKey is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }



    if (resourceType == null) {
      if (api.isVerbose()) {
        Log.d("verbose","$TAG resourceType is null")
        Log.d(TAG, "creating allergy from" + obj)
      }
      return null
    }


    if (api.isVerbose()) {
      Log.d("verbose","$TAG id=" + id + ", resourceType="
        +resourceType+", status="+status+",recordedDate="+
        recordedDate+", code="+code+" type="+type+" sourceId="+sourceId+" text="+text+" shortText="
        +shortText)

      Log.d(TAG, "creating allergy from" + obj)
    }


    // These last two conditions reach this point only after all the earlier fields passed. The log
    // text lists the general set of required fields rather than which one failed.
    if (emrProvider == null || recordedDate == null) {
      if (api.isVerbose()) {
      Log.d("verbose","$TAG error creating AllergyIntolerance instance\n one of id," +
        "resourceType," +
        "recordedDate," +
        "coding\n" +
        "type,sourceid, text,shortText,deduplicationKey was null in "+obj)
      Log.d(TAG, "error creating AllergyIntolerance instance\n one of id," +
        "resourceType," +
        "recordedDate," +
        "coding\n" +
        "type,sourceid, text,shortText,deduplicationKey was null in "+obj)
      }
      return null
    }


    // criticality, reactionsList and medlineLookup may still be null here, and the seventh
    // argument is always passed as null.
    val allergy = AllergyIntolerance(id, sourceId, resourceType, recordedDate,
      status, emrProvider,null, code, deduplicationKey, type, text, shortText,
      reactionsList, criticality, medlineLookup)

    if (api.isVerbose()) {
      Log.d("verbose","created allergy")

      Log.d(TAG, "created allergy")
    }
    return allergy
  }
}
