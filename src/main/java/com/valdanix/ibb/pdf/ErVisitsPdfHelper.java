/*
 * Draws the ER and urgent care section of a portrait PDF report: a titled header, a shaded band of
 * column headings, then rows for each visible visit with date, facility, provider, diagnosis and
 * service columns. A visit is left out when it is private or when its billable-period start falls
 * before the configured months window, and the whole section is skipped when no visit is left.
 * Facility and provider names come from the NPI provider list fetched in the constructor, and
 * diagnosis codes become display text through the conditions API. All vertical placement goes
 * through the shared PageHelper Y cursor, which moves down after each row and is then checked for
 * a page break.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.ErVisit;
import com.valdanix.ibb.models.ErVisitService;
import com.valdanix.ibb.models.OtherDiagnosis;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.models.ServiceDiagnosis;
import com.valdanix.ibb.models.ServiceProvider;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Keeps its collaborators between calls; drawPortrait is the only entry point, and checkDate
 * supports its visit filter.
 */
class ErVisitsPdfHelper {
    private static final String TAG = ErVisitsPdfHelper.class.getSimpleName();
    /**
     * Fetched once in the constructor and searched for every facility and provider lookup.
     */
    private List<NpiProvider> npiList;
    private Utils utils;
    private PdfDocumentValdanixPageConstants constants;
    private PdfUtils pdfUtils;
    private MedicareParserUtils parserUtils;
    private Api api;

