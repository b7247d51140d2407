/*
 * Turns one claim resource into a home health care record. parse skips cancelled claims and fills
 * the provider NPI, principal diagnosis, billable period, claim id and source. It then looks up
 * every HCPCS coding on each claim line in the conditions API and turns each one that
 * conditionInvalid accepts into a service entry with the line's serviced date. The record is added
 * to the shared Medicare list only when it holds at least one service. updateAnnotations
 * reconciles newly parsed records with existing ones.
 */
package com.valdanix.ibb.medicare.parsers;

import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.HomeHealthCare;
import com.valdanix.ibb.models.HomeHealthCareService;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserHomeHealthCare {
    private static final String TAG = "MedicareParserHomeHealthCare";
    private MedicareParserUtils mMedicareParserUtils;
    private Api api;
    /**
     * Caller-owned set; the claim's provider NPI is added for later lookup.
     */
    private Set<String> npiCodesRequiringLookup;
    private List<CodeLookup> conditionsRequiringLookup;
    private boolean dev;
    private Utils utils;


    public MedicareParserHomeHealthCare(Api api, MedicareParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
        dev = false;
    }


    /**
     * The status check and the setup steps run before the try, so exceptions there escape as they
     * are, while failures in the line loop are rethrown as HxException.UNKNOWN.
     */
    public void parse(Resource resource) throws HxException {
    // status must be non-null here, since equals is called on it directly.
    if (resource.status.equals("cancelled")){
        return;
    }
        HomeHealthCare homeHealthCare = new HomeHealthCare();
        {
            String providerNpi;
            providerNpi = mMedicareParserUtils.getProviderNpi(resource);
            if (providerNpi != null) {
                homeHealthCare.setProviderNpi(providerNpi);
                npiCodesRequiringLookup.add(providerNpi);
            }

            PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
            // A null diagnosis leaves the record's field unset.
            if (principalDiagnosis != null) {
                homeHealthCare.setPrincipalDiagnosis(principalDiagnosis);
            }

            // May be null; the fallback below then takes the first valid service's date.
            homeHealthCare.setBillablePeriod(mMedicareParserUtils.getBillablePeriod(resource));

            homeHealthCare.setClaimNumber(resource.id);
            homeHealthCare.setSource(Constants.SOURCE_MEDICARE);
            try {

                if (resource.item == null) {
                    // A claim without lines returns before anything is added, since it would have
                    // no services.
                    return;
                }

                for (Item i : resource.item) {
                    if (i.service == null || i.service.coding == null) {
                        continue;
                    }

                    for (Coding coding : i.service.coding) {
                        if (coding.getSystem() == null || coding.getCode() == null) {
                            continue;
                        }


                        if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")
                                && coding.getCode() != null) {
                            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(coding.getCode());

                            // Codes that conditionInvalid rejects add no service.
                            if (!mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                                HomeHealthCareService homeHealthCareService;
                                homeHealthCareService = new HomeHealthCareService();
                                homeHealthCareService.setService(conditionsProcedures.getDisplayText());
                                // fall back to the serviced date when the claim has no billable period
                                if (homeHealthCare.getBillablePeriod()==null){
                                    // Only the first accepted service sets this, because the
                                    // period is non-null afterwards. For example, with accepted
                                    // lines on dates A and B, the period becomes A to A.
                                    BillablePeriod billablePeriod = new BillablePeriod();
                                    billablePeriod.end=i.servicedDate;
                                    billablePeriod.start=i.servicedDate;
                                    homeHealthCare.setBillablePeriod(billablePeriod);
                                }
                                homeHealthCareService.setServicedDate(i.servicedDate);

                                homeHealthCare.getHomeHealthCareServices().add(homeHealthCareService);

                            }
                        }

                    }

                }

                // A claim whose codings all fail the lookup is dropped.
                if (homeHealthCare.getHomeHealthCareServices()!=null && homeHealthCare.getHomeHealthCareServices().size()>0) {
                    api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getHomeHealthCareList().add(homeHealthCare);
                }
            } catch (Exception e) {
                Log.d(TAG, "e=" + e.getLocalizedMessage());
                throw new HxException(HxException.UNKNOWN, e.getMessage());
            }
        }
    }




    /**
     * Matching relies on HomeHealthCare.equals and indexOf, which finds the first equal existing
     * record. Both lists change in place, and removal waits until after the loop to avoid
     * ConcurrentModificationException.
     */
    public void updateAnnotations(List<HomeHealthCare> homeHealthCareList, List<HomeHealthCare> existingHomeHealthCareList) {
        /*
            Carry annotations over to matching existing records; drop records without an existing match.
             */
        List<HomeHealthCare> removeList = new ArrayList<>();
        for (HomeHealthCare j : homeHealthCareList) {
            if (existingHomeHealthCareList.contains(j)) {
                //We have the record and some annotations need to be carried over
                HomeHealthCare foundHomeHealthCare = existingHomeHealthCareList.get(existingHomeHealthCareList.indexOf(j));
                foundHomeHealthCare.copyAnnotatedFieldsOnlyFrom(j);
            } else {
                // No existing match, so it gets dropped
                removeList.add(j);
            }
        }
        if (removeList.size() > 0) {
            homeHealthCareList.removeAll(removeList);
        }
    }

}
