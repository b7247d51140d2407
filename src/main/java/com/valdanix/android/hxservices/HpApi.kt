/*
 * Runs an OAuth authorization-code login with PKCE against a FHIR-style health records service,
 * then downloads the patient and every page of ExplanationOfBenefit bundles and turns them into
 * health objects. createOauthIntent builds the browser URI and keeps the code verifier and state
 * on the instance, so getAuthFor must run later on the same object. createHealthData drives the
 * download: getPatientInfo, getEob, then getEobForLink for each next link. It then runs
 * HpPreParser and a remote code lookup, and parseToHealthObjects hands each coded entry to a
 * type-specific factory. Results are appended to the shared api.healthData, and careService and
 * clientInfo must be set before any network call.
 */
package com.valdanix.android.hxservices

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.valdanix.android.hxservices.hp.CareTeamUtils
import com.valdanix.android.hxservices.hp.CodingUtils
import com.valdanix.android.hxservices.hp.ProviderUtils
import com.valdanix.android.hxservices.hp.factories.AllergyIntoleranceFactory
import com.valdanix.android.hxservices.hp.factories.ConditionFactory
import com.valdanix.android.hxservices.hp.factories.DiagnosticTestFactory
import com.valdanix.android.hxservices.hp.factories.ErVisitFactory
import com.valdanix.android.hxservices.hp.factories.HomeHealthHospiceFactory
import com.valdanix.android.hxservices.hp.factories.HospitalizationFactory
import com.valdanix.android.hxservices.hp.factories.ImagingStudyFactory
import com.valdanix.android.hxservices.hp.factories.ImmunizationFactory
import com.valdanix.android.hxservices.hp.factories.MedicalEquipmentFactory
import com.valdanix.android.hxservices.hp.factories.MedicationFactory
import com.valdanix.android.hxservices.hp.factories.OutpatientVisitFactory
import com.valdanix.android.hxservices.hp.factories.PatientFactory
import com.valdanix.android.hxservices.hp.factories.ProcedureFactory
import com.valdanix.android.hxservices.hp.parser.HpPreParser
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.HxException
import com.valdanix.android.hxservices.public_models.Transaction
import com.valdanix.android.hxservices.public_models.common.CommonConstants
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.hp.HpAuth
import com.valdanix.android.hxservices.public_models.hp.HpClientInfo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * Holds one login session's PKCE and state values plus the selected care service and client
 * credentials. Every request reads api for its verbose flag, mock flag, base url and the
 * healthData container that results are written into.
 */
class HpApi(var api: Api) {
  companion object {
    var TAG = "HpApi"
    /**
     * Base64 flags used for PKCE strings: no line breaks, no trailing '=' padding, and the
     * URL-safe alphabet ('-' and '_' in place of '+' and '/'), so the values can go into a query
     * string unescaped.
     */
    val PKCE_BASE64_ENCODE_SETTINGS = Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
    /**
     * Length bounds, in characters, for a PKCE code verifier. With DEFAULT_CODE_VERIFIER_ENTROPY
     * of 64 bytes, 512 bits at 6 bits per character encode to 86 characters with no padding, which
     * lies inside 43..128.
     */
    const val MIN_CODE_VERIFIER_LENGTH = 43
    const val MAX_CODE_VERIFIER_LENGTH = 128
    const val DEFAULT_CODE_VERIFIER_ENTROPY = 64
  }

  enum class MedicareResourceTypes {
    ExplanationOfBenefit
  }

  private val tag = "HpApi"
  /**
   * Single HTTP GET helper shared by getEob, getPatientInfo and getEobForLink. It is assigned in
   * the init block and released by onDestroy.
   */
  private lateinit var get: Get
  /**
   * The JvmName annotations rename the generated accessors so that they do not clash on the JVM
   * with the explicit setClientInfo/setCareService and getCareService functions declared below.
   */
  @get:JvmName("readClientInfo") @set:JvmName("writeClientInfo") var clientInfo: HpClientInfo? = null
  @get:JvmName("readCareService") @set:JvmName("writeCareService") var careService: CareService? = null
  private var sandbox = false
  /**
   * Both values are written only by createOauthIntent. getAuthFor reads codeVerifier with !!, so
   * the intent must have been created on this same instance first.
   */
  private var codeChallenge: String? = null
  private var codeVerifier: String? = null
  /**
   * While this stays empty, getAuthFor accepts any returned state. It is filled once by
   * createOauthIntent, or by setOauthState, and it is reused for later intents.
   */
  private var oauthState = ""
  private var MAX_LOG_LENGTH = 4000

  var providerUtils: ProviderUtils = ProviderUtils()
  var careTeamUtils: CareTeamUtils = CareTeamUtils(this)
  var codingUtils: CodingUtils = CodingUtils(this)

  /**
   * When set, these raw JSON strings replace the patient download, the whole EOB download and the
   * remote code lookup in createHealthData. Only their setters write them, and nothing in the
   * class resets them to null.
   */
  private var mockJson: String? = null
  private var mockPatientJson: String? = null
  private var mockCodesJson: String? = null

  init {
    // get is built from the api value held at construction, so assigning a different api to the
    // var later does not rebuild it.
    get = Get(api)
  }

  /**
   * Trades the authorization code in the redirect uri for tokens at careService.token and returns
   * the raw (status, body) pair unchanged. Any HxException raised inside, such as missing client
   * info or care service, or a state mismatch (403), comes back as a (statusCode, message) pair
   * instead of being thrown. Timeouts are thrown as 408, cancellation is rethrown untouched so
   * coroutine cancellation still works, and any other error is thrown as HxException.UNKNOWN.
   */
  @SuppressWarnings("BlockingMethodInNonBlockingContext")
  fun getAuthFor(uri: Uri): Pair<Int, String?> {
    try {
      if (api.isVerbose) {
        Log.d("verbose", "$tag 1 getAuthFor(uri)=$uri")
        Log.d(tag, "getAuthFor(uri)=$uri")
      }
      val medicareClientInfo = clientInfo ?: run {
        if (api.isVerbose) {
          Log.d("verbose", "$tag getAuthFor() client info not set")
          Log.d(tag, "getAuthFor() client info not set ")
        }
        throw HxException(
          HxException.CLIENT_INFO_NOT_SET,
          "Please call ${VaApi::class.java.name}.setClientInfo() and pass a MedicareClientInfo instance"
        )
      }
      // A null clientId becomes an empty string. code and state are null when the redirect uri
      // lacks those query parameters; in that case they are simply left out of the form body.
      val client_id = medicareClientInfo.clientId ?: ""
      val code = uri?.getQueryParameter("code")
      val state = uri?.getQueryParameter("state")

      if (api.isVerbose) {
        Log.d("verboe", "$tag code=$code")
        Log.d("verboe", "$tag state=$state")
        Log.d("verboe", "$tag clientId")
        Log.d(tag, "code=$code")
        Log.d(tag, "state=$state")
        Log.d(tag, "clientId")
      }

      // Example: if createOauthIntent sent state S and the redirect carries no state, null != S
      // and the call is rejected with 403. If oauthState is still empty, the check is skipped
      // entirely.
      if (oauthState.isNotEmpty() && state != oauthState) {
        throw HxException(
          403,
          "OAuth state does not match the authorization request"
        )
      }

      //encode client id and client secret
      val secret = "$client_id:${clientInfo?.clientSercret}"
      // Base64.DEFAULT breaks output into lines and ends it with a newline. The replace removes
      // those breaks so that the Basic credential stays on a single header line.
      val bytesEncoded: String = Base64.encodeToString(
        secret.toByteArray(),
        Base64.DEFAULT
      ).replace("\n", "")
      val headers = "Basic $bytesEncoded"

      if (api.isVerbose) {
        Log.d("verbose", "$tag headers ${headers.substringBefore(' ')}")
        Log.d(tag, "headers ${headers.substringBefore(' ')}")
      }
      val postForm = PostForm(api)
      // The care service is checked only after the credential has been built, but before anything
      // is sent. A missing care service therefore surfaces as a returned pair, because it is
      // caught by the HxException handler below.
      val careService = this.careService ?: run {
        if (api.isVerbose) {
          Log.d(tag, "hxception careservice not set")
        }
        throw HxException(
          HxException.CARE_SERVICE_NOT_SET,
          "CareService must be set prior to calling any LighthouseApi method, call getCareServices() rest endpoint for list of CareService response"
        )
      }
      val urlStr = careService.token

      val bodyParams = HashMap<String, String>()
      if (code != null) bodyParams["code"] = code
      if (state != null) bodyParams["state"] = state
      bodyParams["grant_type"] = "authorization_code"
      bodyParams["client_id"] = client_id
      // If createOauthIntent never ran on this instance, codeVerifier is null and !! throws a
      // NullPointerException. That lands in the generic catch and is thrown as UNKNOWN rather than
      // returned as a pair. The clientInfo!! on the next line was already null-checked above.
      bodyParams["code_verifier"] = this.codeVerifier!!
      bodyParams["redirect_uri"] = this.clientInfo!!.redirectUri

      // This map carries the charset and Basic Authorization entries, while bodyParams carries the
      // form fields. Both are passed to PostForm.execute, with null as the second argument.
      val params = HashMap<String, String>()
      params["charset"] = "UTF-8"
      params["Authorization"] = headers
      if (api?.isVerbose == true) {
        Log.d("verbose", "$tag headers ${params.keys}")
        Log.d(tag, "headers ${params.keys}")
      }

      // Non-200 responses are returned just like successful ones, so the caller must inspect
      // pair.first before reading the token body.
      val pair = postForm
          .execute(urlStr, null, params, bodyParams)
      if (api?.isVerbose == true) {
        Log.d("verbose", "$tag pair.first ${pair.first}")
        Log.d(tag, "pair.second length ${pair.second?.length}")
      }
      return pair

    } catch (e: java.net.SocketTimeoutException) {
      Log.d("verbose", "$tag socketTimeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw  HxException(
        408,
        e.message
      )
    } catch (e: java.util.concurrent.TimeoutException) {
      Log.d("verbose", "$tag TimeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw  HxException(
        408,
        e.message
      )
    } catch (ce: CancellationException) {
      //normal cancellation thrown by kotlin when Job is cancelled
      //we just need to rethrow it to ensure cancellation mechanics
      //works as designed
      Log.d(tag, "ce=${ce.message}")
      throw ce
    } catch (e: HxException) {
      Log.d("verbose", "${tag} getAuthFor() HxException=${e.statusCode}, message=${e.message}")
      Log.d(tag, "getAuthFor() HxException=${e.statusCode} message=${e.message}")
      return Pair(e.statusCode, e.message)
    } catch (e: Exception) {
      if (api.isVerbose) {
        Log.d("verbose", "getAuthFor() Exception e.message ${e.message}")
        Log.d(tag, "e.message ${e.message}")
      }
      throw  HxException(HxException.UNKNOWN, e.message)
    }
  }

