/*
 * Builds an AllergyIntolerance health object from a raw allergy resource plus a server object that
 * carries its decoded form, type and coding. create first gathers every field into nullable
 * locals. It reads status, criticality, resourceType, recordedDate and reactions from the raw
 * resource, and text, shortText, deduplicationKey and the Medline lookup from the decoded object.
 * It then checks the required fields one at a time and returns null at the first missing one,
 * logging the reason when the API is verbose. Source id and provider come from the Epic API's care
 * service and EMR provider lookup.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log
import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.trimDateStr
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.AllergyIntolerance
import com.valdanix.android.hxservices.public_models.common.DatePeriod
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.MedlineLookup
import com.valdanix.android.hxservices.public_models.common.Reaction
import com.valdanix.android.hxservices.public_models.common.Text
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the Api used for verbose checks and the Epic care service and provider lookups. No
 * per-call state is held, so one factory can serve many create calls.
 */
class AllergyFactory(api: Api) {

        var api = api
        private val TAG = "AllergyFactory"

        /**
         * Returns null rather than throwing when a required field is absent. org.json getters
         * still throw JSONException when serverObject lacks decodedObject, when a present key
         * holds the wrong type, or when a medlineLookup lacks type or url. The required fields are
         * id, text, shortText, coding, type, recordedDate, status, deduplicationKey, resourceType
         * and a non-null provider. Criticality, reactions and lookup are optional.
         */
        fun create(obj: JSONObject, serverObject: JSONObject): HealthObject? {
                this.api?.let {
                        if (api.isVerbose()) Log.d("verbose", " building allergy " +
                                "create(obj: JSONObject,serverObject:JSONObject)")
                        if (api.isVerbose()) Log.d(TAG, "building allergy")
                }
                var id: String? = null
                if (obj.has("id")) {
                        id = obj.getString("id")
                }
                // Unlike the other reads, this one has no has() guard, so a server object without
                // decodedObject makes create throw instead of returning null.
                var decodedJSON: JSONObject = serverObject.getJSONObject("decodedObject")
                var status: String? = null
                var criticality: String? =  null
                var resourceType: String? = null
                var onset: String? = null
                var period: DatePeriod? = null
                if (obj.has("status")) {
                        status = obj.getString("status")
                }
                if (obj.has("criticality")) {
                        criticality = obj.getString("criticality")
                }

                if (obj.has("resourceType")) {
                        resourceType = obj.getString("resourceType")
                }
                // recordedDate is the only date source. After trimDateStr its value becomes onset
                // and both ends of the period, so start equals end. Without recordedDate, period
                // stays null and the later check rejects the record.
                if (obj.has("recordedDate")) {
                        onset = obj.getString("recordedDate")!!
                        onset = onset.trimDateStr()
                        this.api?.let {
                                if (api.isVerbose()) Log.d("verbose", "found recordedDate")
                                if (api.isVerbose()) Log.d(TAG, "found recordedDate")
                        }

                        period = DatePeriod()
                        period.start = onset
                        period.end = onset

                }
                var type: String? = null
                // type and coding are read from serverObject, not from the raw resource.
                if (serverObject.has("type")) {
                        type = serverObject.getString("type")
                }
                var sourceId: String = ""

                // the source id falls back to "Unknown" when no care service is set
                var careService: CareService? = api.getEpicApi().getCareService()
                if(careService==null) {
                        sourceId = "Unknown"
                } else {
                        sourceId = careService!!.id
                }


                // text, shortText and deduplicationKey come from the decoded object, and each is
                // required by the checks further down.
                var text: String? = null
                if (decodedJSON.has("text")) text = decodedJSON.getString("text")
                var shortText: String? = null
                if (decodedJSON.has("shortText")) shortText = decodedJSON.getString("shortText")
                var deduplicationKey: String? = null
                if (decodedJSON.has("deduplicationKey")) deduplicationKey = decodedJSON.getString("deduplicationKey")

                var code: Coding? = null
                // Missing code, system or display parts are passed as null. The coding still
                // passes the later null check as long as the coding object exists, so {"code":"X"}
                // yields Coding(null, "X", null).
                if (serverObject.has("coding")) {
                        var codeJSON: JSONObject = serverObject.getJSONObject("coding")!!

                        var code2: String? = null
                        var system: String? = null
                        var display: String? = null
                        if (codeJSON.has("code")) {
                                code2 = codeJSON.getString("code")
                        }
                        if (codeJSON.has("system")) {
                                system = codeJSON.getString("system")
                        }
                        if (codeJSON.has("display")) {
                                display = codeJSON.getString("display")
                        }
                        code = Coding(system, code2, display)
                }
                // The provider is looked up before validation, so this call runs even for records
                // rejected later. A null result rejects the record at the final check.
                var provider = api.getEpicApi().getEmrProvider(obj, sourceId)
                /*
                 "reaction": [
                  {
                   "onset": "2015-06-01T00:00:00-07:00",
                   "certainty": "likely",
                   "manifestation": [
                    {
                     "text": "Anaphylactic reaction"
                    }
                   ],
                   "note": {
                    "text": "Patient states they had an anaphylactic reaction when they ate peanuts and throat swelled shut."
                   }
                  }
                 ],
                 */
                var reaction: MutableList<Reaction>? = null
                // Reactions are collected in input order. reaction stays null, not empty, when no
                // entry qualifies.
                if (obj.has("reaction")) {
                        if (api.isVerbose()) Log.d("verbose", "found reaction")
                        if (api.isVerbose()) Log.d(TAG, "found reaction")
                        var reactionArray: JSONArray = obj.getJSONArray("reaction")
                        var reactionJSON: JSONObject
                        for (i in 0 until reactionArray.length()) {
                                reactionJSON = reactionArray.getJSONObject(i)
                                var certainty: String? = null
                                var onset: String? = null
                                var manifestation: MutableList<Text>? = null
                                var note: Text? = null
                                if (reactionJSON.has("certainty")) certainty = reactionJSON.getString("certainty")
                                // This onset shadows the allergy-level onset inside the loop, so a
                                // reaction date never changes the period built from recordedDate.
                                if (reactionJSON.has("onset")) onset = reactionJSON.getString("onset").trimDateStr()
                                var noteJSON: JSONObject? = null
                                if (reactionJSON.has("note")) {
                                        noteJSON = reactionJSON.getJSONObject("note")
                                }
                                // A note without text leaves note null; the reaction is still kept
                                // if it has manifestation text.
                                if (noteJSON != null) {
                                        if (noteJSON.has("text")) {
                                                note = Text()
                                                note.text = noteJSON.getString("text")
                                        }
                                }
                                // For the sample in the block above, the single manifestation
                                // gives one Text. The result is Reaction("likely", the trimmed
                                // onset, [Anaphylactic reaction], the peanut note).
                                if (reactionJSON.has("manifestation")) {
                                        var manifestationArray: JSONArray = reactionJSON.getJSONArray("manifestation")
                                        for (j in 0 until manifestationArray.length()) {
                                                var manifestationJSON: JSONObject = manifestationArray.getJSONObject(j)
                                                // Entries are skipped one by one, so
                                                // [{"coding":{}},{"text":"Hives"}] yields just
                                                // Hives.
                                                if (!manifestationJSON.has("text")) continue
                                                var text: Text = Text()
                                                text.text = manifestationJSON.getString("text")
                                                if (manifestation == null) {
                                                        manifestation = mutableListOf<Text>()
                                                }
                                                manifestation.add(text)
                                        }
                                }
                                // reactions without any manifestation text are skipped
                                if (manifestation != null) {
                                        if (reaction == null) reaction = mutableListOf<Reaction>()
                                        reaction.add(Reaction(certainty, onset, manifestation, note))
                                }

                        }
                }

                var lookup: MedlineLookup? = null
                // Both type and url are read without has() checks, so a lookup missing either one
                // throws.
                if (decodedJSON.has("medlineLookup")) {
                        var lookupJSON: JSONObject = decodedJSON.getJSONObject("medlineLookup")
                        lookup = MedlineLookup(
                                lookupJSON.getString("type"),

                                lookupJSON.getString("url")
                        )
                }





                this.api?.let {
                        if (it.isVerbose()) Log.d("verbose", "creating allergyIntolerance from" + obj)
                        if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj


                        )
                }
                // The checks run in a fixed order and stop at the first missing field, so only
                // that field is named in the log. A record missing both text and status reports
                // only text.
                if (id == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG + " id is null" )
                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }
                        return null
                }


                if (text == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG + " text is null")
                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }
                        return null
                }
                if (shortText == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG +" shortText is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                Log.d("verbose", "checking coding")
                if (code == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG +" the coding is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                if (type == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG +" type is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                // period is set only when recordedDate was present, so this check is what makes
                // recordedDate required.
                if (period == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG +" period is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                if (status == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG + " status is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                // deduplicationKey is required; it lets copies of the same allergy be matched.
                if (deduplicationKey == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG + " deduplicationKey is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }
                if (resourceType == null) {
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", TAG +" resourceType is null")

                                if (it.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                        }

                        return null
                }


                this.api?.let {
                        if (api.isVerbose()) Log.d("verbose", TAG + " id=" + id + ", resourceType=" + resourceType + ", status=" + status + ",recordedDate=" + onset + ", code=" + code + " type=" + type + " sourceId=" + sourceId + " text="+text +" shortText="+shortText )
                        if (api.isVerbose()) Log.d(TAG, "creating allergy from" + obj)
                }
                // This is the first check on the provider lookup. A null provider rejects the
                // record even when every JSON field was present, and this log is written
                // regardless of the verbose setting.
                if (provider == null || onset == null) {
                        Log.d("verbose", TAG + " error creating AllergyIntolerance instance\n one of id,resourceType,recordedDate,coding\ntype,sourceid, text,shortText,deduplicationKey was null")
                        Log.d(TAG, "error creating AllergyIntolerance instance\n one of id,resourceType,recordedDate,coding\ntype,sourceid, text,shortText,deduplicationKey was null")
                       return null


                } else {
                        // The arguments are positional and must follow AllergyIntolerance's
                        // constructor order. The seventh is passed as null, and reaction,
                        // criticality and lookup may also be null here.
                        val healthObject =  AllergyIntolerance(id, sourceId, resourceType, onset, status,
                                provider,
                                null, code, deduplicationKey,type, text, shortText, reaction, criticality,lookup)
                        this.api?.let {
                                if (it.isVerbose()) Log.d("verbose", "created allergy")
                                if (it.isVerbose()) Log.d(TAG, "created allergy")
                        }

                        return healthObject
                }


        }
}
