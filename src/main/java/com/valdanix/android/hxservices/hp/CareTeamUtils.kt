/*
 * Turns the care-team, facility and organization parts of a resource JSON object into CareTeam,
 * Provider and Organization models. getProvider and getOrganization read an identifier value from
 * the resource and use it as a key into the npis object. They parse the stored text as JSON and
 * pass it to jsonNpiToProvider or jsonNpiToOrganization, which decide whether the record has
 * enough to build a model. getCareTeam instead pairs the result of api.providerUtils.getProvider
 * with the codings from getRole. Missing pieces lead to null, while a key holding the wrong JSON
 * type makes org.json throw JSONException.
 */
package com.valdanix.android.hxservices.hp

import com.valdanix.android.hxservices.HpApi
import com.valdanix.android.hxservices.getValue
import com.valdanix.android.hxservices.public_models.common.Organization
import com.valdanix.android.hxservices.public_models.common.OutputModelConstants
import com.valdanix.android.hxservices.public_models.common.Provider
import com.valdanix.android.hxservices.public_models.common.Role
import com.valdanix.android.hxservices.public_models.fhirr2.Coding
import com.valdanix.android.hxservices.public_models.hp.CareTeam
import org.json.JSONArray
import org.json.JSONObject

class CareTeamUtils(val api: HpApi) {

    /**
     * Here careTeam must be a single object, so getJSONObject throws JSONException if it holds an
     * array, which is the form getProvider below reads. A CareTeam is built only when the provider
     * is non-null, and its role list may still be null.
     */
    fun getCareTeam(resourceJson: JSONObject): CareTeam? {
        var careTeam: CareTeam? = null

        if (resourceJson.has("careTeam")) {
            val json = resourceJson.getJSONObject("careTeam")

            val provider = api.providerUtils.getProvider(json)
            val role = getRole(json)
            if(provider != null) {
                careTeam = CareTeam(provider, role)
            }
        }

        return careTeam
    }

    /**
     * Returns the first careTeam entry that resolves to a Provider, so later matches are ignored.
     * An entry resolves when its provider identifier has both system and value, the value is a key
     * in npis, and jsonNpiToProvider accepts the stored record; otherwise the loop moves on.
     * Example: if entry 0's value is absent from npis and entry 1's record has code and
     * LegalProviderLastName, entry 1's Provider is returned. An empty array gives null because
     * 0..-1 is an empty range.
     */
    fun getProvider(
        npis: JSONObject,
        resource: JSONObject,
        sourceId: String
    ): Provider? {
        if (resource.has("careTeam")) {
            val careTeamJsonArr: JSONArray = resource.getJSONArray("careTeam")

            val end = careTeamJsonArr.length() - 1
            for (index in 0..end) {
                val careTeamJson = careTeamJsonArr.getJSONObject(index)


                if (careTeamJson.has("provider")) {
                    var sequence: Int? = null

                    if (careTeamJson.has("sequence")) {
                        // Going through getString and then toInt means "2" or 2 both parse, but a
                        // non-numeric sequence throws NumberFormatException and ends the whole
                        // search.
                        sequence = careTeamJson.getString("sequence").toInt()
                    }

                    var role: Role? = null

                    if (careTeamJson.has("role")) {
                        //todo handle multiple codings

                        val codings = careTeamJson
                            .getJSONObject("role")
                            .getJSONArray("coding")
                        // An empty coding array makes getJSONObject(0) throw, and a first coding
                        // without display or code throws from getString, so role data must be
                        // complete whenever role is present.
                        val firstCoding = codings.getJSONObject(0)
                        val display = firstCoding.getString("display")
                        val code = firstCoding.getString("code")
                        role = Role(display, code)
                    }

                    val providerJson = careTeamJson.getJSONObject("provider")

                    // identifier must be a single object; an entry without one is skipped rather
                    // than treated as an error.
                    if (providerJson.has("identifier")) {
                        val identifierJson = providerJson.getJSONObject("identifier")

                        //todo this doesn't get all
                        val identSystem = identifierJson.getValue("system")
                        val identCode = identifierJson.getValue("value")

                        if (identSystem != null && identCode != null) {
                            val npiJson = npis.getValue(identCode)

                            if (npiJson != null) {
                                // The npis value is JSON text; malformed text makes the JSONObject
                                // constructor throw instead of skipping the entry.
                                val innerJson = JSONObject(npiJson)

                                val npiProvider = jsonNpiToProvider(innerJson, role, sourceId)

                                if (npiProvider != null) {
                                    return npiProvider
                                }
                            }
                        }
                    }
                }
            }

        }
        return null
    }