  /**
   * Builds the health data for the logged-in patient and returns api.healthData. With mockJson
   * set, that string is the only bundle; otherwise the patient is fetched and every EOB page is
   * followed through next links. All bundles then go through HpPreParser, the code lookup (remote,
   * or mockCodesJson) and parseToHealthObjects. Any non-200 page aborts the whole run with an
   * HxException that carries that status. Cancellation is converted to HxException.CANCELLED
   * rather than rethrown as it is in getAuthFor.
   */
  @SuppressWarnings("BlockingMethodInNonBlockingContext")
  fun createHealthData(
    authData: com.valdanix.android.hxservices.public_models.hp.HpAuth,
    progressListener: com.valdanix.android.hxservices.public_models.common.ProgressListener
  ):
      com.valdanix.android.hxservices.public_models.common.HealthData {
    // Holds each bundle page in download order. The list goes to HpPreParser and, later, to
    // HospitalizationFactory, which receives the full list rather than a single resource.
    val bundlesJson = ArrayList<JSONObject>()

    try {
      if (api.isVerbose) {
        Log.d("verbose", "createHealthData()")
        Log.d(tag, "${tag} createHealthData()")
      }
      // These three containers start empty and are handed to HpPreParser.getAllCodes.
      // parseToHealthObjects then reads originalMap and localCodes, and the lookup request is
      // built from jsonReqObject, so the preparser call must come first.
      val originalMap = LinkedHashMap<String, JSONObject>()
      val jsonReqObject = JSONObject()
      val localCodes = JSONObject()


      // The mock patient is added whether or not mockJson is set. With mockPatientJson set and
      // mockJson null, the network patient is appended too, so patientList then gets two entries.
      mockPatientJson?.let {
        val patientJson = JSONObject(mockPatientJson!!)
        PatientFactory().create(patientJson)?.let {
          // The list is created lazily on first use, and an existing list is appended to rather
          // than replaced.
          if (api.healthData.patientList == null) {
            api.healthData.patientList = ArrayList()
          }
          api.healthData.patientList?.add(it)
        }
      }

      // With mockJson set, no network request, token refresh or care service check happens, and
      // the string is treated as exactly one bundle. If it cannot be parsed, INVALID_INPUT is
      // thrown and the JSONException message is included.
      if (mockJson != null) {
        if (api.isVerbose) {
          Log.d("verbose", "mock is set")
          Log.d(tag, "${this.tag} mock is set")
        }
        try {
          bundlesJson.add(JSONObject(mockJson!!))
          if (api.isVerbose) {
            Log.d("verbose", " building a mapping object from mock data")
            Log.d(tag, "${this.tag} building a mapping object from mock data")
          }
        } catch (jsonException: JSONException) {
          if (api.isVerbose) {
            Log.d("verbose", "${tag} JSONException() the data in the mock json cannot be created properly")
            Log.d(tag, "JSONException() the data in the mock json cannot be created properly")
          }
          throw HxException(
            HxException.INVALID_INPUT,
            "your mock data is invalid. I could not create a JSONObject from it: ${jsonException.message}"
          )
        } catch (e: java.lang.Exception) {
          if (api.isVerbose) {
            Log.d("verbose", "${tag} Exception() loadin mock json cannot be created properly")
            Log.d(tag, "Exception() loading mock json cannot be created properly")
          }
          throw HxException(
            HxException.INVALID_INPUT,
            "your mock data, something went wrong ${e.message}"
          )
        }
      } else {
        if (api.isVerbose) {
          Log.d("verbose", "$tag regular mode (mock is false)")
          Log.d(tag, " regular mode (mock is false)")
        }
        // These checks sit only on the network path, so mock runs work without a care service or
        // client info.
        this.careService ?: throw  HxException(
          HxException.CARE_SERVICE_NOT_SET,
          "Please call ${HpApi::class.java.name}.setCareService() and pass the careService instance"
        )
        val medicareClientInfo = clientInfo ?: throw  HxException(
          HxException.CLIENT_INFO_NOT_SET,
          "Please call ${VaApi::class.java.name}.setClientInfo() and pass a MedicareClientInfo instance"
        )

        // Empty strings stand in for missing credentials. They are used only if a 403 triggers a
        // token refresh.
        val client_Id = medicareClientInfo.clientId ?: ""
        val clientSecret = clientInfo?.clientSercret ?: ""
        //get patient data
        val patientInfoPair = getPatientInfo(authData, client_Id, clientSecret)
        if (!patientInfoPair.first.isOk()) {
          if (api.isVerbose) {
            Log.d(
              "verbose",
              "${tag} getPatient() failed, response is not Http Ok but was ${patientInfoPair.first}"
            )
            Log.d(tag, " getPatient() failed, response is not Http Ok but was ${patientInfoPair.first}")
          }
          throw HxException(patientInfoPair.first, patientInfoPair.second)
        } else {
          patientInfoPair.second
            ?: throw HxException(patientInfoPair.first, "getPatient() did not return proper json")
          // A body that is not valid JSON raises JSONException here, and the outer generic catch
          // reports it as UNKNOWN.
          val patientJson = JSONObject(patientInfoPair.second!!)
          PatientFactory().create(patientJson)?.let {
            if (api.healthData.patientList == null) {
              api.healthData.patientList = ArrayList()
            }
            api.healthData.patientList?.add(it)
          }
        }

        //get eob
        progressListener.downloadProgress(
          com.valdanix.android.hxservices.public_models.common.ProgressListener.keyHealthPartners,
          com.valdanix.android.hxservices.public_models.common.ProgressListener.messageTypeEobs
        )
        if (api.isVerbose) {
          Log.d("verbose", "$tag calling getEob()")
          Log.d(tag, " calling getEob()")
        }
        val eobPair = getEob(authData, client_Id, clientSecret)
        if (!eobPair.first.isOk()) {
          if (api.isVerbose) {
            Log.d(
              "verbose",
              "$tag getEob() failed, response is not Http Ok but was ${eobPair.first}"
            )
            Log.d(tag, " getEobForLink() failed, response is not Http Ok but was ${eobPair.first}")
          }
          throw HxException(eobPair.first, eobPair.second)
        } else {
          eobPair.second
            ?: throw HxException(eobPair.first, "getEob() did not return proper json")
          if (api.isVerbose) {
            Log.d(
              "verbose",
              "$tag getEob() response json is being added to the main bundles array"
            )
            Log.d(tag, " getEob() response json is being added to the main bundles array")
          }
          val currBundleJsonObject = JSONObject(eobPair.second!!)
          bundlesJson.add(currBundleJsonObject)
          //check if we need to retrieve next batch of eobs
          if (api.isVerbose) {
            Log.d("verbose", "$tag getting nextUrl")
            Log.d(tag, " getting nextUrl")
          }
          // getNextLink returns null for a bundle with no link array or only one link, and then
          // the loop below exits on its first pass.
          var nextUrl: String? = getNextLink(eobPair)
          if (api.isVerbose) {
            Log.d("verbose", "${tag} nextUrl=${nextUrl}")
            Log.d(tag, " nextUrl=${nextUrl}")
          }
          // In a do-while, continue jumps to the condition. With isCompleted already true the loop
          // ends there. Example: pages 1, 2 and 3, where page 3 has no next link. Page 1's link
          // leads to fetching page 2, page 2's link leads to page 3, and page 3 yields null and
          // ends the loop with three bundles collected.
          var isCompleted: Boolean = false
          do {
            if (nextUrl == null) {
              isCompleted = true
              if (api.isVerbose) {
                Log.d("verbose", "$tag completed getting all Eobs")
                Log.d(tag, " completed getting all Eobs")
              }
              continue
            } else {
              progressListener.downloadProgress(
                com.valdanix.android.hxservices.public_models.common.ProgressListener.keyHealthPartners,
                com.valdanix.android.hxservices.public_models.common.ProgressListener.messageTypeEobs
              )
              val pair = getEobForLink(nextUrl!!, authData, client_Id, clientSecret)
              // Each further page must be exactly 200. A 403 here still throws even if
              // getEobForLink refreshed the token, because the refreshed token is only used by
              // later calls.
              if (pair.first != 200) {
                if (api.isVerbose) {
                  Log.d(
                    "verbose",
                    "${tag} getEobForLink() failed, pair.first is not Ok ${pair.first}"
                  )
                  Log.d(tag, " getEobForLink() failed, pair.first is not Ok ${pair.first}")
                }
                throw HxException(pair.first, pair.second)
              }
              if (pair.second == null) {
                if (api.isVerbose) {
                  Log.d(
                    "verbose",
                    "${tag} getEobForLink() failed, pair.second should not be null"
                  )
                  Log.d(tag, " getEobForLink() failed, pair.second should not be null")
                }
                throw HxException(pair.first, "getEobLink() returned no json")
              }
              val bundleObj = JSONObject(pair.second!!)
              bundlesJson.add(bundleObj)

              // The next link always comes from the page just fetched, so a page whose link points
              // back to an earlier page would keep the loop going.
              nextUrl = getNextLink(pair)
              if (nextUrl == null) {
                isCompleted = true
              }
            }
          } while (!isCompleted)
        }
      }

      //process eob
      jsonReqObject.put("codes", JSONObject())
      jsonReqObject.put("npis", JSONArray())
      jsonReqObject.put("other_codes", JSONArray())

      // Called on both the mock and network paths with the same containers, after all pages have
      // been collected.
      HpPreParser(api)
          .getAllCodes(bundlesJson, progressListener, originalMap, jsonReqObject, localCodes)

      var codesJsonObj: JSONObject? = null

      if (api.isVerbose) {
        Log.d("verbose", "${tag} calling findCodingsOnValdanixServer()")
        Log.d(tag, " calling findCodingsOnValdanixServer()")
      }
      // mockCodesJson, when set, replaces the remote lookup response. A null response skips
      // parseToHealthObjects, and the method still returns healthData holding at least any patient
      // added above.
      codesJsonObj = if (mockCodesJson == null) {
        api.findCodingsOnValdanixServer(jsonReqObject)
      } else {
        JSONObject(mockCodesJson!!)
      }

      codesJsonObj?.let {
        if (api.isVerbose) {
          Log.d(
            "verbose",
            "${tag} after calling findCodingsOnValdanixServer() response codes were found processing..."
          )
          Log.d(tag, " calling findCodingsOnValdanixServer() response coded were found processing...")
        }
        parseToHealthObjects(
          bundlesJson,
          localCodes,
          it,
          originalMap
        )
      } ?: run {
        if (api.isVerbose) {
          Log.d(
            "verbose",
            "${tag} after calling findCodingsOnValdanixServer() response codes were not found"
          )
          Log.d(tag, " calling findCodingsOnValdanixServer() response coded were not found")
        }
      }

      if (api.isVerbose) {
        Log.d(
          "verbose",
          "${tag} completed parsing data for medicare sending progress complete"
        )
        Log.d(tag, "completed parsing data for medicare sending progress complete")
      }
      // Transform progress and complete are reported only on the success path. Any exception skips
      // complete for this source.
      progressListener.transformProgress(
        com.valdanix.android.hxservices.public_models.common.ProgressListener.keyHealthPartners,
        com.valdanix.android.hxservices.public_models.common.ProgressListener.messageTypeDecoding
      )
      progressListener.complete(com.valdanix.android.hxservices.public_models.common.ProgressListener.keyHealthPartners)
      // Returns the shared container. Nothing in this class clears patientList or healthObjects,
      // so repeated calls keep adding to results from earlier runs.
      return api.healthData
    } catch (e: SocketTimeoutException) {
      Log.d("verbose", "$tag" + "timeoutException=${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw  HxException(
        408,
        e.message
      )
    } catch (e: TimeoutException) {
      Log.d("verbose", "$tag" + "timeoutException=${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw  HxException(
        408,
        e.message
      )
    } catch (e: CancellationException) {
      Log.d("verbose", "$tag" + "CancellationException=${e.message}")
      Log.d(tag, "CancellationException=${e.message}")
      throw  HxException(
        HxException.CANCELLED,
        "Cancelled"
      )
    } catch (e: HxException) {
      Log.d("verbose", "$tag" + "HxException=${e.statusCode}, ${e.message}")
      Log.d(tag, "HxException=${e.statusCode}, ${e.message}")
      throw e
    } catch (e: Exception) {
      Log.d("verbose", "$tag" + "Exception=${e.message}")
      Log.d(tag, "Exception=${e.message}")
      throw HxException(
        HxException.UNKNOWN,
        e.message
      )
    }
  }

