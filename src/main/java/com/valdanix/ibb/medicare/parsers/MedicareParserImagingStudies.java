/*
 * parse walks every item of a non-cancelled claim, and for each category coding from the
 * line_cms_type_srvc_cd system checks every HCPCS service coding, so an item with two such
 * category codings produces its studies twice. A matching code yields one ImagingStudy carrying
 * period, display text, provider NPI, principal diagnosis and claim id. The alphanumeric list is
 * filled once in the constructor and only read afterwards. Any exception in the item walk is
 * logged and rethrown as an HxException with code UNKNOWN. updateAnnotations reconciles a new list
 * against an existing one by ImagingStudy.equals.
 */
package com.valdanix.ibb.medicare.parsers;

import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.HxException;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.eob.CareTeam;
import com.valdanix.ibb.api.models.eob.Coding;
import com.valdanix.ibb.api.models.eob.Item;
import com.valdanix.ibb.api.models.eob.Resource;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.models.CodeLookup;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ImagingStudy;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Constants;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Turns Medicare claim items with numeric HCPCS codes from 70010 to 79000, inclusive, or with a
 * level II code from allowedLevelIICpt, into ImagingStudy records and appends them to the shared
 * records. Provider NPIs are queued for lookup.
 */
public class MedicareParserImagingStudies {
    @SuppressWarnings("unused")
    private final static String TAG = MedicareParserImagingStudies.class.getSimpleName();
    private MedicareParserUtils mMedicareParserUtils;
    /**
     * Filled once by buildLevelIIList in the constructor; parse only reads it through contains.
     */
    private List<String> allowedLevelIICpt;
    private Set<String> npiCodesRequiringLookup;
    private Api api;
    private Utils utils;
    private List<CodeLookup> conditionsRequiringLookup;
    private boolean dev;

    public MedicareParserImagingStudies(Api api, MedicareParserUtils mMedicareParserUtils, Set<String> npiCodesRequiringLookup, Utils utils, List<CodeLookup> conditionsRequiringLookup) {
        this.mMedicareParserUtils = mMedicareParserUtils;
        this.api = api;
        this.npiCodesRequiringLookup = npiCodesRequiringLookup;
        this.utils = new Utils();
        allowedLevelIICpt = new ArrayList<>();
        buildLevelIIList();
        this.conditionsRequiringLookup = conditionsRequiringLookup;
        dev = false;
    }

