/*
 * Connects an app to one care service's record API: it builds the PKCE authorization URI, then
 * pulls the patient's records and turns them into HealthData through the shared api object.
 * createHealthData is the current path. Four REST helpers (Immunization, EOB, Observation,
 * Medication) and then PatientRest fill one map, the coding lookup runs on
 * api.internalDataManager, and HealthObjectBuilder turns map, codes and providers into health
 * objects. The deprecated createHealthDataOld parses five FHIR resource types, resolves medication
 * references and merges orders into statements, while both processData overloads upload raw bundle
 * pages as numbered chunks inside a transaction. careService and clientInfo must be set before
 * these run, and the public entry points map timeouts to 408 and other failures to HxException
 * codes.
 */
package com.valdanix.android.hxservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log

import com.valdanix.android.hxservices.HxServices.ChunkType
import com.valdanix.android.hxservices.fhirr2.FhirR2Utils
import com.valdanix.android.hxservices.fhirr2.parser.FhirR2Parser
import com.valdanix.android.hxservices.lighthouse.parser.FhirR2OutputParser
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.HealthData
import com.valdanix.android.hxservices.public_models.common.ProgressListener
import com.valdanix.android.hxservices.public_models.unitedhealthcare.UnitedHealthcareAuth
import com.valdanix.android.hxservices.unitedhealthcare.parsers.HealthObjectBuilder
import com.valdanix.android.hxservices.unitedhealthcare.parsers.UnitedUtils
import com.valdanix.android.hxservices.unitedhealthcare.rest.BaseUnitedHealthcareRest
import com.valdanix.android.hxservices.unitedhealthcare.rest.EobRest
import com.valdanix.android.hxservices.unitedhealthcare.rest.ImmunizationRest
import com.valdanix.android.hxservices.unitedhealthcare.rest.MedicationRest
import com.valdanix.android.hxservices.unitedhealthcare.rest.ObservationRest
import com.valdanix.android.hxservices.unitedhealthcare.rest.PatientRest
import com.valdanix.ibb.database.NpiProvider

import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.ParseException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds per-instance OAuth state (the current code verifier and challenge), the cancel flag, mock
 * inputs and JSON containers; careService, clientInfo, api and the get helper used throughout are
 * members of the base class, read or assigned here.
 */
class UnitedHealthcareApi(api: Api) : BaseUnitedHealthcareRest(api) {
    private val TAG = "UnitedHealthcareApi"
    /**
     * Replaced on every createOauthIntentBuilder call and copied into clientInfo, so only the URI
     * from the latest call matches the verifier held in clientInfo; null until the first call.
     */
    private var codeVerifier: String? = null
    /**
     * Base64url form of the SHA-256 digest of codeVerifier, recomputed together with it and sent
     * in the authorization URI as code_challenge.
     */
    private var codeChallenge: String? = null
    private var oauthState = ""
    private var scope = ""
    private var MAX_LOG_LENGTH = 4000
    /**
     * Set only through setLighthouseRedirectorMobileUri; isMyIntent tests incoming intent URIs
     * against it before it tries clientInfo.redirectUri.
     */
    private var redirectUriMobile: String = ""
    /**
     * Created with an empty healthObjects array in init.
     */
    val dataManager = JSONObject()
    /**
     * Gets three empty containers in init: a codes object, an npis array and a resolved_providers
     * object.
     */
    val codesDataManager = JSONObject()
    /**
     * Raised only by MyReceiver when it receives the hxcancel action; no method below sets it back
     * to false.
     */
    private var cancel = false
    /**
     * Assigned in init before any method can run; postProcessMedicationOrderMedicationStatements
     * uses it to compare dates.
     */
    lateinit var utils: FhirR2Utils
    private var mockJson: String? = null
    /**
     * When set through setMockCodesResponse, createHealthData parses this string in place of
     * calling the server coding lookup.
     */
    private var mockCodesJson: String? = null
    private var mockObservationBundles: String? = null

    /**
     * Prepares the JSON containers and the get helper at construction, so each fixed key already
     * holds an empty container and get is ready before execute or onDestroy runs.
     */
    init {
        val codes = JSONObject()
        val npis = JSONArray()
        codesDataManager.put("codes", codes)
        codesDataManager.put("npis", npis)
        codesDataManager.put("resolved_providers", JSONObject())
        dataManager.put("healthObjects", JSONArray())
        utils = FhirR2Utils(api)
        // execute sends its requests through get and onDestroy forwards to it, so it must exist
        // before either is called.
        get = Get(api)
        utils = FhirR2Utils(api)
    }

    /**
     * Fills 64 bytes from the given SecureRandom and encodes them with the PKCE flags. 64 bytes
     * are 21 full three-byte groups (84 characters) plus one byte (2 characters), so the verifier
     * is 86 characters, inside the 43 to 128 range PKCE allows, and uses only letters, digits, '-'
     * and '_'.
     */
    private fun generateRandomCodeVerifier(entropySource: SecureRandom): String {
        val code_verifier = ByteArray(32 * 2)
        entropySource.nextBytes(code_verifier)
        return Base64.encodeToString(code_verifier, PKCE_BASE64_ENCODE_SETTINGS)
    }

    /**
     * Prefers the object's own sourceId; without one it falls back to the id of careService, and
     * with neither it returns CommonConstants.unknown. Example: {"sourceId":"s1"} gives "s1"
     * whatever careService holds.
     */
    @Throws(JSONException::class)
    fun getSourceId(obj: JSONObject): String {
        var sourceId = CommonConstants.unknown
        if (obj.has(CommonConstants.sourceId)) {
            sourceId = obj.getString(CommonConstants.sourceId)
        } else careService?.let { sourceId = it.id }
        return sourceId
    }