  /**
   * Indexes a bundle's resources by their "id" into originalMap. A missing "entry" array, or an
   * entry without "resource", throws JSONException. Resources without an id are skipped, and when
   * ids repeat, the last resource wins.
   */
  private fun buildMapFromMock(
    jsonReqObject: JSONObject,
    originalMap: MutableMap<String, JSONObject>
  ) {
    if (api.isVerbose) {
      Log.d("verbose", "buildMapFromMock()")
      Log.d(tag, "$tag buildMapFromMock()")
    }
    val entryArr = jsonReqObject.getJSONArray("entry");
    val arrLen = entryArr.length()
    for (i in 0 until arrLen) {
      val resource = entryArr.getJSONObject(i).getJSONObject("resource")
      if (resource.has("id")) {
        val idTarget = resource.getString("id")
        if (api.isVerbose) {
          Log.d(
            "verbose",
            "adding key id =${idTarget} and original json resource to a Map (originalMap)"
          )
          Log.d(
            tag, "${this.tag} adding key id =${idTarget} and original json resource to a Map (originalMap)"
          )
        }
        originalMap.put(
          idTarget,
          resource
        )
      }
    }
  }

  /**
   * Prefers the object's own sourceId field, then the selected care service id, and falls back to
   * CommonConstants.unknown when neither exists.
   */
  fun getSourceId(obj: JSONObject): String {
    return if (obj.has(CommonConstants.sourceId)) {
      obj.getString(
        CommonConstants.sourceId
      )
    } else {
      this.careService?.id ?: CommonConstants.unknown
    }
  }

