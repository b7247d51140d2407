/*
 * Fetches a patient's FHIR care-source data and turns it into the shared HealthData held by api. A
 * caller sets the care service and client info first, then gets an authorization Uri with a fresh
 * PKCE verifier and challenge from createOauthIntentBuilder. createHealthData then either reads
 * mock JSON or runs the EOB, patient, immunization and allergy REST helpers into one observations
 * map, gets a code response, and builds health objects from both. The deprecated transaction path
 * instead pages through each resource type with execute and getDataForLinkOld, may retry once
 * after a token refresh on a forbidden reply, and uploads each page as a numbered chunk between
 * startTransaction and endTransaction. State kept across calls lives on the instance: the mock
 * strings, the last code verifier and challenge, the mobile redirect URI, and a cancel flag set by
 * the inner broadcast receiver.
 */
package com.valdanix.android.hxservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.valdanix.android.hxservices.HxServices.ChunkType
import com.valdanix.android.hxservices.caresource.parsers.HealthObjectBuilder
import com.valdanix.android.hxservices.caresource.rest.AllergyIntoleranceRest
import com.valdanix.android.hxservices.caresource.rest.BaseCareSourceRest
import com.valdanix.android.hxservices.caresource.rest.EobRest
import com.valdanix.android.hxservices.caresource.rest.ImmunizationRest
import com.valdanix.android.hxservices.caresource.rest.PatientRest
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.lighthouse.parser.FhirR2OutputParser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.caresource.CareSourceAuth
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.ParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds on BaseCareSourceRest with the same api. Most entry points read getCareService() and
 * getClientInfo() before doing anything, and throw CARE_SERVICE_NOT_SET or CLIENT_INFO_NOT_SET
 * when either is missing, so both must be set on this instance first.
 */
class CareSourceApi (api: Api) : BaseCareSourceRest(api) {
    /**
     * Created in init from the same api, so it is ready before
     * postProcessMedicationOrderMedicationStatements calls its compareSimpleDates.
     */
    lateinit var utils: FhirR2Utils
    private val TAG="CareSourceApi"
    /**
     * When non-null, createHealthData reads its request and response objects from this JSON
     * instead of calling any service, and skips the care service and client info checks.
     */
    private var mockJson:String?=null
    private var mockObservationBundles:String?=null
    /**
     * Set to true by MyReceiver on an hxcancel broadcast. Because the receiver is an inner class,
     * it writes the flag of the CareSourceApi instance that created it.
     */
    private var cancel = false
    /**
     * When non-null, this JSON is parsed as the code response in the real-data branch of
     * createHealthData and in createObservations, replacing the server lookup.
     */
    private var mockCodesJson:String? =null
    private var oauthState = ""
    private var scope=""
    /**
     * codeChallenge and codeVerifier hold the pair made by the most recent
     * createOauthIntentBuilder call; each call replaces both, so only the latest challenge has a
     * matching verifier here.
     */
    private var codeChallenge: String?=null
    private var codeVerifier: String?=null
    private var MAX_LOG_LENGTH=4000
    /**
     * A second redirect URI that isMyIntent accepts besides the client info redirect URI; it is
     * set through setLighthouseRedirectorMobileUri.
     */
    private var redirectUriMobile =""

    /**
     * utils must be built here rather than lazily, because it is lateinit and the date comparison
     * in the merge step reads it without a check.
     */
    init {
        utils = FhirR2Utils(api)
    }

    /**
     * Only stores the value; isMyIntent is the method that reads it.
     */
    fun setLighthouseRedirectorMobileUri(redirectUri: String ) {
        redirectUriMobile = redirectUri
    }

    /**
     * Switches createHealthData into mock mode for every later call on this instance. No setter
     * here takes null, so mock mode stays on once set.
     */
    fun setMock(mockJson: String) {
        this.mockJson = mockJson
    }

    /**
     * Makes createHealthData and createObservations skip the code lookup on the server and use
     * this JSON instead, from the next call onward.
     */
    fun setMockCodesResponse(mockCodesJson: String) {
        this.mockCodesJson = mockCodesJson
    }

    fun setMockObservations(mockObservationBundles: String) {
        this.mockObservationBundles = mockObservationBundles
    }

    /**
     * Draws 64 random bytes from the given source and encodes them with the URL-safe, unpadded,
     * unwrapped flags. 512 bits become 86 characters: 85 full six-bit groups plus one partial
     * group, with no trailing padding.
     */
    private fun generateRandomCodeVerifier(entropySource: SecureRandom): String {
        val codeVerifier = ByteArray(64)
        entropySource.nextBytes(codeVerifier)
        return Base64.encodeToString(codeVerifier, PKCE_BASE64_ENCODE_SETTINGS)
    }

