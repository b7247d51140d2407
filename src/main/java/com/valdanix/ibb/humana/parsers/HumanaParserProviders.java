/*
 * Records the NPI of a claim's provider as a Provider in the Humana records and queues it for
 * lookup, and merges self-entered and annotated provider data into an existing list.
 */
package com.valdanix.ibb.humana.parsers;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.Identifier;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.util.Utils;

import java.util.List;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HumanaParserProviders {

    private HumanaParserUtils mMedicareParserUtils;

    private Api api;

    private Utils utils;

    private List<String> unprocessedClaims;

    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public HumanaParserProviders(Api api, HumanaParserUtils mMedicareParserUtils, Utils utils) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.utils = utils;
    }

    /**
     * The lookup set comes in with each call here rather than being held as a field.
     */
    public void parse(Resource resource, Set<String> npiCodesRequiringLookup) throws HxException {
        try {
            if (resource.provider == null) {
                return;
            }

            // Assumes an identifier exists whenever a provider does; a null identifier throws and
            // is wrapped below.
            Identifier npi = resource.provider.identifier;
            if (npi.system != null) {
                if (npi.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                    Provider provider = new Provider(npi.value);

                    api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getProviders().add(provider);

                    npiCodesRequiringLookup.add(npi.value);
                }
            }

        } catch (Exception e) {
            throw new HxException(HxException.UNKNOWN, e.getMessage());  //catch any and all
        }
    }

    /**
     * Self-entered providers, matched case-insensitively, are appended as Gson-made clones on
     * every call without checking for an existing copy. Other providers only pass annotated fields
     * to the first equal existing provider, and newProviders itself is never trimmed.
     */
    public void updateAnnotations(List<Provider> newProviders, List<Provider> existingProviders) {

        for (Provider newProvider : newProviders) {

            if (newProvider.getSource().equalsIgnoreCase("SelfEntered")) {
                //new additions only
                existingProviders.add(newProvider.clone(api.getGson()));
            } else {
                if (existingProviders.contains(newProvider)) {
                    int index = existingProviders.indexOf(newProvider);
                    existingProviders.get(index).copyAnnotatedFieldsOnlyFrom(newProvider);
                }
            }

        }
    }
}