    public void parse(Resource resource) throws HxException {

        // Cancelled claims return before the try block, so nothing is appended or queued for them.
        if (resource.status != null && resource.status.equals("cancelled")) {
            return;
        }

        try {

            // A claim with no items returns without error and adds nothing.
            if (resource.item == null) return;

            for (Item item : resource.item) {
                // Parse std imaging codes
                if (item.category == null) {
                    continue;
                }

                if (item.category == null ||
                        item.category.coding == null) {
                    continue;
                }

                // Codings without a system or a code are skipped; only category codings from the
                // CMS type-of-service URI lead on to the service codings.
                for (Coding coding : item.category.coding) {
                    if (coding.getSystem() != null && coding.getCode() != null) {
                        if (coding.getSystem().equals("https://bluebutton.cms.gov/resources/variables/line_cms_type_srvc_cd") &&
                                item.service != null &&
                                item.service.coding != null &&
                                item.service.coding != null) {
                            for (Coding service : item.service.coding) {
                                // The isDigitsOnly check keeps parseInt from throwing on
                                // alphanumeric codes such as the level II entries. Those codes
                                // skip the range test and are taken when allowedLevelIICpt holds them.
                                if ("https://bluebutton.cms.gov/resources/codesystem/hcpcs".equals(service.getSystem()) && !TextUtils.isEmpty(service.getCode())) {
                                    Integer number = TextUtils.isDigitsOnly(service.getCode()) ? Integer.parseInt(service.getCode()) : 0;
                                    // For example, "70450" parses to 70450 and passes the
                                    // inclusive range, "79001" fails it, and "G0202" becomes 0 and
                                    // is accepted only because the list holds it; a digits-only
                                    // code too large for an int makes parseInt throw, which the
                                    // catch below turns into an HxException.
                                    if (allowedLevelIICpt.contains(service.getCode()) || (number >= 70010 && number <= 79000)) {
                                        ImagingStudy imagingStudy = new ImagingStudy();

                                        // Each care team member with a complete US NPI identifier
                                        // has its own NPI queued for lookup, while the study's NPI
                                        // is set from getProviderNpi for the whole claim.
                                        if (resource.careTeam != null) {
                                            for (CareTeam careTeam : resource.careTeam) {
                                                if ((careTeam.provider != null) &&
                                                        (careTeam.provider.identifier != null) &&
                                                        (careTeam.provider.identifier.system != null) &&
                                                        (careTeam.provider.identifier.value != null)) {
                                                    if (careTeam.provider.identifier.system.equals("http://hl7.org/fhir/sid/us-npi")) {
                                                        imagingStudy.setProviderNpi(mMedicareParserUtils.getProviderNpi(resource));
                                                        String npi = careTeam.provider.identifier.value;
                                                        npiCodesRequiringLookup.add(npi);
                                                    }
                                                }

                                            }
                                        }

                                        // placeholder period when the item carries none
                                        if (item.servicedPeriod != null) {
                                            imagingStudy.setServicePeriod(item.servicedPeriod);
                                        } else {
                                            ServicedPeriod period = new ServicedPeriod();
                                            period.start = "1930-01-01";
                                            period.end = "1930-01-01";
                                            imagingStudy.setServicePeriod(period);
                                        }

                                        imagingStudy.setSource(Constants.SOURCE_MEDICARE);
                                        imagingStudy.setCode(service.getCode());
                                        // The study text is set only when conditionInvalid reports
                                        // the lookup as valid; otherwise the study keeps its code
                                        // but no display text.
                                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(service.getCode());
                                        if (!mMedicareParserUtils.conditionInvalid(conditionsProcedures)) {
                                            imagingStudy.setStudy(conditionsProcedures.getDisplayText());
                                        }

                                        // getProviderNpi is asked again here; a non-null result
                                        // replaces any NPI set in the care-team loop and is
                                        // queued, while null leaves the earlier value in place.
                                        String providerNpi = mMedicareParserUtils.getProviderNpi(resource);
                                        if (providerNpi != null) {
                                            imagingStudy.setProviderNpi(providerNpi);
                                            npiCodesRequiringLookup.add(providerNpi);
                                        }
                                        // Whatever period was set above is replaced here by the
                                        // one MedicareParserUtils returns for the item, so the
                                        // study's final period comes from this call.
                                        imagingStudy.setServicePeriod(mMedicareParserUtils.getServicedPeriod(item));

                                        // Each study from the same claim gets the principal
                                        // diagnosis computed from the whole claim.
                                        PrincipalDiagnosis principalDiagnosis = mMedicareParserUtils.getPrincipalDiagnosis(conditionsRequiringLookup, resource);
                                        if (principalDiagnosis != null) {
                                            imagingStudy.setPrincipalDiagnosis(principalDiagnosis);
                                        }

                                        imagingStudy.setClaimNumber(resource.id);
                                        // Each accepted service coding appends a separate study,
                                        // so several imaging codes on one item give several
                                        // studies with the same claim number.
                                        api.getDataManager().getMedicareManager().getDataWrapper().getRecords().getImagingStudyList().add(imagingStudy);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"e="+e.getLocalizedMessage());
            // Every exception inside the walk ends here, including null dereferences and number
            // parsing failures; studies appended before the failure stay in the shared list and
            // NPIs stay queued.
            throw new HxException(HxException.UNKNOWN, e.getMessage());
        }
    }


    /**
     * For each new study the existing list contains, its annotated fields are copied onto the
     * existing copy; new studies absent from the existing list are removed from the new list after
     * the loop, which avoids modifying it mid-iteration.
     */
    public void updateAnnotations(List<ImagingStudy> list, List<ImagingStudy> existing) {
        List<ImagingStudy> discontinued = new ArrayList<>();
        for (ImagingStudy imagingStudy : list) {
            if (existing.contains(imagingStudy)) {
                ImagingStudy existingImagingStudy = existing.get(existing.indexOf(imagingStudy));
                existingImagingStudy.copyAnnotatedFieldsOnlyFrom(imagingStudy);
            } else {
                discontinued.add(imagingStudy);
            }
        }
        if (discontinued.size() > 0) {
            list.removeAll(discontinued);
        }
    }

    /**
     * Entries are matched as whole strings with case-sensitive equals, so a code must appear
     * exactly as listed, and "g0202" in lower case is not accepted.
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
