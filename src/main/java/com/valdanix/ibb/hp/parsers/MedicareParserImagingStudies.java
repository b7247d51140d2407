/*
 * Scans Medicare claim line items for imaging services and appends one ImagingStudy per qualifying
 * HCPCS coding to the shared imaging study list held by the Api data manager. An item is examined
 * when its category has a coding in the Blue Button type-of-service system. Its HCPCS product
 * codes qualify when they are numeric between 70010 and 79000 or appear in the Level II allow
 * list. Each study gets a provider NPI, a serviced period, display text from the conditions API,
 * the claim's principal diagnosis and its claim number, and every NPI seen goes into the caller's
 * lookup set. updateAnnotations reconciles parsed studies with stored ones.
 */
package com.valdanix.ibb.hp.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.hp.eob.CareTeam;
import com.valdanix.ibb.api.models.hp.eob.Coding;
import com.valdanix.ibb.api.models.hp.eob.Item;
import com.valdanix.ibb.api.models.hp.eob.Resource;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MedicareParserImagingStudies  {

    private static final String TAG = MedicareParserImagingStudies.class.getSimpleName();
    private Api api;
    private boolean dev;
    private Set<String> npiCodesRequiringLookup;
    /**
     * Filled once by buildLevelIIList in the constructor. Codes are matched exactly, by
     * case-sensitive equals.
     */
    private List<String> allowedLevelIICpt = new ArrayList<>();
    private Utils utils;
    private HpParserUtils mHpParserUtils;
    private List<CodeLookup> conditionsRequiringLookup;

    public MedicareParserImagingStudies(Api api, HpParserUtils hpParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        super();
        this.mHpParserUtils = hpParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = new Utils();
        buildLevelIIList();
        this.conditionsRequiringLookup = conditionsRequiringLookup;
    }


    /**
     * A cancelled claim is skipped; a null status is parsed anyway. Any exception inside the try
     * is logged and rethrown as an HxException with code UNKNOWN. Parsing of the claim stops
     * there, while studies appended before the failure stay in the shared list.
     */
    public void parse(Resource resource) throws HxException{
        {
            if(resource.id.indexOf("carrier--10000930038026")== 0) {
                Log.d("null","t");
            }
            if(resource.status == null) {
                Log.d("null","xx");
            } else if (resource.status.equals("cancelled")) {
                return;
            }
            try {
                if(resource.item == null)
                    return;
                for (Item item : resource.item) {
                    // An item with no category coding cannot be classified and is skipped.
                    if(item.category == null || item.category == null || item.category.coding == null)
                        continue;
                    for (Coding coding : item.category.coding) {
                        if(coding.system == null || coding.code == null)
                            continue;
                        // The category code's value itself is not checked. Each coding from this
                        // system re-runs the product scan, so two such codings on one item give
                        // two studies per qualifying product code.
                        if (coding.system.equals("https://bluebutton.cms.gov/resources/variables/line_cms_type_srvc_cd")) {
                            if(item.productOrService == null) {
                                Log.d("ttt","xx");
                                continue;
                            }
                            if(item.productOrService.coding != null) for(Coding productCoding : item.productOrService.coding) {
                            if(productCoding.system == null ) {
                                Log.d("syset","null");
                                continue;
                            }
                            if(productCoding.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs"))
                            {
                                if(productCoding.code == null) {
                                    Log.d("null","xx");
                                    continue;
                                }
                                // isDigitsOnly guards parseInt, and non-numeric codes become 0, so
                                // they pass only through the allow list. For example, "70450"
                                // passes as 70450 in range, "99213" is out of range and rejected,
                                // and "C8900" passes through the list. A digit string too large
                                // for an int makes parseInt throw, which the catch turns into an
                                // HxException.
                                if(TextUtils.isDigitsOnly(productCoding.code) || allowedLevelIICpt.contains(productCoding.code)) {
                                    Integer num = TextUtils.isDigitsOnly(productCoding.code) ? Integer.parseInt(productCoding.code) : 0;
                                    // Level II codes from the allow list, or numeric HCPCS codes in the imaging range
                                    if(allowedLevelIICpt.contains(productCoding.code) || (num >= 70010 && num <= 79000)) {
                                        ImagingStudy study = new ImagingStudy();

                                        // Set Provider NPI
                                        if (resource.careTeam != null)for (CareTeam careTeamMember : resource.careTeam) {
                                            if (careTeamMember.provider != null && careTeamMember.provider.identifier != null && careTeamMember.provider.identifier.system != null && careTeamMember.provider.identifier.value != null)
                                            if (careTeamMember.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                                study.setProviderNpi(mHpParserUtils.getProviderNpi(resource));
                                                npiCodesRequiringLookup.add(careTeamMember.provider.identifier.value);
                                            }
                                        }
                                        // The period chosen here lasts only until
                                        // getServicedPeriod(item) replaces it further down.
                                        if(item.servicedPeriod != null) study.setServicePeriod(item.servicedPeriod);
                                        else{
                                            // Set a default servicePeriod
                                            ServicedPeriod servicedPeriod = new ServicedPeriod();
                                            servicedPeriod.start = "1930-01-01";
                                            servicedPeriod.end = "1930-01-01";
                                            study.setServicePeriod(servicedPeriod);
                                        }
                                        study.setSource(Constants.SOURCE_MEDICARE);
                                        study.setCode(productCoding.code);
                                        // The code is kept even when the lookup is invalid; only
                                        // the display text depends on it.
                                        ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(productCoding.code);

                                        if(!mHpParserUtils.conditionInvalid(cp))
                                        {
                                            study.setStudy(cp.getDisplayText());
                                        }

                                        // Set provider NPI
                                        String providerNPI = mHpParserUtils.getProviderNpi(resource);
                                        if (providerNPI != null) {
                                            study.setProviderNpi(providerNPI);
                                            npiCodesRequiringLookup.add(providerNPI);
                                        }
                                        // Replaces whichever period was set above with the one
                                        // HpParserUtils derives from the item.
                                        study.setServicePeriod(mHpParserUtils.getServicedPeriod(item));

                                        // set principal diagnosis
                                        PrincipalDiagnosis principalDiagnosis = mHpParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
                                        if (principalDiagnosis != null) {
                                            study.setPrincipalDiagnosis(principalDiagnosis);
                                        }
                                        study.setClaimNumber(resource.id);
                                        // One study per qualifying product coding, all sharing the
                                        // claim number.
                                        api.getDataManager().getHpDataManager().getDataWrapper().getRecords().getImagingStudyList().add(study);

                                    }
                                }

                            }// end of if(productCoding.system.equals("https://bluebutton.cms.gov/resources/codesystem/hcpcs"))
                        }
                        }//end if
                    }
                }
            } catch(Exception e) {
                Log.d(TAG,"e="+e.getLocalizedMessage()+ "id= "+resource.id);
                // getMessage may differ from the localized text that was logged; callers see only
                // the HxException.
                throw new HxException(HxException.UNKNOWN,e.getMessage());
            }



        }
    }

    /**
     * For each parsed study equal to an entry in dbList, that stored entry copies the study's
     * annotated fields. Studies with no equal entry are removed from imagingStudyList, leaving
     * only those also present in dbList.
     */
    public void updateAnnotations(List<ImagingStudy> imagingStudyList, List<ImagingStudy> dbList) {

        List<ImagingStudy> killList = new ArrayList<ImagingStudy>();
        for (ImagingStudy o : imagingStudyList) {
            if (dbList.contains(o)) {
                dbList.get(dbList.indexOf(o)).copyAnnotatedFieldsOnlyFrom(o);
            } else {
                killList.add(o);
            }
        }

        // for all imagingStudyList in the list which are not in the database, remove them one batch at a time
        if (killList.size() > 0) {
            // Done after the loop, since removing during the for-each would throw
            // ConcurrentModificationException. removeAll drops every element equal to one in
            // killList.
            imagingStudyList.removeAll(killList);
        }
    }

    /**
     * Runs once from the constructor. Because parse only calls contains, the order of entries and
     * any repeats do not affect which codes are accepted.
     */
    private void buildLevelIIList() {
        allowedLevelIICpt.add("A9597");
        allowedLevelIICpt.add("A9598");
        allowedLevelIICpt.add("A9599");
        allowedLevelIICpt.add("C8900");
        allowedLevelIICpt.add("C8901");
        allowedLevelIICpt.add("C8902");
        allowedLevelIICpt.add("C8903");
        allowedLevelIICpt.add("C8904");
        allowedLevelIICpt.add("C8905");
        allowedLevelIICpt.add("C8906");
        allowedLevelIICpt.add("C8907");
        allowedLevelIICpt.add("C8908");
        allowedLevelIICpt.add("C8909");
        allowedLevelIICpt.add("C8910");
        allowedLevelIICpt.add("C8911");
        allowedLevelIICpt.add("C8912");
        allowedLevelIICpt.add("C8913");
        allowedLevelIICpt.add("C8914");
        allowedLevelIICpt.add("C8918");
        allowedLevelIICpt.add("C8919");
        allowedLevelIICpt.add("C8920");
        allowedLevelIICpt.add("C8921");
        allowedLevelIICpt.add("C8922");
        allowedLevelIICpt.add("C8923");
        allowedLevelIICpt.add("C8924");
        allowedLevelIICpt.add("C8925");
        allowedLevelIICpt.add("C8926");
        allowedLevelIICpt.add("C8927");
        allowedLevelIICpt.add("C8928");
        allowedLevelIICpt.add("C8929");
        allowedLevelIICpt.add("C8930");
        allowedLevelIICpt.add("C8931");
        allowedLevelIICpt.add("C8932");
        allowedLevelIICpt.add("C8933");
        allowedLevelIICpt.add("C8934");
        allowedLevelIICpt.add("C8935");
        allowedLevelIICpt.add("C8936");
        allowedLevelIICpt.add("C9741");
        allowedLevelIICpt.add("C9744");
        allowedLevelIICpt.add("G0202");
        allowedLevelIICpt.add("G0204");
        allowedLevelIICpt.add("G0206");
        allowedLevelIICpt.add("G0219");
        allowedLevelIICpt.add("G0235");
        allowedLevelIICpt.add("G0252");
        allowedLevelIICpt.add("G0278");
        allowedLevelIICpt.add("G0279");
        allowedLevelIICpt.add("G0288");
        allowedLevelIICpt.add("G0389");
        allowedLevelIICpt.add("G0389");
        allowedLevelIICpt.add("G8806");
        allowedLevelIICpt.add("G8807");
        allowedLevelIICpt.add("G8808");
        allowedLevelIICpt.add("G8961");
        allowedLevelIICpt.add("G8962");
        allowedLevelIICpt.add("G8963");
        allowedLevelIICpt.add("G8964");
        allowedLevelIICpt.add("G8965");
        allowedLevelIICpt.add("G8966");
        allowedLevelIICpt.add("G8967");
        allowedLevelIICpt.add("G9329");
        allowedLevelIICpt.add("G9340");
        allowedLevelIICpt.add("G9341");
        allowedLevelIICpt.add("G9342");
        allowedLevelIICpt.add("G9343");
        allowedLevelIICpt.add("G9344");
        allowedLevelIICpt.add("G9345");
        allowedLevelIICpt.add("G9346");
        allowedLevelIICpt.add("G9347");
        allowedLevelIICpt.add("G9348");
        allowedLevelIICpt.add("G9349");
        allowedLevelIICpt.add("G9350");
        allowedLevelIICpt.add("G9351");
        allowedLevelIICpt.add("G9352");
        allowedLevelIICpt.add("G9353");
        allowedLevelIICpt.add("G9354");
        allowedLevelIICpt.add("G9455");
        allowedLevelIICpt.add("G9457");
        allowedLevelIICpt.add("G9530");
        allowedLevelIICpt.add("G9532");
        allowedLevelIICpt.add("G9533");
        allowedLevelIICpt.add("G9534");
        allowedLevelIICpt.add("G9536");
        allowedLevelIICpt.add("G9537");
        allowedLevelIICpt.add("G9538");
        allowedLevelIICpt.add("G9548");
        allowedLevelIICpt.add("G9549");
        allowedLevelIICpt.add("G9550");
        allowedLevelIICpt.add("G9551");
        allowedLevelIICpt.add("G9554");
        allowedLevelIICpt.add("G9555");
        allowedLevelIICpt.add("G9556");
        allowedLevelIICpt.add("G9557");
        allowedLevelIICpt.add("G9596");
        allowedLevelIICpt.add("G9598");
        allowedLevelIICpt.add("G9599");
        allowedLevelIICpt.add("G9618");
        allowedLevelIICpt.add("G9899");
        allowedLevelIICpt.add("G9900");
        allowedLevelIICpt.add("S8032");
        allowedLevelIICpt.add("S8037");
        allowedLevelIICpt.add("S8040");
        allowedLevelIICpt.add("S8042");
        allowedLevelIICpt.add("S8080");
        allowedLevelIICpt.add("S8085");
        allowedLevelIICpt.add("S8092");
        allowedLevelIICpt.add("S9024");




    }
}
