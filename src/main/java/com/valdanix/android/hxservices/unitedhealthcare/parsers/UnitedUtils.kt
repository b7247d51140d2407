package com.valdanix.android.hxservices.unitedhealthcare.parsers

import com.valdanix.android.hxservices.Api
import com.valdanix.android.hxservices.public_models.NpiObj
import com.valdanix.ibb.database.NpiProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * NPI helpers of the UnitedHealthcare parsers. A resource names providers (NPI-1) through
 * careTeam[].provider and provider, and organizations (NPI-2) through facility and organization,
 * each as an identifier in the NPI system.
 */
class UnitedUtils {

    companion object {
        const val NPI_SYSTEM = "http://hl7.org/fhir/sid/us-npi"
        const val PROVIDER = "provider"
        const val ORGANIZATION = "organization"
    }

    /**
     * Gives the identifier value only when its system is exactly the NPI system. A missing
     * reference, another system or an empty value gives null, since optString returns "" for
     * absent keys.
     */
    private fun npiOf(reference: JSONObject?): String? {
        val identifier = reference?.optJSONObject("identifier") ?: return null
        if (identifier.optString("system") != NPI_SYSTEM) return null
        return identifier.optString("value").ifEmpty { null }
    }

    /** The NPIs the resource names, each with its kind (provider or organization). */
    private fun namedNpis(resource: JSONObject): List<NpiObj> {
        // The order is careTeam providers, then provider, facility, organization and facility_npi.
        // getProvider and getOrganization return the first match, so this order decides which one
        // wins.
        val found = mutableListOf<NpiObj>()
        resource.optJSONArray("careTeam")?.let { careTeam ->
            for (i in 0 until careTeam.length()) {
                npiOf(careTeam.optJSONObject(i)?.optJSONObject("provider"))?.let { found.add(NpiObj(PROVIDER, NPI_SYSTEM, it)) }
            }
        }
        npiOf(resource.optJSONObject("provider"))?.let { found.add(NpiObj(PROVIDER, NPI_SYSTEM, it)) }
        npiOf(resource.optJSONObject("facility"))?.let { found.add(NpiObj(ORGANIZATION, NPI_SYSTEM, it)) }
        npiOf(resource.optJSONObject("organization"))?.let { found.add(NpiObj(ORGANIZATION, NPI_SYSTEM, it)) }
        // facility_npi is taken as an organization NPI without any system check.
        if (resource.has("facility_npi")) found.add(NpiObj(ORGANIZATION, NPI_SYSTEM, resource.getString("facility_npi")))
        // distinct keeps the first occurrence of each equal NpiObj, so the order above holds.
        return found.distinct()
    }

    /** Adds the NPIs the resource names to npiList, once each. */
    fun addNpis(npiList: MutableList<NpiObj>, resource: JSONObject) {
        // contains is a linear scan, and npiList keeps its insertion order without repeats.
        namedNpis(resource).forEach { if (!npiList.contains(it)) npiList.add(it) }
    }

    /** The NPI values of the resource that are in npiList, or null when there are none. */
    fun getNpis(npiList: List<NpiObj>, resource: JSONObject): JSONArray? {
        val npis = namedNpis(resource).filter { npiList.contains(it) }
        // When nothing matches, the result is null rather than an empty array.
        if (npis.isEmpty()) return null
        val array = JSONArray()
        npis.forEach { array.put(it.value) }
        return array
    }

    /** The organization (facility) of the resource among npiList. */
    fun getOrganization(npiList: List<NpiObj>, resource: JSONObject): NpiObj? =
        namedNpis(resource).filter { it.type == ORGANIZATION }.firstNotNullOfOrNull { named -> npiList.firstOrNull { it == named } }

    /** The first provider of the resource among npiList. */
    fun getProvider(npiList: List<NpiObj>, resource: JSONObject): NpiObj? =
        namedNpis(resource).filter { it.type == PROVIDER }.firstNotNullOfOrNull { named -> npiList.firstOrNull { it == named } }

    /**
     * Resolves the NPIs through the Valdanix code service (its "npis" answer) into provider
     * records, one per NPI the service knows.
     */
    fun getNpiProviderList(api: Api, providerList: List<NpiObj>): List<NpiProvider> {
        // An empty list sends no request at all.
        if (providerList.isEmpty()) return emptyList()
        val npis = JSONArray()
        // Each value is sent only once, even when it is named under both kinds.
        providerList.map { it.value }.distinct().forEach { npis.put(it) }
        val request = JSONObject()
        request.put("codes", JSONObject())
        request.put("npis", npis)
        request.put("resolved_providers", JSONObject())
        // A null answer, or one without npis, gives an empty list rather than an error.
        val resolved = api.findCodingsOnValdanixServer(request)?.optJSONObject("npis") ?: return emptyList()
        val result = mutableListOf<NpiProvider>()
        for (npiObj in providerList.distinct()) {
            // NPIs missing from the answer get no record.
            val record = resolved.optJSONObject(npiObj.value) ?: continue
            result.add(NpiProvider(npiObj.value).apply {
                // Organizations become NPI-2, and any other kind becomes NPI-1.
                enumerationType = if (npiObj.type == ORGANIZATION) "NPI-2" else "NPI-1"
                // Empty or missing fields are stored as null, not as "".
                lastName = record.optString("LegalProviderLastName").ifEmpty { null }
                legalFirstName = record.optString("LegalProviderFirstName").ifEmpty { null }
                legalBusinessName = record.optString("businessName").ifEmpty { null }
                licenceNumber1 = record.optString("licenseNumber").ifEmpty { null }
                legalCredentials = record.optString("legalCredential").ifEmpty { null }
                city = record.optString("city").ifEmpty { null }
                providerBusinessFax = record.optString("fax").ifEmpty { null }
                firstLocationAddress = record.optString("addressLine1").ifEmpty { null }
                secondLocationAddress = record.optString("addressLine2").ifEmpty { null }
                classification = record.optString("classification").ifEmpty { null }
                phone = record.optString("phone").ifEmpty { null }
                state = record.optString("state").ifEmpty { null }
                postalCode = record.optString("postalCode").ifEmpty { null }
            })
        }
        return result
    }
}
