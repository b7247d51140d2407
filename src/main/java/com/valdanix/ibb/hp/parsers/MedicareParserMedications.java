/*
 * Turns the NDC-coded items of one claim resource into medication records, and merges user
 * annotations between a new and a stored medication list. parse first resolves one facility NPI
 * from the resource's provider reference and one provider NPI from its care team, using the
 * caller's service and access token. It then applies those two values to every medication it
 * builds from that resource. All NPIs returned by those lookups are queued in the caller's set.
 * updateAnnotations matches entries by a five-field key rather than by equality of whole objects.
 */
package com.valdanix.ibb.hp.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.android.hxservices.public_models.hp.HpAuth;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Extension;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.HealthPartnersMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MedicareParserMedications {
    private static final String TAG = "MedicareParserMedications";
    private Utils utils;
    private Api api;
    private Set<String> npiCodesRequiringLookup;

    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private HpParserUtils mHpParserUtils;


    public MedicareParserMedications(Api api, HpParserUtils mHpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils) {
        this.mHpParserUtils = mHpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
    }

    /**
     * Needs a non-null type coding list and a non-null item list, otherwise it returns having
     * added nothing. A null provider or auth record throws NullPointerException, and like any
     * other failure it is rethrown as HxException UNKNOWN.
     */
    public void parse(Resource resource, CareService careService, HpAuth hpAuthRecord) throws HxException {
        try {
            if (resource.type==null || resource.type.coding==null)
                return;
            List<Coding> codingList = resource.type.coding;
            String facilityNpi = null;
            String providerNpi = null;

            if (resource.item==null)
                return;
            // Only the first facility NPI becomes the record's facility, though all of them are
            // queued for lookup. An empty result leaves facilityNpi null, so the records carry no
            // facility.
            if (resource.provider.reference != null) {
                //get the facility from the provider reference
                List<String> supplierNpis = mHpParserUtils.getNpiFacility(careService, hpAuthRecord.getAccess_token(), resource.provider.reference,npiCodesRequiringLookup);
                if (supplierNpis.size()>0) {
                    facilityNpi = supplierNpis.get(0);
                    // queue NPIs for lookup
                    npiCodesRequiringLookup.addAll(supplierNpis);
                }
            }

            // Likewise, only the first care-team NPI becomes the provider for every medication
            // from this resource.
            if (resource.careTeam!=null) {
                List<String> supplierNpis = mHpParserUtils.getNpisFromCareTeam(careService, hpAuthRecord.getAccess_token(), resource.careTeam,npiCodesRequiringLookup);
                if (supplierNpis.size()>0) {
                    providerNpi = supplierNpis.get(0);
                    // queue NPIs for lookup
                    npiCodesRequiringLookup.addAll(supplierNpis);
                }
            }

            for (Item item: resource.item) {
                if (item.productOrService == null || item.productOrService.coding==null)
                    continue;
                for (Coding coding : item.productOrService.coding) {
                    // Only the system is checked, so an NDC coding with a null code still yields a
                    // record.
                    if (coding.system!=null && coding.system.equals("http://hl7.org/fhir/sid/ndc")) {
                        // start building the medication object
                        HealthPartnersMedication medication = new HealthPartnersMedication();
                        medication.setCode(coding.code);
                        medication.setHash(UUID.randomUUID().toString());
                        medication.setType(Api.ModelType.HEALTH_PARTNERS);
                        // The date comes from the item, not the resource, and it is part of the
                        // key that updateAnnotations matches on.
                        medication.setServicedDate(item.servicedDate);

                        medication.setSource(Constants.SOURCE_HEALTH_PARTNERS);
                        medication.setBillablePeriod(mHpParserUtils.getBillablePeriod(resource));
                        medication.setStandard(Api.Standard.ndc);
                        // This later call replaces the source set above with the enum name, and
                        // that name is what the annotation merge compares.
                        medication.setSource(Api.ModelType.HEALTH_PARTNERS.name());
                        if (providerNpi != null)
                            medication.setProviderNpi(providerNpi);
                        if (facilityNpi != null)
                            medication.setFacilityNpi(facilityNpi);

                        // The quantity takes item.quantity.value when a fill number extension is
                        // present, the days supply the value of its own extension; an extension
                        // with a null url throws.
                        if (item.quantity!=null && item.extension!=null) {
                            for (Extension ext: item.extension) {
                                if (ext.url.equals("https://bluebutton.cms.gov/resources/variables/fill_num")) {
                                    medication.setQuantity(item.quantity.value);
                                }
                                // Days supply is read only when item.quantity is non-null, because
                                // of the outer condition. A days-supply extension with a null
                                // valueQuantity throws.
                                if (ext.url.equals("https://bluebutton.cms.gov/resources/variables/days_suply_num")) {
                                    medication.setDaysSupply(ext.valueQuantity.value);
                                }
                            }
                        }
                        // Appended to the shared medication list, each with its own random hash.
                        api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getMedications().add(medication);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"e="+e.getLocalizedMessage());
            throw new HxException(HxException.UNKNOWN,e.getMessage());
        }
    }

    /**
     * Builds a key for each master entry from source, type, code, standard and serviced date, in
     * master order, so an index into existingList is also an index into masterEntryList. A new
     * entry whose key matches, by BaseMedication's equals, passes its annotated fields to the
     * first master entry with that key; a new entry with no match is removed. Example: with master
     * [M0, M1], a new entry keyed like M1 gets indexOf 1 and updates M1.
     */
    public void updateAnnotations(List<Medication> newEntryList, List<Medication> masterEntryList) {
        //build quick list.
            List<BaseMedication> existingList = new ArrayList<>();
            for (Medication medication : masterEntryList) {
                existingList.add(new BaseMedication(medication.getSource(),medication.getType(),medication.getCode(),medication.getStandard(),medication.getServicedDate()));
            }

            //stash non-matched elements in a list bound for removal.
            List<Medication> toBeRemoved = new ArrayList<>();

            //update or delete elements according to pulldown annotations
            for (Medication medication : newEntryList) {
                BaseMedication baseTmp = new BaseMedication(medication.getSource(),medication.getType(),medication.getCode(),medication.getStandard(),medication.getServicedDate());
                if (existingList.contains(baseTmp)) {
                    masterEntryList.get(existingList.indexOf(baseTmp)).copyAnnotatedFieldsOnlyFrom(medication);
                } else {
                    toBeRemoved.add(medication);
                }
            }
            //clear out vars which need to be removed
            if (toBeRemoved.size()>0)
                newEntryList.removeAll(toBeRemoved);
    }
}