    /**
     * Builds the authorization request Uri for the PKCE code flow and, as a side effect, replaces
     * the stored verifier and challenge. The caller's state and scope go into the query unchanged.
     * Client info is checked before the care service, so with neither set the caller sees
     * CLIENT_INFO_NOT_SET.
     */
    fun createOauthIntentBuilder(state: String, scope: String): Uri {
        if (getClientInfo()==null) {
            throw HxException(
                HxException.CLIENT_INFO_NOT_SET,
                "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
            )
        }
        val redirectUri : String = getClientInfo()?.redirectUri?:""
        val clientId : String = getClientInfo()?.clientId?:""
        // The redirect URI and client id were read above, after the client info check, so they
        // come from the same client info that the verifier is copied onto below.
        Log.d(TAG, "createOauthIntentBuilder()")
        var auth:String = ""
        // The care service's auth value is the base that the query parameters are appended to.
        // Without a care service there is no such base, so the method throws instead of building a
        // Uri.
        getCareService()?. let {
            Log.d(TAG, "care service set")
            auth = it.auth
        } ?:
        kotlin.run {
            Log.d(TAG, "createOauthIntentBuilder() getCareService() not set it was null")
            throw HxException(
                HxException.CARE_SERVICE_NOT_SET,
                "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response"
            )
        }

        // A new SecureRandom is used for each call, and the verifier is kept on this instance so
        // the challenge below can be derived from it.
        this.codeVerifier =
            generateRandomCodeVerifier(SecureRandom())

        // The challenge is the SHA-256 hash of the verifier's characters. The 86-character
        // verifier hashes to 32 bytes, which the same Base64 flags turn into 43 characters. The
        // verifier is plain Base64-URL text, so reading it as ISO-8859-1 gives one byte per
        // character.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(codeVerifier!!.toByteArray(charset("ISO_8859_1")))
        val digest = md.digest()
        codeChallenge = Base64.encodeToString(digest, PKCE_BASE64_ENCODE_SETTINGS)

        // Copying the verifier onto the client info lets code that holds that object send the
        // verifier that matches the challenge placed in this Uri.
        getClientInfo()?. let {
            it.codeVerifier = this.codeVerifier
        }


        // code_challenge_method S256 declares that the challenge is a SHA-256 hash, which matches
        // the digest computed above. response_type code asks the server for an authorization code.
        val authorizationUrlBuilder: Uri.Builder = Uri.parse(auth)
            .buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("code_challenge", codeChallenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", state)
            .appendQueryParameter("scope", scope)

        // The Uri is built once here; the verbose logs below print it with its state and
        // challenge, and the same value is returned.
        val intentUri=authorizationUrlBuilder.build()
        if (api.isVerbose()) {
            Log.d(TAG, "intentUri=" + intentUri)
            Log.d(TAG, "redirect uri=" + redirectUri)

        }

        return intentUri
    }

    /**
     * Picks the source id in this order: the object's own sourceId field, then the current care
     * service's id, then CommonConstants.unknown. For example, an object without the field, read
     * while a care service is set, yields that service's id.
     */
    fun getSourceId(obj: JSONObject): String {
        return if (obj.has(CommonConstants.sourceId)) {
            obj.getString(CommonConstants.sourceId)
        } else {
            val careService = getCareService()
            if (careService!=null) {
                careService.id
            } else {
                CommonConstants.unknown
            }
        }

    }

    /**
     * Listens for broadcasts and reacts only to the action hxcancel. Intents with a null action or
     * any other action are ignored.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "on MyReceiver Get intent")
            if (intent.action != null) {
                when (intent.action) {
                    "hxcancel" -> {
                        Log.d(TAG, "onReceive hxcancel")
                        cancel = true
                    }
                }
            }
        }
    }

    /**
     * Older path that fetches each FHIR resource type for auth.patient through get and parses the
     * results into a local observations map. It then resolves medication references, looks up
     * codes, merges orders into statements and builds the final HealthData. The steps run in a
     * fixed order, because each one reads what the one before it stored in api's data managers.
     */
    @Deprecated("converting to new way of working by getting codes first")
    @Throws(
        HxException::class
    )
     fun createHealthDataOld(auth: CareSourceAuth): HealthData {
        try {
            Log.d(TAG, "createHealthData")
            var observations = LinkedHashMap<String, JSONObject>()
            // Both checks run before any request, so an instance that isn't set up fails with a
            // coded HxException instead of a network error.
            if (getCareService() == null) {
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (getClientInfo() == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }

            Log.d(TAG, "getting conditions")
            // One params map holding the patient id is reused for the Patient request and for
            // every resource request below. auth.patient must be non-null, or the !! throws, and
            // the final catch turns that into UNKNOWN.
            val params = HashMap<String, String>()
            params["patient"] = auth.patient!!
            getPatient("Patient", auth, params)

            // Each result from get is checked for statusCode -23, which these loops treat as a
            // scope failure and skip. That way one missing scope doesn't stop the other resource
            // types from loading.
            var resources = get(
                "Condition",
                auth,
                params
            )
            for (resource in resources) {
                if (resource.statusCode == -23) {
                    if (api.isVerbose()) {
                        Log.d(TAG," skipping condition due to failure of scope")
                        Log.d(TAG, "$TAG skipping condition due to failure of scope")
                    }
                    continue
                }
                // parseLinkEntries pulls the entries out of the result, and the parser adds them
                // into observations, the map shared by all five resource loops.
                val entries = resource.parseLinkEntries(api)
                if (api.isVerbose()) {
                    Log.d("verbose", "Condition entries.size="+entries.entries.length())
                    Log.d(TAG, "Condition entries.size="+entries.entries.length())
                }
                val keys =  FhirR2Parser(ProgressListener.keyCareSource, api).parseEntriesIntoCommonHealthCareObjects(
                    entries,
                    observations
                )
            }

            //allergyintolerances
            resources = get(
                "AllergyIntolerance",
                auth,
                params
            )

            // Same skip-and-parse pattern as for conditions, here for allergy intolerances.
            for (resource in resources) {

                if (resource.statusCode == -23) {
                    if (api.isVerbose()) {
                        Log.d(TAG," skipping allergy intolerance due to failure of scope")
                        Log.d(TAG, "$TAG skipping allergy intolerance due to failure of scope")
                    }
                    continue
                }
                val entries = resource.parseLinkEntries(api)
                if (api.isVerbose()) {
                    Log.d("verbose", "AllergyIntolerance entries.size="+entries.entries.length())
                    Log.d(TAG, "AllergyIntolerance entries.size="+entries.entries.length())
                }
                val keys = FhirR2Parser(ProgressListener.keyCareSource, api).parseEntriesIntoCommonHealthCareObjects(
                    entries,
                    observations
                )


            }

            //procedures
            resources = get(
                "Procedure",
                auth,
                params
            )

            // Same pattern for procedures.
            for (resource in resources) {
                if (resource.statusCode == -23) {
                    if (api.isVerbose()) {
                        Log.d(TAG," skipping procedure due to failure of scope")
                        Log.d(TAG, "$TAG skipping procedure due to failure of scope")
                    }
                    continue
                }
                val entries = resource.parseLinkEntries(api)
                if (api.isVerbose()) {
                    Log.d("verbose", "Procedure entries.size="+entries.entries.length())
                    Log.d(TAG, "Procedure entries.size="+entries.entries.length())
                }
                val keys = FhirR2Parser(ProgressListener.keyCareSource, api).parseEntriesIntoCommonHealthCareObjects(
                    entries,
                    observations
                )
            }


            //medicationstatements
            resources = get(
                "MedicationStatement",
                auth,
                params
            )

            // Same pattern for medication statements. These have to be parsed before the merge
            // step below looks for them.
            for (resource in resources) {
                if (resource.statusCode == -23) {
                    if (api.isVerbose()) {
                        Log.d(TAG," skipping medication statement due to failure of scope")
                        Log.d(TAG, "$TAG skipping medication statement due to failure of scope")
                    }
                    continue
                }
                val entries = resource.parseLinkEntries(api)
                if (api.isVerbose()) {
                    Log.d("verbose", "MedicationStatement entries.size="+entries.entries.length())
                    Log.d(TAG, "MedicationStatement entries.size="+entries.entries.length())
                }
                val keys =
                    FhirR2Parser(ProgressListener.keyCareSource,api).parseEntriesIntoCommonHealthCareObjects(
                        entries,
                        observations
                    )
            }


            //medications
            resources = get(
                "MedicationOrder",
                auth,
                params
            )
            if (api.isVerbose()) {
                Log.d("verbose", "calling  parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
                Log.d(TAG, "calling parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
            }
            // Same pattern for medication orders. Their references are resolved right after this
            // loop.
            for (resource in resources) {
                if (resource.statusCode == -23) {
                    if (api.isVerbose()) {
                        Log.d(TAG," skipping medication order due to failure of scope")
                        Log.d(TAG, "$TAG skipping medication order due to failure of scope")
                    }
                    continue
                }
                val entries = resource.parseLinkEntries(api)
                if (api.isVerbose()) {
                    Log.d("verbose", "MedicationOrder entries.size="+entries.entries.length())
                    Log.d(TAG, "MedicationOrder entries.size="+entries.entries.length())

                }
                val keys =
                    FhirR2Parser(ProgressListener.keyCareSource,api).parseEntriesIntoCommonHealthCareObjects(
                        entries,
                        observations
                    )
            }

            if (api.isVerbose()) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")

            }
            // Reads the medication orders from the data manager's healthObjects and adds each
            // resolved code to the internal data manager. It runs before the lookup below, which
            // passes the internal data manager to findCodingsOnValdanixServer.
            getMedicationOrderReferences(auth)

            if (api.isVerbose()) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")

            }

            val internalDataManager: JSONObject? = api.getInternalDataManager()
            if (api.isVerbose()) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            val serverResponseCodes = api.findCodingsOnValdanixServer(internalDataManager)
            if (api.isVerbose()) {
                Log.d("verbose", "calling serverResponseCodes "+ serverResponseCodes)
                Log.d(TAG, "calling serverResponseCodes "+ serverResponseCodes)
            }
            // A null code response only skips applying codes; the merge and build steps below
            // still run.
            if (serverResponseCodes!=null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                    Log.d(TAG, "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                }
                FhirR2OutputParser(
                    api
                ).applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes)
            }

            if (api.isVerbose()) {
                Log.d("verbose", "calling postProcessMedicationOrderMedicationStatements()")
                Log.d(TAG, "calling postProcessMedicationOrderMedicationStatements()")
            }
            // The merge runs after the codes are applied, and buildHealthData is called after the
            // merge. The method returns whatever api.getHealthData() holds after both.
            postProcessMedicationOrderMedicationStatements()
            if (api.isVerbose()) {
                Log.d("verbose", "calling buildHealthData() for final output")
                Log.d(TAG, "calling buildHealthData() for final output")
            }
            FhirR2OutputParser(
                api
            ).buildHealthData()

            return api.getHealthData()

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    @Throws(
        HxException::class
    )
    /**
     * Current entry point. It fills a fresh observations map either from mockJson or from four
     * REST helpers, then gets a code response. If one exists, HealthObjectBuilder turns the map
     * and the codes into health objects before api.getHealthData() is returned. oldCodeStyle picks
     * the older server lookup wrapper; it defaults to false here but to true in
     * createObservations.
     */
    fun createHealthData(
        patient:String,
        auth: CareSourceAuth,
        progressListener: ProgressListener,
        oldCodeStyle : Boolean = false
    ): HealthData {
        try {
            Log.d(TAG, "createHealthData")
            var observations = LinkedHashMap<String, JSONObject>()
            var serverResponseCodes: JSONObject? = null
            // In mock mode the care service and client info are not checked and no network call is
            // made. mockCodesJson is not used here, because the mock's response object serves as
            // the code response.
            if (mockJson != null) {
                if (api.isVerbose()) {
                    Log.d("verbose", "VaApi mock is set")
                    Log.d(TAG, "$TAG mock is set")
                }
                try {
                    val theJson = JSONObject(mockJson)
                    Log.d("verbose", "theJson=" + theJson)
                    // Both keys are required: request feeds the observations map through
                    // buildMapFromMock, and response is used directly as the server's code reply.
                    if (!theJson.has("request")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no request object in your sample json")
                            Log.d(TAG, "$TAG no request object in your sample json")
                        }
                        throw HxException(
                            HxException.INVALID_INPUT,
                            "your mock data needs to have key value (request) object"
                        )
                    }
                    if (!theJson.has("response")) {
                        if (api.isVerbose()) {
                            Log.d("verbose", "no response object in your sample json")
                            Log.d(TAG, "$TAG no response object in your sample json")
                        }
                        throw HxException(
                            HxException.INVALID_INPUT,
                            "your mock data needs to have a key value (response) object"
                        )
                    }
                    val requestJson = theJson.getJSONObject("request")
                    if (api.isVerbose()) {
                        Log.d("verbose", " building a mapping object from mock data")
                        Log.d(TAG, "$TAG building a mapping object from mock data")
                    }
                    buildMapFromMock(requestJson, observations)
                    serverResponseCodes = theJson.getJSONObject("response")
                    if (api.isVerbose()) {
                        Log.d("verbose", TAG + " response from server " + serverResponseCodes)
                        Log.d(TAG, " reseponse from server $serverResponseCodes")
                    }
                } catch (je: JSONException) {
                    if (api.isVerbose()) {
                        Log.d("verbose",TAG + " JSONException() the data in the mock json cannot be created properly")
                        Log.d(TAG, "JSONException() the data in the mock json cannot be created properly")
                    }
                    throw HxException(
                        HxException.INVALID_INPUT,
                        "your mock data is invalid. I could not create a JSONObject from it: " + je.message
                    )
                } catch (ex: Exception) {
                    if (api.isVerbose()) {
                        Log.d("verbose",TAG + " Exception() loadin mock json cannot be created properly")
                        Log.d(TAG, "Exception() loading mock json cannot be created properly")
                    }
                    throw HxException(
                        HxException.INVALID_INPUT,
                        "your mock data, something went wrong " + ex.message
                    )
                }
            } else {
                ///actual data

                if (getCareService() == null) {
                    throw HxException(
                        HxException.CARE_SERVICE_NOT_SET,
                        "Please call " + CareSourceApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                    )
                }
                if (getClientInfo() == null) {
                    throw HxException(
                        HxException.CLIENT_INFO_NOT_SET,
                        "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                    )
                }

                // The EOB helper is the only one given the patient argument; the others work from
                // auth and client info. All four share the same observations map and run in this
                // order.
                Log.d("verbose", "-----------------------------------------------EOB-----------------")
                EobRest(api, getClientInfo(), auth, observations).getEntriesAndParseIntoCommonHealthCareObjects(patient)
                Log.d("verbose", "-----------------------------------------------END EOB-----------------")
                PatientRest(api, getClientInfo(), auth, observations).getEntriesAndParseIntoCommonHealthCareObjects()
                ImmunizationRest(api, getClientInfo(), auth, observations).getEntriesAndParseIntoCommonHealthCareObjects()
                AllergyIntoleranceRest(api, getClientInfo(), auth, observations).getEntriesAndParseIntoCommonHealthCareObjects()


                val internalDataManager: JSONObject? = api.getInternalDataManager()
                if (api.isVerbose()) {
                    Log.d("verbose", "calling findCodingsOnValdanixServer()")
                    Log.d(TAG, "calling findCodingsOnValdanixServer()")
                }

                // A set mockCodesJson replaces the server lookup. Otherwise oldCodeStyle chooses
                // between the wrapper and the direct lookup, and both are given the internal data
                // manager.
                if (mockCodesJson==null) {
                    if (oldCodeStyle) {
                        serverResponseCodes = api.findCodingsOnValdanixServerOldCodeStyleWrapper(internalDataManager)
                    } else {
                        serverResponseCodes = api.findCodingsOnValdanixServer(internalDataManager)
                    }

                } else {
                    serverResponseCodes = JSONObject(mockCodesJson)
                }
            }
            // Health objects are built only when a code response exists. With none, only a verbose
            // log is written, and the HealthData returned is whatever api already holds.
            if (serverResponseCodes!=null) {
                if (api.isVerbose()) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, "$TAG parseToHealthObjects()")
                }
                HealthObjectBuilder(api).parseToHealthObjects(
                    api.getLabTemplate(),
                    serverResponseCodes,
                    observations
                )
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, "$TAG server codes NOT Found!")
                }
            }


            return api.getHealthData()

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    @Throws(
        HxException::class
    )
    /**
     * Runs only the code lookup and the health object build. It passes an empty observations map,
     * so the builder gets the codes and the lab template but no fetched resources. Unlike
     * createHealthData, it ignores mockJson, always requires the care service and client info, and
     * defaults oldCodeStyle to true.
     */
    fun createObservations(
        auth: CareSourceAuth,
        progressListener: ProgressListener,
        oldCodeStyle: Boolean = true
    ): HealthData {
        try {
            Log.d(TAG, "createObservations")
            var observations = LinkedHashMap<String, JSONObject>()
            var serverResponseCodes: JSONObject? = null

            if (getCareService() == null) {
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (getClientInfo() == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }

            // The internal data manager is read once and handed to whichever lookup runs; it isn't
            // used when mockCodesJson is set.
            val internalDataManager: JSONObject? = api.getInternalDataManager()
            if (api.isVerbose()) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            if (mockCodesJson==null) {
                if (oldCodeStyle) {
                    serverResponseCodes = api.findCodingsOnValdanixServerOldCodeStyleWrapper(internalDataManager)
                } else {
                    serverResponseCodes = api.findCodingsOnValdanixServer(internalDataManager)
                }

            } else {
                serverResponseCodes = JSONObject(mockCodesJson)
            }
            // With no code response, nothing is built and the existing HealthData is returned.
            if (serverResponseCodes!=null) {
                if (api.isVerbose()) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, "$TAG parseToHealthObjects()")
                }
                HealthObjectBuilder(api).parseToHealthObjects(
                    api.getLabTemplate(),
                    serverResponseCodes,
                    observations
                )
            } else {
                if (api.isVerbose()) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, "$TAG server codes NOT Found!")
                }
            }


            return api.getHealthData()

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Copies each entry's resource into originalMap under its id, so the mock request looks like
     * fetched data. Entries whose resource has no id are skipped, and a later entry with the same
     * id replaces the earlier one. A missing entry array, or an entry without a resource object,
     * throws JSONException.
     */
    @Throws(JSONException::class)
    private fun buildMapFromMock(jsonReqObject: JSONObject, originalMap: MutableMap<String, JSONObject>) {
        if (api.isVerbose()) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, "$TAG buildMapFromMock()")
        }
        val inputJsonArray=jsonReqObject.getJSONArray("entry")
        var i=0
        val size=inputJsonArray.length()
        while (i < size) {
            val jsonEntry= inputJsonArray.getJSONObject(i)
            val resource= jsonEntry.getJSONObject("resource")
            if (resource.has("id")) {
                val id=resource.getString("id")
                if (api.isVerbose()) {
                    Log.d("verbose", "adding key id ="+id+" and original json resource to a Map (originalMap)")
                    Log.d(TAG, "$TAG adding key id =$id and original json resource to a Map (originalMap)")
                }
                originalMap.put(id,resource)
                // The providers array is attached after the resource is put in the map. Because
                // the map holds the same JSONObject, the stored value also gets the added field.
                if (jsonEntry.has("providers")) {
                    resource.put("providers", jsonEntry.getJSONArray("providers"))
                }
            }
            i++
        }



    }

    // Attaches the matching medication order (prescriber, status, dosage) to each medication statement
    // and removes the merged orders from the health objects.
    @Throws(ParseException::class, JSONException::class)
    @Deprecated("old transaction based method")
    fun postProcessMedicationOrderMedicationStatements() {
        // Indexes of merged orders are collected and removed only after both loops finish, so
        // positions stay stable while the array is still being scanned.
        val mergedOrderIndexes: MutableList<Int> = ArrayList()
        val dataManager = api.getDataManager()
        // With no healthObjects array there is nothing to merge, and the method returns without
        // changes.
        if (!dataManager.has("healthObjects")) {
            return
        }
        val healthObjects = dataManager.getJSONArray("healthObjects")
        for (i in 0 until healthObjects.length()) {
            val statement = healthObjects.getJSONObject(i)
            if (statement.has("resourceType")) {
                val resourceType = statement.getString("resourceType")
                // For each MedicationStatement, the first MedicationOrder of the same medication
                // reference whose dateWritten matches the statement's effectiveDateTime (as compared
                // by compareSimpleDates) is merged into it. A statement without effectiveDateTime, or an order without
                // dispenseRequest, makes getString or getJSONObject throw JSONException.
                if (resourceType.lowercase(Locale.getDefault()) == "medicationstatement") {
                    val effectiveDateTime = statement.getString("effectiveDateTime")
                    if (effectiveDateTime != null) {
                        // orders is the same healthObjects array, so the inner loop scans every
                        // object again and picks out the medication orders.
                        val orders = dataManager.getJSONArray("healthObjects")
                        for (j in 0 until orders.length()) {
                            val order = orders.getJSONObject(j)
                            if (order.has("resourceType")) {
                                val orderType = order.getString("resourceType")
                                if (orderType.lowercase(Locale.getDefault()) == "medicationorder") {
                                    val dispenseRequest = order.getJSONObject("dispenseRequest")
                                    if (order.has("dateWritten")) {
                                        // dateWritten goes through trimDateStr before it is
                                        // compared with the statement's effectiveDateTime. Both
                                        // references must be present and equal for sameMedication
                                        // to be true, so an order or statement without a reference
                                        // string never matches.
                                        val dateWritten = order.getString("dateWritten").trimDateStr()
                                        // Only an order of the statement's medication reference is merged into it.
                                        val sameMedication = order.optJSONObject("medicationReference")?.optString("reference", null)
                                            .let { it != null && it == statement.optJSONObject("medicationReference")?.optString("reference", null) }
                                        if (dispenseRequest != null) {
                                            // The dosage text is the display of the order's
                                            // medicationReference, when the order has one.
                                            val dosage = JSONObject()
                                            if (order.has("medicationReference")) {
                                                val medicationReference = order.getJSONObject("medicationReference")
                                                if (medicationReference.has("display")) {
                                                    dosage.put("text", medicationReference.getString("display"))
                                                }
                                            }
                                            // quantity is the order's quantity.value read as a
                                            // string, or null when the order lacks quantity or its
                                            // value.
                                            val quantity: String? = if (order.has("quantity")) {
                                                val quantityObject = order.getObject("quantity")
                                                if (quantityObject != null && quantityObject.has("value")) {
                                                    quantityObject.getString("value")
                                                } else {
                                                    null
                                                }
                                            } else {
                                                null
                                            }
                                            if (order.has("expectedSupplyDuration")) {
                                                val supplyDuration = order.getObject("expectedSupplyDuration")
                                                if (supplyDuration != null) {
                                                    // A missing value defaults to 0.0 and a missing unit
                                                    // to "0". For example, a quantity value of 30 with a
                                                    // supply duration of 90 days gives the timing "30
                                                    // for 90.0 days"; with no quantity the text begins
                                                    // with "null".
                                                    val value = if (supplyDuration.has("value")) supplyDuration.getDouble("value") else 0.0
                                                    val unit = if (supplyDuration.has("unit")) supplyDuration.getString("unit") else "0"
                                                    if (supplyDuration.has("system")) {
                                                        supplyDuration.getString("system")
                                                    }
                                                    dosage.put("timing", "$quantity for $value $unit")
                                                }
                                            }
                                            // The array always holds exactly one dosage object,
                                            // even when that object has neither text nor timing.
                                            val dosageInstruction = JSONArray()
                                            dosageInstruction.put(dosage)
                                            // dosageInstruction is set only from an order of the
                                            // same medication whose dateWritten matches the
                                            // statement's date.
                                            if (utils.compareSimpleDates(dateWritten, effectiveDateTime) && sameMedication) {
                                                statement.put("dosageInstruction", dosageInstruction)
                                            }
                                        }
                                        // On a match of medication and date, the order's prescriber
                                        // and status are copied onto the statement. The old status is
                                        // removed first, and the search for this statement stops at
                                        // this order.
                                        if (utils.compareSimpleDates(dateWritten, effectiveDateTime) && sameMedication) {
                                            statement.putObject("prescriber", order)
                                            statement.putObjectRenameTo("_prescriber", "prescriber", order)
                                            statement.remove("status")
                                            statement.putValue("status", order)
                                            mergedOrderIndexes.add(j)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // removeAll runs only when at least one order was merged, and gets the collected indexes.
        if (mergedOrderIndexes.size > 0) {
            healthObjects.removeAll(mergedOrderIndexes)
        }
    }

    // Resolves each medication order's medication reference and stores its code.
    @Throws(JSONException::class)
    @Deprecated("old transaction based method")
    fun getMedicationOrderReferences(auth: CareSourceAuth) {
        // Reads orders from the data manager and writes results to the internal data manager.
        // Without a healthObjects array, nothing happens.
        val dataManager = api.getDataManager()
        if (!dataManager.has("healthObjects")) {
            return
        }
        val healthObjects = dataManager.getJSONArray("healthObjects")
        for (i in 0 until healthObjects.length()) {
            val order = healthObjects.getJSONObject(i)
            if (order.has("resourceType")) {
                val resourceType = order.getString("resourceType")
                if (resourceType.lowercase(Locale.getDefault()) == "medicationorder") {
                    val medicationReference = order.optJSONObject("medicationReference")
                    // Orders without a medicationReference object, or without its reference
                    // string, are skipped. Each remaining order costs one request, made one after
                    // another.
                    if (medicationReference != null && medicationReference.has("reference")) {
                        val reference = medicationReference.getString("reference")
                        val params = HashMap<String, String>()
                        // The reference is fetched as a raw request through the care source api
                        // obtained from api, with an empty parameter map.
                        val response = api.getCareSourceApi().executeRawRequest(auth, reference, params)
                        if (response.statusCode == 200) {
                            // On 200 the body is parsed as the medication and stored on the order
                            // as code. Its code object is also stored in the internal data manager
                            // under the order's id, together with that id and the order's
                            // resourceType. A body without code, or an order without id, throws
                            // JSONException.
                            val medication = JSONObject(response.data)
                            order.putObject("code", medication)
                            val codeObject = JSONObject()
                            val id = order.getString("id")
                            codeObject.put("id", id)
                            codeObject.put("resourceType", order.getString("resourceType"))
                            codeObject.put("code", medication.getJSONObject("code"))
                            api.getInternalDataManager().put(id, codeObject)
                        } else {
                            Log.d(TAG, "Reference failed " + response.statusCode + ", error=" + response.error)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens one transaction, fetches the requested chunk types in list order, and uploads each
     * page as a numbered chunk. count carries over from one type to the next: observations on
     * three pages give chunks 1 to 3, procedures on two pages then give 4 and 5, and
     * endTransaction receives 5. Only observation and procedure types are handled; any other type
     * throws UNSUPPORTED_CHUNK_TYPE when it is reached, after earlier types have already uploaded.
     */
    @Throws(
        HxException::class
    )
    @Deprecated("old transaction based method")
    fun processData(auth: CareSourceAuth, chunkTypes: List<ChunkType>): Pair<ProcessDataResponse, Transaction> {
        return try {
            api.getEventTrackingCallback()?.onEvent("HxServices", "processData()")
            if (getCareService()==null) {
                api.getEventTrackingCallback()?.onEvent("HxServices", "care services is null returning")
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setCareService() and pass the getCareService() instance"
                )
            }
            if (getClientInfo() == null) {
                api.getEventTrackingCallback()?.onEvent("HxServices", "client info is null returning")
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }
            api.getEventTrackingCallback()?.onEvent("HxServices",
                "emr type=" + getCareService()?.emrType + ", system=" + api.getBuildSystem().name)

            // The transaction is started only after both checks pass, so a setup error never opens
            // one.
            val transaction = api.startTransaction()
            Log.d(TAG, "transaction is good")
            var count = 0
            for (type in chunkTypes) {
                when (type) {
                    ChunkType.CT_VA_LH_OBSERVATION -> {
                        api.getEventTrackingCallback()?.onEvent("HxServices LH", "getting Observations")
                        count = getAllObservations(count, transaction, auth)
                        api.getEventTrackingCallback()?.onEvent("HxServices LH", "Observation total bundle count=" + count)
                    }
                    ChunkType.CT_VA_LH_PROCEDURE -> {
                        api.getEventTrackingCallback()?.onEvent("HxServices LH", "getting Procedures")
                        count = getAllProcedures(count, transaction, auth)
                        api.getEventTrackingCallback()?.onEvent("HxServices LH", "Procedures total bundle count=" + count)
                    }
                    else -> {
                        api.getEventTrackingCallback()?.onEvent("HxServices LH", "Unsupported Chunk type=" + type.name)
                        throw HxException(HxException.UNSUPPORTED_CHUNK_TYPE, type.name)
                    }
                }
            }
            Log.d(TAG, "end transaction is good")
            api.getEventTrackingCallback()?.onEvent("HxServices LH", "Ending transaction")
            // transaction.txid must be non-null here. The final count is passed with it as the
            // number of chunks sent.
            api.endTransaction(
                transaction.txid!!,
                count
            )
            api.getEventTrackingCallback()?.onEvent("HxServices LH", "Transaction complete count=" + count)

            // Returns the count wrapped in ProcessDataResponse, paired with the transaction so the
            // caller can read its id.
            Pair(ProcessDataResponse(count), transaction)
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Fetches the first AllergyIntolerance page. On a forbidden reply with a refresh token, reAuth
     * is called; only a 200 with a non-null body updates auth and retries once. Otherwise the
     * first reply is returned and the caller sees its status. A forbidden reply without a refresh
     * token throws 403.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getAllergies(auth: CareSourceAuth): Pair<Int, String?> {
        return try {

            var response = execute(auth, "AllergyIntolerance")
            if (response.first.isForbidden()) {
                // The let block ends in an if without else, so it yields Unit. The elvis branch
                // therefore runs only when refresh_token is null, not when reAuth fails.
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = execute(auth, "AllergyIntolerance")
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            // Cancellation is rethrown unchanged; both processData methods map it to CANCELLED.
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getAllergies() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }
    /**
     * Same fetch and single refresh-retry as getAllergies, for Immunization.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getImmunizations(auth: CareSourceAuth): Pair<Int, String?> {
        return try {
            var response = execute(auth, "Immunization")
            if (response.first.isForbidden()) {
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = execute(auth, "Immunization")
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response


        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getImmunizations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Same pattern for Observation. Timeouts are also reported to the event tracking callback
     * before being mapped to 408.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getObservations(auth: CareSourceAuth): Pair<Int, String?> {
        return try {
            var response = execute(auth, "Observation")
            if (response.first.isForbidden()) {
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = execute(auth, "Observation")
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response
        } catch (e: SocketTimeoutException) {
            var raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH getObservations()", "SocketTimeoutException "+e.message)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            var raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH getObservations()", "TimeoutException "+e.message)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Same pattern for Procedure, except that cancellation is turned into HxException CANCELLED
     * here instead of being rethrown.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getProcedures(auth: CareSourceAuth): Pair<Int, String?> {
        return try {
            Log.d(TAG, "procedures()")
            var response = execute(auth, "Procedure")
            if (response.first.isForbidden()) {
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = execute(auth, "Procedure")
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response


        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Sends a GET for one resource type on the current care service. The request goes to the
     * service base joined with url, with patient and page 1 as parameters and a bearer token taken
     * from auth.access_token. pagedUrl is only reported to the event callback. auth.patient must
     * be non-null. Returns the executor's status code and body.
     */
    @Deprecated("old transaction based method")
    fun execute(auth: CareSourceAuth, url: String): Pair<Int, String?> {
        var base :String = ""
        getCareService()?. let {
            Log.d(TAG, "getCareService() base="+it.base)

            base = it.base
        }
        val headers: HashMap<String, String> = HashMap()
        headers["Content-Type"]="application/json"
        headers["charset"]="UTF-8"
        // The token is read at call time, so a retry after auth.update sends the refreshed token.
        headers["Authorization"]="Bearer "+auth.access_token
        val params: HashMap<String, String> = HashMap()
        val localUrl = base+url
        params["patient"] = auth.patient!!
        params["page"] = "1"
        val pagedUrl = base+url+"&page=1"
        api.getEventTrackingCallback()?.onEvent("HxServices LH", "localUrl="+pagedUrl)
        var response = get.execute(localUrl, params, headers)
        api.getEventTrackingCallback()?.onEvent("HxServices LH", "result="+response.first)
        return response

    }


    /**
     * Same fetch and single refresh-retry pattern, for Condition.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getConditions(auth: CareSourceAuth): Pair<Int, String?> {
        return try {
            var response = execute(auth, "Condition")
            if (response.first.isForbidden()) {
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = execute(auth, "Condition")
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response

        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "getConditions() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Fetches a next-page link through getResultForLink, with the same single refresh-retry.
     * params is passed through as given; the paging loops pass an empty map. Timeouts are also
     * reported to the event callback.
     */
    @Throws(
        CancellationException::class,
        HxException::class
    )
    @Deprecated("old transaction based method")
    private fun getDataForLinkOld(url: String, auth: CareSourceAuth, params: HashMap<String, String>): Pair<Int, String?> {
        return try {
            var response = getResultForLink(auth, url, params)
            if (response.first.isForbidden()) {
                auth.refresh_token?. let {
                    var authResponse= reAuth(auth)
                    if (authResponse.first== 200) {
                        if (authResponse.second!=null) {
                            auth.update(authResponse.second!!)
                            response = getResultForLink(auth, url, params)
                        }
                    }
                }?:
                kotlin.run {
                    throw HxException(403, "access token empty")
                }
            }
            response

        } catch (e: SocketTimeoutException) {
            var raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH getDataForLinkOld SocketTimeoutException", e.localizedMessage)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            var raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH getDataForLinkOld TimeoutException", e.localizedMessage)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) {
            Log.d(TAG, "HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Uploads the condition pages as chunks and returns the updated count. A first reply that
     * fails isOk() or has no body throws with its status. A body that doesn't parse, lacks entry,
     * or has an empty entry array returns count unchanged without uploading. Otherwise the first
     * page gets sequence count+1, and each next link is fetched and uploaded in turn; count 4 with
     * three pages gives chunks 5, 6 and 7 and returns 7.
     */
    @Throws(
        CancellationException::class,
        HxException::class,
    )
    @Deprecated("old transaction based method")
    private fun getAllConditions(count: Int, transaction: Transaction, auth: CareSourceAuth): Int {
        var increment = count
        val result = getConditions(auth)
        if (!result.first.isOk()) {
            throw HxException(result.first, result.second)
        }
        if (result.second==null) {
            throw HxException(result.first, "getAllConditions() did not return proper json")
        }
        var resp : JSONObject? = null
        var entryCount = 0
        try {
            // Parsing here only decides whether to upload. The raw string, not the parsed object,
            // is what gets sent.
            resp = JSONObject(result.second)
            if (!resp.has("entry")) {
                //found none
                return increment
            }
            entryCount = resp.getJSONArray("entry").length()
        } catch (e: Exception) {

            return increment
        }

        if (entryCount==0) {
            return increment
        }


        increment += 1
        this.api.uploadChunk(
            transaction!!.txid!!,
            result.second!!,
            increment,
            ChunkType.CT_VA_LH_CONDITION
        )
        // getNextLink reads the next link from the whole result pair; the paging below continues
        // only while it returns one.
        var nextLink = getNextLink(result)

        // With no next link, the single uploaded page is the whole result.
        nextLink ?: return increment
        var done = false
        // Follow-up pages must return exactly 200, whereas the first page only had to pass isOk().
        // They are uploaded without checking for entries, and the loop ends when getNextLink finds
        // no further link.
        do {
            if (nextLink != null) {
                val newResult = getDataForLinkOld(nextLink, auth, HashMap())
                if (newResult.first != 200) {
                    throw HxException(newResult.first, newResult.second)
                }
                if (newResult.second==null) {
                    throw HxException(newResult.first, "getDataForLink() returned no json")
                }
                increment += 1
                this.api.uploadChunk(
                    transaction!!.txid!!,
                    newResult.second!!,
                    increment,
                    ChunkType.CT_VA_LH_CONDITION
                )
                nextLink = getNextLink(newResult)
                if (nextLink == null) {
                    done = true
                }
            } else {
                done = true
            }
        } while (!done)
        return increment
    }

    /**
     * Same paging and upload as getAllConditions, tagged CT_VA_LH_ALLERGY.
     */
    @Throws(
        CancellationException::class,
        HxException::class,
        )
    @Deprecated("old transaction based method")
    private fun getAllAllergies(count: Int, transaction: Transaction, auth: CareSourceAuth): Int {
        var increment = count
        val result = getAllergies(auth)
        if (!result.first.isOk()) {
            throw HxException(result.first, result.second)
        }
        if (result.second==null) {
            throw HxException(result.first, "getAllAllergies() did not return proper json")
        }
        var resp : JSONObject? = null
        var entryCount = 0
        try {
            resp = JSONObject(result.second)
            if (!resp.has("entry")) {
                //found none
                return increment
            }
            entryCount = resp.getJSONArray("entry").length()
        } catch (e: Exception) {

            return increment
        }

        if (entryCount==0) {
            return increment
        }


        increment += 1
        this.api.uploadChunk(
            transaction!!.txid!!,
            result.second!!,
            increment,
            ChunkType.CT_VA_LH_ALLERGY
        )
        var nextLink = getNextLink(result)

        nextLink ?: return increment
        var done = false
        do {
            if (nextLink != null) {
                val newResult = getDataForLinkOld(nextLink, auth, HashMap())
                if (newResult.first != 200) {
                    throw HxException(newResult.first, newResult.second)
                }
                if (newResult.second==null) {
                    throw HxException(newResult.first, "getDataForLink() returned no json")
                }
                increment += 1
                this.api.uploadChunk(
                    transaction!!.txid!!,
                    newResult.second!!,
                    increment,
                    ChunkType.CT_VA_LH_ALLERGY
                )
                nextLink = getNextLink(newResult)
                if (nextLink == null) {
                    done = true
                }
            } else {
                done = true
            }
        } while (!done)
        return increment
    }
    /**
     * Same paging and upload, tagged CT_VA_LH_IMM.
     */
    @Throws(
        CancellationException::class,
        HxException::class,
    )
    @Deprecated("old transaction based method")
    private fun getAllImm(count: Int, transaction: Transaction, auth: CareSourceAuth): Int {
        var increment = count
        val result = getImmunizations(auth)
        if (!result.first.isOk()) {
            throw HxException(result.first, result.second)
        }
        if (result.second==null) {
            throw HxException(result.first, "getAllImmunizations() did not return proper json")
        }
        var resp : JSONObject? = null
        var entryCount = 0
        try {
            resp = JSONObject(result.second)
            if (!resp.has("entry")) {
                //found none
                return increment
            }
            entryCount = resp.getJSONArray("entry").length()
        } catch (e: Exception) {

            return increment
        }

        if (entryCount==0) {
            return increment
        }


        increment += 1
        this.api.uploadChunk(
            transaction!!.txid!!,
            result.second!!,
            increment,
            ChunkType.CT_VA_LH_IMM
        )
        var nextLink = getNextLink(result)

        nextLink ?: return increment
        var done = false
        do {
            if (nextLink != null) {
                val newResult = getDataForLinkOld(nextLink, auth, HashMap())
                if (newResult.first != 200) {
                    throw HxException(newResult.first, newResult.second)
                }
                if (newResult.second==null) {
                    throw HxException(newResult.first, "getDataForLink() returned no json")
                }
                increment += 1
                this.api.uploadChunk(
                    transaction!!.txid!!,
                    newResult.second!!,
                    increment,
                    ChunkType.CT_VA_LH_IMM
                )
                nextLink = getNextLink(newResult)
                if (nextLink == null) {
                    done = true
                }
            } else {
                done = true
            }
        } while (!done)
        return increment
    }


    /**
     * Same paging and upload, tagged CT_VA_LH_OBSERVATION. Events are sent to the tracking
     * callback around each upload and when paging ends.
     */
    @Throws(
        CancellationException::class,
        HxException::class,
        )
    @Deprecated("old transaction based method")
    private fun getAllObservations(count: Int, transaction: Transaction, auth: CareSourceAuth): Int {
        var increment = count
        val result = getObservations(auth)
        if (!result.first.isOk()) {
            throw HxException(result.first, result.second)
        }
        if (result.second==null) {
            throw HxException(result.first, "getAllObservations() did not return proper json")
        }
        var resp : JSONObject? = null
        var entryCount = 0
        try {
            resp = JSONObject(result.second)
            if (!resp.has("entry")) {
                //found none
                return increment
            }
            entryCount = resp.getJSONArray("entry").length()
        } catch (e: Exception) {

            return increment
        }

        if (entryCount==0) {
            return increment
        }

        Log.d(TAG, "uploading chunk")

        // The events before and after the upload bracket the uploadChunk call, so a failure inside
        // it shows in the event trail as a start without an end.
        api.getEventTrackingCallback()?.onEvent("HxServices LH uploading forprocessing", "HxServices.ChunkType.CT_VA_LH_OBSERVATION")
        increment += 1
        this.api.uploadChunk(
            transaction!!.txid!!,
            result.second!!,
            increment,
            ChunkType.CT_VA_LH_OBSERVATION
        )
        api.getEventTrackingCallback()?.onEvent("HxServices LH after processing", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
        var nextLink = getNextLink(result)

        nextLink ?: return increment

        api.getEventTrackingCallback()?.onEvent("HxServices LH getting ", nextLink)

        var done = false
        do {
            if (nextLink != null) {
                val newResult = getDataForLinkOld(nextLink, auth, HashMap())
                if (newResult.first != 200) {
                    throw HxException(newResult.first, newResult.second)
                }
                if (newResult.second==null) {
                    throw HxException(newResult.first, "getDataForLink() returned no json")
                }
                api.getEventTrackingCallback()?.onEvent("HxServices LH uploading next chunk ", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
                increment += 1
                this.api.uploadChunk(
                    transaction!!.txid!!,
                    newResult.second!!,
                    increment,
                    ChunkType.CT_VA_LH_OBSERVATION
                )
                api.getEventTrackingCallback()?.onEvent("HxServices LH after uploading next chunk ", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
                nextLink = getNextLink(newResult)
                if (nextLink == null) {
                    done = true
                }
            } else {
                done = true
            }
        } while (!done)
        api.getEventTrackingCallback()?.onEvent("HxServices LH complete", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
        return increment
    }

    /**
     * Same paging and upload, tagged CT_VA_LH_PROCEDURE.
     */
    @Throws(
        CancellationException::class,
        HxException::class,
    )
    @Deprecated("old transaction based method")
    private fun getAllProcedures(count: Int, transaction: Transaction, auth: CareSourceAuth): Int {
        var increment = count
        val result = getProcedures(auth)
        if (!result.first.isOk()) {
            throw HxException(result.first, result.second)
        }
        if (result.second==null) {
            throw HxException(result.first, "getAllProcedures() did not return proper json")
        }
        var resp : JSONObject? = null
        var entryCount = 0
        try {
            resp = JSONObject(result.second)
            if (!resp.has("entry")) {
                //found none
                return increment
            }
            entryCount = resp.getJSONArray("entry").length()
        } catch (e: Exception) {

            return increment
        }

        if (entryCount==0) {
            return increment
        }

        Log.d(TAG, "uploading chunk")
        increment += 1
        this.api.uploadChunk(
            transaction!!.txid!!,
            result.second!!,
            increment,
            ChunkType.CT_VA_LH_PROCEDURE
        )
        var nextLink = getNextLink(result)

        nextLink ?: return increment
        var done = false
        do {
            if (nextLink != null) {
                val newResult = getDataForLinkOld(nextLink, auth, HashMap())
                if (newResult.first != 200) {
                    throw HxException(newResult.first, newResult.second)
                }
                if (newResult.second==null) {
                    throw HxException(newResult.first, "getDataForLink() returned no json")
                }
                increment += 1
                this.api.uploadChunk(
                    transaction!!.txid!!,
                    newResult.second!!,
                    increment,
                    ChunkType.CT_VA_LH_PROCEDURE
                )
                nextLink = getNextLink(newResult)
                if (nextLink == null) {
                    done = true
                }
            } else {
                done = true
            }
        } while (!done)
        return increment
    }

    /**
     * Accepts an intent whose data Uri contains either redirectUriMobile or the client info
     * redirect URI as a substring; an intent with no data is rejected. Client info must be set
     * whenever the first check fails, or the !! throws.
     */
    fun isMyIntent(intent: Intent): Boolean {
        var data: Uri = intent.data ?: return false
        if (data.toString().indexOf(redirectUriMobile)==-1) {
            if (data.toString().indexOf(getClientInfo()!!.redirectUri)==-1) {
                return false
            }        }
        return true
    }


    /**
     * Older variant that fetches all five types with no choice. It ends the transaction with the
     * total and returns the transaction itself.
     */
    @Throws(
        HxException::class
    )
    @Deprecated("old transaction based non sdk")
    fun processData(auth: CareSourceAuth): Transaction {
        return try {
            var raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices", "processData()")
            if (getCareService()==null) {
                raiseEcuEvent = api.getEventTrackingCallback()
                raiseEcuEvent?.onEvent("HxServices", "care services is null returning")
                throw HxException(
                    HxException.CARE_SERVICE_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setCareService() and pass a getCareService() instance"
                )
            }
            raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices", "getClientInfo() is null returning")
            if (getClientInfo() == null) {
                throw HxException(
                    HxException.CLIENT_INFO_NOT_SET,
                    "Please call " + CareSourceApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance"
                )
            }
            raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices",
                "emr type=" + getCareService()?.emrType + ", system=" + api.getBuildSystem().name)

            val transaction = api.startTransaction()

            raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices",
                "emr type=" + getCareService()?.emrType + ", system=" + api.getBuildSystem().name)


            // The nested calls run innermost first, so the order is observations, allergies,
            // conditions, immunizations, procedures, each starting from the previous count. For
            // example, 2 observation pages, no allergies, 1 condition page, no immunizations and 3
            // procedure pages give a total of 6.
            val total = getAllProcedures(getAllImm(getAllConditions(getAllAllergies(getAllObservations(0, transaction,auth), transaction,auth), transaction,auth), transaction,auth), transaction,auth)
            raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH complete", "All data located")

            api.endTransaction(
                transaction!!.txid!!,
                total
            )
            raiseEcuEvent = api.getEventTrackingCallback()
            raiseEcuEvent?.onEvent("HxServices LH complete", "transaction ended")

            transaction
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) {
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Passes teardown on to the get executor that execute sends requests through.
     */
    fun onDestroy() {
        get.onDestroy()
    }

    /**
     * Both the verifier and the challenge are encoded with these flags. URL_SAFE uses - and _ in
     * place of + and /, so both values can go into a query parameter without escaping.
     */
    companion object {
        /*
     * Base64 flags (NO_PADDING | NO_WRAP | URL_SAFE) used for the PKCE code verifier and code challenge.
     */
        const val PKCE_BASE64_ENCODE_SETTINGS = Base64.NO_PADDING or
                Base64.NO_WRAP or
                Base64.URL_SAFE
    }
}