  /**
   * Turns the lookup response into health objects. NPI records become providers or organizations
   * first. Then each coded entry is resolved through the chain codes key → id → localCodes entry →
   * original_id → originalMap resource and passed to the factory chosen by its type. A missing
   * link in that chain skips the entry with a log message instead of failing.
   */
  private fun parseToHealthObjects(
    bundlesJson: List<JSONObject>,
    localCodes: JSONObject, responseJsonObj: JSONObject,
    originalMap: MutableMap<String, JSONObject>
  ) {
    if (api.isVerbose) {
      Log.d("verbose", " parseToHealthObjects")
      Log.d(tag, "$tag parseToHealthObjects")
    }

    // Both objects are required. If either is absent, JSONException escapes this method, which has
    // no try around these lines, and createHealthData reports it as UNKNOWN.
    val codesJsonObj = responseJsonObj.getJSONObject("codes")
    var npisJsonObj = responseJsonObj.getJSONObject("npis")

    // Providers and organizations are built only when a care service is set, and they are tagged
    // with its id as their sourceId.
    this.careService?.let {
      val npis = buildNpis(npisJsonObj, it.id)
      api.healthData.healthObjects.addAll(npis)
    }

    val codeIds = codesJsonObj.keys()
    while (codeIds.hasNext()) {
      val key = codeIds.next()
      if (codesJsonObj.has(key)) {
        // Example: for key k with codes[k].id = e, localCodes[e].original_id = r, and
        // originalMap[r] holding the raw resource, that resource becomes originalObj for the
        // factories below.
        val origEobId = codesJsonObj.getJSONObject(key).getString(OutputModelConstants.id)
        if (localCodes.has(origEobId)) {
          val eobObject = localCodes.getJSONObject(origEobId)
          val targetById = eobObject.getString("original_id")
          // The try covers a single entry, so an exception from a factory or a missing field drops
          // only that entry. The message is logged only in verbose mode.
          try {
            if (originalMap?.containsKey(targetById) == true) {
              val originalObj = (originalMap?.get(targetById) as JSONObject)
              // Presence is tested on the localCodes entry, but the type value is read from the
              // codes entry stored under origEobId. That entry must therefore exist under its own
              // id, or getJSONObject throws and the catch skips the entry.
              if (eobObject.has(OutputModelConstants.type)) {
                val type =
                  codesJsonObj.getJSONObject(origEobId).getString(OutputModelConstants.type)
                // Each branch below follows the same pattern: read the matching codes entry, call
                // the factory for this type, and append a non-null result to
                // api.healthData.healthObjects. A null result is only logged.
                if (type == OutputModelConstants.ervisit) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.ervisit + "  found calling ErVisitBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.ervisit + "  found calling ErVisitBuilder(api).create() for id=$targetById"
                    )
                  }
                  // codesItemJsonOb is the codes entry keyed by the localCodes entry's id, which
                  // is the same key the type was read from above.
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))

                  ErVisitFactory(api).create(
                    npisJsonObj,
                    originalMap,
                    codesJsonObj,
                    eobObject,
                    originalObj,
                    codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.ervisit + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.ervisit + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.homeHealthHospice) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.homeHealthHospice + "  found calling HomeHealthHospiceBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.homeHealthHospice + "  found calling HomeHealthHospiceBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(
                      eobObject.getString(OutputModelConstants.id)
                    )

                  HomeHealthHospiceFactory(api).create(
                    npisJsonObj,
                    originalMap,
                    codesJsonObj, eobObject, originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.homeHealthHospice + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.homeHealthHospice + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.outpatientVisit) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.outpatientVisit + "  found calling OutpatientVisitBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.outpatientVisit + "  found calling OutpatientVisitBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(
                      eobObject.getString(OutputModelConstants.id)
                    )
                  OutpatientVisitFactory(api).create(
                    npisJsonObj,
                    originalMap,
                    codesJsonObj, eobObject, originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.outpatientVisit + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.outpatientVisit + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.medicalEquipment) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.medicalEquipment + "  found calling MedicalEquipmentBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.medicalEquipment + "  found calling MedicalEquipmentBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  // This factory takes its arguments in a different order (originalMap first,
                  // codesJsonObj fifth). The call must follow that factory's own signature, not
                  // the one used for the neighbouring branches.
                  MedicalEquipmentFactory(
                    api
                  ).create(
                    originalMap, npisJsonObj, eobObject, originalObj, codesJsonObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.medicalEquipment + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.medicalEquipment + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.imagingStudy) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.imagingStudy + "  found calling ImagingStudyBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.imagingStudy + "  found calling ImagingStudyBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))

                  ImagingStudyFactory(
                    api
                  ).create(
                    npisJsonObj,
                    codesJsonObj, originalObj, eobObject, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.imagingStudy + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.imagingStudy + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.hospitalization) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.condition + "  found calling HospitalizationBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.condition + "  found calling HospitalizationBuilder(api).create() for id=$targetById"
                    )
                  }
                  // Hospitalization gets every downloaded bundle and no single codes item, unlike
                  // the other branches, so it can draw on data beyond the one resource.
                  HospitalizationFactory(
                    api
                  ).create(
                    originalMap, bundlesJson, npisJsonObj, eobObject, originalObj, codesJsonObj
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.hospitalization + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.hospitalization + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.diagnosticTest) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.condition + "  found calling DiagnosticTest(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.condition + "  found calling DiagnosticTest(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb =
                    codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  DiagnosticTestFactory(
                    api
                  ).create(
                    npisJsonObj,
                    codesJsonObj, originalMap, eobObject, originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.diagnosticTest + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.diagnosticTest + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.condition) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.condition + "  found calling ConditionBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb = codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  // Conditions, allergies, immunizations, medications and procedures are each
                  // built from only three inputs: the NPI records, the raw resource and its codes
                  // entry.
                  val ce = ConditionFactory(api).create(
                    npisJsonObj, originalObj, codesItemJsonOb
                  )
                  ce?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.allergy) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.allergy + "  found calling AllergyBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb = codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  AllergyIntoleranceFactory(api).create(
                    npisJsonObj, originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.allergy + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.allergy + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.immunization) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.immunization + "  found calling ImmunizationBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.immunization + "  found calling ImmunizationBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb = codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  ImmunizationFactory(api).create(
                    npisJsonObj, originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.immunization + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.immunization + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.condition + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.condition + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == OutputModelConstants.medication) {
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      OutputModelConstants.medication + "  found calling MedicationBuilder(api).create() for id=$targetById"
                    )
                  }
                  val codesItemJsonOb = codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  MedicationFactory(api).create(
                    npisJsonObj,
                    originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.medication + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.medication + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + OutputModelConstants.medication + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.medication + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else if (type == CommonConstants.procedure) {
                  // The procedure type is matched against CommonConstants.procedure, not
                  // OutputModelConstants. In verbose mode this branch also logs the whole codes
                  // object.
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=$targetById"
                    )
                    Log.d(
                      tag,
                      CommonConstants.procedure + "  found calling ProcedureBuilder(api).create() for id=$targetById"
                    )
                  }
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag" + CommonConstants.procedure + "  codesJsonObj=$codesJsonObj"
                    )
                    Log.d(
                      tag,
                      CommonConstants.procedure + "  codesJsonObj=$codesJsonObj"
                    )
                  }
                  val codesItemJsonOb = codesJsonObj.getJSONObject(eobObject.getString(OutputModelConstants.id))
                  ProcedureFactory(api).create(
                    npisJsonObj,
                    originalObj, codesItemJsonOb
                  )?.let {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + CommonConstants.procedure + "  added to healthObject id=$targetById"
                      )
                      Log.d(
                        tag,
                        CommonConstants.procedure + " added to healthObject id=$targetById"
                      )
                    }
                    api.healthData.healthObjects.add(it)
                  } ?: run {
                    if (api.isVerbose) {
                      Log.d(
                        "verbose",
                        "$tag" + CommonConstants.procedure + "  was targeted but the healthObject could not be created id=$targetById"
                      )
                      Log.d(
                        tag,
                        OutputModelConstants.procedure + " was targeted but the healthObject could not be created id=$targetById"
                      )
                    }
                  }
                } else {
                  // Types with no branch are skipped without creating anything, so a new type
                  // needs its own branch here to produce output.
                  if (api.isVerbose) {
                    Log.d(
                      "verbose",
                      "$tag, type not implemented yet $type, skipping this id for output $targetById"
                    )
                    Log.d(
                      tag,
                      ", type not implemented yet $type, skipping this id for output $targetById"
                    )
                  }
                }
              } else {
                // Reached when the localCodes entry has no type field. The entry is skipped.
                if (api.isVerbose) {
                  Log.d(
                    "verbose",
                    "$tag type not found inside object from server$eobObject, skipping this id!"
                  )
                  Log.d(
                    tag,
                    "type not found inside object from server$eobObject, skippping this id!"
                  )
                }
              }
            } else {
              if (api.isVerbose) {
                Log.d("verbose", "$tag originalMap does not contain id=$targetById meaning this id is skipped for output")
                Log.d(
                  tag,
                  "original Map does not containg id=$targetById meaning this id is skipped for output"
                )
              }
            }
          } catch (e: Exception) {
            if (api.isVerbose) {
              Log.d("verbose", "$tag" + "Exception ${e.message}")
              Log.d(tag, "Exception ${e.message}")
            }
          }
        } else {
          // Unlike most messages in this method, these two skip messages are logged even when
          // verbose mode is off.
          Log.d(tag, "skipping key=$key, eobObject did not find a response code that matched")
        }
      } else {
        Log.d(tag, "skipping key=$key, not found in codesJson")
      }
    }
  }


  /**
   * Maps one NPI record to a Provider whose id is the npis key. Every field except the names is
   * optional. A missing LegalProviderFirstName or LegalProviderLastName makes !! throw, and since
   * buildNpis runs outside the per-entry try, that aborts parseToHealthObjects entirely. The
   * method never returns null even though its type allows it.
   */
  fun createProvider(key: String, npiObj: JSONObject, sourceId: String): com.valdanix.android.hxservices.public_models.common.HealthObject? {
    val healthObject: com.valdanix.android.hxservices.public_models.common.HealthObject?

    val lastname = if (npiObj.has("LegalProviderLastName")) npiObj.getString("LegalProviderLastName") else null
    val firstname = if (npiObj.has("LegalProviderFirstName")) npiObj.getString("LegalProviderFirstName") else null
    val license = if (npiObj.has("licenseNumber")) npiObj.getString("licenseNumber") else null
    val credential = if (npiObj.has("legalCredential")) npiObj.getString("legalCredential") else null
    val city = if (npiObj.has("city")) npiObj.getString("city") else null
    val fax = if (npiObj.has("fax")) npiObj.getString("fax") else null
    val address1 = if (npiObj.has("addressLine1")) npiObj.getString("addressLine1") else null
    val address2 = if (npiObj.has("addressLine2")) npiObj.getString("addressLine2") else null

    // The provider's specialty is taken from the record's classification field.
    val specialty = if (npiObj.has("classification")) npiObj.getString("classification") else null
    val phone = if (npiObj.has("phone")) npiObj.getString("phone") else null
    val state = if (npiObj.has("state")) npiObj.getString("state") else null
    val postalCode = if (npiObj.has("postalCode")) npiObj.getString("postalCode") else null

    // Arguments are positional apart from the last two. Their order must match the Provider
    // constructor, and the null fills the slot after state.
    healthObject = com.valdanix.android.hxservices.public_models.common.Provider(
            OutputModelConstants.provider, firstname!!,
            lastname!!,
            address1,
            address2,
            city,
            specialty,
            fax,
            credential,
            license,
            phone,
            postalCode,
            state,
            null,
            sourceId = sourceId, id = key
    )

    return healthObject
  }

  /**
   * Maps one NPI record to an Organization whose id is the npis key. businessName is required
   * through !!, and its absence throws in the same way as missing names in createProvider.
   */
  fun createOrganization(key: String, npiObj: JSONObject, sourceId: String): com.valdanix.android.hxservices.public_models.common.HealthObject? {
    val healthObject: com.valdanix.android.hxservices.public_models.common.HealthObject?
    val orgName = if (npiObj.has("businessName")) npiObj.getString("businessName") else null
    val city = if (npiObj.has("city")) npiObj.getString("city") else null
    val address1 = if (npiObj.has("addressLine1")) npiObj.getString("addressLine1") else null
    val license = if (npiObj.has("licenseNumber")) npiObj.getString("licenseNumber") else null

    val address2 = if (npiObj.has("addressLine2")) npiObj.getString("addressLine2") else null
    val fax = if (npiObj.has("fax")) npiObj.getString("fax") else null
    val credential = if (npiObj.has("legalCredential")) npiObj.getString("legalCredential") else null
    val phone = if (npiObj.has("phone")) npiObj.getString("phone") else null
    val state = if (npiObj.has("state")) npiObj.getString("state") else null
    val taxonomy = if (npiObj.has("taxonomyCode")) npiObj.getString("taxonomyCode") else null
    val postalCode = if (npiObj.has("postalCode")) npiObj.getString("postalCode") else null
    val specialty = if (npiObj.has("classification")) npiObj.getString("classification") else null

    healthObject = com.valdanix.android.hxservices.public_models.common.Organization(
            OutputModelConstants.organization,
            orgName!!,
            address1,
            address2,
            city,
            specialty,
            fax,
            license,
            phone,
            postalCode,
            state,
            taxonomy, sourceId = sourceId, id = key
    )

    return healthObject
  }

  /**
   * Builds one health object per NPI record, chosen by enumerationType. "npi-1" becomes a
   * provider, "npi-2" an organization, and records with any other type or no type are skipped.
   * Every record must be a JSON object, or getJSONObject throws.
   */
  fun buildNpis(npiJsonObj: JSONObject, sourceId: String): MutableList<com.valdanix.android.hxservices.public_models.common.HealthObject> {
    var key: String?
    var npiObj: JSONObject
    val iterator = npiJsonObj.keys()
    var healthObject: com.valdanix.android.hxservices.public_models.common.HealthObject?
    var healthObjectsList = mutableListOf<com.valdanix.android.hxservices.public_models.common.HealthObject>()
    while (iterator.hasNext()) {
      key = iterator.next()
      npiObj = npiJsonObj.getJSONObject(key)
      // Each record is logged in full, whether or not verbose mode is on.
      Log.d("npiObj", npiObj.toString())
      if (npiObj.has("enumerationType")) {
        val type = npiObj.getString("enumerationType")
        // Lower-casing makes the match case-insensitive, so "NPI-1" is also treated as a provider.
        when (type?.lowercase()) {
          "npi-1" -> {
            healthObject = createProvider(key, npiObj, sourceId = sourceId)
            if (healthObject != null) {
              healthObjectsList.add(healthObject!!)
            }
          }
          "npi-2" -> {
            healthObject = createOrganization(key, npiObj, sourceId = sourceId)
            if (healthObject != null) {
              healthObjectsList.add(healthObject!!)
            }
          }
        }
      }
    }
    return healthObjectsList
  }

  /**
   * Gets the first page of Explanation of Benefit resources for the patient.
   */
  private fun getEob(
    auth: HpAuth,
    clientId: String,
    clientSecret: String
  ): Pair<Int, String?> {
    // With no care service, the base is empty and the request goes to a path with no host.
    try {
      val urlStr: String = careService?.base ?: ""
      val headers = HashMap<String, String>()
      headers["Content-Type"] = "application/json"
      headers["charset"] = "UTF-8"
      headers["Authorization"] = "Bearer ${auth.access_token}"

      // Only the first page is requested here, with 50 items starting at index 0. Later pages are
      // fetched through the bundle's next links, not by changing start_index.
      var url = "$urlStr/v1/fhir/ExplanationOfBenefit/"
      val params = HashMap<String, String>()
      params["_count"] = "50"
      params["start_index"] = "0"
      // A null patient id throws a NullPointerException, which the generic catch below turns into
      // UNKNOWN.
      params["patient_id"] = auth.patient!!

      if (api.isVerbose) {
        Log.d("verbose", "${tag} headers=${headers.keys}")
        Log.d(tag, " headers=${headers.keys}")
        Log.d("verbose", "${tag}getEob url=$url")
        Log.d(tag, "getEob url=$url")
      }
      val pair = get.execute(
        "$url",
        params,
        headers
      )

      // On 403 with a refresh token, the token in auth is refreshed in place, but the 403 pair is
      // still returned. The caller then fails this run, and only later calls see the new access
      // token.
      if (pair.first.isForbidden()) {
        Log.d(tag, "new code")

        auth.refresh_token?.let {
          if (api.isVerbose) {
            Log.d("verbose", "${tag} revalidating auth token")
            Log.d(tag, "revalidating auth token")
          }
          revalidateAuthToken(auth, clientId, clientSecret)
        }
      }
      return pair
    } catch (e: SocketTimeoutException) {
      Log.d("verbose", "${tag} timeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: TimeoutException) {
      Log.d("verbose", "${tag} timeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: HxException) {
      Log.d("verbose", "${tag} timeoutException ${e.statusCode}, ${e.message}")
      Log.d(tag, "HxException=${e.statusCode}")
      throw e
    } catch (e: Exception) {
      Log.d("verbose", "${tag} Exception ${e.message}")
      Log.d(tag, "Exception=${e.message}")
      throw HxException(
        HxException.UNKNOWN,
        e.message
      )
    }
  }

  /**
   * Gets the Patient resource of the authorized patient.
   */
  private fun getPatientInfo(
    auth: HpAuth,
    clientId: String,
    clientSecret: String
  ): Pair<Int, String?> {
    try {
      val urlStr: String = careService?.base ?: ""
      val headers = HashMap<String, String>()
      headers["Content-Type"] = "application/json"
      headers["charset"] = "UTF-8"
      headers["Authorization"] = "Bearer ${auth.access_token}"

      // The patient id is placed in the path. A null id ends up as the literal text null in the
      // url.
      var url = "$urlStr/v1/fhir/Patient/${auth.patient}"
      val params = HashMap<String, String>()

      if (api.isVerbose) {
        Log.d("verbose", "${tag} headers=${headers.keys}")
        Log.d(tag, " headers=${headers.keys}")
        Log.d("verbose", "${tag}getEob url=$url")
        Log.d(tag, "getEob url=$url")
      }
      val pair = get.execute(
        "$url",
        params,
        headers
      )

      if (pair.first.isForbidden()) {
        Log.d(tag, "new code")

        auth.refresh_token?.let {
          if (api.isVerbose) {
            Log.d("verbose", "${tag} revalidating auth token")
            Log.d(tag, "revalidating auth token")
          }
          revalidateAuthToken(auth, clientId, clientSecret)
        }
      }
      return pair
    } catch (e: SocketTimeoutException) {
      Log.d("verbose", "${tag} timeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: TimeoutException) {
      Log.d("verbose", "${tag} timeoutException ${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: HxException) {
      Log.d("verbose", "${tag} timeoutException ${e.statusCode}, ${e.message}")
      Log.d(tag, "HxException=${e.statusCode}")
      throw e
    } catch (e: Exception) {
      Log.d("verbose", "${tag} Exception ${e.message}")
      Log.d(tag, "Exception=${e.message}")
      throw HxException(
        HxException.UNKNOWN,
        e.message
      )
    }
  }

  private fun getEobForLink(
    url: String,
    auth: HpAuth,
    clientId: String,
    clientSecret: String
  ): Pair<Int, String?> {
    try {
      // Unlike getEob, the link is used as given, with no base url and no query params added.
      val headers = HashMap<String, String>()
      headers["Content-Type"] = "application/json"
      headers["charset"] = "UTF-8"
      headers["Authorization"] = "Bearer ${auth.access_token}"
      if (api.isVerbose) {
        Log.d("verbose", "${tag} headers=${headers.keys}")
        Log.d("verbose", "${tag} getEobForLink=$url")
        Log.d(tag, "headers=${headers.keys}")
        Log.d(tag, "getEobForLink=$url")
      }

      val params = HashMap<String, String>()

      var nextLink = url
      if (api.isMock) {
        // in mock mode the host part of the link is swapped for the configured base url
        val startIndex = nextLink.indexOf("https://")
        if (startIndex != -1) {
          val endIndex = nextLink.indexOf("/", startIndex + "https://".length)
          if (endIndex != -1) {
            // String.replace swaps every occurrence of that prefix, not just the first one.
            nextLink = nextLink.replace(
              nextLink.substring(
                0,
                endIndex
              ), api.baseUrl
            )
          }
        }
      }
      val pair = get.execute(
        nextLink,
        params,
        headers
      )

      // As in getEob, a 403 refreshes auth for later calls, while the 403 pair is still returned
      // for this one.
      if (pair.first.isForbidden()) {
        Log.d(tag, "new code")

        auth.refresh_token?.let {
          if (api.isVerbose) {
            Log.d("verbose", "${tag} reavalidating auth token")
            Log.d(tag, "revalidating auth token")
          }
          revalidateAuthToken(auth, clientId, clientSecret)
        }
      }
      return pair
    } catch (e: SocketTimeoutException) {
      Log.d("verbose", "${tag} timeoutException=${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: TimeoutException) {
      Log.d("verbose", "${tag} timeoutException=${e.message}")
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: HxException) {
      Log.d("verbose", "${tag} HxException=${e.statusCode}, ${e.message}")
      Log.d(tag, "HxException=${e.statusCode}")
      throw e
    } catch (e: Exception) {
      Log.d("verbose", "${tag} Exception=${e.message}")
      Log.d(tag, "Exception=${e.message}")
      throw HxException(
        HxException.UNKNOWN,
        e.message
      )
    }
  }

  /**
   * Reads the next-page link from a bundle body. Callers check that second is non-null first,
   * since !! would throw otherwise. A bundle with no link array, or with exactly one link, always
   * yields null, because only arrays with more than one element are searched.
   */
  private fun getNextLink(eobPair: Pair<Int, String?>): String? {
    var nextLink: String? = null
    val bundle = JSONObject(eobPair.second!!)
    if (bundle.has("link")) {
      var linkArr = bundle.getJSONArray("link")
      if (linkArr != null && linkArr.length() == 1) {
        val linkObj = linkArr.get(0) as JSONObject
        if (linkObj.get("url").equals("self")) {
          return nextLink
        }
      }
      if (linkArr != null && linkArr.length() > 1) {
        nextLink = getNextUrlFromLink(linkArr)
        if (api.isVerbose) {
          Log.d("verbose", "${tag} nextUrl=${nextLink}")
          Log.d(tag, "nextUrl=${nextLink}")
        }
      }
    }
    return nextLink
  }

  /**
   * Uses the refresh token to get a new access token and writes the result into auth through
   * updateAuth. A non-200 reply throws an HxException carrying that status. Callers invoke it only
   * when refresh_token is non-null, because buildAuthorizationParams reads it with !!, and scope
   * as well.
   */
  private fun revalidateAuthToken(
    auth: HpAuth,
    client_id: String,
    clientSecret: String
  ) {
    val params = buildAuthorizationParams(auth, client_id, clientSecret)
    var headers = buildAuthorizationHeaders(client_id, clientSecret)
    val url: String = careService?.token ?: ""
    // The refresh request is a form post to the care service token url, with Basic credentials in
    // the headers and the refresh grant as form params.
    val pair = Post(api).execute(
      "$url",
      null,
      headers,
      params
    )
    if (!pair.first.isOk()) {
      throw HxException(
        pair.first,
        "Refresh token did not get a new Auth token from medicare."
      )
    }
    Log.d(tag, "new code")
    // The new values are applied only if the refresh token is still set. The response body is read
    // with !!, so a 200 with no body throws.
    auth.refresh_token?.let {
      JSONObject(pair.second!!).updateAuth(auth)
      Log.d(tag, "got new auth token!")
      Log.d(tag, "revalidating auth token")
    }
  }

  /**
   * Example: clientId "a" and clientSecret "b" become "a:b", which encodes to YTpi and gives
   * "Basic YTpi". NO_WRAP keeps the value on one line, so no newline stripping is needed.
   */
  fun buildBasicAuthHeaders(clientId: String, clientSecret: String): HashMap<String, String> {
    //encode client id and client secret
    val secret = "$clientId:$clientSecret"
    val bytesEncoded: String = Base64.encodeToString(secret.toByteArray(), Base64.NO_WRAP)
    val headers = "Basic $bytesEncoded"
    val headersHashMap = HashMap<String, String>()
    headersHashMap["Content-Type"] = "application/json"
    headersHashMap["charset"] = "UTF-8"
    headersHashMap["Authorization"] = headers
    return headersHashMap
  }

  /**
   * Both refresh_token and scope are read with !!, so a null in either one throws a
   * NullPointerException.
   */
  fun buildAuthorizationParams(auth: HpAuth, clientId: String, clientSecret: String)
      : HashMap<String, String> {
    val params = HashMap<String, String>()
    params["client_id"] = clientId
    params["client_secret"] = clientSecret
    params["refresh_token"] = auth.refresh_token!!
    params["grant_type"] = "refresh_token"
    params["scope"] = auth.scope!!
    return params
  }

  /**
   * Same Basic credential as buildBasicAuthHeaders, but the content type is form-urlencoded to
   * match the form body of the refresh post.
   */
  fun buildAuthorizationHeaders(clientId: String, clientSecret: String): HashMap<String, String> {
    //encode client id and client secret
    val secret = "$clientId:$clientSecret"
    val bytesEncoded: String = Base64.encodeToString(secret.toByteArray(), Base64.NO_WRAP)
    val headers = "Basic $bytesEncoded"
    val headersHashMap = HashMap<String, String>()
    headersHashMap["charset"] = "UTF-8"
    headersHashMap["Authorization"] = headers
    headersHashMap["Content-Type"] = "application/x-www-form-urlencoded"
    return headersHashMap
  }

  /**
   * Returns the url of the first link whose relation is "next". Example: for [self, next], index 0
   * is not next and not the last index, so the loop moves on, and index 1 matches and returns its
   * url. A link without a relation or url key makes get/getString throw.
   */
  private fun getNextUrlFromLink(links: JSONArray): String? {
    var index = 0
    var returnObj: JSONObject?
    var endIndex = links.length() - 1
    if (endIndex >= 0) {
      do {
        returnObj = links.get(index) as JSONObject
        if (returnObj.get("relation")
                .equals("next")
        ) {
          return returnObj.getString("url")?.also {
            if (api.isVerbose) {
              Log.d("${tag}", "getNextUrl returned url=${it}")
            }
          }
        } else {
          if (index == endIndex) {
            return null
          }
        }

        index++
      } while (index <= endIndex)
    }
    return null
  }

  /**
   * Exchanges an authorization code for an HpAuth using the given Verifier, not the codeVerifier
   * stored by createOauthIntent. All parameters go into the token url's query string, and the post
   * carries no body. Any non-200 reply is reported as 403, whatever the real status was.
   */
  fun getOauth2Token(
    oauthData: com.valdanix.android.hxservices.public_models.hp.OauthData,
    verifier: com.valdanix.android.hxservices.public_models.Verifier,
  ): HpAuth? {
    val careService = this.careService ?: throw HxException(
      HxException.CARE_SERVICE_NOT_SET,
      "Please call ${HpApi::class.java.name}.setCareService() and pass the careService instance"
    )
    val medicareClientInfo = clientInfo ?: throw HxException(
      HxException.CLIENT_INFO_NOT_SET,
      "Please call ${VaApi::class.java.name}.setClientInfo() and pass a MedicareClientInfo instance"
    )

    val client_Id = medicareClientInfo.clientId ?: ""
    val clientSecret = medicareClientInfo.clientSercret ?: ""

    // Mock mode returns an empty HpAuth without any request, after the care service and client
    // info checks have already passed.
    if (api?.isMock == true) {
      if (api.isVerbose) {
        Log.d(tag, "returning fake MedicareOauthData object, mock mode")
      }
      return com.valdanix.android.hxservices.public_models.hp.HpAuth()
    } else {
      val post = Post(api)
      try {
        // The null check comes before building the request, so a missing verifier fails as
        // MEDICARE_VERIFIER_FIELDS_NULL and not as a NullPointerException.
        if (verifier.codeChallenge == null || verifier.codeVerifier == null) {
          throw HxException(HxException.MEDICARE_VERIFIER_FIELDS_NULL, "one of codeChallenge or codeVerifier is null")
        }

        var headers: HashMap<String, String> = buildBasicAuthHeaders(client_Id, clientSecret)
        val params = HashMap<String, String>()
        oauthData?.code?.let { params.put("code", it) }
        params["code_verifier"] = verifier?.codeVerifier!!
        params["grant_type"] = "authorization_code"
        params["client_id"] = client_Id
        params["redirect_uri"] = medicareClientInfo.redirectUri

        var urlStr: String = careService?.token ?: ""

        // Example: a token url T with params code=c and grant_type=authorization_code becomes
        // T?code=c&grant_type=authorization_code. The order follows HashMap iteration, not
        // insertion order.
        var first = true
        for ((key, value) in params) {
          if (first) {
            first = false
            urlStr += "?"
          } else {
            urlStr += "&"
          }
          urlStr += key + "="
          // Each value is URL-encoded as UTF-8 form data, so a space becomes '+' and '&' becomes
          // %26. Keys are appended without encoding.
          val encodedValue = java.net.URLEncoder.encode(value, "UTF-8")
          urlStr += encodedValue
        }

        if (api?.isVerbose == true) {
          Log.d(tag, "headers=${headers.keys}")
          Log.d(tag, "url=${urlStr.substringBefore('?')}")
        }

        var pair: Pair<Int, String?> =
          post.execute(
            "$urlStr",
            null,
            headers,
            null
          )
        if (pair.first != 200) {
          if (api.isVerbose) {
            Log.d(tag, "response code not 200 but was ${pair.first}")
          }
          throw HxException(403, "Forbidden cannot get token from medicare")
        } else {
          val responseStr = pair.second
          if (api.isVerbose) {
            Log.d(tag, "response json data length=${responseStr?.length}")
          }

          val auth: com.valdanix.android.hxservices.public_models.hp.HpAuth = com.valdanix.android.hxservices.public_models.hp.HpAuth()
          // The body is read with !!, so a 200 with no body throws and is reported as UNKNOWN.
          // buildNewAuth fills the new HpAuth from the response JSON.
          val authObj = JSONObject(responseStr!!)
          authObj.buildNewAuth(auth)
          return auth
        }
      } catch (e: SocketTimeoutException) {
        Log.d(tag, "timeoutException=${e.message}")
        throw HxException(
          408,
          e.message
        )
      } catch (e: TimeoutException) {
        Log.d(tag, "timeoutException=${e.message}")
        throw HxException(
          408,
          e.message
        )
      } catch (e: HxException) {
        Log.d(tag, "HxException ${e.statusCode}, message${e.message}")
        throw e
      } catch (e: Exception) {
        throw HxException(
          HxException.UNKNOWN,
          e.message
        )
      }
    }
  }

  /**
   * Delegates to the global HxServices.api, not to this instance's api field.
   */
  fun createVerifier(): com.valdanix.android.hxservices.public_models.Verifier? {
    return HxServices.api.createVerifier()
  }

  /**
   * Fills entropyBytes random bytes and encodes them as unpadded URL-safe Base64. Zero bytes give
   * an empty string, and 64 bytes give 86 characters.
   */
  @SuppressWarnings("SecureRandomTest")
  fun generateRandomCodeVerifier(entropySource: SecureRandom, entropyBytes: Int): String? {
    val randomBytes = ByteArray(entropyBytes)
    entropySource.nextBytes(randomBytes)
    return android.util.Base64.encodeToString(
      randomBytes,
      PKCE_BASE64_ENCODE_SETTINGS
    )
  }

  /**
   * Starts a login by building the authorization URI. Each call creates a fresh verifier and
   * challenge and overwrites the previous ones, so only the most recent intent can be completed by
   * getAuthFor.
   */
  fun createOauthIntent(): Uri? {

    // The verifier and challenge are replaced before the care service and client info checks, so a
    // call that throws here still discards the earlier pair.
    codeVerifier = generateRandomCodeVerifier(
      SecureRandom(),
      DEFAULT_CODE_VERIFIER_ENTROPY
    )

    // S256 challenge: the SHA-256 of the verifier's bytes. The 32-byte digest encodes to 43
    // characters. The verifier is pure ASCII, so ISO_8859_1 gives the same bytes as UTF-8.
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(codeVerifier?.toByteArray(charset("ISO_8859_1")))

    codeChallenge = android.util.Base64.encodeToString(
      digest.digest(),
      PKCE_BASE64_ENCODE_SETTINGS
    )

    // State is generated only once per instance, so repeated intents reuse it until setOauthState
    // replaces it.
    if (oauthState.isEmpty()) {
      oauthState = generateRandomCodeVerifier(
        SecureRandom(),
        DEFAULT_CODE_VERIFIER_ENTROPY
      ) ?: ""
    }

    var authUrl = this@HpApi.careService?.auth ?: throw HxException(
      HxException.CARE_SERVICE_NOT_SET,
      "Please call ${HpApi::class.java.name}.setCareService() and pass the careService instance"
    )
    val medicareClientInfo = clientInfo ?: throw HxException(
      HxException.CLIENT_INFO_NOT_SET,
      "Please call ${HpApi::class.java.name}.setClientInfo() and pass a MedicareClientInfo instance"
    )

    medicareClientInfo.clientId

    // The authorization request carries the client id, the redirect uri, a fixed scope list, the
    // state and the S256 challenge. appendQueryParameter encodes each value.
    val uri = Uri.parse(authUrl)
      .buildUpon()
      .appendQueryParameter("client_id", clientInfo?.clientId)
      .appendQueryParameter(
          "redirect_uri",
          clientInfo?.redirectUri
      )
      .appendQueryParameter(
          "scope",
          "patient/Organization.read patient/Patient.read launch/patient patient/ExplanationOfBenefit.read patient/Immunization.read " +
              "patient/Practitioner.read patient/Condition.read"
      )
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("state", oauthState)
      .appendQueryParameter("code_challenge", codeChallenge)
      .appendQueryParameter("code_challenge_method", "S256")
      .build()
    if (api.isVerbose) {
      Log.d(tag, "intentUri=${uri}")
      Log.d(tag, "redirect uri=${this@HpApi?.clientInfo!!?.redirectUri}")
    }
    return uri
  }

  /**
   * Older path that uploads the raw EOB pages to a server transaction instead of parsing them
   * locally. Page n goes up as chunk n, and endTransaction receives the number of chunks. Example:
   * three pages give chunks 1, 2, 3 and then endTransaction(txid, 3); a single page gives
   * endTransaction(txid, 1). Any non-200 page throws, leaving the transaction unended.
   */
  @Deprecated("uses old transaction methods")
  fun processMedicareData(authData: HpAuth): Transaction? {
    try {
      if (api.isVerbose) {
        Log.d("verbose", "${tag} processMedicareData() method called from within MedicareApi")
        Log.d(tag, " processMedicareData() method called from within MedicareApi")
      }
      this.careService ?: throw HxException(
        HxException.CARE_SERVICE_NOT_SET,
        "Please call ${HpApi::class.java.name}.setCareService() and pass the careService instance"
      )

      this.clientInfo ?: throw HxException(
        HxException.CLIENT_INFO_NOT_SET,
        "Please call ${VaApi::class.java.name}.setClientInfo() and pass a MedicareClientInfo instance"
      )

      // The event is reported before any request, so it fires even when the fetch fails
      // afterwards.
      api.eventTrackingCallback?.onEvent(
        "HxServices",
        "emr type=${this.careService?.emrType}, system=${api.buildSystem.name}"
      )

      val clientId = this.clientInfo?.clientId ?: ""
      val clientSecret = clientInfo?.clientSercret ?: ""
      val pair: Pair<Int, String?> = getEob(authData, clientId, clientSecret)
      if (pair.first != 200) {
        throw HxException(pair.first, pair.second)
      } else {
        pair.second?.let {
          // A transaction is started only after the first page returns 200 with a body.
          val transactionObj = api.startTransaction()
          api.uploadChunk(
              transactionObj.txid!!,
              pair.second!!,
              1,
              HxServices.ChunkType.CT_MEDICARE_EOB
          )
          //check if we need to retrieve next batch of eobs
          var nextUrl: String? = getNextLink(pair)
          if (nextUrl == null) {
            api.endTransaction(transactionObj.txid!!, 1)
            return transactionObj
          } else {
            // seq is the number of the next chunk. On the last page it is advanced once more, so
            // seq - 1 equals the count of chunks uploaded.
            var seq = 2
            var isCompleted: Boolean = false
            do {
              if (nextUrl == null) {
                isCompleted = true
                api.endTransaction(transactionObj.txid!!, seq - 1)
                return transactionObj
              } else {
                val pair = getEobForLink(nextUrl!!, authData, clientId, clientSecret)
                if (pair.first == 200) {
                  if (pair.second == null) throw HxException(pair.first, "getEobLink() returned no json")
                  else {
                    api.uploadChunk(
                        transactionObj.txid!!,
                        pair.second!!,
                        seq,
                        HxServices.ChunkType.CT_MEDICARE_EOB
                    )
                    nextUrl = getNextLink(pair)
                    if (nextUrl == null) {
                      isCompleted = true
                      seq += 1
                      api.endTransaction(transactionObj.txid!!, seq - 1)
                      return transactionObj
                    }
                    seq += 1
                  }
                } else {
                  throw HxException(pair.first, pair.second)
                }
              }
            } while (!isCompleted)
            throw HxException(pair.first, pair.second)
          }
        } ?: throw HxException(pair.first, "getEob() did not return proper json")
      }
    } catch (e: SocketTimeoutException) {
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: TimeoutException) {
      Log.d(tag, "timeoutException=${e.message}")
      throw HxException(
        408,
        e.message
      )
    } catch (e: CancellationException) {
      throw HxException(
        HxException.CANCELLED,
        "Cancelled"
      )
    } catch (e: HxException) {
      throw e
    } catch (e: Exception) {
      Log.d(tag, "Exception=${e.message}")
      throw HxException(
        HxException.UNKNOWN,
        e.message
      )
    }
  }

  /**
   * Releases the shared GET helper. The fetch methods use that same helper, so they should not be
   * called after this.
   */
  fun onDestroy() {
    get.onDestroy()
  }

  /**
   * Returns the same value as the careService property, under an explicit function name.
   */
  fun getCareService(): CareService? {
    return careService
  }

  /**
   * Member extensions on Int, usable only where an HpApi instance is the receiver, as in the calls
   * within this class.
   */
  fun Int.isForbidden(): Boolean {
    return this == 403//403 == forbidden
  }

  fun Int.isOk(): Boolean {
    return this == 200
  }

  fun setCareService(careService: CareService) {
    this.careService = careService
  }

  fun setClientInfo(clientInfo: HpClientInfo) {
    this.clientInfo = clientInfo
  }

  /**
   * Once set, createHealthData takes the mock path on every later call, because nothing resets
   * this field.
   */
  fun setMock(mockJson: String) {
    this.mockJson = mockJson
  }

  fun setMockCodesResponse(mockCodesJson: String) {
    this.mockCodesJson = mockCodesJson
  }

  fun setMockPatientJson(mockPatientJson: String) {
    this.mockPatientJson = mockPatientJson
  }

  /**
   * An empty string switches off the state check in getAuthFor. Any other value is sent with later
   * intents and must come back unchanged in the redirect.
   */
  fun setOauthState(state: String) {
    oauthState = state
  }

  fun setUseSandbox() {
    sandbox = true
  }
}
