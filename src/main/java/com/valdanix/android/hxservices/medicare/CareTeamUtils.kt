/*
 * Turns resource JSON into care-team, provider and organization models. getCareTeam reads a single
 * careTeam object and pairs the provider found through api.providerUtils with roles from getRole.
 * getProvider and getOrganization work differently: they take an identifier value from the
 * resource and use it as a key into the npis object. The matching entry is parsed with JSONObject
 * and mapped by jsonNpiToProvider or jsonNpiToOrganization. A lookup that misses gives null, while
 * a field of the wrong JSON shape makes org.json throw JSONException.
 */
package com.valdanix.android.hxservices.medicare

import com.valdanix.android.hxservices.MedicareApi
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.medicare.CareTeam
import org.json.JSONObject

/**
 * Keeps the MedicareApi only to reach its providerUtils and codingUtils helpers and holds no other
 * state, so its methods can be called in any order.
 */
class CareTeamUtils(
    val api: MedicareApi
) {
    /**
     * Here careTeam must be a single object; an array makes getJSONObject throw JSONException,
     * whereas getProvider below reads the same key as an array. Returns null when careTeam is
     * absent or no provider can be built, so a CareTeam always has a provider but its roles may be
     * null.
     */
    fun getCareTeam(resourceJson: JSONObject): CareTeam? {
        var returnCareTeam: CareTeam? = null
        if (resourceJson.has("careTeam")) {
            val careTeamJson = resourceJson.getJSONObject("careTeam")

            val provider = api.providerUtils.getProvider(careTeamJson)

            val role = getRole(careTeamJson)
            if (provider != null) {
                returnCareTeam = CareTeam(
                    provider = provider,
                    roles = role
                )
            }
        }
        return returnCareTeam
    }

    /**
     * Scans the careTeam array in order and returns the first entry that yields a Provider;
     * entries after a match are never read. For example, with identifier values 111 and 222 and
     * npis holding only 222, the first entry is skipped and the second becomes the result,
     * carrying the second entry's role. Returns null when careTeam is missing or empty, or when
     * nothing matches.
     */
    fun getProvider(npis: JSONObject, resource: JSONObject, sourceId: String): Provider? {
        var provider: Provider? = null
        if (resource.has("careTeam")) {
            val careTeam = resource.getJSONArray("careTeam")
            val length = careTeam.length()
            var i = 0
            outer@ while (i < length) {
                val careTeamJson = careTeam.getJSONObject(i)
                if (careTeamJson.has("provider")) {
                    var sequence: Int? = null
                    var role: Role? = null
                    if (careTeamJson.has("sequence")) {
                        // sequence is read as a string; toInt throws NumberFormatException for
                        // non-numeric text, and that ends the whole scan instead of skipping the
                        // entry.
                        sequence = careTeamJson.getString("sequence").toInt()
                    }
                    if (careTeamJson.has("role")) {
                        val roleCoding = careTeamJson.getJSONObject("role").getJSONArray("coding")
                        // Only the first role coding is used, and both display and code must be
                        // present, or getString throws JSONException.
                        val roleJson = roleCoding.getJSONObject(0)

                        role = Role(
                            name = roleJson.getString("display"),
                            code = roleJson.getString("code")
                        )
                    }
                    val providerJson = careTeamJson.getJSONObject("provider")
                    // An entry without an identifier, or whose system or value is null, falls
                    // through to the next index.
                    if (providerJson.has("identifier")) {
                        val identifier = providerJson.getJSONObject("identifier")

                        val uri = identifier.getValue("system")
                        val value = identifier.getValue("value")
                        if (uri != null && value != null) {
                            // The identifier value itself is the key into npis, while the system
                            // is only checked for presence.
                            val npiToFind = npis.getValue(value)
                            if (npiToFind != null) {
                                // If the npi record lacks code or LegalProviderLastName, the
                                // conversion gives null and the scan moves on to the next
                                // care-team entry.
                                val f = jsonNpiToProvider(JSONObject(npiToFind), role, sourceId)
                                if (f != null) {
                                    provider = f
                                    break@outer
                                }
                            }
                        }
                    }
                }
                i++
            }
        }
        return provider
    }

    /**
     * Copies optional string fields from an npi record into a Provider, using code as the id and
     * passing role and sourceId through unchanged. Keys are matched exactly, including the
     * capitalised LegalProviderFirstName and LegalProviderLastName. For example, code 1 with
     * LegalProviderLastName L gives a Provider with id 1, last name L and every other field null.
     */
    fun jsonNpiToProvider(jsonObject: JSONObject, role: Role?, sourceId: String): Provider? {
        val code = if (jsonObject.has("code")) jsonObject.getString("code") else null
        val legalProviderFirstName = if (jsonObject.has("LegalProviderFirstName")) jsonObject.getString("LegalProviderFirstName") else null
        val addressLine1 = if (jsonObject.has("addressLine1")) jsonObject.getString("addressLine1") else null
        val addressLine2 = if (jsonObject.has("addressLine2")) jsonObject.getString("addressLine2") else null
        val city = if (jsonObject.has("city")) jsonObject.getString("city") else null
        val classification = if (jsonObject.has("classification")) jsonObject.getString("classification") else null
        val phone = if (jsonObject.has("phone")) jsonObject.getString("phone") else null
        val fax = if (jsonObject.has("fax")) jsonObject.getString("fax") else null
        val postalCode = if (jsonObject.has("postalCode")) jsonObject.getString("postalCode") else null
        val state = if (jsonObject.has("state")) jsonObject.getString("state") else null
        val enumerationType = if (jsonObject.has("enumerationType")) jsonObject.getString("enumerationType") else null
        val legalProviderLastName = if (jsonObject.has("LegalProviderLastName")) jsonObject.getString("LegalProviderLastName") else null

        val legalCredential = if (jsonObject.has("legalCredential")) jsonObject.getString("legalCredential") else null

        if (code != null && legalProviderLastName != null) {
            return Provider(
                type = OutputModelConstants.provider,
                firstName = legalProviderFirstName,
                lastName = legalProviderLastName,
                addressLine1 = addressLine1,
                addressLine2 = addressLine2,
                city = city,
                classification = classification,
                fax = fax,
                legalCredential = legalCredential,
                phone = phone,
                sourceId = sourceId,
                id = code,
                role = role
            )
        }

        return null
    }

    /**
     * Builds an Organization from an npi record the same way. It requires code, which becomes the
     * id, and businessName, and the record's taxonomyCode key fills the taxonomy field.
     */
    fun jsonNpiToOrganization(jsonObject: JSONObject, sourceId: String): Organization? {
        val code = if (jsonObject.has("code")) jsonObject.getString("code") else null
        val businessName = if (jsonObject.has("businessName")) jsonObject.getString("businessName") else null
        val addressLine1 = if (jsonObject.has("addressLine1")) jsonObject.getString("addressLine1") else null
        val addressLine2 = if (jsonObject.has("addressLine2")) jsonObject.getString("addressLine2") else null
        val city = if (jsonObject.has("city")) jsonObject.getString("city") else null
        val classification = if (jsonObject.has("classification")) jsonObject.getString("classification") else null
        val phone = if (jsonObject.has("phone")) jsonObject.getString("phone") else null
        val fax = if (jsonObject.has("fax")) jsonObject.getString("fax") else null
        val postalCode = if (jsonObject.has("postalCode")) jsonObject.getString("postalCode") else null
        val taxonomyCode = if (jsonObject.has("taxonomyCode")) jsonObject.getString("taxonomyCode") else null
        val state = if (jsonObject.has("state")) jsonObject.getString("state") else null
        val enumerationType = if (jsonObject.has("enumerationType")) jsonObject.getString("enumerationType") else null
        if (code != null && businessName != null) {
            return Organization(
                type = OutputModelConstants.organization,
                businessName = businessName,
                addressLine1 = addressLine1,
                addressLine2 = addressLine2,
                city = city,
                classification = classification,
                postalCode = postalCode,
                state = state,
                taxonomy = taxonomyCode,
                sourceId = sourceId,
                id = code
            )
        }

        return null
    }

    /**
     * Resolves at most one organization, with no loop. The chosen facility or organization object
     * must contain an identifier object, or getJSONObject throws JSONException, and that
     * identifier's value is the key looked up in npis. Returns null when neither key exists, when
     * system or value is null, when npis has no entry, or when the entry lacks code or
     * businessName.
     */
    fun getOrganization(
        npis: JSONObject,
        resource: JSONObject,
        sourceId: String
    ): Organization? {
        var organization: Organization? = null

        val facilityExist = resource.has("facility")
        val orgExist = resource.has("organization")

        if (facilityExist || orgExist) {
            val facilityJson: JSONObject

           // a facility takes precedence over an organization
           if (facilityExist) {
               facilityJson = resource.getJSONObject("facility")
           } else {
               facilityJson = resource.getJSONObject("organization")
           }

            val identifier = facilityJson.getJSONObject("identifier")
            val uri = identifier.getValue("system")
            val value = identifier.getValue("value")
            if (uri != null && value != null) {
                // The extension's coding is only read; an empty extension array throws
                // JSONException.
                if (facilityJson.has("extension")) {
                    val extensions = facilityJson.getJSONArray("extension")
                    val extension = extensions.getJSONObject(0)
                    if (extension.has("valueCoding")) {
                        val coding = extension.getJSONObject("valueCoding")
                        val display = coding.getValue("display")
                        val code = coding.getValue("code")
                    }
                }
                val code = Coding(uri, value, null)
                val thisNpi = npis.getValue(value)
                if (thisNpi != null) {
                    val f = jsonNpiToOrganization(JSONObject(thisNpi), sourceId)
                    if (f != null) {
                        organization = f

                    }
                }
            }
        }
        return organization
    }

    /**
     * Maps each role coding through api.codingUtils.getCoding and drops the ones it rejects. The
     * result is null when role is absent or its coding array is empty, because the range 0..-1
     * runs no iterations. If entries exist but all are rejected, the result is an empty list
     * instead. For example, two codings, one without a system, give a one-element list.
     */
    @Deprecated("use get Asserter")
    fun getRole(careTeamJson: JSONObject): List<Coding>? {
        var role: MutableList<Coding>? = null
        if (careTeamJson.has("role")) {
            val roleCodingArray = careTeamJson.getJSONObject("role").getJSONArray("coding")
            val lastRole = roleCodingArray.length() - 1
            for (i in 0..lastRole) {
                if (role == null) role = mutableListOf()
                val coding = api.codingUtils.getCoding(roleCodingArray.getJSONObject(i))
                if (coding != null) role.add(coding)
            }
        }
        return role
    }
}
