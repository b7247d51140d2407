/*
 * Builds Provider objects from three inputs: a JSON record found through its provider_npi key in
 * the resolved_providers map of a codes object, a bare provider JSON object, and a database
 * NpiProvider paired with a CareService. The lookup overload hands the matched record to the
 * bare-JSON overload, so both follow the same rules: null when type or lastName is missing. The
 * api field supplies the verbose flag and, for JSON input, the humana care service whose id
 * becomes the source id.
 */
package com.valdanix.android.hxservices.humana.factories

import android.util.Log

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.CareService
import com.valdanix.android.hxservices.public_models.common.HealthObject
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.ibb.database.NpiProvider

import org.json.JSONObject

class ProviderFactory(var api: Api) {
  private var TAG = "ProviderFactory"

  fun create(obj: JSONObject, codesJsonObject: JSONObject): HealthObject? {
    // getJSONObject throws a JSONException if the codes object has no resolved_providers entry,
    // even when obj has no NPI.
    val resolvedProviders = codesJsonObject.getJSONObject("resolved_providers")
    if (obj.has("provider_npi")) {
      val provider_npi = obj.getString("provider_npi")
      // An NPI with no entry in resolved_providers gives null, the same result as an entry with no
      // NPI at all.
      if (resolvedProviders.has(provider_npi)) {
        var providerObj = resolvedProviders.getJSONObject(provider_npi)
        return create(providerObj)
      }
    }
    return null
  }

  fun create(npiProvider: NpiProvider, careService: CareService): Provider {
    // Both branches yield OutputModelConstants.provider, so the type does not change with
    // legalBusinessName.
    var type = if (npiProvider.legalBusinessName == null) OutputModelConstants.provider else {
      OutputModelConstants.provider
    }
    // Arguments are positional: careService.id fills the slot the JSON overload fills with
    // sourceId, and npiCode fills the slot it fills with the JSON id. Fax and licence number are
    // set only on this path.
    var p = Provider(type, npiProvider.legalFirstName, npiProvider.lastName, npiProvider.firstLocationAddress, npiProvider.secondLocationAddress,
        npiProvider.city, npiProvider.classification, npiProvider.providerBusinessFax, npiProvider.legalCredentials, npiProvider.licenceNumber1, npiProvider.phone, npiProvider.postalCode, npiProvider.state, null, careService.id, npiProvider.npiCode, null)

    return p
  }

  /**
   * Returns null when the type or lastName key is missing; a present type without id throws at
   * construction.
   */
  fun create(obj: JSONObject): Provider? {

    if (api.isVerbose) {
      Log.d("verbose", "$TAG decoding from HealthObject JSON building provider create(obj: JSONObject,serverCodeObject:JSONObject)")
      Log.d(TAG, "building condition")
    }

    // id is read as optional here, but it is dereferenced with !! below once type and lastName are
    // present.
    val id = if (obj.has(OutputModelConstants.id)) obj.getString(OutputModelConstants.id) else null

    val type = if (obj.has(OutputModelConstants.type)) obj.getString(OutputModelConstants.type) else null

    // A missing type ends the build before any other field is read.
    if (type == null) {
      return null
    }

    if (api.isVerbose) {
      Log.d("verbose", "found providers")
      Log.d(TAG, "found providers")
    }


    // Each field is read only when its key exists, so an absent key becomes null instead of
    // throwing.
    val lastName = if (obj.has("lastName")) obj.getString("lastName") else null
    val firstName = if (obj.has("firstName")) obj.getString("firstName") else null

    val addressLine1 = if (obj.has("addressLine1")) obj.getString("addressLine1") else null
    val addressLine2 = if (obj.has("addressLine2")) obj.getString("addressLine2") else null

    val classification = if (obj.has("classification")) obj.getString("classification") else null
    val legalCredential = if (obj.has("legalCredential")) obj.getString("legalCredential") else null
    val city = if (obj.has("city")) obj.getString("city") else null
    val phone = if (obj.has("phone")) obj.getString("phone") else null
    val postalCode = if (obj.has("postalCode")) obj.getString("postalCode") else null
    // The source id comes from the humana care service, not from the JSON, falling back to
    // "Unknown".
    val sourceId = api.humanaApi.careService?.id ?: "Unknown"


    val state = if (obj.has("state")) obj.getString("state") else null
    // The !! on id turns a missing key into a NullPointerException rather than a null result.
    val p = Provider(type, firstName, lastName ?: return null, addressLine1, addressLine2, city, classification, null, legalCredential, null, phone, postalCode, state, null, sourceId, id!!)
    return p
  }
}
