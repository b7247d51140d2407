/*
 * Draws the "Hospital & Rehab" section of a portrait PDF from a list of Hospitalization records,
 * one block per visible stay. The constructor caches the NPI provider list from Api, and
 * drawPortrait searches it to turn provider and facility NPIs into names and phone numbers.
 * Diagnosis codes go through the conditions API to get display text. Every drawing call goes
 * through PdfUtils onto pageHelper.getCurrentPage() at pageHelper.getY(), and each block moves
 * that shared y cursor down by the height it used. checkDate supplies the discharge date that,
 * with the private flag, decides which stays are drawn.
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
import com.valdanix.ibb.models.AdmittingDiagnosis;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Hospitalization;
import com.valdanix.ibb.models.HospitalizationProcedures;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class HospitalizationPdfHelper {

    private static final String TAG = "HospitalizationPdfHelper";
    /**
     * Collaborators handed in by the constructor; none of them is reassigned after construction.
     */
    private Api api;
    private Utils utils;
    private MedicareParserUtils parserUtils;
    private PdfDocumentValdanixPageConstants constants;
    private PdfUtils pdfUtils;
    /**
     * NPI provider records loaded once at construction; every provider and facility lookup in
     * drawPortrait searches this one list.
     */
    private List<NpiProvider> npiList;


    public HospitalizationPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils){
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        // Read once here; drawPortrait searches this stored list for each row rather than asking
        // api again.
        npiList = this.api.getNpiProviders();
    }

    /**
     * Orders a list by its billable period; the ordering rule lives in parserUtils.
     */
    private void sortDescending(ArrayList list) {
        parserUtils.sortByBillablePeriod(list);
    }

    /**
     * Orders procedures by serviced period through parserUtils; drawPortrait calls it before
     * iterating a stay's procedures, so the table rows follow that order.
     */
    private void sortProceduresDescending(ArrayList list) {
        parserUtils.sortByServicedPeriod(list);
    }

    /**
     * Draws every visible hospitalization, after sorting, by moving pageHelper's y cursor down the
     * page. Nothing is drawn, not even the section spacing, when the list is null, empty or fully
     * hidden. Headings are drawn in the bold typeface and values in the regular one at text size 8
     * on the shared mTextPaint, so after at least one stay the caller's paint is left regular at
     * size 8. Exceptions from the outer loop are logged and rethrown.
     */
    public void drawPortrait(Typeface hm_portrait_regular, Typeface hm_portrait_bold, PageHelper pageHelper, PdfDocument document, List<Hospitalization> list, TextPaint mTextPaint) {
        // Gap of 6 added below each table row and each condition line.
        int textToTopMargin = Math.round(6);
        // Months of history to show: a stay whose discharge date lies before now minus this many
        // months is skipped. With 6, a stay discharged 2 months ago is drawn, while one discharged
        // 8 months ago is hidden.
        int sortValue = api.getGlobaSortValue();
        if(null != list && 0 != list.size()) {
            int countHidden = 0;
            for(Hospitalization item: list) {
                // Hidden means flagged private or older than the cutoff. The same test is repeated
                // inside the drawing loop, so the two must stay in step or the count will disagree
                // with what is drawn. A stay with no billable period gets 1930-01-01 from
                // checkDate, so it is hidden unless the cutoff reaches back before 1930.
                if(item.getPrivateState().equals(HMContext.TRUE) ||
                        checkDate(item).isBefore(DateTime.now().minusMonths(sortValue))) {
                    countHidden++;
                }
            }
            // Sorting comes after the count because the hidden count does not depend on order; the
            // ordering rule is in parserUtils.
            parserUtils.sortByBillablePeriod((List) list);
            // The section is drawn only when at least one stay is visible. For example, 3 stays
            // with 3 hidden skip everything, including the trailing separator.
            if(countHidden < list.size()) {
                int count = 0;
                try {
                    for (Hospitalization hosp : list) {
                        // Heights returned by each drawn cell, combined below so the cursor moves
                        // by the tallest cell of a row.
                        int y, rowHeight = 0, endDateRowHeight = 0, hospitalRowHeight = 0, diagnosisRowHeight = 0, providerRowHeight = 0, commonHeight = 0;
                        int rowHeight2 = 0, rowHeight3 = 0, tmpRow2 = 0, tmpRow3 = 0, tmpRow = 0, tmpProvRowHeight = 0, tmpHospitalRowHeight = 0;
                        int rowMaxHeightDct = 0;
                        // Measured from mTextPaint as it stands at the start of each stay. The
                        // first stay uses the caller's text size, and later stays use the size 8
                        // set below.
                        int fontHeight = pdfUtils.getFontHeightNoSpacing(mTextPaint);
                        // Same visibility test as the counting loop above; hidden stays are passed
                        // over without touching the cursor.
                        if (!hosp.getPrivateState().equals(HMContext.TRUE) && !checkDate(hosp).isBefore(DateTime.now().minusMonths(sortValue))) {
                            // Page check before the strip, so that if pdfUtils moves to a new
                            // page, the strip is drawn there rather than on the previous page.
                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
                            //hospitalization strip
                            int striptHeight = pdfUtils.drawHeader(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin, pageHelper.getY(), 100, fontHeight, "Hospital & Rehab");
                            // The strip height is used both to step past the strip and as the
                            // height of the gray heading band below.
                            pageHelper.setY(pageHelper.getY() + striptHeight);
                            // The right edge is 612 minus the right margin, treating the page as
                            // 612 units wide; the gray band uses the same edge.
                            pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), constants.leftMargin, pageHelper.getY(), 612 - constants.rightMargin, constants.thinLineWidth);
                            pageHelper.setY(pageHelper.getY() + constants.thinLineWidth);
                            pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), constants.leftMargin, pageHelper.getY(), 612 - constants.rightMargin, striptHeight);
                            // Headings are bold at size 8. Their x positions and widths must match
                            // the value cells below, or the columns will not line up: left margin
                            // + 5 with 70, 95 with 70, 175 with 100, 295 with 170, and 475 with
                            // 120.
                            mTextPaint.setTypeface(hm_portrait_bold);
                            mTextPaint.setTextSize(8);
                            // The heights returned for the headings are not kept; only
                            // striptHeight decides how far the cursor moves past this band.
                            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 70, fontHeight, "Date Admitted");
                            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 95, pageHelper.getY(), 70, fontHeight, "Date Discharged");
                            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 175, pageHelper.getY(), 100, fontHeight, "Hospital");
                            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, "Diagnosis");
                            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 475, pageHelper.getY(), 120, fontHeight, "Admitting Physician");
                            mTextPaint.setTypeface(hm_portrait_regular);
                            //drawPage field data
                            pageHelper.setY(pageHelper.getY() + striptHeight + 4);
                            y = pageHelper.getY();
                            Log.d(TAG, "drawPortrait: ");
                            // Second page check, between the heading band and the values row.
                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

                            //draw date admitted
                            if (hosp.getBillablePeriod() == null) {
                                //no period given
                                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 70, fontHeight, "No date given");
                            } else if (hosp.getBillablePeriod().start == null || hosp.getBillablePeriod().start.equals("1930-01-01")) {
                                //placeholder date
                                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 70, fontHeight, api.getAppContext().getString(R.string.no_date));
                            } else {
                                //date is provided
                                String newDate = pdfUtils.getShortDateFrom(hosp.getBillablePeriod().start);
                                // pdfUtils formats the raw start string. The 1930-01-01
                                // placeholder is compared as raw text above, so only that exact
                                // string counts as missing.
                                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 70, fontHeight, newDate);
                            }

                            //end date discharged
                            if (hosp.getBillablePeriod() == null) {
                                //no period given
                                endDateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 95, pageHelper.getY(), 70, fontHeight, "No date given");
                            } else if (hosp.getBillablePeriod().end == null || hosp.getBillablePeriod().end.equals("1930-01-01")) {
                                //placeholder date
                                endDateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 95, pageHelper.getY(), 70, fontHeight, "No date given");
                            } else {
                                //date is provided
                                String newDate = pdfUtils.getShortDateFrom(hosp.getBillablePeriod().end);
                                // The discharge column falls back to the literal "No date given"
                                // in both missing cases, whereas the admission column uses
                                // R.string.no_date for a null or placeholder start.
                                endDateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 95, pageHelper.getY(), 70, fontHeight, newDate);
                            }


                            //admitting physician
                            String providerFullname = null;
                            boolean providerFound = false;
                            // Probe object with only the NPI set. contains and indexOf find a
                            // match only if NpiProvider.equals treats records with the same NPI as
                            // equal, which this lookup depends on.
                            NpiProvider tempProv = new NpiProvider(null, hosp.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                            providerFound = npiList.contains(tempProv);
                            NpiProvider lf = null;

                            if (providerFound) {
                                // The index is valid here because contains already found an equal
                                // element; the list is scanned twice, once by each call.
                                int index = npiList.indexOf(tempProv);
                                lf = npiList.get(index);
                            }
                            if (null != lf) {
                                // The name is built only when the lookup matched; otherwise
                                // providerFullname stays null and the physician column shows "No
                                // provider found".
                                providerFullname = utils.formatProviderName(lf.getLegalFirstName(), lf.getLastName(), lf.getLegalCredentials());
                            }


                            //draw Facility
                            String facilty = null;
                            boolean facilityFound = false;
                            // Same NPI probe lookup, this time for the facility; its legal
                            // business name fills the Hospital column.
                            NpiProvider tempFac = new NpiProvider(null, hosp.getFacilityNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                            facilityFound = npiList.contains(tempFac);
                            NpiProvider fac = null;

                            if (facilityFound) {
                                int index = npiList.indexOf(tempFac);
                                fac = npiList.get(index);
                            }

                            if (null != fac) {
                                facilty = fac.getLegalBusinessName();
                            }

                            //hospital
                            if (TextUtils.isEmpty(facilty)) {
                                // A null or empty business name both print the fallback text.
                                hospitalRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 175, pageHelper.getY(), 100, fontHeight, "No facility found");
                            } else {
                                hospitalRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 175, pageHelper.getY(), 100, fontHeight, facilty);
                            }


                            //primary diagnosis
                            PrincipalDiagnosis ddiag = hosp.getPrincipalDiagnosis();
                            // The admitting diagnosis is kept as the fallback for when the
                            // principal diagnosis yields no text.
                            AdmittingDiagnosis diag = hosp.getAdmittingDiagnosis();
                            boolean hasPrincipalDiagnosis = false;
                            if (null != ddiag) {
                                if (!TextUtils.isEmpty(ddiag.getCode())) {
                                    // The code is resolved through the conditions API; a null
                                    // result or getFound() false counts as no match.
                                    ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(ddiag.getCode());
                                    if (null != conditionsProcedures && conditionsProcedures.getFound()) {
                                        // Set only when text was actually drawn, so an unknown
                                        // principal code falls through to the admitting diagnosis.
                                        hasPrincipalDiagnosis = true;
                                        diagnosisRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, conditionsProcedures.getDisplayText());
                                    }
                                }
                            }


                            // Fallback chain: principal diagnosis text, else admitting diagnosis
                            // text, else "No diagnosis found". With an unknown principal code and
                            // a known admitting code, the admitting text is drawn; with both
                            // missing, the fallback string is drawn.
                            if (!hasPrincipalDiagnosis) {
                                if (null != diag) {
                                    if (!TextUtils.isEmpty(diag.getCode())) {
                                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(diag.getCode());
                                        if (null != conditionsProcedures && conditionsProcedures.getFound()) {
                                            diagnosisRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, conditionsProcedures.getDisplayText());
                                        } else {
                                            diagnosisRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, "No diagnosis found");
                                        }
                                    } else {
                                        diagnosisRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, "No diagnosis found");
                                    }
                                } else {
                                    diagnosisRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 170, fontHeight, "No diagnosis found");
                                }
                            }

                            //admittingProvider
                            if (TextUtils.isEmpty(providerFullname)) {
                                providerRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 475, pageHelper.getY(), 120, fontHeight, "No provider found");
                            } else {
                                providerRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 475, pageHelper.getY(), 120, fontHeight, providerFullname);
                            }

                            // The row advance is the tallest of the five cells. rowHeight2,
                            // rowHeight3 and tmpProvRowHeight are still 0 here, so they leave the
                            // max unchanged. For example, dates of 10, a hospital name wrapped to
                            // 30, a diagnosis of 20 and a provider of 10 give commonHeight 30, and
                            // the cursor moves 36.
                            tmpRow = Math.max(rowHeight, endDateRowHeight);
                            tmpHospitalRowHeight = Math.max(hospitalRowHeight, providerRowHeight);
                            rowMaxHeightDct = Math.max(diagnosisRowHeight, rowHeight2);
                            commonHeight = Math.max(rowHeight3, tmpProvRowHeight);
                            commonHeight = Math.max(commonHeight, Math.max(Math.max(tmpRow, tmpHospitalRowHeight), rowMaxHeightDct));
                            pageHelper.setY(pageHelper.getY() + commonHeight + textToTopMargin);

                            // Page check before the Other Diagnosis block.
                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

                            // If this is null, the for-each below throws NullPointerException,
                            // which the inner catch logs, so only the header is drawn.
                            ArrayList<Condition> list_conditions = hosp.getConditions();

                            //print "Other Diagnosis" header
                            mTextPaint.setTypeface(hm_portrait_bold);
                            mTextPaint.setTextSize(8);
                            // The header is drawn even when no conditions follow; its returned
                            // height moves the cursor.
                            rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 100, fontHeight, "Other Diagnosis");
                            mTextPaint.setTypeface(hm_portrait_regular);
                            pageHelper.setY(pageHelper.getY() + rowHeight);

                            // Numbers the condition lines and is reported in the log if the loop
                            // fails.
                            int iterateCounter = 0;
                            try {
                                for (Condition con : list_conditions) {
                                    pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
                                    // Incremented before the condition is checked, so every entry
                                    // takes a number even if it draws nothing. For [known,
                                    // unknown, known], the lines are "1." and "3.", with a blank
                                    // gap between them.
                                    iterateCounter++;
                                    if (null != con) {
                                        if (!TextUtils.isEmpty(con.getCode())) {
                                            ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(con.getCode());
                                            if (null != conditionsProcedures && conditionsProcedures.getFound()) {
                                                // Width 595 lets the text run across nearly the full
                                                // page before wrapping.
                                                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 595, fontHeight, Integer.toString(iterateCounter) + ". " + conditionsProcedures.getDisplayText());
                                                pageHelper.setY(pageHelper.getY() + rowHeight + textToTopMargin);
                                            } else {
                                                // Unmatched, blank or null entries still move the
                                                // cursor by the main row's commonHeight + 6, which
                                                // leaves empty space.
                                                pageHelper.setY(pageHelper.getY() + commonHeight + textToTopMargin);
                                            }
                                        } else {
                                            pageHelper.setY(pageHelper.getY() + commonHeight + textToTopMargin);
                                        }
                                    } else {
                                        pageHelper.setY(pageHelper.getY() + commonHeight + textToTopMargin);
                                    }
                                }
                            } catch (Exception e) {
                                // An exception stops the remaining conditions and is logged with
                                // the number of entries reached; drawing goes on with the
                                // procedures table.
                                Log.d(TAG, "count =" + iterateCounter + ", e=" + e.getMessage());
                            }

                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);


                            // print services and procedures
                            //hospitalizationProcedures
                            if (null != hosp.getHospitalizationProcedures()) {
                                // The procedures table is drawn only for a non-empty list; a null
                                // list is passed over silently and an empty one is logged.
                                if (hosp.getHospitalizationProcedures().size() > 0) {
                                    // drawGreyHeader is given 0 for the font height; its returned
                                    // height sets both the cursor step and the gray band height.
                                    rowHeight = pdfUtils.drawGreyHeader(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin, pageHelper.getY(), 400, 0, "Services and procedures during hospital stay");
                                    pageHelper.setY(pageHelper.getY() + rowHeight);
                                    pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), constants.leftMargin, pageHelper.getY(), 612 - constants.rightMargin, rowHeight);
                                    mTextPaint.setTypeface(hm_portrait_bold);

                                    // These heading cells also pass 0 for the font height. Their
                                    // positions must match the value cells: left margin + 5 with
                                    // 60, 85 with 120, 215 with 70, 295 with 140, and 445 with
                                    // 150.
                                    pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 60, 0, "Date");
                                    pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 85, pageHelper.getY(), 120, 0, "Provider");
                                    pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 215, pageHelper.getY(), 70, 0, "Telephone");
                                    pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 140, 0, "Service");
                                    pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 445, pageHelper.getY(), 150, 0, "Principal Diagnosis");
                                    mTextPaint.setTypeface(hm_portrait_regular);

                                    // Steps past the band, using the grey header height, plus 4
                                    // units of padding.
                                    pageHelper.setY(pageHelper.getY() + rowHeight + 4);
                                    ArrayList<HospitalizationProcedures> procedures = hosp.getHospitalizationProcedures();
                                    iterateCounter = 0;
                                    try {
                                        // Sorted inside the try, so a failure while sorting lands
                                        // in the same catch and skips the rows.
                                        sortProceduresDescending(procedures);
                                        for (HospitalizationProcedures hp : procedures) {
                                            // Logged once per row, not once per table.
                                            Log.d(TAG, "procedures list size = " + procedures.size());
                                            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
                                            //item date
                                            if (hp.getServicedPeriod() != null) {
                                                // The procedure date shows the end of the serviced
                                                // period. A null or placeholder end shows
                                                // R.string.no_date, and a missing period shows "No
                                                // date given".
                                                if (hp.getServicedPeriod().end == null || hp.getServicedPeriod().end.equals("1930-01-01")) {
                                                    //placeholder date
                                                    rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 60, fontHeight, api.getAppContext().getString(R.string.no_date));
                                                } else {
                                                    String dd =  pdfUtils.getShortDateFrom(hp.getServicedPeriod().end);
                                                    rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 60, fontHeight, dd);
                                                }
                                            }  else {
                                                //no period given
                                                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, constants.leftMargin + 5, pageHelper.getY(), 60, fontHeight, "No date given");
                                            }


                                            //provider details
                                            int tmpRow4 = 0;
                                            // Same probe-based NPI lookup as for the admitting
                                            // physician.
                                            NpiProvider check2 = new NpiProvider(null, hp.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                                            boolean hasProv=  npiList.contains(check2);
                                            NpiProvider lf2 = null;

                                            if (hasProv) {
                                                int index = npiList.indexOf(check2);
                                                lf2 = npiList.get(index);
                                            }
                                            // Both stay null when no provider matches, so the name
                                            // and phone columns show "No provider found" and
                                            // "N/A".
                                            String provName = null, provPhone = null;
                                            if (null != lf2) {
                                                provName = utils.formatProviderName(lf2.getLegalFirstName(), lf2.getLastName(), lf2.getLegalCredentials());
                                                provPhone = lf2.getPhone();
                                            }


                                            if (!TextUtils.isEmpty(provName)) {
                                                tmpRow4 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 85, pageHelper.getY(), 120, fontHeight, provName);
                                            } else {
                                                tmpRow4 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 85, pageHelper.getY(), 120, fontHeight, "No provider found");
                                            }


                                            if (!TextUtils.isEmpty(provPhone)) {
                                                // The stored phone is passed through
                                                // utils.formatTelephoneNumberFor before drawing.
                                                tmpRow2 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 215, pageHelper.getY(), 70, fontHeight, utils.formatTelephoneNumberFor(provPhone));
                                            } else {
                                                tmpRow2 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 215, pageHelper.getY(), 70, fontHeight, "N/A");
                                            }

                                            //procedure
                                            if (!TextUtils.isEmpty(hp.getProcedure())) {
                                                // Procedure text is drawn as stored, without a code
                                                // lookup.
                                                tmpRow3 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 140, fontHeight, hp.getProcedure());

                                            } else {
                                                tmpRow3 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 295, pageHelper.getY(), 140, fontHeight, "No procedure found");
                                            }

                                            //principal diagnosis
                                            PrincipalDiagnosis pdiag = hp.getPrincipalDiagnosis();
                                            // Same code lookup as the stay's principal diagnosis,
                                            // but with no admitting-diagnosis fallback.
                                            int tmpRow5 = 0;
                                            if (null != pdiag) {
                                                if (!TextUtils.isEmpty(pdiag.getCode())) {
                                                    ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(pdiag.getCode());
                                                    if (null != conditionsProcedures && conditionsProcedures.getFound()) {
                                                        tmpRow5 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 445, pageHelper.getY(), 150, fontHeight, conditionsProcedures.getDisplayText());
                                                    } else {
                                                        tmpRow5 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 445, pageHelper.getY(), 150, fontHeight, "No diagnosis found");
                                                    }
                                                } else {
                                                    tmpRow5 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 445, pageHelper.getY(), 150, fontHeight, "No diagnosis found");
                                                }
                                            } else {
                                                tmpRow5 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), mTextPaint, 445, pageHelper.getY(), 150, fontHeight, "No diagnosis found");
                                            }


                                            iterateCounter++;
                                            // tmpRow2 is reused: it first holds the phone height
                                            // and becomes the max of all five cells. For example,
                                            // date 10, provider 20, phone 10, service 30 and
                                            // diagnosis 20 give 30, so the cursor moves 36.
                                            tmpRow = Math.max(rowHeight, tmpRow4);
                                            tmpRow2 = Math.max(tmpRow3, tmpRow2);
                                            tmpRow2 = Math.max(tmpRow, tmpRow2);
                                            tmpRow2 = Math.max(tmpRow5, tmpRow2);
                                            pageHelper.setY(pageHelper.getY() + tmpRow2 + textToTopMargin);
                                        }
                                    } catch (Exception e) {
                                        // A failure in one procedure row stops the remaining rows,
                                        // but the stay still ends with its separator.
                                        Log.d(TAG, "count =" + iterateCounter + ", e=" + e.getMessage());
                                    }
                                } else {
                                    Log.d(TAG, "drawPortrait: list size is zero length");
                                }
                            }
                            // Spacing between consecutive stays.
                            pageHelper.setY(pageHelper.getY() + constants.SECTION_SEPARATOR);
                            // Counts drawn stays; it is used only in the failure log.
                            count++;
                        }
                    }
                } catch (Exception e) {
                    // Logs how many stays were finished before the failure, then rethrows so the
                    // caller sees it; the cursor stays where drawing stopped.
                    Log.d(TAG, "count =" + count + ", e=" + e.getMessage());
                    throw e;
                }
                // One more separator after the whole section, so the last stay is followed by two
                // separators.
                pageHelper.setY(pageHelper.getY() + constants.SECTION_SEPARATOR);
            }
        }


    }

    /**
     * Returns the billable period end as a DateTime for the visibility test. A missing period or
     * an unparseable end gives 1930-01-01, which places the stay before any cutoff after that date
     * and so hides it.
     */
    private DateTime checkDate(Hospitalization hosp)
    {
        DateTime result;

        if(null != hosp.getBillablePeriod()) {
            try {
                // Parsing is delegated to parserUtils; any exception it throws is caught below.
                result = parserUtils.createDateTime(hosp.getBillablePeriod().end);
            } catch (Exception e) {
                Log.d(TAG, "checkDate: bad time format " + e.getMessage());
                // A bad date falls back to a date far in the past, so only that stay is hidden
                // instead of the whole section failing.
                result = DateTime.parse("1930-01-01");
            }
        } else {
            // A missing period is treated like a bad date.
            result = DateTime.parse("1930-01-01");
        }
        return result;

    }
}