    /**
     * Each field is copied only when its key exists, and the record is accepted only when both
     * code and LegalProviderLastName are present. Example:
     * {"code":"123","LegalProviderLastName":"X"} yields a Provider with npi 123, last name X, the
     * given sourceId and role, and nulls elsewhere; the same record without LegalProviderLastName
     * returns null instead.
     */
    fun jsonNpiToProvider(jsonObject: JSONObject, role: Role?, sourceId: String): Provider? {
        var npi: String? = null
        if (jsonObject.has("code")) {
            npi = jsonObject.getString("code")
        }
        var firstName: String? = null
        if (jsonObject.has("LegalProviderFirstName")) {
            firstName = jsonObject.getString("LegalProviderFirstName")
        }
        var lineOne: String? = null
        if (jsonObject.has("addressLine1")) {
            lineOne = jsonObject.getString("addressLine1")
        }
        var lineTwo: String? = null
        if (jsonObject.has("addressLine2")) {
            lineTwo = jsonObject.getString("addressLine2")
        }
        var city: String? = null
        if (jsonObject.has("city")) {
            city = jsonObject.getString("city")
        }
        var classification: String? = null
        if (jsonObject.has("classification")) {
            classification = jsonObject.getString("classification")
        }

        var phone: String? = null
        if (jsonObject.has("phone")) {
            phone = jsonObject.getString("phone")
        }
        var fax: String? = null
        if (jsonObject.has("fax")) {
            fax = jsonObject.getString("fax")
        }

        var postalCode: String? = null
        if (jsonObject.has("postalCode")) {
            postalCode = jsonObject.getString("postalCode")
        }

        var state: String? = null
        if (jsonObject.has("state")) {
            state = jsonObject.getString("state")
        }
        var enumerationType: String? = null
        if (jsonObject.has("enumerationType")) {
            enumerationType = jsonObject.getString("enumerationType")
        }

        var lastName: String? = null
        if (jsonObject.has("LegalProviderLastName")) {
            lastName = jsonObject.getString("LegalProviderLastName")
        }
        var legalCredential: String? = null
        if (jsonObject.has("legalCredential")) {
            legalCredential = jsonObject.getString("legalCredential")
        }

        if (npi != null && lastName != null) {
            // Arguments are positional, so this order must match the Provider constructor; the
            // literal nulls fill slots this record does not supply.
            return Provider(
                OutputModelConstants.provider,
                firstName,
                lastName,
                lineOne,
                lineTwo,
                city,
                classification,
                fax,
                legalCredential,
                null,
                phone,
                null,
                null,
                null,
                sourceId,
                npi,
                role
            )
        } else {
            return null
        }
    }

