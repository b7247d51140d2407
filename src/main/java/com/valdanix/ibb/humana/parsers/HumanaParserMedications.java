/*
 * Reads the prescription NDC on one claim resource into a single HumanaMedication and appends it
 * to the Humana records, queuing care-team and facility NPIs in a caller-owned set for later
 * lookup. The medication's date, in-use flag and NPIs come from the claim's created value, status,
 * provider, care team and facility. updateAnnotations then moves annotated fields from new
 * medications onto existing ones that share source, type, code, standard and serviced date, and
 * trims the unmatched new ones.
 */
package com.valdanix.ibb.humana.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Identifier;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.HumanaMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HumanaParserMedications {

    private static final String TAG = "HumanaParserMedications";

    private HumanaParserUtils mMedicareParserUtils;

    private Api api;

    private Set<String> npiCodesRequiringLookup;

    private Utils utils;

    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    public HumanaParserMedications(Api api, HumanaParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
    }

    public void parse(Resource resource) throws HxException {
        try {


            // Every guard returns silently: a claim whose prescription lacks an NDC identifier
            // with a value produces no medication.
            if (resource.prescription == null) {
                return;
            }

            if (resource.prescription.identifier == null) {
               return;
            }

            Identifier manufactureIdentifier = resource.prescription.identifier;

            if (manufactureIdentifier.system == null) {
                return;
            }

            if (!manufactureIdentifier.system.equals("http://hl7.org/fhir/sid/ndc")) {
                return;
            }

            if (manufactureIdentifier.value == null) {
                return;
            }

            // At most one medication is built per call, from the prescription's NDC.
            HumanaMedication m = new HumanaMedication();

            m.setCode(manufactureIdentifier.value);
            //if provider included and has proper fields update
            //otherwise leave it empty since we don't always know who prescribed it...
            if (resource.provider != null && resource.provider.identifier != null &&
                    "http://hl7.org/fhir/sid/us-npi".equals(resource.provider.identifier.system) &&
                    resource.provider.identifier.value != null) {
                m.setProviderNpi(resource.provider.identifier.value);
            }
            m.setStandard(Api.Standard.ndc);
            // Placeholder period, replaced by the claim's created value when present; start and
            // end are always set to the same value.
            BillablePeriod billablePeriod = new BillablePeriod();
            billablePeriod.end = "1930-01-01";
            billablePeriod.start = "1930-01-01";
            //default to claim created
            if (resource.created != null) {
                billablePeriod.end = resource.created;
                billablePeriod.start = resource.created;
            }
            m.setBillablePeriod(billablePeriod);

            // Derived from the code, so the same NDC on two claims gives the same hash: code X
            // yields X followed by the ndc standard's string form.
            m.setHash(manufactureIdentifier.value + Api.Standard.ndc.toString());  //code paired with standard
            m.setType(Api.ModelType.HUMANA);
            // Case-insensitive comparison under the default locale; a null status throws and is
            // reported through the catch.
            if (resource.status.toLowerCase(Locale.getDefault()).equals("active")) {
                m.setInUse(HMContext.TRUE);
            } else {
                m.setInUse(HMContext.FALSE);
            }
            // The serviced date is the period start, which updateAnnotations uses as part of its
            // match key.
            m.setServicedDate(billablePeriod.start);
            m.setSource(Constants.SOURCE_HUMANA);

            if (resource.careTeam != null) {
                // Each care-team member with an NPI overwrites the provider NPI, so the last such
                // member wins; each of these NPIs is also queued for lookup.
                for (CareTeam careTeam : resource.careTeam) {
                    if (careTeam.provider != null && careTeam.provider.identifier != null &&
                            careTeam.provider.identifier.system != null && careTeam.provider.identifier.value != null) {
                        if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                            m.setProviderNpi(careTeam.provider.identifier.value);
                            npiCodesRequiringLookup.add(careTeam.provider.identifier.value);
                        }
                    }
                }
            }
            if (resource.facility != null && resource.facility.identifier != null &&
                    resource.facility.identifier.system != null && resource.facility.identifier.value != null) {
                if (resource.facility.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                    m.setFacilityNpi(resource.facility.identifier.value);
                    npiCodesRequiringLookup.add(resource.facility.identifier.value);
                }
            }

            api.getDataManager().getHumanaManager().getDataWrapper().getRecords().getMedications().add(m);



        } catch (Exception e) {
            Log.d(TAG, "e=" + e.getLocalizedMessage()); //catch any and all
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }

    /**
     * Same matching scheme as for conditions, but the key ends with the serviced date instead of
     * the billable period; only the first equal existing medication receives annotations, and
     * unmatched new ones are removed after the loop.
     */
    public void updateAnnotations(List<Medication> newMedications, List<Medication> existingMedications) {
        List<BaseMedication> existingBaseMedications = new ArrayList<>();
        for (Medication existingMedication : existingMedications) {
            BaseMedication m = new BaseMedication(
                    existingMedication.getSource(),
                    existingMedication.getType(),
                    existingMedication.getCode(),
                    existingMedication.getStandard(),
                    existingMedication.getServicedDate());
            existingBaseMedications.add(m);
        }

        List<Medication> removeFromNew = new ArrayList<>();
        for (Medication newMedication : newMedications) {
            BaseMedication m = new BaseMedication(
                    newMedication.getSource(),
                    newMedication.getType(),
                    newMedication.getCode(),
                    newMedication.getStandard(),
                    newMedication.getServicedDate());
            if (existingBaseMedications.contains(m)) {
                int index = existingBaseMedications.indexOf(m);
                existingMedications.get(index).copyAnnotatedFieldsOnlyFrom(newMedication);
            } else {
                removeFromNew.add(newMedication);
            }
        }
        if (removeFromNew.size() > 0) {
            newMedications.removeAll(removeFromNew);
        }

    }
}
