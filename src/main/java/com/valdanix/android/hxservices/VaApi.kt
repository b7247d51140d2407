/*
 * Fetches a patient's health records from the service given by careService, using the token held
 * in a VaAuth. It then either turns them into the api's HealthData or uploads them as numbered
 * transaction chunks. createOauthIntentBuilder builds the OAuth authorization request that yields
 * the token, and isMyIntent recognizes the redirect that comes back. createHealthData and
 * createObservations run resource fetchers that fill a shared id map and api state, look up codes
 * with findCodingsOnValdanixServer or a mock, and build health objects from them. The processData
 * methods open a transaction, upload each result page as a chunk and close it with the final
 * count, mapping timeouts, cancellation and other failures to HxException codes.
 */
package com.valdanix.android.hxservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.lighthouse.parser.FhirR2OutputParser
import com.valdanix.android.hxservices.lighthouse.parser.HealthObjectBuilder
import com.valdanix.android.hxservices.lighthouse.rest.AllergyIntoleranceRest
import com.valdanix.android.hxservices.lighthouse.rest.BaseVaRest
import com.valdanix.android.hxservices.lighthouse.rest.ConditionRest
import com.valdanix.android.hxservices.lighthouse.rest.ImmunizationRest
import com.valdanix.android.hxservices.lighthouse.rest.MedicationOrderRest
import com.valdanix.android.hxservices.lighthouse.rest.MedicationStatementRest
import com.valdanix.android.hxservices.lighthouse.rest.ObservationRest
import com.valdanix.android.hxservices.lighthouse.rest.PatientRest
import com.valdanix.android.hxservices.lighthouse.rest.ProcedureRest
import com.valdanix.android.hxservices.lighthouse.rest.ReferencesRest
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.lighthouse.VaAuth

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.text.ParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-instance settings live here: the mock strings, the mobile redirect and a cancel flag. The
 * fetched data itself accumulates in the shared api object, where dataManager, internalDataManager
 * and healthData are filled by one step and read by the next, so the steps inside each create
 * method must keep their order. careService and clientInfo are used here but not declared in this
 * class, and most methods need both set before they run.
 */
class VaApi(api: Api) : BaseVaRest(api) {
    /**
     * Becomes true only in MyReceiver.onReceive, and no code in this class sets it back to false,
     * so after one hxcancel broadcast it stays true for the life of the instance.
     */
    private var cancel: Boolean = false
    /**
     * When non-null, createHealthData takes its mock path. The string must parse to an object
     * holding a request object, which carries an entry array, and a response object. On that path
     * the careService and clientInfo checks are skipped.
     */
    private var mockJson: String? = null
    /**
     * When non-null, its parsed JSON replaces the findCodingsOnValdanixServer result in
     * createObservations and in the network path of createHealthData. It is ignored on
     * createHealthData's mock path, where the codes come from mockJson's response. A string that
     * is not a JSON object makes the JSONObject constructor throw, which those methods report as
     * HxException UNKNOWN.
     */
    private var mockCodesJson: String? = null
    private var mockObservationBundles: String? = null

    /**
     * Being an inner class, each receiver writes the cancel flag of the VaApi instance that
     * created it. It only receives broadcasts after the caller registers it with a Context; this
     * class never registers it itself.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "on MyReceiver Get intent")
            // An intent without an action is ignored. Only the exact, case-sensitive action string
            // hxcancel sets the flag, and every other action is logged and dropped.
            if (intent.action != null) {
                if (intent.action == "hxcancel") {
                    Log.d(TAG, "onReceive hxcancel")
                    cancel = true
                }
            }
        }
    }

    private val TAG: String = "VaApi"

    /**
     * Built on the same api object. postProcessMedicationOrderMedicationStatements uses its
     * compareSimpleDates to match an order's dateWritten against a statement's effectiveDateTime.
     * The field is public and mutable, so a caller can replace it.
     */
    var utils: FhirR2Utils = FhirR2Utils(api)
    private var oauthState: String = ""
    private var scope: String = ""
    private var MAX_LOG_LENGTH = 4000
    /**
     * Filled only by setLighthouseRedirectorMobileUri. isMyIntent tests it first, before
     * clientInfo.redirectUri, when deciding whether a data URI is a redirect for this API.
     */
    private var redirectUriMobile = ""

    /**
     * Resolves the source of a parsed resource in three steps: the object's own
     * CommonConstants.sourceId field wins, then the id of the current careService, then
     * CommonConstants.unknown. For example, an object without that key, read while careService is
     * set, gets careService.id; the same object read with no care service gets the unknown
     * constant.
     */
    @Throws(JSONException::class)
    fun getSourceId(obj: JSONObject): String {
        return if (obj.has(CommonConstants.sourceId)) {
            obj.getString(CommonConstants.sourceId)
        } else if (careService != null) {
            careService!!.id
        } else {
            CommonConstants.unknown
        }
    }

    /**
     * Builds the OAuth authorization-code request URI: the care service's auth endpoint with
     * client_id, redirect_uri, response_type=code, state and scope appended. The caller opens this
     * URI and later recognizes the redirect with isMyIntent. state is passed through unchanged so
     * it can be compared with the value that returns on the redirect.
     */
    fun createOauthIntentBuilder(state: String, scope: String): Uri {
        // clientInfo is checked before careService, so when both are missing the caller gets
        // CLIENT_INFO_NOT_SET. Neither check sits inside a try, so the HxException reaches the
        // caller directly, with no remapping.
        if (clientInfo == null) {
            throw HxException(
                HxException.CLIENT_INFO_NOT_SET,
                "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
            )
        }
        val redirectUri: String = clientInfo?.redirectUri ?: ""
        val clientId: String = clientInfo?.clientId ?: ""
        Log.d(TAG, "createOauthIntentBuilder()")
        var authUrl = ""
        // The endpoint comes only from careService.auth. Without a care service there is nothing
        // to build on, so the method throws CARE_SERVICE_NOT_SET rather than returning a partial
        // URI.
        if (careService != null) {
            Log.d(TAG, "care service set")
            authUrl = careService!!.auth
        } else {
            Log.d(TAG, "createOauthIntentBuilder() getCareService() not set it was null")
            throw HxException(
                HxException.CARE_SERVICE_NOT_SET,
                "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response"
            )
        }
        // Uri.Builder.appendQueryParameter percent-encodes each value, so a scope made of several
        // space-separated words is encoded rather than breaking the query. The parameters are
        // added after any query the auth URL already carries.
        val builder = Uri.parse(authUrl)
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", state)
            .appendQueryParameter("scope", scope)
        val intentUri = builder.build()
        if (api.isVerbose) {
            Log.d(TAG, "intentUri=$intentUri")
            Log.d(TAG, "redirect uri=$redirectUri")
        }
        return intentUri
    }