    /**
     * Follows the jsonNpiToProvider pattern for organization records, requiring code and
     * businessName and otherwise returning null; postalCode, state and taxonomyCode are passed
     * along with the address fields.
     */
    fun jsonNpiToOrganization(jsonObject: JSONObject, sourceId: String): Organization? {
        var npi: String? = null
        if (jsonObject.has("code")) {
            npi = jsonObject.getString("code")
        }
        var businessName: String? = null
        if (jsonObject.has("businessName")) {
            businessName = jsonObject.getString("businessName")
        }
        var lineOne: String? = null
        if (jsonObject.has("addressLine1")) {
            lineOne = jsonObject.getString("addressLine1")
        }
        var lineTwo: String? = null
        if (jsonObject.has("addressLine2")) {
            lineTwo = jsonObject.getString("addressLine2")
        }
        var city: String? = null
        if (jsonObject.has("city")) {
            city = jsonObject.getString("city")
        }
        var classification: String? = null
        if (jsonObject.has("classification")) {
            classification = jsonObject.getString("classification")
        }
        var phone: String? = null
        if (jsonObject.has("phone")) {
            phone = jsonObject.getString("phone")
        }
        var fax: String? = null
        if (jsonObject.has("fax")) {
            fax = jsonObject.getString("fax")
        }

        var postalCode: String? = null
        if (jsonObject.has("postalCode")) {
            postalCode = jsonObject.getString("postalCode")
        }

        var taxonomyCode: String? = null
        if (jsonObject.has("taxonomyCode")) {
            taxonomyCode = jsonObject.getString("taxonomyCode")
        }

        var state: String? = null
        if (jsonObject.has("state")) {
            state = jsonObject.getString("state")
        }

        var enumerationType: String? = null
        if (jsonObject.has("enumerationType")) {
            enumerationType = jsonObject.getString("enumerationType")
        }

        if (npi != null && businessName != null) {
            return Organization(
                OutputModelConstants.organization,
                businessName,
                lineOne,
                lineTwo,
                city,
                classification,
                null,
                null,
                null,
                postalCode,
                state,
                taxonomyCode,
                sourceId,
                npi
            )
        } else {
            return null
        }
    }

    /**
     * When both facility and organization exist, facility is used and organization is ignored. The
     * chosen object must contain an identifier object or getJSONObject throws; without both system
     * and value the result is null. The value is then looked up in npis as in getProvider, but
     * there is only one candidate, so a missing key or a rejected record returns null.
     */
    fun getOrganization(
        npis: JSONObject,
        resource: JSONObject,
        sourceId: String
    ): Organization? {
        if (resource.has("facility") || resource.has("organization")) {
            val json: JSONObject

            if (resource.has("facility")) {
                json = resource.getJSONObject("facility")
            } else {
                json = resource.getJSONObject("organization")
            }

            val identifierJson = json.getJSONObject("identifier")

            //todo this doesn't get all
            val identSystem = identifierJson.getValue("system")
            val identCode = identifierJson.getValue("value")

            if (identSystem != null && identCode != null) {

                if (json.has("extension")) {
                    val extensions = json.getJSONArray("extension")

                    //todo handle more than the first one
                    val firstJson = extensions.getJSONObject(0)

                    if (firstJson.has("valueCoding")) {
                        val valueCoding = firstJson.getJSONObject("valueCoding")

                        val display = valueCoding.getValue("display")
                        val code = valueCoding.getValue("code")
                    }
                }

                val identCoding = Coding(identSystem, identCode, null)

                val npiJson = npis.getValue(identCode)

                if (npiJson != null) {
                    val npiInnerJson = JSONObject(npiJson)

                    val npiOrg = jsonNpiToOrganization(npiInnerJson, sourceId)

                    if (npiOrg != null) {
                        return npiOrg
                    }
                }
            }
        }

        return null
    }

    /**
     * Converts each role coding with api.codingUtils.getCoding and drops entries it rejects. The
     * list is created inside the loop, so a missing role or an empty coding array returns null,
     * while a non-empty array whose entries are all rejected returns an empty list. Example: two
     * codings, one lacking system, give a list of one.
     */
    @Deprecated("use get Asserter")
    fun getRole(careTeamJson: JSONObject): List<Coding>? {
        var list: MutableList<Coding>? = null

        if (careTeamJson.has("role")) {
            val coding = careTeamJson.getJSONObject("role").getJSONArray("coding")

            val end = coding.length() - 1
            for (index in 0..end) {
                if (list == null) {
                    list = mutableListOf()
                }

                val jsonObject = coding.getJSONObject(index)
                val c = api.codingUtils.getCoding(jsonObject)
                if (c != null) {
                    list.add(c)
                }
            }
        }

        return list
    }
}
