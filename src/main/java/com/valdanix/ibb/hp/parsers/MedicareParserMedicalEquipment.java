/*
 * Turns the hcpcs-coded items of one claim resource into medical equipment records, and merges
 * user annotations between a new and a stored equipment list. parse asks the conditions lookup
 * about each code and keeps only codes it reports as procedures. Each kept record gets the claim's
 * principal diagnosis, the item's serviced period and the provider NPI, which is also queued in
 * the caller's lookup set. Records go straight into the data manager's shared equipment list.
 */
package com.valdanix.ibb.hp.parsers;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserMedicalEquipment {
    private Utils utils;
    private Api api;
    private Set<String> npiCodesRequiringLookup;
    private List<CodeLookup> conditionsRequiringLookup;
    private HpParserUtils mHpParserUtils;
    private boolean dev;

    public MedicareParserMedicalEquipment(Api api, HpParserUtils mHpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mHpParserUtils = mHpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = utils;
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }

    /**
     * Returns early for a resource with no items or a cancelled status. A null status throws
     * NullPointerException, which this method does not catch. Each qualifying coding yields its
     * own record, so one item with two procedure codes gives two records.
     */
    public void parse(Resource resource) {
        if (resource.item == null)
            return;
        if (resource.status.equals("cancelled"))
            return;
        for (Item item: resource.item) {
            if (item.productOrService == null || item.productOrService.coding==null)
                continue;
            for (Coding coding : item.productOrService.coding) {
                // The null checks come first so that equals is never called on a null system.
                if (coding.system != null && coding.code != null && coding.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs")) {
                    ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(coding.code);
                    MedicalEquipment equipObj = new MedicalEquipment();
                    equipObj.setCode(coding.code);
                    // Unresolved codes are skipped before cp's getters are used; the record built
                    // above is simply discarded.
                    if (mHpParserUtils.conditionInvalid(cp)) {
                        continue;
                    }
                    if (cp.getApiType().equals("procedure")) {
                        equipObj.setEquipment(cp.getDisplayText());
                        equipObj.setSource(Constants.SOURCE_MEDICARE);

                        //set the diagnosis
                        PrincipalDiagnosis principalDiagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup,resource);
                        if (principalDiagnosis!=null)
                            equipObj.setPrincipalDiagnosis(principalDiagnosis);

                        equipObj.setServicedPeriod(mHpParserUtils.getServicedPeriod(item));

                        equipObj.setClaimNumber(resource.id);
                        String npi = mHpParserUtils.getProviderNpi(resource);
                        if (npi!=null) {
                            npiCodesRequiringLookup.add(npi);
                            equipObj.setSupplierNpi(npi);
                        }

                        api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getMedicalEquipmentList().add(equipObj);
                        String code = coding.code;
                        if (cp!=null && cp.getFound())
                            cp.getDisplayText();
                        }
                    }
            }
        }
    }

    /**
     * Same merge rule as the other parsers. A new entry equal to a master entry passes its
     * annotated fields to the first such master entry, and unmatched new entries are removed from
     * newEntryList only after the loop, so the list is not modified while it is being iterated.
     */
    public void updateAnnotations(List<MedicalEquipment> newEntryList, List<MedicalEquipment> masterEntryList) {
        //stash the entries which need to be removed in a list bound for deletion.
            List<MedicalEquipment> toBeRemoved = new ArrayList<>();

            //update or delete elements according to pulldown annotations
            for (MedicalEquipment row : newEntryList) {
                if (masterEntryList.contains(row)) {
                    masterEntryList.get(masterEntryList.indexOf(row)).copyAnnotatedFieldsOnlyFrom(row);
                }else{
                    toBeRemoved.add(row);
                }
            }

        //clear out the items which need to be removed.
            if (toBeRemoved.size()>0)
                newEntryList.removeAll(toBeRemoved);
    }
}