    /**
     * Inner so that onReceive can set the enclosing instance's cancel flag; a null action or any
     * action other than hxcancel is only logged.
     */
    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "on MyReceiver Get intent")
            val action = intent.action
            if (action != null) {
                if (action == "hxcancel") {
                    Log.d(TAG, "onReceive hxcancel")
                    cancel = true
                }
            }
        }
    }

    /**
     * Checks clientInfo and then careService, throwing CLIENT_INFO_NOT_SET or
     * CARE_SERVICE_NOT_SET, makes a new verifier and challenge, stores the verifier in clientInfo
     * and returns careService.auth with seven OAuth query parameters appended. The state and scope
     * arguments are sent as given; the oauthState and scope fields are not touched.
     * NoSuchAlgorithmException can only come from the MessageDigest lookup.
     */
    @Throws(HxException::class, NoSuchAlgorithmException::class)
    fun createOauthIntentBuilder(state: String, scope: String): Uri {
        if (clientInfo == null) {
            throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setClientInfo() and pass a UnitedHealthCare instance")
        }
        // A null redirectUri or clientId is replaced so the builder below is always handed a
        // non-null string.
        val redirectUri = if (clientInfo?.redirectUri != null) {
            clientInfo?.redirectUri
        } else {
            ""
        }
        val clientId = if (clientInfo?.clientId != null) {
            clientInfo?.clientId
        } else {
            ""
        }

        Log.d(TAG, "createOauthIntentBuilder()")
        var oauth_url = ""
        // The local copy lets the null check and the auth read use one value; when careService is
        // null the run branch throws, so execution past this point always has oauth_url taken from
        // careService.auth.
        val careService = careService
        careService?.let {
            Log.d(TAG, "care service set")
            oauth_url = it.auth
        } ?: run {
            Log.d(TAG, "createOauthIntentBuilder() getCareService() not set it was null")
            throw HxException(HxException.CARE_SERVICE_NOT_SET, "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response")
        }
        // A fresh verifier per call means an authorization URI built by any earlier call no longer
        // matches clientInfo.codeVerifier.
        codeVerifier = generateRandomCodeVerifier(SecureRandom())
        val digest = MessageDigest.getInstance("SHA-256")
        // The verifier is pure ASCII, so ISO-8859-1 yields exactly its ASCII bytes, which is the
        // input the S256 method hashes.
        val bytes = codeVerifier!!.toByteArray(charset("ISO_8859_1"))
        digest.update(bytes)
        // SHA-256 yields 32 bytes; unpadded Base64 of 32 bytes is 43 characters (ten three-byte
        // groups give 40, the last two bytes give 3).
        val digestBytes = digest.digest()
        codeChallenge = Base64.encodeToString(digestBytes, PKCE_BASE64_ENCODE_SETTINGS) // PKCE code_challenge sent with the authorization request
        // Only the verifier goes into clientInfo; the challenge stays in this instance and in the
        // returned URI.
        clientInfo?.codeVerifier = codeVerifier
        // appendQueryParameter percent-encodes each value and keeps any query already on the auth
        // URL; the new parameters follow in the order written, client_id first and scope last.
        val intentUri: Uri = Uri.parse(oauth_url).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("state", state)
                .appendQueryParameter("scope", scope) // encodes the string.
                .build()
        // The full URI, which carries state and the challenge, is logged only when api is verbose.
        if (api?.isVerbose!!) {
            Log.d(TAG, "intentUri=$intentUri")

            Log.d(TAG, "redirect uri=$redirectUri")
        }
        return intentUri
    }

    /**
     * Fetches Condition, AllergyIntolerance, Procedure, MedicationStatement and MedicationOrder
     * for auth.patient, parses each response into one local map, attaches medication codes, runs
     * the coding lookup, applies any returned codes, merges orders into statements, builds output
     * and returns api.healthData. The steps share state through api (dataManager,
     * internalDataManager, healthData), so their order matters.
     */
    @Deprecated("converting to new way of working by getting codes first")
    @Throws(HxException::class)
    fun createHealthDataOld(auth: UnitedHealthcareAuth): HealthData? {
        return try {
            Log.d(TAG, "createHealthData")
            val originalMap = LinkedHashMap<String, JSONObject>()

            // Each empty-bodied if only serves as a null check: careService is checked first, then
            // clientInfo, and either failure is rethrown unchanged by the HxException catch below.
            if (careService != null) {
            } else {
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setCareService() and pass the getCareService() instance")
            }
            if (clientInfo != null) {
            } else {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            Log.d(TAG, "getting conditions")

            val params = HashMap<String, String>()
            // A null auth.patient throws here; the NullPointerException falls to the last catch
            // and surfaces as HxException.UNKNOWN.
            params["patient"] = auth.patient!!

            // The Patient request runs with the same patient parameter before any other resource
            // type; its return value is not kept.
            getPatient("Patient", auth, params)

            // type is reused for each request in turn: Condition, AllergyIntolerance, Procedure,
            // MedicationStatement, then MedicationOrder.
            var type = "Condition"


            // get can return several responses for one type; each is handled on its own, so a
            // response flagged -23 is skipped while the other responses of that type are still
            // parsed.
            val conditionResponses = get(type, auth, params)
            for (conditionResponse in conditionResponses) {
                if (conditionResponse.statusCode == -23) { // flags that the scope DID NOT match a 403 forbidden
                    if (api!!.isVerbose) {
                        val msg = " skipping condition due to failure of scope"
                        Log.d(TAG, " skipping condition due to failure of scope")
                        Log.d(TAG, "$TAG $msg")
                    }
                    continue
                }
                // parseLinkEntries takes api and yields an object whose entries array holds the
                // resources; its length is what the verbose log reports.
                val conditionEntries = conditionResponse.parseLinkEntries(api!!)
                if (api!!.isVerbose) {
                    Log.d("verbose", "Old Condition entries.size=" + conditionEntries.entries.length())
                    Log.d(TAG, "Condition entries.size=" + conditionEntries.entries.length())
                }
                // The parser key is kept apart from type, which names the resource for the next
                // request.
                val parserKey = ProgressListener.keyCareSource
                // A new parser is made per response, but every parser writes into the same
                // originalMap, so entries of all five types gather in one map.
                val parser = FhirR2Parser(parserKey, api)
                parser.parseEntriesIntoCommonHealthCareObjects(conditionEntries, originalMap)
            }


            // Same skip-or-parse loop as for Condition, applied to AllergyIntolerance.
            type = "AllergyIntolerance"
            val responses = get(type, auth, params)
            for (response in responses) {
                if (response.statusCode == -23) { // flags that the scope DID NOT match a 403 forbidden
                    if (api!!.isVerbose) {
                        val msg = " skipping allergy intolerance due to failure of scope"
                        Log.d(TAG, " skipping allergy intolerance due to failure of scope")
                        Log.d(TAG, "$TAG $msg")
                    }
                    continue
                }
                val entries = response.parseLinkEntries(api!!)

                if (api!!.isVerbose) {
                    Log.d("verbose", "AllergyIntolerance entries.size=" + entries.entries.length())
                    Log.d(TAG, "AllergyIntolerance entries.size=" + entries.entries.length())
                }
                val parserKey = ProgressListener.keyCareSource
                val parser2 = FhirR2Parser(parserKey, api)
                parser2.parseEntriesIntoCommonHealthCareObjects(entries, originalMap)
            }


            // Same skip-or-parse loop, applied to Procedure.
            type = "Procedure"
            val responses2 = get(type, auth, params)
            for (response in responses2) {
                if (response.statusCode == -23) { // flags that the scope DID NOT match a 403 forbidden
                    if (api!!.isVerbose) {
                        val msg = " skipping procedure due to failure of scope"
                        Log.d(TAG, " skipping procedure due to failure of scope")
                        Log.d(TAG, "$TAG $msg")
                    }
                    continue
                }
                val entries = response.parseLinkEntries(api!!)

                if (api!!.isVerbose) {
                    Log.d("verbose", "Procedure entries.size=" + entries.entries.length())
                    Log.d(TAG, "Procedure entries.size=" + entries.entries.length())
                }
                val parserKey = ProgressListener.keyCareSource
                val parser3 = FhirR2Parser(parserKey, api)
                parser3.parseEntriesIntoCommonHealthCareObjects(entries, originalMap)
            }


            // MedicationStatement is parsed before MedicationOrder; the merge step near the end
            // pairs these two kinds.
            type = "MedicationStatement"
            val responses3 = get(type, auth, params)
            for (response in responses3) {
                if (response.statusCode == -23) { // flags that the scope DID NOT match a 403 forbidden
                    if (api!!.isVerbose) {
                        val msg = " skipping medication statement due to failure of scope"
                        Log.d(TAG, " skipping medication statement due to failure of scope")
                        Log.d(TAG, "$TAG $msg")
                    }
                    continue
                }
                val entries = response.parseLinkEntries(api!!)

                if (api!!.isVerbose) {
                    Log.d("verbose", "MedicationStatement entries.size=" + entries.entries.length())
                    Log.d(TAG, "MedicationStatement entries.size=" + entries.entries.length())
                }
                val parserKey = ProgressListener.keyCareSource
                val parser5 = FhirR2Parser(parserKey, api)
                parser5.parseEntriesIntoCommonHealthCareObjects(entries, originalMap)
            }


            // MedicationOrder is the last type fetched, so both medication steps below run only
            // after every order page is parsed.
            type = "MedicationOrder"
            val medicationOrderResponses = get(type, auth, params)
            if (api!!.isVerbose) {
                Log.d("verbose", "calling  parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
                Log.d(TAG, "calling parseEntriesIntoCommonHealthCareObjects() for medicationOrder")
            }
            for (response in medicationOrderResponses) {
                if (response.statusCode == -23) { // flags that the scope DID NOT match a 403 forbidden
                    if (api!!.isVerbose) {
                        val msg = " skipping medication order due to failure of scope"
                        Log.d(TAG, " skipping medication order due to failure of scope")
                        Log.d(TAG, "$TAG $msg")
                    }
                    continue
                }
                val entries = response.parseLinkEntries(api!!)

                if (api!!.isVerbose) {
                    Log.d("verbose", "MedicationOrder entries.size=" + entries.entries.length())
                    Log.d(TAG, "MedicationOrder entries.size=" + entries.entries.length())
                }
                val parserKey = ProgressListener.keyCareSource
                val parser7 = FhirR2Parser(parserKey, api)
                parser7.parseEntriesIntoCommonHealthCareObjects(entries, originalMap)
            }

            if (api!!.isVerbose) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")
            }
            // This must run after every MedicationOrder page has been parsed and before
            // findCodingsOnValdanixServer. It adds the medication codes that lookup sends.
            getMedicationOrderReferences(auth)
            if (api!!.isVerbose) {
                Log.d("verbose", "after getMedicationOrderReferences()")
                Log.d(TAG, "after getMedicationOrderReferences()")
            }

            // Read after getMedicationOrderReferences, so it already holds an associated-code
            // entry for each order whose medication reference came back with status 200.
            val internalManager = api!!.internalDataManager
            if (api!!.isVerbose) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            // The lookup can return null; only a non-null result is applied, but the merge step
            // and the final build still run either way.
            val serverResponseCodes = api!!.findCodingsOnValdanixServer(internalManager)

            if (api!!.isVerbose) {
                Log.d("verbose", "calling serverResponseCodes $serverResponseCodes")
                Log.d(TAG, "calling serverResponseCodes $serverResponseCodes")
            }
            if (serverResponseCodes != null) {
                if (api!!.isVerbose) {
                    Log.d("verbose", "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                    Log.d(TAG, "calling applyUpdatedServerCodesToCommoneHealthCareObjects()")
                }
                val parser8 = FhirR2OutputParser(api)
                parser8.applyUpdatedServerCodesToCommoneHealthCareObjects(serverResponseCodes)
            }
            if (api!!.isVerbose) {
                Log.d("verbose", "calling postProcessMedicationOrderMedicationStatements()")
                Log.d(TAG, "calling postProcessMedicationOrderMedicationStatements()")
            }
            // Runs after codes are applied and before the final build, so the merged orders are
            // gone from healthObjects and their dosage, prescriber and status already sit on the
            // statements when the build runs.
            postProcessMedicationOrderMedicationStatements()

            if (api!!.isVerbose) {
                Log.d("verbose", "calling buildHealthData() for final output")
                Log.d(TAG, "calling buildHealthData() for final output")
            }
            val parser9 = FhirR2OutputParser(api)
            parser9.buildHealthData()
            // The result is read from api.healthData after the build rather than returned by the
            // parser.
            api!!.healthData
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
     * createHealthData
     *
     * @param patient id of the patient whose records are fetched
     *
     */
    @Throws(HxException::class)
    fun createHealthData(patient: String, auth: UnitedHealthcareAuth, progressListener: ProgressListener, oldCodeStyle: Boolean = false): HealthData? {
        // Validates careService and clientInfo, fills mainDataMap through the REST helpers,
        // obtains codings, and builds health objects from map, codes and providers. The return
        // value is api.healthData as it stands afterwards, returned even when no codes came back;
        // exceptions are mapped exactly as in createHealthDataOld.
        return try {
            Log.d(TAG, "createHealthData")
            val mainDataMap = LinkedHashMap<String, JSONObject>()
            var healthData: HealthData?
            careService?.let { nnCareService ->
            } ?: run {
                // The empty let blocks only test for null: a null careService throws
                // CARE_SERVICE_NOT_SET here, and clientInfo is checked only after careService
                // passes.
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call ${UnitedHealthcareApi::class.java.name}.setCareService() and pass the getCareService() instance")
            }
            clientInfo?.let {
            } ?: run {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call ${UnitedHealthcareApi::class.java.name}.setClientInfo() and pass a VaClientInfo instance")
            }
            // One list is handed to every helper in the block below and then to
            // getNpiProviderList, so whatever the helpers put into it reaches the provider lookup.
            var providerList = mutableListOf<NpiObj>()
            Log.d("verbose", "-----------------------------------------------EOB-----------------")
            // The labeled run evaluates to its last expression, the provider list from
            // getNpiProviderList. The helpers run in the order written and all write into
            // mainDataMap; careService!! does not throw here because the null case already threw
            // above.
            val npiProviderList: List<NpiProvider> = run eob@ {
                ImmunizationRest(api, clientInfo, auth, mainDataMap).getEntriesAndParseIntoCommonHealthCareObjects(providerList)
                EobRest(api, clientInfo, auth, mainDataMap).getEntriesAndParseIntoCommonHealthCareObjects(careService!!, patient, providerList)
                ObservationRest(api, clientInfo, auth, mainDataMap).getEntriesAndParseIntoCommonHealthCareObjects(providerList)
                MedicationRest(api, clientInfo, auth, mainDataMap).getEntriesAndParseIntoCommonHealthCareObjects(careService!!, patient, providerList)
                UnitedUtils().getNpiProviderList(api, providerList)
            }
            Log.d("verbose", "-----------------------------------------------END EOB-----------------")

            // PatientRest runs after the provider list is built and takes neither careService,
            // patient nor providerList.
            run patient@ {
                PatientRest(api, clientInfo, auth, mainDataMap).getEntriesAndParseIntoCommonHealthCareObjects()
            }

            // api's internalDataManager is what the coding lookup receives.
            val hxManager = api.internalDataManager

            if (api!!.isVerbose) {
                Log.d("verbose", "calling findCodingsOnValdanixServer()")
                Log.d(TAG, "calling findCodingsOnValdanixServer()")
            }
            // Picks the codes source. A set mockCodesJson is parsed with no network call, and
            // malformed JSON surfaces as UNKNOWN. Otherwise oldCodeStyle, false by default,
            // selects the old-style wrapper when true and the plain lookup when false.
            val serverResponseCodes = if (mockCodesJson == null) {
                if (oldCodeStyle) api.findCodingsOnValdanixServerOldCodeStyleWrapper(hxManager) else {
                    api.findCodingsOnValdanixServer(hxManager)
                }
            } else {
                JSONObject(mockCodesJson)
            }
            if (serverResponseCodes != null) {
                if (api!!.isVerbose) {
                    Log.d("verbose", " parseToHealthObjects()")
                    Log.d(TAG, "$TAG parseToHealthObjects()")
                }

                UnitedUtils().getNpiProviderList(api, providerList)
                // The builder gets the lab template, the codes, mainDataMap, the provider list
                // from the first block and careService; careService!! holds because of the check
                // at the top.
                val healthObjectBuilder = HealthObjectBuilder(api)
                healthObjectBuilder.parseToHealthObjects(api.labTemplate, serverResponseCodes, originalMap = mainDataMap, npiProviderList, careService!!)
            } else {
                if (api!!.isVerbose) {
                    Log.d("verbose", " server codes NOT found!")
                    Log.d(TAG, "$TAG server codes NOT Found!")
                }
            }
            healthData = api.healthData
            healthData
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
     * Indexes a bundle's entry array into originalMap by resource id. An entry whose resource
     * lacks an id is skipped, a later entry with the same id replaces the earlier one, and a
     * missing entry array or resource object throws JSONException.
     */
    @Throws(JSONException::class)
    private fun buildMapFromMock(jsonReqObject: JSONObject,
                                 originalMap: MutableMap<String, JSONObject>) {
        if (api!!.isVerbose) {
            Log.d("verbose", "buildMapFromMock()")
            Log.d(TAG, "$TAG buildMapFromMock()")
        }
        val entries = jsonReqObject.getJSONArray("entry")
        val length = entries.length()
        for (a in 0 until length) {
            var resource = entries.getJSONObject(a)
            resource = resource.getJSONObject("resource")
            if (!resource.has("id")) continue
            val id = resource.getString("id")
            if (api!!.isVerbose) {
                Log.d("verbose", "adding key id =" + id + " and original json resource to a Map (originalMap)")
                Log.d(TAG, TAG + " adding key id =" + id + " and original json resource to a Map (originalMap)")
            }
            originalMap[id] = resource // keep the original json resource
            // The map holds the same JSONObject, so putting providers onto resource after storing
            // it still shows in originalMap. Example: an entry with a providers array and resource
            // id "c1" leaves originalMap["c1"] carrying that array.
            if (entries.getJSONObject(a).has("providers")) {
                val providers = entries.getJSONObject(a).getJSONArray("providers")
                resource.put("providers", providers)
            }
        }
    }

    /**
     * Merges each MedicationStatement in api.dataManager healthObjects with at most one
     * MedicationOrder, then removes the recorded order indexes. A pair matches when both carry the
     * same medicationReference.reference and the order's trimmed dateWritten compares equal to the
     * statement's effectiveDateTime through utils.compareSimpleDates. Returns at once when no
     * healthObjects key exists; each statement walks the whole array, so the work grows with the
     * square of its length.
     */
    @Deprecated("old transaction based method")
    @Throws(ParseException::class, JSONException::class)
    fun postProcessMedicationOrderMedicationStatements() {
        // Indexes of merged orders are collected instead of removed at once, so positions stay
        // valid while both loops still walk healthObjects.
        val mergedOrderIndexes = mutableListOf<Int>()
        val dataManager = api!!.dataManager
        if (dataManager.has("healthObjects") == false) {
            return
        }
        val healthObjects = dataManager.getJSONArray("healthObjects")

        for (a in 0 until healthObjects.length()) {
            val healthObject = healthObjects.getJSONObject(a)
            if (healthObject.has("resourceType")) {
                val resourceType = healthObject.getString("resourceType")
                // Types compare case-insensitively, so "medicationstatement" also matches.
                if (resourceType.lowercase(Locale.getDefault()) == "MedicationStatement".lowercase(Locale.getDefault())) {
                    // getString throws JSONException when a statement has no effectiveDateTime,
                    // which ends the whole method.
                    val effectiveDate = healthObject.getString("effectiveDateTime")
                    if (effectiveDate != null) {
                        // a1 is a while counter rather than a for variable so that a match can end
                        // the scan by moving a1 past the end.
                        var a1 = 0
                        while (a1 < healthObjects.length()) { //  find the medicationOrder that relates to this order on this date
                            var found = false
                            val healthObject1 = healthObjects.getJSONObject(a1)
                            if (healthObject1.has("resourceType")) {
                                val resourceType1 = healthObject1.getString("resourceType")
                                if (resourceType1.lowercase(Locale.getDefault())
                                        == "MedicationOrder".lowercase(Locale.getDefault())) {
                                    // Read before dateWritten is checked, so any MedicationOrder
                                    // reached in the scan without a dispenseRequest object throws
                                    // JSONException.
                                    val dispenseRequest1Obj = healthObject1.getJSONObject("dispenseRequest")
                                    if (healthObject1.has("dateWritten")) {
                                        val dateWritten2 = healthObject1.getString("dateWritten")
                                        val dateWrittenTrimmed = dateWritten2.trimDateStr()
                                        // Only an order of the statement's medication reference is merged into it.
                                        val sameMedication = healthObject1.optJSONObject("medicationReference")?.optString("reference", null)
                                            .let { it != null && it == healthObject.optJSONObject("medicationReference")?.optString("reference", null) }
                                        if (dispenseRequest1Obj != null) {
                                            // Built for every order that has dateWritten and
                                            // dispenseRequest, but attached only when the merge
                                            // condition also holds.
                                            val healthObjectDosage = JSONObject()
                                            if (healthObject1.has("medicationReference")) {
                                                val medication = healthObject1.getJSONObject("medicationReference")

                                                // The medication's display name becomes the dosage
                                                // text.
                                                if (medication.has("display")) {
                                                    val display = medication.getString("display")
                                                    healthObjectDosage.put("text", display)
                                                }
                                            }
                                            // text is the quantity value as a string, or null when
                                            // quantity or its value is absent.
                                            val text = if (healthObject1.has("quantity")) {
                                                val quantity = healthObject1.getObject("quantity")
                                                if ((quantity != null) && quantity.has("value")) {
                                                    quantity.getString("value")
                                                } else {
                                                    null
                                                }
                                            } else {
                                                null
                                            }

                                            // Builds the timing text from quantity and supply
                                            // duration. Example: quantity value 30 and duration
                                            // {"value":30,"unit":"days"} give "30 for 30.0 days",
                                            // since value is read as a Double; without a quantity
                                            // the text reads "null for 30.0 days", and a missing
                                            // duration value gives 0.0.
                                            if (healthObject1.has("expectedSupplyDuration")) {
                                                val expectedSupplyDurationObj = healthObject1.getObject("expectedSupplyDuration")
                                                if (expectedSupplyDurationObj != null) {
                                                    val value = if (expectedSupplyDurationObj.has("value")) {
                                                        expectedSupplyDurationObj.getDouble("value")
                                                    } else {
                                                        0.0
                                                    }
                                                    val unit = if (expectedSupplyDurationObj.has("unit")) {
                                                        // The unit is read as text, so numeric and textual
                                                        // units are both accepted.
                                                        expectedSupplyDurationObj.getString("unit")
                                                    } else {
                                                        0
                                                    }
                                                    val system = if (expectedSupplyDurationObj.has("system")) {
                                                        expectedSupplyDurationObj.getString("system")
                                                    } else {
                                                        null
                                                    }
                                                    healthObjectDosage.put("timing", "$text for $value $unit")
                                                }
                                            }
                                            // The array always holds exactly one dosage object,
                                            // which is empty when neither display nor supply
                                            // duration is present.
                                            val dosageInstructionArr = JSONArray()
                                            dosageInstructionArr.put(healthObjectDosage)
                                            if (utils.compareSimpleDates(dateWrittenTrimmed, effectiveDate) && sameMedication) {
                                                healthObject.put("dosageInstruction", dosageInstructionArr)
                                            }
                                        }
                                        // The order is merged into the statement only when it is
                                        // of the same medication and its trimmed dateWritten
                                        // equals the statement's effectiveDateTime. The
                                        // dosageInstruction above is set only under the same
                                        // condition.
                                        if (utils.compareSimpleDates(dateWrittenTrimmed, effectiveDate) && sameMedication) {
                                            healthObject.putObject("prescriber", healthObject1) // bring the prescriber info over to medication record

                                            healthObject.putObjectRenameTo("_prescriber", "prescriber", healthObject1)

                                            healthObject.remove("status") // get the status from the ORDER and make that the only status
                                            healthObject.putValue("status", healthObject1)

                                            // Only a full merge sets found, so an order that fails
                                            // the date or medication test is not recorded for
                                            // removal.
                                            found = true
                                            mergedOrderIndexes.add(a1)
                                        }
                                    }
                                }
                            }
                            // Setting a1 to the length makes the a1++ below end the while loop, so
                            // the first matching order wins and later orders remain for other
                            // statements.
                            if (found) {
                                a1 = healthObjects.length()
                            }
                            a1++
                        }
                    }
                }
            }
        }

        // mergedOrderIndexes holds the indices of the merged MedicationOrders
        if (mergedOrderIndexes.size > 0) { // now delete them all in one pass
            // Removal happens once, after both loops, using the recorded indexes.
            healthObjects.removeAll(mergedOrderIndexes)
        }
    }

    /**
     * Resolves each MedicationOrder's medicationReference with a raw request and, on status 200,
     * attaches the fetched JSON to the order as code and records {id, resourceType, code} under
     * the order's id in api.internalDataManager, where the coding lookup reads it. Orders without
     * a reference are left alone and other statuses are only logged; a fetched body without a code
     * object, or an order without id, throws JSONException. Does nothing when there is no
     * healthObjects key.
     */
    @Deprecated("old transaction based method")
    @Throws(JSONException::class)
    fun getMedicationOrderReferences(auth: UnitedHealthcareAuth) {
        val dataManager = api!!.dataManager
        if (dataManager.has("healthObjects") == false) {
            return
        }
        val healthObjects = dataManager.getJSONArray("healthObjects")

        for (a in 0 until healthObjects.length()) {
            val healthObject = healthObjects.getJSONObject(a)
            if (healthObject.has("resourceType")) {
                val resourceType = healthObject.getString("resourceType")
                if (resourceType.lowercase(Locale.getDefault()) == "MedicationOrder".lowercase(Locale.getDefault())) {
                    val reference = healthObject.optJSONObject("medicationReference")

                    if ((reference != null) && reference.has("reference")) {
                        val refId = reference.getString("reference")
                        val params = HashMap<String, String>()
                        // The request goes through api.unitedHealthcareApi with empty params,
                        // passing refId as given.
                        val manager = api!!.unitedHealthcareApi
                        val r2 = manager.executeRawRequest(auth, refId, params)
                        if (r2.statusCode == 200) {
                            val medCode = JSONObject(r2.data)
                            healthObject.putObject("code", medCode)

                            val associatedCode = JSONObject()
                            val mid = healthObject.getString("id")
                            associatedCode.put("id", mid)
                            associatedCode.put("resourceType", healthObject.getString("resourceType"))
                            associatedCode.put("code", medCode.getJSONObject("code"))

                            // Keyed by order id, so two orders sharing an id leave only the later
                            // entry.
                            api!!.internalDataManager.put(mid, associatedCode)
                        } else {
                            Log.d(TAG, "Reference failed ${r2.statusCode}, error=${r2.error}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts one transaction, uploads raw bundles for each listed chunk type in list order, ends
     * the transaction with the final chunk count, and returns that count with the transaction.
     * Only the observation and procedure types are accepted; any other type throws
     * UNSUPPORTED_CHUNK_TYPE before endTransaction. An empty list starts and ends a transaction
     * with count 0.
     */
    @Deprecated("old transaction based method")
    @Throws(HxException::class)
    fun processData(auth: UnitedHealthcareAuth,
                    chunkTypes: List<ChunkType>): Pair<ProcessDataResponse, Transaction> {
        return try {
            api?.eventTrackingCallback?.onEvent("HxServices", "processData()")
            if (careService == null) {
                api?.eventTrackingCallback?.onEvent("HxServices", "care services is null returning")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setCareService() and pass the getCareService() instance")
            }
            if (clientInfo == null) {
                api?.eventTrackingCallback?.onEvent("HxServices", "client info is null returning")
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            api?.eventTrackingCallback?.onEvent("HxServices", "emr type=" + careService?.emrType + ", system=" + api!!.buildSystem.name)
            val transaction = api!!.startTransaction()
            Log.d(TAG, "transaction is good")
            // count threads through every fetcher so chunk numbers keep rising across types.
            // Example: three observation pages then two procedure pages upload chunks 1 to 3 and 4
            // to 5, and 5 is what endTransaction and ProcessDataResponse receive.
            var count = 0
            for (ct in chunkTypes) {
                when (ct) {
                    ChunkType.CT_VA_LH_OBSERVATION -> {
                        api?.eventTrackingCallback?.onEvent("HxServices LH", "getting Observations")
                        count = getAllObservations(count, transaction, auth)
                        api?.eventTrackingCallback?.onEvent("HxServices LH", "Observation total bundle count=$count")
                    }
                    ChunkType.CT_VA_LH_PROCEDURE -> {
                        api?.eventTrackingCallback?.onEvent("HxServices LH", "getting Procedures")
                        count = getAllProcedures(count, transaction, auth)
                        api?.eventTrackingCallback?.onEvent("HxServices LH", "Procedures total bundle count=$count")
                    }
                    else -> {
                        api?.eventTrackingCallback?.onEvent("HxServices LH", "Unsupported Chunk type=" + ct.name)
                        throw HxException(HxException.UNSUPPORTED_CHUNK_TYPE, ct.name)
                    }
                }
            }
            Log.d(TAG, "end transaction is good")
            api?.eventTrackingCallback?.onEvent("HxServices LH", "Ending transaction")
            api!!.endTransaction(transaction.txid!!, count)
            api?.eventTrackingCallback?.onEvent("HxServices LH", "Transaction complete count=$count")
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
        } finally {
        }
    }


    /**
     * Fetches the first AllergyIntolerance page through execute. When isForbidden flags the status
     * and auth has a refresh token, it calls reAuth; only a 200 with a body updates auth and
     * retries once, otherwise the first result is returned as is. With no refresh token it throws
     * 403, and CancellationException reaches the caller unwrapped.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllergies(auth: UnitedHealthcareAuth): Pair<Int, String?> {
        return try {
            var result = execute(auth, "AllergyIntolerance")
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = execute(auth, "AllergyIntolerance")
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "getAllergies() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Same single refresh-and-retry flow as getAllergies, for Immunization.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getImmunizations(auth: UnitedHealthcareAuth): Pair<Int, String?> {
        return try {
            var result = execute(auth, "Immunization")
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = execute(auth, "Immunization")
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "getImmunizations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Same flow for Observation; timeouts are also reported to eventTrackingCallback before
     * becoming 408.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getObservations(auth: UnitedHealthcareAuth): Pair<Int, String?> {
        return try {
            var result = execute(auth, "Observation")
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = execute(auth, "Observation")
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            api?.eventTrackingCallback?.onEvent("HxServices LH getObservations()", "SocketTimeoutException " + e.message)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            api?.eventTrackingCallback?.onEvent("HxServices LH getObservations()", "TimeoutException " + e.message)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Same flow for Procedure, except that CancellationException is turned into HxException
     * CANCELLED here rather than rethrown.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getProcedures(auth: UnitedHealthcareAuth): Pair<Int, String?> {
        return try {
            Log.d(TAG, "procedures()")
            var result = execute(auth, "Procedure")
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = execute(auth, "Procedure")
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw HxException(HxException.CANCELLED, "Cancelled")
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "getObservations() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Requests base + url with a bearer token and the parameters patient and page=1, and returns
     * the get helper's pair of status code and body. base and url are joined with no separator, so
     * base must end where the resource name begins, as in base + "Condition". A null auth.patient
     * throws NullPointerException.
     */
    @Deprecated("old transaction based method")
    fun execute(auth: UnitedHealthcareAuth, url: String): Pair<Int, String?> {
        var base = ""
        careService?.let {
            Log.d(TAG, "getCareService() base=" + it.base)
            base = it.base
        }
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["charset"] = "UTF-8"
        // The access token is read on each call, so a retry after auth.update carries the new
        // token.
        headers["Authorization"] = "Bearer ${auth.access_token}"
        val fullUrl = base + url
        val params = HashMap<String, String>()
        params["patient"] = auth.patient!!
        params["page"] = "1"
        // localUrl is only reported to the event callback. The request itself uses fullUrl with
        // patient and page passed as parameters.
        val localUrl = base + url + "&page=1"
        api?.eventTrackingCallback?.onEvent("HxServices LH", "localUrl=$localUrl")
        val result = get.execute(fullUrl, params, headers)
        api?.eventTrackingCallback?.onEvent("HxServices LH", "result=${result.first}")
        return result
    }

    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getConditions(auth: UnitedHealthcareAuth): Pair<Int, String?> {
        return try {
            var result = execute(auth, "Condition")
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = execute(auth, "Condition")
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "getConditions() HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }

    /**
     * Same single refresh-and-retry flow, around getResultForLink with the given url and params;
     * timeouts are also reported to eventTrackingCallback before becoming 408.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getDataForLinkOld(url: String, auth: UnitedHealthcareAuth,
                                  params: HashMap<String, String>): Pair<Int, String?> {
        return try {
            var result = getResultForLink(auth, url, params)
            if (isForbidden(result.first)) { // there was an attempt but the token was expired
                if (auth.refresh_token != null) { // there is a refresh token
                    val response1 = reAuth(auth)
                    if (response1.first == 200) {
                        val sAuthResponse = response1.second
                        if (sAuthResponse != null) {
                            auth.update(sAuthResponse)
                            result = getResultForLink(auth, url, params)
                        }
                    }
                } else {
                    throw HxException(403, "access token empty")
                }
            }
            result
        } catch (e: SocketTimeoutException) {
            api?.eventTrackingCallback?.onEvent("HxServices LH getDataForLinkOld SocketTimeoutException", e.localizedMessage)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: TimeoutException) {
            api?.eventTrackingCallback?.onEvent("HxServices LH getDataForLinkOld TimeoutException", e.localizedMessage)
            Log.d(TAG, "timeoutException=" + e.message)
            throw HxException(408, e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HxException) { // so we can see it in the log as a unique error
            Log.d(TAG, "HxException=" + e.statusCode)
            throw e
        } catch (e: Exception) {
            Log.d(TAG, "Exception=" + e.message)
            throw HxException(HxException.UNKNOWN, e.message)
        }
    }


    /**
     * Uploads every Condition page as a chunk and returns the new count. The first page must pass
     * isOk and have a body or it throws; if that body does not parse, has no entry array or an
     * empty one, nothing is uploaded and count comes back unchanged. Pages from next links must be
     * exactly 200 with a body and are uploaded without an entry check. Example: count 2 in and
     * three pages give chunks 3, 4, 5 and return 5.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllConditions(count: Int, transaction: Transaction, auth: UnitedHealthcareAuth): Int {
        // The parameter is copied into a var so ++count can number the chunks.
        var count = count
        val response = getConditions(auth)
        if (!isOk(response.first)) {
            throw HxException(response.first, response.second)
        }
        if (response.second == null) {
            throw HxException(response.first, "getAllConditions() did not return proper json")
        }
        val length: Int = try {
            val jsonRes = JSONObject(response.second)
            if (!jsonRes.has("entry")) { // there are no resources
                return count
            }
            val entries = jsonRes.getJSONArray("entry")
            entries.length()
        } catch (e: Exception) {
            return count // stop if bundle fails
        }
        if (length == 0) return count // stop if there are no more in the bundle
        // ++count runs before the upload, so the first chunk of a call is numbered count + 1.
        api!!.uploadChunk(transaction.txid!!, response.second!!, ++count, ChunkType.CT_VA_LH_CONDITION)
        var nextLink: String? = getNextLink(response)
        if (nextLink == null) return count // stop if there are no more links
        var end = false
        do {
            if (nextLink != null) { // read again with new link
                val response2 = getDataForLinkOld(nextLink, auth, HashMap())
                if (response2.first != 200) {
                    throw HxException(response2.first, response2.second)
                }
                if (response2.second == null) {
                    throw HxException(response2.first, "getDataForLink() returned no json")
                }
                api!!.uploadChunk(transaction.txid!!, response2.second!!, ++count, ChunkType.CT_VA_LH_CONDITION)
                nextLink = getNextLink(response2)
                // continue in a do-while jumps to the condition; end is still false, so the loop
                // fetches the next link, and only a null link reaches end = true.
                if (nextLink != null) continue
            }
            end = true
        } while (!end)
        return count
    }

    /**
     * Same paging and numbering as getAllConditions, for allergies, uploaded as CT_VA_LH_ALLERGY.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllAllergies(count: Int, transaction: Transaction, auth: UnitedHealthcareAuth): Int {
        var count = count
        val response = getAllergies(auth)
        if (!isOk(response.first)) {
            throw HxException(response.first, response.second)
        }
        if (response.second == null) {
            throw HxException(response.first, "getAllAllergies() did not return proper json")
        }
        val length: Int = try {
            val jsonRes = JSONObject(response.second)
            if (!jsonRes.has("entry")) { // there are no resources
                return count
            }
            val entries = jsonRes.getJSONArray("entry")
            entries.length()
        } catch (e: Exception) {
            return count // stop if bundle fails
        }
        if (length == 0) return count // stop if there are no more in the bundle
        api!!.uploadChunk(transaction.txid!!, response.second!!, ++count, ChunkType.CT_VA_LH_ALLERGY)
        var nextLink: String? = getNextLink(response)
        if (nextLink == null) return count // stop if there are no more links
        var end = false
        do {
            if (nextLink != null) { // read again with new link
                val response2 = getDataForLinkOld(nextLink, auth, HashMap())
                if (response2.first != 200) {
                    throw HxException(response2.first, response2.second)
                }
                if (response2.second == null) {
                    throw HxException(response2.first, "getDataForLink() returned no json")
                }
                api!!.uploadChunk(transaction.txid!!, response2.second!!, ++count, ChunkType.CT_VA_LH_ALLERGY)
                nextLink = getNextLink(response2)
                if (nextLink != null) continue
            }
            end = true
        } while (!end)
        return count
    }

    /**
     * Same paging and numbering, for immunizations, uploaded as CT_VA_LH_IMM.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllImm(count: Int, transaction: Transaction, auth: UnitedHealthcareAuth): Int {
        var count = count
        val response = getImmunizations(auth)
        if (!isOk(response.first)) {
            throw HxException(response.first, response.second)
        }
        if (response.second == null) {
            throw HxException(response.first, "getAllImmunizations() did not return proper json")
        }
        val length: Int = try {
            val jsonRes = JSONObject(response.second)
            if (!jsonRes.has("entry")) { // there are no resources
                return count
            }
            val entries = jsonRes.getJSONArray("entry")
            entries.length()
        } catch (e: Exception) {
            return count // stop if bundle fails
        }
        if (length == 0) return count // stop if there are no more in the bundle
        api!!.uploadChunk(transaction.txid!!, response.second!!, ++count, ChunkType.CT_VA_LH_IMM)
        var nextLink: String? = getNextLink(response)
        if (nextLink == null) return count // stop if there are no more links
        var end = false
        do {
            if (nextLink != null) { // read again with new link
                val response2 = getDataForLinkOld(nextLink, auth, HashMap())
                if (response2.first != 200) {
                    throw HxException(response2.first, response2.second)
                }
                if (response2.second == null) {
                    throw HxException(response2.first, "getDataForLink() returned no json")
                }
                api!!.uploadChunk(transaction.txid!!, response2.second!!, ++count, ChunkType.CT_VA_LH_IMM)
                nextLink = getNextLink(response2)
                if (nextLink != null) continue
            }
            end = true
        } while (!end)
        return count
    }

    /**
     * Same paging as getAllConditions for observations, with event reports around each upload; the
     * loop tests for a null link at its top instead of its bottom.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllObservations(count: Int, transaction: Transaction, auth: UnitedHealthcareAuth): Int {
        var count = count
        val response = getObservations(auth)
        if (!isOk(response.first)) {
            throw HxException(response.first, response.second)
        }
        if (response.second == null) {
            throw HxException(response.first, "getAllObservations() did not return proper json")
        }
        val length: Int = try {
            val jsonRes = JSONObject(response.second)
            if (!jsonRes.has("entry")) { // there are no resources
                return count
            }
            val entries = jsonRes.getJSONArray("entry")
            entries.length()
        } catch (e: Exception) {
            return count // stop if bundle fails
        }
        if (length == 0) return count // stop if there are no more in the bundle
        Log.d(TAG, "uploading chunk")
        api?.eventTrackingCallback?.onEvent("HxServices LH uploading forprocessing", "HxServices.ChunkType.CT_VA_LH_OBSERVATION")
        api!!.uploadChunk(transaction.txid!!, response.second!!, ++count, ChunkType.CT_VA_LH_OBSERVATION)
        api?.eventTrackingCallback?.onEvent("HxServices LH after processing", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
        var nextLink: String? = getNextLink(response)
        if (nextLink == null) return count // stop if there are no more links
        api?.eventTrackingCallback?.onEvent("HxServices LH getting ", nextLink)
        var end = false
        do {
            // A null link sets end and continue goes straight to the condition, which then exits;
            // the first pass always has a link because the null case returned above.
            if (nextLink == null) {
                end = true
                continue
            }
            // read again with new link
            val response2 = getDataForLinkOld(nextLink, auth, HashMap())
            if (response2.first != 200) {
                throw HxException(response2.first, response2.second)
            }
            if (response2.second == null) {
                throw HxException(response2.first, "getDataForLink() returned no json")
            }
            api?.eventTrackingCallback?.onEvent("HxServices LH uploading next chunk ", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
            api!!.uploadChunk(transaction.txid!!, response2.second!!, ++count, ChunkType.CT_VA_LH_OBSERVATION)
            api?.eventTrackingCallback?.onEvent("HxServices LH after uploading next chunk ", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
            nextLink = getNextLink(response2)
        } while (!end)
        api?.eventTrackingCallback?.onEvent("HxServices LH complete", "HxServices.ChunkType.CT_VA_LH_OBSERVATION chunk")
        return count
    }

    /**
     * Same paging and numbering, for procedures, uploaded as CT_VA_LH_PROCEDURE.
     */
    @Deprecated("old transaction based method")
    @Throws(CancellationException::class, HxException::class)
    private fun getAllProcedures(count: Int, transaction: Transaction, auth: UnitedHealthcareAuth): Int {
        var count = count
        val response = getProcedures(auth)
        if (!isOk(response.first)) {
            throw HxException(response.first, response.second)
        }
        if (response.second == null) {
            throw HxException(response.first, "getAllProcedures() did not return proper json")
        }
        val length: Int = try {
            val jsonRes = JSONObject(response.second)
            if (!jsonRes.has("entry")) { // there are no resources
                return count
            }
            val entries = jsonRes.getJSONArray("entry")
            entries.length()
        } catch (e: Exception) {
            return count // stop if bundle fails
        }
        if (length == 0) return count // stop if there are no more in the bundle
        Log.d(TAG, "uploading chunk")
        api!!.uploadChunk(transaction.txid!!, response.second!!, ++count, ChunkType.CT_VA_LH_PROCEDURE)
        var nextLink: String? = getNextLink(response)
        if (nextLink == null) return count // stop if there are no more links
        var end = false
        do {
            if (nextLink != null) { // read again with new link
                val response2 = getDataForLinkOld(nextLink, auth, HashMap())
                if (response2.first != 200) {
                    throw HxException(response2.first, response2.second)
                }
                if (response2.second == null) {
                    throw HxException(response2.first, "getDataForLink() returned no json")
                }
                api!!.uploadChunk(transaction.txid!!, response2.second!!, ++count, ChunkType.CT_VA_LH_PROCEDURE)
                nextLink = getNextLink(response2)
                if (nextLink != null) continue
            }
            end = true
        } while (!end)
        return count
    }

    /**
     * Decides whether a redirect intent belongs to this flow: its data URI, as text, must contain
     * redirectUriMobile or clientInfo.redirectUri as a substring. An intent without data gives
     * false; clientInfo!! is reached only when the mobile test fails and throws if clientInfo is
     * null.
     */
    fun isMyIntent(intent: Intent): Boolean {
        val intentUri = intent.data
        if (intentUri != null) { // from mobile redirect
            if (intentUri.toString().indexOf(redirectUriMobile) != -1) {
                return true
            }
            // from web redirect
            return intentUri.toString().indexOf(clientInfo!!.redirectUri) != -1
        }
        return false
    }

    /**
     * Uploads all five types in one transaction and returns it. The nested calls run innermost
     * first, so the order is observations, allergies, conditions, immunizations, procedures, with
     * each call's count feeding the next. Example: 2, 0, 1, 1 and 3 pages give chunks 1 to 7 and a
     * final count of 7.
     */
    @Deprecated("old transaction based non sdk")
    @Throws(HxException::class)
    fun processData(auth: UnitedHealthcareAuth): Transaction {
        return try {
            api?.eventTrackingCallback?.onEvent("HxServices", "processData()")
            if (careService == null) {
                api?.eventTrackingCallback?.onEvent("HxServices", "care services is null returning")
                throw HxException(HxException.CARE_SERVICE_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setCareService() and pass a getCareService() instance")
            }
            api?.eventTrackingCallback?.onEvent("HxServices", "getClientInfo() is null returning")
            if (clientInfo == null) {
                throw HxException(HxException.CLIENT_INFO_NOT_SET, "Please call " + UnitedHealthcareApi::class.java.name + ".setClientInfo() and pass a VaClientInfo instance")
            }
            api?.eventTrackingCallback?.onEvent("HxServices", "emr type=" + careService?.emrType + ", system=" + api!!.buildSystem.name)
            val transaction = api!!.startTransaction()
            api?.eventTrackingCallback?.onEvent("HxServices", "emr type=" + careService?.emrType + ", system=" + api!!.buildSystem.name)
            var count = getAllProcedures(getAllImm(getAllConditions(getAllAllergies(getAllObservations(0, transaction, auth), transaction, auth), transaction, auth), transaction, auth), transaction, auth)
            api?.eventTrackingCallback?.onEvent("HxServices LH complete", "All data located")
            api!!.endTransaction(transaction.txid!!, count)
            api?.eventTrackingCallback?.onEvent("HxServices LH complete", "transaction ended")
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
     * Forwards to the get helper created in init.
     */
    fun onDestroy() {
        get.onDestroy()
    }

    /**
     * Sets the URI that isMyIntent checks first.
     */
    fun setLighthouseRedirectorMobileUri(redirectUri: String){
        this.redirectUriMobile = redirectUri
    }

    companion object {
        /**
         * URL_SAFE uses '-' and '_' in place of '+' and '/', NO_PADDING drops trailing '=' and
         * NO_WRAP keeps the output on one line; together they give the base64url form PKCE expects
         * for both verifier and challenge.
         */
        const val PKCE_BASE64_ENCODE_SETTINGS = Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
    }

    fun setMock(mockJson: String) {
        this.mockJson = mockJson
    }

    /**
     * createHealthData parses this string on each call; malformed JSON surfaces there as
     * HxException UNKNOWN.
     */
    fun setMockCodesResponse(mockCodesJson: String) {
        this.mockCodesJson = mockCodesJson
    }

    fun setMockObservations(mockObservationBundles: String) {
        this.mockObservationBundles = mockObservationBundles
    }
}