    public ErVisitsPdfHelper(PdfDocumentValdanixPageConstants pdfDocumentValdanixPageConstants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = pdfDocumentValdanixPageConstants;
        this.pdfUtils = pdfUtils;
        this.npiList = api.getNpiProviders();
    }
    public void drawPortrait(Typeface smallTypeface, Typeface tableHeaderTypeface, PageHelper pageHelper, PdfDocument pdfDocument, List<ErVisit> erVisits, TextPaint txtPaint){
        // Gap of 6 points added below every row and after each visit.
        int dividerMargin = (int)Math.round(6.0);
        // Window in months back from now; a visit whose start date is earlier than that is not
        // drawn.
        int globalSortValue = api.getGlobaSortValue();
        // A null or empty list draws nothing, not even the header.
        if(erVisits != null && erVisits.size() != 0) {
            int index =0;
            int count = 0;
            for (ErVisit erVisit : erVisits) {
                // Counts hidden visits. This test must stay identical to the skip test in the
                // drawing loop, or the header could be drawn with no rows under it.
                if(erVisit.getPrivateState().equals(HMContext.TRUE) || checkDate(erVisit).isBefore(DateTime.now().minusMonths(globalSortValue))){
                    count++;
                }
            }
            // The section appears only if at least one visit is visible; for example, 3 visits all
            // hidden gives count 3, which is not below 3, so nothing is drawn.
            if (count < erVisits.size()) {
                // Passed to the header and to every cell draw along with each column's width.
                int testHeight= pdfUtils.getFontHeightNoSpacing(txtPaint);
                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                // The returned header height is reused for the shaded band's height and for the
                // cursor moves around it.
                int height = pdfUtils.drawHeader(pageHelper.getCurrentPage(),
                        txtPaint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 100, testHeight, "ER & Urgent Care");
                pageHelper.setY(pageHelper.getY() + height);

                // Rule from the left margin to x = 612 minus the right margin; the shaded band
                // below spans the same width.
                pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                        612 - PdfDocumentValdanixPageConstants.rightMargin, PdfDocumentValdanixPageConstants.thinLineWidth);
                pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.thinLineWidth);
                pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                        612 - PdfDocumentValdanixPageConstants.rightMargin,height);
                // Only the typeface is restored afterwards, so the size of 8 stays for the body
                // rows and for the caller's paint after return.
                txtPaint.setTypeface(tableHeaderTypeface);
                txtPaint.setTextSize(8);
                // Column x positions and widths (85/100, 195/110, 315/135, 460/135) must match the
                // body cells below, or headings and values will not line up.
                pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, PdfDocumentValdanixPageConstants.leftMargin+5, pageHelper.getY(), 60, testHeight, "Date");
                pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 85,
                        pageHelper.getY(), 100, testHeight, "Faciliyt Name");
                pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 195,
                        pageHelper.getY(), 110, testHeight, "Provider");
                pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                        pageHelper.getY(), 135, testHeight, "Diagnosis");

                pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460,
                        pageHelper.getY(), 135, testHeight, "Services/Procedures");
                txtPaint.setTypeface(smallTypeface);

                // Moves past the band plus 4 points before the first row.
                pageHelper.setY(pageHelper.getY() + height + 4);


                // Declared outside the visit loop, so a height from an earlier visit or provider
                // carries over wherever a branch does not redraw it.
                int serviceCurrentHeight = 0;
                int serviceMaxCurrentHeight = 0;
                int facilityCurrentHeight = 0;
                int providerCurrentHeight = 0;
                NpiProvider facility = null;
                try {
                    // Visits are drawn in the order this sort leaves them; a failure here is
                    // logged and rethrown by the outer catch.
                    parserUtils.sortByBillablePeriod(erVisits);
                    for (ErVisit erVisit : erVisits) {
                        if(erVisit.getPrivateState().equals(HMContext.TRUE) || checkDate(erVisit).isBefore(DateTime.now().minusMonths(globalSortValue))){
                            Log.d(TAG, "draw: private state = " + erVisit.getPrivateState());
                            continue;
                        }

                        int billablePeriodCurrentHeight = 0;

                        // Page check before each visit; every cell of the visit's first row is
                        // drawn at the same Y, so getCurrentPage is read again for each cell.
                        pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                        if(erVisit.getBillablePeriod() != null){
                            // The same placeholder date that checkDate returns for a missing or
                            // unparsable start is shown as the no-date text.
                            if (erVisit.getBillablePeriod().start.equals("1930-01-01")) {
                                billablePeriodCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, PdfDocumentValdanixPageConstants.leftMargin+5,
                                        pageHelper.getY(), 60, testHeight, api.getAppContext().getString(R.string.no_date));
                            } else {
                                String billablePeriod = pdfUtils.getShortDateFrom(erVisit.getBillablePeriod().start);
                                billablePeriodCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, PdfDocumentValdanixPageConstants.leftMargin+5, pageHelper.getY(), 60, testHeight, billablePeriod);
                            }
                        }else{
                            billablePeriodCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, PdfDocumentValdanixPageConstants.leftMargin+5, pageHelper.getY(), 60, testHeight, api.getAppContext().getString(R.string.no_date));
                        }
                        // Probe object that carries only the facility NPI; a match depends on
                        // NpiProvider equality, and contains and indexOf each scan the list.
                        NpiProvider tempNpiProvider = new NpiProvider(null,erVisit.getFacilityNpi(),null,null,null,null,null,null,null,null,null,null,null,null,null);
                        if(npiList.contains(tempNpiProvider)){
                            int index1 = npiList.indexOf(tempNpiProvider);
                            facility = npiList.get(index1);
                        }else{
                            facility = null;
                        }
                        // The fallback text makes facilityName non-empty in every case.
                        String facilityName = facility != null && !TextUtils.isEmpty(facility.getLegalBusinessName())?facility.getLegalBusinessName():"No facility found";
                        if(!TextUtils.isEmpty(facilityName)){
                            facilityCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 85,
                                    pageHelper.getY(), 100, testHeight, facilityName);
                        }
                        // Each service provider gets its own block of rows; date and facility
                        // appear only beside the first block's first row.
                        List<ServiceProvider> serviceProviders = erVisit.getServiceProviders();
                        // a failure while drawing the providers only skips the rest of this visit
                        try {
                            // A null provider list throws here and is handled by the catch below.
                            for (ServiceProvider serviceProvider : serviceProviders) {
                                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                                List<ErVisitService> services = serviceProvider.getErVisitServices();
                                ServiceDiagnosis diagnosis = serviceProvider.getServiceDiagnosis();
                                // A null diagnosis or a null other-diagnosis list also throws into
                                // the catch below.
                                List<OtherDiagnosis> otherDiagnosis = diagnosis.getOtherDiagnosis();
                                // Same equality-based lookup as the facility, keyed on the
                                // provider NPI.
                                NpiProvider dummy = new NpiProvider(null, serviceProvider.getProviderNpi(),null,null,null,null,null,null,null,null,null,null,null,null,null);
                                if(npiList.contains(dummy)){
                                    dummy = npiList.get(npiList.indexOf(dummy));
                                }else{
                                    dummy = null;
                                }
                                if(dummy != null) {
                                    String fName = utils.formatProviderName(dummy.getLegalFirstName(), dummy.getLastName(), dummy.getLegalCredentials());
                                    if(!TextUtils.isEmpty(fName)) {
                                        providerCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 195, pageHelper.getY(), 110, testHeight, fName);
                                    }else{
                                        providerCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 195, pageHelper.getY(), 110, testHeight, "No provider found");
                                    }
                                }else {
                                    providerCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 195, pageHelper.getY(), 110, testHeight, "No provider found");
                                }

                                // These flags choose the numbering: a single item is drawn without
                                // a "1. " prefix, and several items are numbered from 1.
                                int servicesSize = services.size();
                                boolean isServicesOne = false;
                                boolean itHasServices = false;
                                int diagnosesSize = otherDiagnosis.size();
                                boolean itHasDiagnosis = false;
                                boolean isDiagnosisOne = false;
                                if (servicesSize > 0) {
                                    itHasServices = true;
                                    if (servicesSize == 1) {
                                        isServicesOne = true;
                                    }
                                }
                                if (diagnosesSize > 0) {
                                    itHasDiagnosis = true;
                                    if (diagnosesSize == 1) {
                                        isDiagnosisOne = true;
                                    }
                                }
                                ConditionsProcedures conditionsProceduresLocal;
                                boolean hasPrincipal = false;
                                int diagnosisPrincipalCurrentHeight = 0;

                                // A principal diagnosis counts only when its code is non-empty and
                                // the lookup finds it; it takes "1. " only when other diagnoses
                                // follow.
                                PrincipalDiagnosis principalDiagnosis = diagnosis.getPrincipalDiagnosis();
                                if (principalDiagnosis != null && !TextUtils.isEmpty(principalDiagnosis.getCode())) {
                                    conditionsProceduresLocal = api.getConditionsApi().getConditionsProceduresFor(principalDiagnosis.getCode());
                                    if (conditionsProceduresLocal != null && conditionsProceduresLocal.getFound()) {
                                        hasPrincipal = true;
                                        if (otherDiagnosis.size() > 0) {
                                            diagnosisPrincipalCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                    pageHelper.getY(), 135, testHeight, "1. " + conditionsProceduresLocal.getDisplayText());
                                        } else {
                                            diagnosisPrincipalCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                    pageHelper.getY(), 135, testHeight, conditionsProceduresLocal.getDisplayText());
                                        }
                                    }
                                }
                                String diagnosisText;
                                // Stays 0 when a principal was found, and also when there is no
                                // principal and the first other code is empty, because then
                                // neither branch draws and the diagnosis cell stays blank.
                                int diagnosisOtherCurrentHeight = 0;
                                // without a principal diagnosis the first other diagnosis takes the first row
                                if (!hasPrincipal && itHasDiagnosis && !TextUtils.isEmpty(otherDiagnosis.get(0).getCode())) {
                                    conditionsProceduresLocal = api.getConditionsApi().getConditionsProceduresFor(otherDiagnosis.get(0).getCode());
                                    if (conditionsProceduresLocal != null && conditionsProceduresLocal.getFound()) {
                                        if (!isDiagnosisOne) {
                                            diagnosisText = "1. " + conditionsProceduresLocal.getDisplayText();
                                            diagnosisOtherCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                    pageHelper.getY(), 135, testHeight, diagnosisText);
                                        } else {
                                            diagnosisText = conditionsProceduresLocal.getDisplayText();
                                            diagnosisOtherCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                    pageHelper.getY(), 135, testHeight, diagnosisText);
                                        }
                                    } else {
                                        diagnosisText = "No diagnosis found";
                                        diagnosisOtherCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                pageHelper.getY(), 135, testHeight, diagnosisText);
                                    }
                                }else if(!hasPrincipal && !itHasDiagnosis){
                                    diagnosisText = "No diagnosis found";
                                    diagnosisOtherCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                            pageHelper.getY(), 135, testHeight, diagnosisText);
                                }


                                // The first service always shares the first row with the first
                                // diagnosis.
                                if (itHasServices) {
                                    if (isServicesOne) {
                                        serviceCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, services.get(0).getService());
                                    } else {
                                        serviceCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, "1. " + services.get(0).getService());
                                    }
                                }else{
                                    serviceCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, "No services or procedures found");

                                }


                                // Takes the tallest of six heights; date and facility heights are
                                // included for every provider, so a tall facility name also spaces
                                // out later providers' first rows. Heights of 10, 20 and 30 move Y
                                // by 30 + 6.
                                int max = Math.max(Math.max(Math.max(Math.max(serviceCurrentHeight, diagnosisPrincipalCurrentHeight), Math.max(providerCurrentHeight, facilityCurrentHeight)), diagnosisOtherCurrentHeight), billablePeriodCurrentHeight);

                                pageHelper.setY(pageHelper.getY().intValue() + max + dividerMargin);
                                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                                // Only when the other-diagnosis list is non-empty; a lone
                                // principal diagnosis falls to the services-only branch.
                                if (itHasDiagnosis) {
                                    // Number of further diagnosis rows: every other diagnosis when
                                    // the principal took row 1, otherwise all but the first. With
                                    // 3 other diagnoses that gives 3 or 2.
                                    int ifHasPrincipalDxDecrease = 0;
                                    if (hasPrincipal) {
                                        ifHasPrincipalDxDecrease = diagnosesSize;
                                    } else {
                                        ifHasPrincipalDxDecrease = diagnosesSize - 1;
                                    }
                                    // Services still to place after the first; it is -1 when there
                                    // are none, so the pairing test below never draws.
                                    int ifHasServicesDecrease = servicesSize - 1;
                                    // keeps the last drawn diagnosis height when a code is empty
                                    int diagnoseheight = diagnosisOtherCurrentHeight;


                                    // remaining diagnoses share their rows with the remaining services
                                    for (int j = 0, indexOfService = 0; j < ifHasPrincipalDxDecrease; j++, indexOfService++) {
                                        int serviceHeight = 0;
                                        // Without a principal the index moves up by one, because
                                        // other diagnosis 0 was already drawn in row 1.
                                        if (!TextUtils.isEmpty(otherDiagnosis.get(hasPrincipal ? j : j + 1).getCode())) {
                                            if (hasPrincipal) {
                                                conditionsProceduresLocal = api.getConditionsApi().getConditionsProceduresFor(otherDiagnosis.get(j).getCode());
                                            } else {
                                                conditionsProceduresLocal = api.getConditionsApi().getConditionsProceduresFor(otherDiagnosis.get(j + 1).getCode());
                                            }
                                            if (conditionsProceduresLocal != null && conditionsProceduresLocal.getFound()) {
                                                // Numbers continue from 2. A code the lookup does
                                                // not find draws nothing, but its number is still
                                                // used up, so later numbers skip it.
                                                String numberedDiagnosis = String.valueOf(indexOfService + 2) + ". " + conditionsProceduresLocal.getDisplayText();
                                                diagnoseheight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 315,
                                                        pageHelper.getY(), 135, testHeight, numberedDiagnosis);
                                            } else {
                                                diagnoseheight = 0;
                                            }
                                        }
                                        // Service indexOfService + 1 is paired with this diagnosis
                                        // and numbered indexOfService + 2; a height of 0 means no
                                        // service cell in this row.
                                        if (isServicesOne) {
                                            serviceHeight = 0;
                                        } else {
                                            if (indexOfService < ifHasServicesDecrease) {
                                                serviceHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, String.valueOf(indexOfService + 2) + ". " + services.get(indexOfService + 1).getService());
                                            } else {
                                                serviceHeight = 0;
                                            }
                                        }
                                        // The row's height is the taller of its two cells; an
                                        // empty code keeps the previous diagnosis height, so the
                                        // row still moves down.
                                        pageHelper.setY(pageHelper.getY().intValue() + Math.max(diagnoseheight, serviceHeight) + dividerMargin);
                                        pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                                    }
                                    // services left over after the diagnosis rows
                                    if (servicesSize - 1 > ifHasPrincipalDxDecrease) {
                                        // Starts after the last service that was paired, since
                                        // services 1 through ifHasPrincipalDxDecrease were drawn
                                        // beside diagnoses.
                                        for (int k = ifHasPrincipalDxDecrease + 1; k < servicesSize; k++) {
                                            if (isServicesOne) {
                                                break;
                                            }
                                            serviceMaxCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, String.valueOf(k + 1) + ". " + services.get(k).getService());
                                            pageHelper.setY(pageHelper.getY().intValue() + serviceMaxCurrentHeight + dividerMargin);
                                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                                        }
                                    }
                                } else {
                                    // With no other diagnoses, each service after the first gets
                                    // its own row numbered from 2; zero services runs no
                                    // iterations.
                                    if (!isServicesOne) {
                                        for (int k = 1; k < servicesSize; k++) {
                                            serviceMaxCurrentHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), txtPaint, 460, pageHelper.getY(), 135, testHeight, String.valueOf(k + 1) + ". " + services.get(k).getService());
                                            pageHelper.setY(pageHelper.getY().intValue() + serviceMaxCurrentHeight + dividerMargin);
                                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                                        }
                                    }
                                }
                            }
                            // Extra gap after the last provider block of a visit.
                            pageHelper.setY(pageHelper.getY() + dividerMargin);
                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                        } catch (Exception e) {
                            // Advances by the tallest of the date, facility and provider heights
                            // so the next visit does not overlap; the provider height may come
                            // from an earlier provider. Drawing then moves on to the next visit.
                            pageHelper.setY(pageHelper.getY() + Math.max(Math.max(billablePeriodCurrentHeight, facilityCurrentHeight), providerCurrentHeight) + dividerMargin);
                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                            Log.d(TAG, e.getMessage());
                        }
                        // Counts visible visits handled so far, including ones that failed inside;
                        // the outer catch logs it.
                        index++;
                    }

                } catch (Exception e) {
                    // A failure outside the per-visit catch is logged and passed on to the caller.
                    Log.d(TAG, "count =" + index + ", e=" + e.getMessage());
                    // Rethrown as is; the try body throws only unchecked exceptions, so the method
                    // needs no throws clause, and the section separator is not added.
                    throw e;
                }
                // Added only after a section that was actually drawn.
                pageHelper.setY(pageHelper.getY() + constants.SECTION_SEPARATOR);
            }
        }
    }

    /**
     * Returns the parsed billable-period start, or 1930-01-01 when the period is null or its start
     * cannot be parsed. That date falls before the cutoff for any window shorter than the time
     * since then, so such visits are hidden.
     */
    private DateTime checkDate(ErVisit erVisit) {
        DateTime parse = null;
        if(erVisit.getBillablePeriod() != null) {
            try {

                parse = parserUtils.createDateTime(erVisit.getBillablePeriod().start);
            } catch (Exception e) {
                Log.d(TAG, "checkDate: bad time format " + e.getMessage());
                // The same placeholder that drawPortrait shows as the no-date text.
                parse = DateTime.parse("1930-01-01");
            }
        }else{
            parse = DateTime.parse("1930-01-01");
        }
        return parse;
    }
}