    /**
     * Builds HealthData from the Patient plus five resource types fetched with get(), walking each
     * returned result. Every result that is not a scope failure and yields entries is parsed by a
     * fresh FhirR2Parser into the shared map and api state. Then medication references are
     * resolved, codes are looked up on the server and applied, statements are merged with their
     * orders, and buildHealthData fills api.healthData, which is returned. The steps after the
     * fetch loops depend on running in this order.
     */
    @Deprecated(message = "converting to new way of working by getting codes first")
    @Throws(HxException::class)
    fun createHealthDataOld(auth: VaAuth): HealthData {
        // One try maps every failure of the build. Socket and java.util.concurrent timeouts become
        // HTTP_CLIENT_TIMEOUT (408), and CancellationException becomes CANCELLED. An HxException
        // passes through with its own code because its catch comes before the general one.
        // Anything else, including a NullPointerException from a !! below, becomes UNKNOWN with
        // the original message.
        try {
            Log.d(TAG, "createHealthData")
            val map = mutableMapOf<String, JSONObject>()

            // careService is checked first here, unlike in createOauthIntentBuilder, so with both
            // settings missing this method reports CARE_SERVICE_NOT_SET. Both checks run before
            // any request is sent.
            if (careService == null) {
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }
            Log.d(TAG, "getting conditions")

            // The same vars map goes to getPatient and to every get() call below, so each request
            // carries the same patient and _count values.
            val vars = HashMap<String, String>()
            // auth.patient must be non-null. Otherwise !! throws a NullPointerException before any
            // request is sent, and the general catch reports it as UNKNOWN.
            vars.put("patient", auth.patient!!)

            vars.put("_count", clientInfo?._count.toString())
            // getPatient runs before the resource loops, and any value it returns is discarded
            // here.
            getPatient("Patient", auth, vars)
            // get() returns a collection that is walked in order. Each element carries a
            // statusCode and can produce its parsed entries through parseLinkEntries.
            val result = get("Condition", auth, vars)
            for (fr2 in result) {
                // A result with statusCode -23 is logged as a scope failure and skipped. A refused
                // resource type therefore drops only that result and the build continues.
                if (fr2.statusCode == -23) {
                    if (api.isVerbose) {
                        Log.d(TAG, " skipping condition due to failure of scope")
                        Log.d(TAG, TAG + " skipping condition due to failure of scope")
                    }
                } else {
                    // parseLinkEntries can return null, as the check below shows. A null adds
                    // nothing to the map, and the loop moves on to the next result.
                    val entries =
                        fr2.parseLinkEntries(
                            api
                        )
                    if (entries != null) {

                        if (api.isVerbose) {
                            Log.d("verbose", "Condition entries.size=" + entries.entries.length())
                            Log.d(TAG, "Condition entries.size=" + entries.entries.length())
                        }
                        // Every resource type parses into the same map, and results accumulate in
                        // api state that later drives findCodingsOnValdanixServer().
                        FhirR2Parser(
                            ProgressListener.keyVa,
                            api
                        ).parseEntriesIntoCommonHealthCareObjects(
                            entries,
                            map
                        )

                    }
                }
            }
            // AllergyIntolerance, Procedure, MedicationStatement and MedicationOrder repeat the
            // Condition pattern. Each uses a new FhirR2Parser keyed with ProgressListener.keyVa
            // that writes into the same map.
            val result2 = get("AllergyIntolerance", auth, vars)
            for (fr2 in result2) {
                if (fr2.statusCode == -23) {
                    if (api.isVerbose) {
                        Log.d(TAG, " skipping allergy intolerance due to failure of scope")
                        Log.d(TAG, TAG + " skipping allergy intolerance due to failure of scope")
                    }
                } else {
                    val entries =
                        fr2.parseLinkEntries(api)
                    if (entries != null) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose",
                                "AllergyIntolerance entries.size=" + entries.entries.length()
                            )
                            Log.d(
                                TAG,
                                "AllergyIntolerance entries.size=" + entries.entries.length()
                            )
                        }

                        FhirR2Parser(
                            ProgressListener.keyVa,
                            api
                        ).parseEntriesIntoCommonHealthCareObjects(entries, map)

                    }
                }
            }
            val result3 = get("Procedure", auth, vars)
            for (fr2 in result3) {
                if (fr2.statusCode == -23) {
                    if (api.isVerbose) {
                        Log.d(TAG, " skipping procedure due to failure of scope")
                        Log.d(TAG, TAG + " skipping procedure due to failure of scope")
                    }
                } else {
                    val entries =
                        fr2.parseLinkEntries(api)
                    if (entries != null) {
                        if (api.isVerbose) {
                            Log.d("verbose", "Procedure entries.size=" + entries.entries.length())
                            Log.d(TAG, "Procedure entries.size=" + entries.entries.length())
                        }

                        FhirR2Parser(
                            ProgressListener.keyVa,
                            api
                        ).parseEntriesIntoCommonHealthCareObjects(entries, map)

                    }
                }
            }
            val result4 = get("MedicationStatement", auth, vars)
            for (fr2 in result4) {
                if (fr2.statusCode == -23) {
                    if (api.isVerbose) {
                        Log.d(TAG, " skipping medication statement due to failure of scope")
                        Log.d(TAG, TAG + " skipping medication statement due to failure of scope")
                    }
                } else {
                    val entries =
                        fr2.parseLinkEntries(api)
                    if (entries != null) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose",
                                "MedicationStatement entries.size=" + entries.entries.length()
                            )
                            Log.d(
                                TAG,
                                "MedicationStatement entries.size=" + entries.entries.length()
                            )
                        }
                        FhirR2Parser(
                            ProgressListener.keyVa,
                            api
                        ).parseEntriesIntoCommonHealthCareObjects(entries, map)
                    }
                }

            }
            // MedicationOrder has to be fetched and parsed before getMedicationOrderReferences
            // runs, because that method only finds orders already present in api.dataManager's
            // healthObjects.
            val result5 =
                get(
                    "MedicationOrder",
                    auth,
                    vars
                )
            if (api.isVerbose) {
                Log.d("verbose", "calling  parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
                Log.d(TAG, "calling parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
            }
            for (fr2 in result5) {
                if (fr2.statusCode == -23) {
                    if (api.isVerbose) {
                        Log.d(TAG, " skipping medication order due to failure of scope")
                        Log.d(TAG, TAG + " skipping medication order due to failure of scope")
                    }
                } else {
                    val entries =
                        fr2.parseLinkEntries(api)
                    if (entries != null) {
                        if (api.isVerbose) {
                            Log.d(
                                "verbose",
                                "MedicationOrder entries.size=" + entries.entries.length()
                            )
                            Log.d(
                                TAG,
                                "MedicationOrder entries.size=" + entries.entries.length()
                            )
                        }
                        FhirR2Parser(
                            ProgressListener.keyVa,
                            api
                        ).parseEntriesIntoCommonHealthCareObjects(entries, map)
                    }
                }
            }
            // getMedicationOrderReferences comes after all fetches and before
            // findCodingsOnValdanixServer. For each order whose reference request returns 200, it
            // stores a record carrying the medication's code in internalDataManager, so those
            // codes take part in the lookup.
            if (api.isVerbose) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")
            }
            //get references
            getMedicationOrderReferences(auth)
            if (api.isVerbose) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")
            }

            //bundles are now back from server.
            //and they contain lists of code(s).

            //Now get correct Valdanix dataset.
            val healthDataMap = api.internalDataManager
            if (api.isVerbose) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            // The lookup receives api.internalDataManager as a whole. It can return null; then the
            // code step is skipped, but post-processing and buildHealthData still run.
            val json = api.findCodingsOnValdanixServer(healthDataMap)
            if (api.isVerbose) {
                Log.d("verbose", "calling serverResponseCodes " + json.toString())
                Log.d(TAG, "calling serverResponseCodes " + json.toString())
            }
            if (json != null) {
                if (api.isVerbose) {
                    Log.d("verbose", "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                    Log.d(TAG, "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                }
                // A fresh FhirR2OutputParser is created for this step and another for
                // buildHealthData. Neither receives the local map, so both can only work from api
                // state.
                FhirR2OutputParser(api)
                    .applyUpdatedServerCodesToCommoneHealthCareObjects(json!!)
            }
            if (api.isVerbose) {
                Log.d("verbose", "calling postProcessMedicationOrderMedicationStatements()")
                Log.d(TAG, "calling postProcessMedicationOrderMedicationStatements()")
            }
            // Post-processing runs after the codes are applied and before buildHealthData. Any
            // reading of healthObjects by buildHealthData therefore sees statements already merged
            // and matched orders already removed.
            postProcessMedicationOrderMedicationStatements()
            if (api.isVerbose) {
                Log.d("verbose", "calling buildHealthData() for final output")
                Log.d(TAG, "calling buildHealthData() for final output")
            }
            FhirR2OutputParser(api).buildHealthData()

            return api.healthData
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ee: HxException) {
            throw ee
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Builds HealthData in one of two ways. With mockJson set, the request entries become the id
     * map and the response becomes the codes; none of the fetchers run, and careService and
     * clientInfo are not checked. Otherwise a fixed sequence of Rest fetchers fills the map and
     * api state, and the codes come from findCodingsOnValdanixServer or from mockCodesJson.
     * HealthObjectBuilder then turns codes and map into api.healthData, which is returned; without
     * codes that step is skipped.
     */
    @Throws(HxException::class)
    fun createHealthData(auth: VaAuth, progressListener: ProgressListener): HealthData {
        try {
            Log.d(TAG, "createHealthData")
            // In the mock path the map is keyed by resource id and holds each original resource
            // JSON. On both paths it is handed to HealthObjectBuilder at the end together with the
            // codes.
            val map = mutableMapOf<String, JSONObject>()
            // Stays null when neither path produces codes, and the null case skips
            // HealthObjectBuilder.
            var healthCodesJson: JSONObject? = null

            if (mockJson != null) {
                if (api.isVerbose) {
                    Log.d("verbose", "VaApi mock is set")
                    Log.d(TAG, TAG + " mock is set")
                }
                // Any JSON error while reading the mock is turned into INVALID_INPUT by the
                // catches below. This includes text that is not an object, a missing entry array
                // and an entry without a resource object.
                try {
                    val theJson = JSONObject(mockJson!!)
                    Log.d("verbose", "theJson=" + theJson)
                    // Each missing part gets its own message. Because these throws sit inside this
                    // try, the general catch below can rewrap them, but the code stays
                    // INVALID_INPUT either way.
                    if (!theJson.has("request")) {
                        if (api.isVerbose) {
                            Log.d("verbose", "no request object in your sample json")
                            Log.d(TAG, TAG + " no request object in your sample json")
                        }
                        throw HxException(
                            HxException.INVALID_INPUT,
                            "your mock data needs to have key value (request) object"
                        )
                    }
                    if (!theJson.has("response")) {
                        if (api.isVerbose) {
                            Log.d("verbose", "no response object in your sample json")
                            Log.d(TAG, TAG + " no response object in your sample json")
                        }
                        throw HxException(
                            HxException.INVALID_INPUT,
                            "your mock data needs to have a key value (response) object"
                        )
                    }
                    // theReq is the recorded request, and its entry array is the only part
                    // buildMapFromMock reads.
                    val theReq = theJson.getJSONObject("request")
                    if (api.isVerbose) {
                        Log.d("verbose", " building a mapping object from mock data")
                        Log.d(TAG, TAG + " building a mapping object from mock data")
                    }
                    buildMapFromMock(theReq, map)
                    // The response object is used as is, in place of a findCodingsOnValdanixServer
                    // result, and mockCodesJson is not consulted on this path.
                    healthCodesJson = theJson.getJSONObject("response")

                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " response from server " + healthCodesJson.toString())
                        Log.d(TAG, " reseponse from server " + healthCodesJson.toString())
                    }
                } catch (jex: JSONException) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " JSONException() the data in the mock json cannot be created properly")
                        Log.d(TAG, "JSONException() the data in the mock json cannot be created properly")
                    }

                    // Malformed mock text lands here, and the parser's message is appended so the
                    // caller sees why parsing failed.
                    throw HxException(
                        HxException.INVALID_INPUT,
                        "your mock data is invalid. I could not create a JSONObject from it: " + jex.message
                    )

                } catch (ex: Exception) {
                    if (api.isVerbose) {
                        Log.d("verbose", TAG + " Exception() loadin mock json cannot be created properly")
                        Log.d(TAG, "Exception() loading mock json cannot be created properly")
                    }

                    // Every other exception in the mock step is also reported as INVALID_INPUT, so
                    // a problem with the mock never surfaces as UNKNOWN.
                    throw HxException(
                        HxException.INVALID_INPUT,
                        "your mock data, something went wrong " + ex.message
                    )
                }

            } else {
                // careService is checked before clientInfo, and both are needed only on this
                // network path.
                if (careService == null) {
                    throw HxException(
                        HxException.CARE_SERVICE_NOT_SET,
                        "Please call " + VaApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                    )
                }
                if (clientInfo == null) {
                    throw HxException(
                        HxException.CLIENT_INFO_NOT_SET,
                        "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                    )
                }

                // Each fetcher gets the same api, clientInfo, auth and map, and they run one after
                // another. An exception from any of them stops the sequence and is mapped by the
                // outer catches, so one failing resource type loses the whole build.
                PatientRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                ConditionRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                AllergyIntoleranceRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                ImmunizationRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                ProcedureRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                MedicationStatementRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                MedicationOrderRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
                // Observation is fetched twice with the category arguments laboratory and
                // vital-signs. Each call uses a separate ObservationRest instance that writes into
                // the same map.
                ObservationRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects("laboratory")
                ObservationRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects("vital-signs")
                // ReferencesRest runs only after every resource fetcher has finished, so it starts
                // from the complete map.
                ReferencesRest(api, clientInfo, auth, map).getAllReferences()

                //done getting data now send to server for gathering codes

                //Now get correct Valdanix dataset.
                val healthDataMap = api.internalDataManager
                if (api.isVerbose) {
                    Log.d("verbose", "calling findCodingsOnValdanixServer()")
                    Log.d(TAG, "calling findCodingsOnValdanixServer()")
                }
                // A set mockCodesJson replaces only the code lookup; the fetchers above have
                // already run against the network.
                if (mockCodesJson == null) {
                    healthCodesJson = api.findCodingsOnValdanixServer(healthDataMap)
                } else {
                    healthCodesJson = JSONObject(mockCodesJson!!)
                }

            }

            // With codes present, HealthObjectBuilder combines api.getLabTemplate(), the codes and
            // the map. Without codes the method still returns api.healthData, just without a
            // builder pass.
            if (healthCodesJson != null) {

                if (api.isVerbose) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, TAG + " parseToHealthObjects()")
                }

                HealthObjectBuilder(api).parseToHealthObjects(
                    api.getLabTemplate(),
                    healthCodesJson!!,
                    map
                )
            } else {
                if (api.isVerbose) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, TAG + " server codes NOT Found!")
                }
            }

            return api.healthData
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ee: HxException) {
            throw ee
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Works like the network path of createHealthData but fetches only the Patient and the
     * laboratory and vital-signs Observation categories. oldCodeStyle, true by default, selects
     * findCodingsOnValdanixServerOldCodeStyleWrapper for the code lookup; false selects
     * findCodingsOnValdanixServer. There is no mock path for the resources, only mockCodesJson for
     * the codes.
     */
    @Throws(HxException::class)
    fun createObservations(auth: VaAuth, progressListener: ProgressListener, oldCodeStyle: Boolean = true): HealthData {
        try {
            Log.d(TAG, "createObservations")
            val map = mutableMapOf<String, JSONObject>()
            var healthCodesJson: JSONObject? = null

            // The order is careService then clientInfo, as in createHealthData. These checks sit
            // inside the try, and the HxException catch passes them on unchanged.
            if (careService == null) {
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }

            // The Patient comes first, then both Observation categories in this order, all writing
            // into the same map.
            PatientRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects()
            ObservationRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects("laboratory")
            ObservationRest(api, clientInfo, auth, map).getEntriesAndParseIntoCommonHealthCareObjects("vital-signs")


            val healthDataMap = api.internalDataManager
            if (api.isVerbose) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            // A non-null mockCodesJson overrides both code styles, so oldCodeStyle has no effect
            // while it is set.
            if (mockCodesJson == null) {
                if(oldCodeStyle){
                    healthCodesJson = api.findCodingsOnValdanixServerOldCodeStyleWrapper(healthDataMap)
                }else{
                    healthCodesJson = api.findCodingsOnValdanixServer(healthDataMap)
                }
            } else {
                healthCodesJson = JSONObject(mockCodesJson!!)
            }

            if (healthCodesJson != null) {
                if (api.isVerbose) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, TAG + " parseToHealthObjects()")
                }

                // The same builder step as in createHealthData. When the lookup returns null, the
                // returned healthData has had no builder pass.
                HealthObjectBuilder(api).parseToHealthObjects(
                    api.getLabTemplate(),
                    healthCodesJson!!,
                    map
                )
            } else {
                if (api.isVerbose) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, TAG + " server codes NOT Found!")
                }
            }

            return api.healthData
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ee: HxException) {
            throw ee
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Enables createHealthData's mock path from the next call on. The string is not parsed here,
     * so invalid JSON only shows up as INVALID_INPUT when createHealthData runs.
     */
    fun setMock(mockJson: String) {
        this.mockJson = mockJson
    }

    fun setMockObservations(mockObservationBundles: String) {
        this.mockObservationBundles = mockObservationBundles
    }

    /**
     * Stored unparsed. A malformed string makes the JSONObject constructor in createHealthData or
     * createObservations throw, and that ends as UNKNOWN. The value stays in effect for every
     * later call on this instance.
     */
    fun setMockCodesResponse(mockCodesJson: String) {
        this.mockCodesJson = mockCodesJson
    }
    /**
     * Turns the mock request's entry array into the id map. Each entry's resource is stored under
     * its id, and the entry's sibling providers array, when present, is copied into the resource
     * under the key providers. For example, an entry with resource id a1 and a providers array
     * yields map a1 holding that resource with a providers field added.
     */
    private fun buildMapFromMock(theReq: JSONObject, originalMap: MutableMap<String, JSONObject>) {
        if (api.isVerbose) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, TAG + " buildMapFromMock()")
        }

        // getJSONArray and the getJSONObject calls below throw JSONException when entry, an
        // element or its resource is missing or of the wrong type. createHealthData reports that
        // as INVALID_INPUT.
        val list = theReq.getJSONArray("entry")
        val l = list.length()
        for (i in 0 until l) {
            val objRoot = list.getJSONObject(i)
            val jsonObject = objRoot.getJSONObject("resource")
            // Resources without an id are skipped without a message, because there is no key to
            // store them under.
            if (jsonObject.has("id")) {
                val id = jsonObject.getString("id")
                if (api.isVerbose) {
                    Log.d("verbose", "adding key id =" + id + " and original json resource to a Map (originalMap)")
                    Log.d(TAG, TAG + " adding key id =" + id + " and original json resource to a Map (originalMap)")
                }
                // A repeated id replaces the earlier resource, so the last entry with a given id
                // wins.
                originalMap.put(id, jsonObject)

                // providers is added after the resource is put in the map. The change still shows
                // in the map because the map holds the same JSONObject instance.
                if (objRoot.has("providers")) {
                    jsonObject.put("providers", objRoot.getJSONArray("providers"))
                }
            }
        }
    }

    /**
     * Merges each medication statement in api.dataManager's healthObjects with a matching
     * medication order. For every object whose resourceType is medicationstatement in any letter
     * case, it scans the same array for medicationorder objects with the same
     * medicationReference.reference and a dateWritten matching the statement's effectiveDateTime.
     * A match writes dosageInstruction, prescriber and status onto the statement and marks the
     * order. Marked orders are removed once, after both loops. Without a healthObjects array the
     * method does nothing.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(ParseException::class, JSONException::class)
    fun postProcessMedicationOrderMedicationStatements() {
        // Collects positions in healthObjects rather than objects. The positions stay valid during
        // the scans because nothing is removed until the end.
        val indexesOfObjectsToRemove = ArrayList<Int>()
        val dataObj = api.dataManager

        if (dataObj.has("healthObjects") == false) {
            return
        }

        val obs = dataObj.getJSONArray("healthObjects")
        // total is the last index, which is -1 for an empty array. The if, together with
        // while(true) and the i == total break, visits indices 0 through total once each and skips
        // the loop when the array is empty.
        val total = obs.length() - 1

        var i = 0
        if (i <= total) {

            while (true) {

                val jsonStatObj = obs.getJSONObject(i)
                if (jsonStatObj.has("resourceType")) {
                    val rType = jsonStatObj.getString("resourceType").lowercase(Locale.getDefault())
                    if (rType == "medicationstatement") {
                        // getString throws JSONException when a statement has no
                        // effectiveDateTime, which ends the whole method, so every
                        // medicationstatement is expected to carry that field.
                        val statBillingDate = jsonStatObj.getString("effectiveDateTime")

                        if (statBillingDate != null) {
                            // getJSONArray returns the array stored in dataObj, so newObs is the
                            // same array as obs. The inner scan walks every object again,
                            // statements included, but only medicationorder objects are
                            // considered.
                            val newObs = dataObj.getJSONArray("healthObjects")
                            val newTotal = newObs.length() - 1

                            var k = 0
                            if (k <= newTotal) {

                                while (true) {
                                    val mo = newObs.getJSONObject(k)
                                    if (mo.has("resourceType")) {
                                        if (mo.getString("resourceType").lowercase(Locale.getDefault()) == "medicationorder") {
                                            // getJSONObject throws when an order has no
                                            // dispenseRequest object, so each medicationorder the
                                            // scan reaches must have one. Orders without
                                            // dateWritten are passed over by the check below, but
                                            // only after this read.
                                            val dispReq =
                                                mo.getJSONObject("dispenseRequest")
                                            if (mo.has("dateWritten")) {
                                                val orderingDate =
                                                    mo.getString("dateWritten")
                                                // dspDate is the trimmed dateWritten, and
                                                // compareSimpleDates compares it with the statement
                                                // date exactly as stored.
                                                val dspDate = orderingDate.trimDateStr()
                                                // Only an order of the statement's medication
                                                // reference is merged into it.
                                                val sameMedication = mo.optJSONObject("medicationReference")?.optString("reference", null)
                                                    .let { it != null && it == jsonStatObj.optJSONObject("medicationReference")?.optString("reference", null) }
                                                if (dispReq != null) {
                                                    //set display text
                                                    val tmpObject = JSONObject()

                                                    // text is set only when the order's
                                                    // medicationReference has a display; otherwise
                                                    // tmpObject has no text key.
                                                    if (mo.has("medicationReference")) {
                                                        val medRef =
                                                            mo.getJSONObject("medicationReference")
                                                        if (medRef.has("display")) {
                                                            tmpObject.put(
                                                                "text",
                                                                medRef.getString(
                                                                    "display"
                                                                )
                                                            )
                                                        }
                                                    }
                                                    // Stays null when the order has no quantity value,
                                                    // and then appears as the word null in the timing
                                                    // text.
                                                    var quantityValue: String? = null
                                                    // daySuppliedValue stays 0.0 and supDurationUnit
                                                    // stays "0" when the supply duration has no value or
                                                    // unit, so the timing text still gets built, for
                                                    // example "30 for 0.0 0".
                                                    var daySuppliedValue = 0.0
                                                    if (mo.has("quantity")) {
                                                        val quantityObj = mo.getObject(
                                                            "quantity"
                                                        )
                                                        if (quantityObj != null) {
                                                            if (quantityObj.has("value")) {
                                                                quantityValue =
                                                                    quantityObj.getString(
                                                                        "value"
                                                                    )
                                                            }
                                                        }
                                                    }
                                                    // timing is written only when the order has
                                                    // expectedSupplyDuration and getObject returns it.
                                                    // Without it, tmpObject holds just text or nothing
                                                    // at all.
                                                    if (mo.has("expectedSupplyDuration")) {

                                                        val supDuration = mo.getObject(
                                                            "expectedSupplyDuration"
                                                        )

                                                        if (supDuration != null) {
                                                            if (supDuration!!.has("value") == true) {
                                                                daySuppliedValue =
                                                                    supDuration!!.getDouble(
                                                                        "value"
                                                                    )
                                                            }
                                                            var supDurationUnit = "0"

                                                            if (supDuration!!.has("unit") == true) {
                                                                supDurationUnit =
                                                                    supDuration!!.getString(
                                                                        "unit"
                                                                    )
                                                            }
                                                            var supDurationSystem: String?

                                                            if (supDuration!!.has("system") == true) {
                                                                supDurationSystem =
                                                                    supDuration!!.getString(
                                                                        "system"
                                                                    )
                                                            }
                                                            // Example: a quantity value of 90 and
                                                            // expectedSupplyDuration with value 30 and unit days
                                                            // give 90 for 30.0 days. The .0 appears because
                                                            // daySuppliedValue is a Double.
                                                            tmpObject.put(
                                                                "timing",
                                                                "$quantityValue" + " for " + daySuppliedValue + " " + supDurationUnit
                                                            )

                                                        }
                                                    }

                                                    // dosageInstruction becomes a one-element array
                                                    // holding tmpObject. Any earlier dosageInstruction
                                                    // on the statement is replaced, not extended.
                                                    val newArray = JSONArray()
                                                    newArray.put(tmpObject)
                                                    // dosageInstruction is set only from an order of
                                                    // the same medication whose dateWritten matches
                                                    // the statement's date.
                                                    if (utils.compareSimpleDates(dspDate, statBillingDate) && sameMedication) {
                                                        jsonStatObj.put(
                                                            "dosageInstruction",
                                                            newArray
                                                        )
                                                    }
                                                }
                                                // When the order is of the same medication and its
                                                // trimmed date matches the statement date, the
                                                // order's prescriber and status are copied onto the
                                                // statement and the order is marked for removal. The
                                                // break means at most one order is merged into each
                                                // statement.
                                                val r = utils.compareSimpleDates(dspDate, statBillingDate) && sameMedication
                                                if (r == true) {
                                                    jsonStatObj.putObject("prescriber", mo)
                                                    jsonStatObj.putObjectRenameTo(
                                                        "_prescriber",
                                                        "prescriber",
                                                        mo
                                                    )
                                                    jsonStatObj.remove("status")
                                                    jsonStatObj.putValue("status", mo)

                                                    indexesOfObjectsToRemove.add(k)
                                                    break
                                                }
                                            }
                                        }
                                    }
                                    if (k == newTotal) {
                                        break
                                    }
                                    k++
                                }
                            }
                        }
                    }
                }

                if (i == total) {
                    break
                }
                i++
            }
        }
        // All marked orders are removed in one removeAll call after both loops. The method returns
        // nothing and works only by changing healthObjects in place.
        if (indexesOfObjectsToRemove.size > 0) {
            obs.removeAll(indexesOfObjectsToRemove)
        }
    }

    /**
     * Resolves the medication each order points to. For every medicationorder in api.dataManager's
     * healthObjects, it requests the URL in medicationReference.reference through
     * api.vaApi.executeRawRequest with auth. On status 200 the response JSON is put onto the order
     * under code, and a record is stored in internalDataManager; any other status is only logged.
     * Orders are handled one at a time, so N orders cost N sequential requests.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(JSONException::class)
    fun getMedicationOrderReferences(auth: VaAuth) {

        val dataObj = api.dataManager
        if (dataObj.has("healthObjects") == false) {
            return
        }
        val obs = dataObj.getJSONArray("healthObjects")
        val total = obs.length() - 1

        var i = 0
        if (i <= total) {

            while (true) {

                val jsonStatObj = obs.getJSONObject(i)
                if (jsonStatObj.has("resourceType")) {
                    val rType = jsonStatObj.getString("resourceType").lowercase(Locale.getDefault())
                    if (rType == "medicationorder") {
                        // An order without medicationReference is skipped.
                        val medRef = jsonStatObj.optJSONObject("medicationReference")
                        if (medRef != null) {
                            if (medRef.has("reference")) {
                                // The reference string is passed to executeRawRequest exactly as
                                // stored; no base URL is added here.
                                val referenceUrl = medRef.getString("reference")
                                // No headers are added here, so the request carries only what
                                // executeRawRequest and auth supply.
                                val headers = HashMap<String, String>()

                                val sc = api.vaApi.executeRawRequest(auth, referenceUrl, headers)
                                if(sc.statusCode == 200){
                                    // sc.data must be a JSON object when the status is 200.
                                    // Otherwise the constructor throws JSONException out of the
                                    // method, and the orders after this one are not visited.
                                    val medJson = JSONObject(sc.data)
                                    jsonStatObj.putObject("code", medJson)
                                    // The fetched medication must have a code object. Otherwise
                                    // getJSONObject below throws, after the whole medJson has
                                    // already been put onto the order.
                                    val tmpData = JSONObject()
                                    val _id2 = jsonStatObj.getString("id")
                                    tmpData.put("id", _id2)
                                    tmpData.put("resourceType", jsonStatObj.getString("resourceType"))
                                    // The stored record holds only id, resourceType and code,
                                    // keyed by the order id. This is what
                                    // findCodingsOnValdanixServer() later receives through
                                    // internalDataManager.
                                    tmpData.put("code", medJson.getJSONObject("code"))
                                    // put keyed by the order id replaces any earlier record with
                                    // that id, so resolving the same order twice leaves a single
                                    // record.
                                    api.internalDataManager.put(_id2, tmpData)
                                }else{
                                    // A failed reference leaves the order without the fetched code
                                    // and without a record, and the loop continues with the next
                                    // object.
                                    Log.d(TAG,"Reference failed " + sc.statusCode + ", error=" + sc.error)
                                }
                            }
                        }

                    }
                }

                if (i == total) {
                    break
                }

                i++
            }
        }
    }

    /**
     * Runs a chunk upload transaction for the requested types only. It opens a transaction with
     * api.startTransaction, uploads every page of Observation or Procedure data as numbered
     * chunks, then calls api.endTransaction with the count and returns that count together with
     * the transaction. Chunk ids run on across types, so later types continue the numbering. Types
     * other than CT_VA_LH_OBSERVATION and CT_VA_LH_PROCEDURE throw UNSUPPORTED_CHUNK_TYPE.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(HxException::class)
    fun processData(auth: VaAuth, chunkTypes: List<HxServices.ChunkType>): Pair<ProcessDataResponse, Transaction> {
        try {
            // Each stage reports to api.eventTrackingCallback when one is set; with a null
            // callback, ?. skips these calls.
            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "processData()"
            )
            if (careService == null) {
                api.eventTrackingCallback?.onEvent(
                    "HxServices",
                    "care services is null returning"
                )
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (clientInfo == null) {
                api.eventTrackingCallback?.onEvent(
                    "HxServices",
                    "client info is null returning"
                )
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }

            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "emr type=" + careService?.emrType + ", system=" + api.buildSystem.name
            )

            // The transaction must exist before any chunk is sent, since every upload below needs
            // its txid.
            val transaction1 = api.startTransaction()
            Log.d(TAG, "transaction is good")


            // chunkCount is both the last chunk id used and the number of chunks uploaded, because
            // ids start at 1 and rise by one. Example: three Observation pages and then two
            // Procedure pages give ids 1 to 5 and a final count of 5.
            var chunkCount = 0
            for (ct in chunkTypes) {
                when (ct) {
                    // A type listed twice is fetched and uploaded twice, adding a new set of
                    // chunks each time.
                    HxServices.ChunkType.CT_VA_LH_OBSERVATION -> {
                        api.eventTrackingCallback?.onEvent(
                            "HxServices LH",
                            "getting Observations"
                        )
                        chunkCount = getAllObservations(chunkCount, transaction1, auth)

                        api.eventTrackingCallback?.onEvent(
                            "HxServices LH",
                            "Observation total bundle count=" + chunkCount
                        )
                    }

                    HxServices.ChunkType.CT_VA_LH_PROCEDURE -> {
                        api.eventTrackingCallback?.onEvent(
                            "HxServices LH",
                            "getting Procedures"
                        )
                        chunkCount = getAllProcedures(chunkCount, transaction1, auth)
                        api.eventTrackingCallback?.onEvent(
                            "HxServices LH",
                            "Procedures total bundle count=" + chunkCount
                        )
                    }

                    else -> {
                        // An unsupported type throws out of the loop after any chunks already
                        // uploaded, and endTransaction is not reached.
                        api.eventTrackingCallback?.onEvent(
                            "HxServices LH",
                            "Unsupported Chunk type=" + ct.name
                        )
                        throw HxException(HxException.UNSUPPORTED_CHUNK_TYPE, ct.name)
                    }
                }
            }

            Log.d(TAG, "end transaction is good")
            api.eventTrackingCallback?.onEvent(
                "HxServices LH",
                "Ending transaction"
            )
            // txid must be non-null; otherwise !! throws a NullPointerException, which is reported
            // as UNKNOWN.
            api.endTransaction(transaction1.txid!!, chunkCount)
            api.eventTrackingCallback?.onEvent(
                "HxServices LH",
                "Transaction complete count=" + chunkCount
            )
            return Pair(ProcessDataResponse(chunkCount), transaction1)
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ee: HxException) {
            throw ee
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * Requests the first AllergyIntolerance page. On a forbidden status it refreshes the token
     * once and repeats the request. With no refresh token it throws HTTP_FORBIDDEN. When reAuth
     * does not return 200, or returns no body, the first, forbidden result is returned unchanged
     * for the caller to handle. The resource getters below repeat this pattern.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllergies(theAuth: VaAuth): Pair<Int, String?> {
        try {
            var result2 = execute(theAuth, "AllergyIntolerance")

            if (isForbidden(result2.first)) {
                // Only refresh_token is checked; its presence is what allows the single retry.
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            // update is applied to the caller's VaAuth, so every later request
                            // made with this object in the same run uses whatever update stored.
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = execute(theAuth, "AllergyIntolerance")
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            // CancellationException is rethrown unwrapped here, and the public processData methods
            // convert it to CANCELLED.
            throw ce
        } catch (se: HxException) {
            Log.d(TAG, "getAllergies() HxException=" + se.statusCode)
            throw se
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * The same forbidden, refresh and retry sequence as getAllergies, for Immunization, with at
     * most one refresh and one retry per call.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getImmunizations(theAuth: VaAuth): Pair<Int, String?> {
        try {
            var result2 = execute(theAuth, "Immunization")

            if (isForbidden(result2.first)) {
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = execute(theAuth, "Immunization")
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw ce
        } catch (se: HxException) {
            Log.d(TAG, "getImmunizations() HxException=" + se.statusCode)
            throw se
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * The same sequence for Observation. Unlike the other getters, it also reports both kinds of
     * timeout to eventTrackingCallback before converting them to HTTP_CLIENT_TIMEOUT.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getObservations(theAuth: VaAuth): Pair<Int, String?> {
        try {
            var result2 = execute(theAuth, "Observation")

            if (isForbidden(result2.first)) {
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = execute(theAuth, "Observation")
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            api.eventTrackingCallback?.onEvent(
                "HxServices LH getObservations()",
                "SocketTimeoutException " + to.message
            )
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            api.eventTrackingCallback?.onEvent(
                "HxServices LH getObservations()",
                "TimeoutException " + ee.message
            )
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw ce
        } catch (se: HxException) {
            Log.d(TAG, "getObservations() HxException=" + se.statusCode)
            throw se
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * The same sequence for Procedure, with one difference: a CancellationException is converted
     * to HxException CANCELLED here instead of being rethrown as is.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getProcedures(theAuth: VaAuth): Pair<Int, String?> {
        try {
            Log.d(TAG, "procedures()")
            var result2 = execute(theAuth, "Procedure")

            if (isForbidden(result2.first)) {
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = execute(theAuth, "Procedure")
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (se: HxException) {
            Log.d(TAG, "getObservations() HxException=" + se.statusCode)
            throw se
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * Sends the first-page request for one resource type. The URL is careService.base followed
     * directly by the resource name, and patient, page=1 and _count go as variables to
     * get.execute. The access token travels in an Authorization Bearer header. The status and body
     * pair is returned unchanged, and refresh and error handling are left to the callers.
     */
    @Deprecated(message = "old transaction based method")
    fun execute(auth: VaAuth, url: String): Pair<Int, String?> {
        // With no careService the base stays empty, so the URL is only the resource name; nothing
        // here throws for a missing service.
        var _base = ""
        if (careService != null) {
            Log.d(TAG, "getCareService() base=" + careService!!.base)
            _base = careService!!.base
        }

        val pair: Pair<Int, String?>
        val headers = HashMap<String, String>()
        // charset is sent as a header entry of its own rather than inside Content-Type.
        headers.put("Content-Type", "application/json")
        headers.put("charset", "UTF-8")
        headers.put("Authorization","Bearer " + auth.access_token)

        // fullUrl is the base plus resource name, and the paging values travel in vars.
        // localUrl is built only for the tracking event and is not requested.
        val fullUrl = _base + url
        val vars = HashMap<String, String>()
        // auth.patient must be non-null; otherwise !! throws a NullPointerException, which the
        // calling getters report as UNKNOWN.
        vars.put("patient", auth.patient!!)
        vars.put("page", "1")

        vars.put("_count", clientInfo?._count.toString())

        val localUrl = _base + url + "&page=1&_count=" + clientInfo?._count
        api.eventTrackingCallback?.onEvent(
            "HxServices LH", "localUrl=" + localUrl
        )
        // get.execute performs the network call with the URL, variables and headers, and its pair
        // of status and body is returned as is.
        pair = get.execute(fullUrl, vars, headers)
        api.eventTrackingCallback?.onEvent(
            "HxServices LH", "result=" + pair.first
        )
        return pair
    }


    /**
     * The same forbidden, refresh and retry sequence for Condition; a CancellationException passes
     * through unwrapped.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getConditions(theAuth: VaAuth): Pair<Int, String?> {
        try {
            var result2 = execute(theAuth, "Condition")

            if (isForbidden(result2.first)) {
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = execute(theAuth, "Condition")
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw ce
        } catch (se: HxException) {
            Log.d(TAG, "getConditions() HxException=" + se.statusCode)
            throw se
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }

    /**
     * Fetches a later page from a next link that an earlier response carried, using the same
     * refresh and single-retry handling as the resource getters. getResultForLink performs the
     * request. Timeouts are also reported to eventTrackingCallback with their localized message.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getDataForLinkOld(theLink: String, theAuth: VaAuth): Pair<Int, String?> {
        try {
            var result2 = getResultForLink(theAuth, theLink)

            if (isForbidden(result2.first)) {
                if (theAuth.refresh_token != null) {
                    //must re-new the token
                    val result3 = reAuth(theAuth)
                    if (result3.first == 200) {
                        //ok good can continue
                        val second = result3.second
                        if (second != null) {
                            theAuth.update(second)

                            //updated theAuth so re run request
                            result2 = getResultForLink(theAuth, theLink)
                        }
                    }
                } else {
                    throw HxException(
                        HttpURLConnection.HTTP_FORBIDDEN,
                        "access token empty"
                    )
                }

            }
            return result2
        } catch (to: SocketTimeoutException) {
            api.eventTrackingCallback?.onEvent(
                "HxServices LH getDataForLinkOld SocketTimeoutException",
                to.localizedMessage
            )
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            api.eventTrackingCallback?.onEvent(
                "HxServices LH getDataForLinkOld TimeoutException",
                ee.localizedMessage
            )
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw ce
        } catch (he: HxException) {
            Log.d(TAG, "HxException=" + he.statusCode)
            throw he
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }



    /**
     * Uploads every page of Condition data as chunks of type CT_VA_LH_CONDITION and returns the
     * last chunk id used. When the first body has no entry array, an empty one, or is not valid
     * JSON, nothing is uploaded, no next link is followed and theChunkId comes back unchanged.
     * Example: theChunkId 4 with three pages uploads chunks 5, 6 and 7 and returns 7.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllConditions(
        theChunkId: Int,
        theTrans: Transaction,
        theAuth: VaAuth
    ): Int {

        val result = getConditions(theAuth)
        var chunkId = theChunkId
        // The first page passes with any status isOk accepts, but every later page must be exactly
        // 200. A failing status throws HxException with that status and the body as the message.
        if (isOk(result.first)) {
            if (result.second != null) {

                //safe net, if api has no results then skip
                try {
                    // The body is parsed only to test for entries; the upload sends the original
                    // string, not the parsed object.
                    val jsonRoot = JSONObject(result.second)
                    if (jsonRoot.has("entry") == false) {
                        return theChunkId

                    }
                    val theList = jsonRoot.getJSONArray("entry")

                    if (theList.length() == 0) {
                        return theChunkId
                    }


                } catch (ex: Exception) {
                    return theChunkId
                }

                // The id is raised before the upload, so chunks are numbered from theChunkId + 1
                // with no gaps.
                chunkId++
                api.uploadChunk(
                    theTrans.txid!!,
                    result.second!!,
                    chunkId,
                    HxServices.ChunkType.CT_VA_LH_CONDITION
                )

                var hasMore = false
                // When the first page has no next link, a single chunk is uploaded and the method
                // returns early.
                var nextLink = getNextLink(result)
                if (nextLink == null) {

                    return chunkId
                }
                // hasMore turns true once a page has no next link, which ends the loop. Later
                // pages are uploaded without the empty-entries test applied to the first page.
                while (hasMore == false) {
                    if (nextLink != null) {

                        val med2 = getDataForLinkOld(nextLink, theAuth)
                        if (med2.first == 200) {
                            if (med2.second != null) {
                                chunkId++
                                api.uploadChunk(
                                    theTrans.txid!!,
                                    med2.second!!,
                                    chunkId,
                                    HxServices.ChunkType.CT_VA_LH_CONDITION
                                )

                                nextLink = getNextLink(med2)
                                if (nextLink == null) {
                                    hasMore = true
                                }
                            } else {
                                throw HxException(med2.first, "getDataForLink() returned no json")
                            }
                        } else {
                            throw HxException(med2.first, med2.second)
                        }
                    } else {
                        hasMore = true
                    }
                }


            } else {
                throw HxException(result.first, "getAllConditions() did not return proper json")
            }

        } else {
            throw HxException(result.first, result.second)
        }
        return chunkId

    }


    /**
     * The same paging and chunking as getAllConditions, using getAllergies for the first page and
     * chunk type CT_VA_LH_ALLERGY. An empty or unparseable first page returns theChunkId
     * unchanged.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllAllergies(
        theChunkId: Int,
        theTrans: Transaction,
        theAuth: VaAuth
    ): Int {

        val result = getAllergies(theAuth)
        var chunkId = theChunkId
        if (isOk(result.first)) {
            if (result.second != null) {
                val jsonRoot: JSONObject
                //safe net, if api has no results then skip
                try {
                    jsonRoot = JSONObject(result.second)
                    if (jsonRoot.has("entry") == false) {
                        return theChunkId

                    }
                    val theList = jsonRoot.getJSONArray("entry")

                    if (theList.length() == 0) {
                        return theChunkId
                    }


                } catch (ex: Exception) {
                    return theChunkId
                }
                chunkId++
                api.uploadChunk(
                    theTrans.txid!!,
                    result.second!!,
                    chunkId,
                    HxServices.ChunkType.CT_VA_LH_ALLERGY
                )

                var hasMore = false
                var nextLink = getNextLink(result)
                if (nextLink == null) {
                    return chunkId
                }
                while (hasMore == false) {
                    if (nextLink != null) {

                        val med2 = getDataForLinkOld(nextLink, theAuth)
                        if (med2.first == 200) {
                            if (med2.second != null) {
                                chunkId++
                                api.uploadChunk(
                                    theTrans.txid!!,
                                    med2.second!!,
                                    chunkId,
                                    HxServices.ChunkType.CT_VA_LH_ALLERGY
                                )
                                nextLink = getNextLink(med2)
                                if (nextLink == null) {
                                    hasMore = true
                                }
                            } else {
                                throw HxException(
                                    med2.first,
                                    "getDataForLink() returned no json"
                                )
                            }
                        } else {
                            throw HxException(med2.first, med2.second)
                        }
                    } else {
                        hasMore = true
                    }
                }

            } else {
                throw HxException(result.first, "getAllAllergies() did not return proper json")
            }

        } else {
            throw HxException(result.first, result.second)
        }
        return chunkId

    }


    /**
     * The same paging and chunking for immunizations, with chunk type CT_VA_LH_IMM. Example:
     * theChunkId 2 and a single page with entries and no next link upload chunk 3 and return 3.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllImm(theChunkId: Int, theTrans: Transaction, theAuth: VaAuth): Int {

        val result = getImmunizations(theAuth)
        var chunkId = theChunkId
        if (isOk(result.first)) {
            if (result.second != null) {
                //safe net, if api has no results then skip
                try {
                    val jsonRoot = JSONObject(result.second)
                    if (jsonRoot.has("entry") == false) {
                        return theChunkId

                    }
                    val theList = jsonRoot.getJSONArray("entry")

                    if (theList.length() == 0) {
                        return theChunkId
                    }


                } catch (ex: Exception) {
                    return theChunkId
                }
                chunkId++
                api.uploadChunk(
                    theTrans.txid!!,
                    result.second!!,
                    chunkId,
                    HxServices.ChunkType.CT_VA_LH_IMM
                )

                var hasMore = false
                var nextLink = getNextLink(result)
                if (nextLink == null) {
                    return chunkId
                }
                while (hasMore == false) {
                    if (nextLink != null) {

                        val med2 = getDataForLinkOld(nextLink, theAuth)
                        if (med2.first == 200) {
                            if (med2.second != null) {
                                chunkId++
                                api.uploadChunk(
                                    theTrans.txid!!,
                                    med2.second!!,
                                    chunkId,
                                    HxServices.ChunkType.CT_VA_LH_IMM
                                )
                                nextLink = getNextLink(med2)
                                if (nextLink == null) {
                                    hasMore = true
                                }
                            } else {
                                throw HxException(
                                    med2.first,
                                    "getDataForLink() returned no json"
                                )
                            }
                        } else {
                            throw HxException(med2.first, med2.second)
                        }
                    } else {
                        hasMore = true
                    }
                }

            } else {
                throw HxException(result.first, "getAllImmunizations() did not return proper json")
            }

        } else {
            throw HxException(result.first, result.second)
        }
        return chunkId

    }

    /**
     * The same paging and chunking for observations, with chunk type CT_VA_LH_OBSERVATION and
     * tracking events around each upload and after the last page. An empty first page returns
     * before any of those events fire.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllObservations(theChunkId: Int, theTrans: Transaction, theAuth: VaAuth): Int {

        val result = getObservations(theAuth)
        var chunkId = theChunkId
        if (isOk(result.first)) {
            if (result.second != null) {
                //safe net, if api has no results then skip
                try {
                    val jsonRoot = JSONObject(result.second)
                    if (jsonRoot.has("entry") == false) {
                        return theChunkId

                    }
                    val theList = jsonRoot.getJSONArray("entry")

                    if (theList.length() == 0) {
                        return theChunkId
                    }


                } catch (ex: Exception) {
                    return theChunkId
                }
                Log.d(TAG, "uploading chunk")
                api.eventTrackingCallback?.onEvent(
                    "HxServices LH uploading forprocessing",
                    "HxServices.ChunkType.CT_VA_LH_OBSERVATION"
                )
                chunkId++
                api.uploadChunk(
                    theTrans.txid!!,
                    result.second!!,
                    chunkId,
                    HxServices.ChunkType.CT_VA_LH_OBSERVATION
                )
                api.eventTrackingCallback?.onEvent(
                    "HxServices LH after processing",
                    "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk"
                )
                var hasMore = false
                var nextLink = getNextLink(result)
                if (nextLink == null) {
                    return chunkId
                }
                api.eventTrackingCallback?.onEvent(
                    "HxServices LH getting ",
                    nextLink
                )
                while (hasMore == false) {
                    if (nextLink != null) {

                        val med2 = getDataForLinkOld(nextLink, theAuth)
                        if (med2.first == 200) {
                            if (med2.second != null) {
                                api.eventTrackingCallback?.onEvent(
                                    "HxServices LH uploading next chunk ",
                                    "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk"
                                )
                                chunkId++
                                api.uploadChunk(
                                    theTrans.txid!!,
                                    med2.second!!,
                                    chunkId,
                                    HxServices.ChunkType.CT_VA_LH_OBSERVATION
                                )
                                api.eventTrackingCallback?.onEvent(
                                    "HxServices LH after uploading next chunk ",
                                    "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk"
                                )
                                nextLink = getNextLink(med2)
                                if (nextLink == null) {
                                    hasMore = true
                                }
                            } else {
                                throw HxException(
                                    med2.first,
                                    "getDataForLink() returned no json"
                                )
                            }
                        } else {
                            throw HxException(med2.first, med2.second)
                        }
                    } else {
                        hasMore = true
                    }
                }
                api.eventTrackingCallback?.onEvent(
                    "HxServices LH complete",
                    "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk"
                )

            } else {
                throw HxException(result.first, "getAllObservations() did not return proper json")
            }
        } else {
            throw HxException(result.first, result.second)
        }
        return chunkId

    }


    /**
     * The same paging and chunking for procedures, with chunk type CT_VA_LH_PROCEDURE. Because
     * getProcedures converts cancellation, a cancelled fetch leaves this method as HxException
     * CANCELLED.
     */
    @Deprecated(message = "old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllProcedures(theChunkId: Int, theTrans: Transaction, theAuth: VaAuth): Int {

        val result = getProcedures(theAuth)
        var chunkId = theChunkId
        if (isOk(result.first)) {
            if (result.second != null) {
                //safe net, if api has no results then skip
                try {
                    val jsonRoot = JSONObject(result.second)
                    if (jsonRoot.has("entry") == false) {
                        return theChunkId

                    }
                    val theList = jsonRoot.getJSONArray("entry")

                    if (theList.length() == 0) {
                        return theChunkId
                    }


                } catch (ex: Exception) {
                    return theChunkId
                }
                Log.d(TAG, "uploading chunk")
                chunkId++
                api.uploadChunk(
                    theTrans.txid!!,
                    result.second!!,
                    chunkId,
                    HxServices.ChunkType.CT_VA_LH_PROCEDURE
                )

                var hasMore = false
                var nextLink = getNextLink(result)
                if (nextLink == null) {
                    return chunkId
                }
                while (hasMore == false) {
                    if (nextLink != null) {

                        val med2 = getDataForLinkOld(nextLink, theAuth)
                        if (med2.first == 200) {
                            if (med2.second != null) {
                                chunkId++
                                api.uploadChunk(
                                    theTrans.txid!!,
                                    med2.second!!,
                                    chunkId,
                                    HxServices.ChunkType.CT_VA_LH_PROCEDURE
                                )
                                nextLink = getNextLink(med2)
                                if (nextLink == null) {
                                    hasMore = true
                                }
                            } else {
                                throw HxException(
                                    med2.first,
                                    "getDataForLink() returned no json"
                                )
                            }
                        } else {
                            throw HxException(med2.first, med2.second)
                        }
                    } else {
                        hasMore = true
                    }
                }

            } else {
                throw HxException(result.first, "getAllProcedures() did not return proper json")
            }

        } else {
            throw HxException(result.first, result.second)
        }
        return chunkId

    }


    /**
     * Tells whether an incoming intent is the OAuth redirect for this API by searching its data
     * URI. A match with the string from setLighthouseRedirectorMobileUri, or with
     * clientInfo.redirectUri, returns true, and an intent with no data returns false. The test is
     * containment, not equality, so a redirect URI that also carries query values such as code and
     * state still matches.
     */
    fun isMyIntent(intent: Intent): Boolean {
        if (intent.data != null) {
            val uri = intent.data
            var theEndPoint = uri!!.toString()

            if (theEndPoint!!.indexOf(redirectUriMobile) != -1) {
                return true
            }
            // clientInfo must be set when this line is reached; otherwise !! throws a
            // NullPointerException.
            if (uri.toString()
                    .indexOf(clientInfo!!.redirectUri) != -1
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Runs the full chunk upload for five types in fixed order: Observation, AllergyIntolerance,
     * Condition, Immunization, Procedure. The chunk id is threaded through each getAll method,
     * then the transaction is ended with the final count and returned. A failure in any type stops
     * the run before endTransaction.
     */
    @Deprecated(message = "old transaction based non sdk")
    @Throws(HxException::class)
    fun processData(auth: VaAuth): Transaction {
        try {
            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "processData()"
            )
            if (careService == null) {
                api.eventTrackingCallback?.onEvent(
                    "HxServices",
                    "care services is null returning"
                )
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setCareService() and pass a getCareService() instance"
                )
            }
            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "getClientInfo() is null returning"
            )
            if (clientInfo == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + VaApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }
            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "emr type=" + careService?.emrType + ", system=" + api.buildSystem.name
            )

            val transaction = api.startTransaction()
            api.eventTrackingCallback?.onEvent(
                "HxServices",
                "emr type=" + careService?.emrType + ", system=" + api.buildSystem.name
            )

            var chunkCount = 0

            // Each call starts from the id the previous one returned, and a type with no entries
            // returns it unchanged. Example: 2 observation pages, no allergies, 1 condition page,
            // no immunizations and 3 procedure pages end with chunkCount 6.
            chunkCount = getAllObservations(chunkCount, transaction, auth)
            chunkCount = getAllAllergies(chunkCount, transaction, auth)
            chunkCount = getAllConditions(chunkCount, transaction, auth)
            chunkCount = getAllImm(chunkCount, transaction, auth)
            chunkCount = getAllProcedures(chunkCount, transaction, auth)

            api.eventTrackingCallback?.onEvent(
                "HxServices LH complete",
                "All data located"
            )
            api.endTransaction(transaction.txid!!, chunkCount)
            api.eventTrackingCallback?.onEvent(
                "HxServices LH complete",
                "transaction ended"
            )
            return transaction

        } catch (to: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + to.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, to.message)
        } catch (ee: java.util.concurrent.TimeoutException) {
            Log.d(TAG, "timeoutException=" + ee.message)
            throw HxException(HttpURLConnection.HTTP_CLIENT_TIMEOUT, ee.message)
        } catch (ce: java.util.concurrent.CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (ee: HxException) {
            throw ee
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }

    }


    /**
     * Passes teardown on to get, the object execute uses for its requests; call it once this
     * instance is no longer needed.
     */
    fun onDestroy() {

        get.onDestroy()
    }

    /**
     * Sets the string isMyIntent searches for first; the value is kept until the next call.
     */
    fun setLighthouseRedirectorMobileUri(redirectUri: String) {
        redirectUriMobile = redirectUri
    }
}
