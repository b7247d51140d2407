/*
 * Draws a "Current Medications" section into a PDF. The section has a title, a gray column-header
 * band, and then one row per visible medication showing drug name, last-filled date, source and
 * pharmacy. Each deduplicated entry is matched to its full Medication through a hash probe. A
 * medication is hidden when it is private, not in use, or serviced before a month window set by
 * the Api. The vertical position lives in the shared PageHelper: it is advanced after each row by
 * the tallest column, and a page check runs before the title and before every row.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.valdanix_services.BaseDrug;
import com.valdanix.ibb.api.models.valdanix_services.Drug;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.DeduplicatedMedication;
import com.valdanix.ibb.models.HashMedication;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds the collaborators needed for drawing, plus an NPI provider list that the constructor reads
 * once and each drawPortrait call then reuses.
 */
class MedicationsPdfHelper {
    private static final String TAG = "MedicationsPdfHelper";

    private Api api;
    private Utils utils;
    private MedicareParserUtils parserUtils;
    private PdfDocumentValdanixPageConstants constants;
    private PdfUtils pdfUtils;
    /**
     * Searched with contains and indexOf using probes that carry only an NPI, so a match depends
     * on how NpiProvider defines equality.
     */
    private List<NpiProvider> npiList;


    public MedicationsPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        npiList = api.getNpiProviders();
    }

    /**
     * Changes the typeface and size of the passed textPaint, leaving it at the normal typeface and
     * size 8, and moves the PageHelper's Y past the section and a separator.
     */
    public void drawPortrait(Typeface normalTypeface, Typeface boldNormalTypeFace, PageHelper PageHelper, PdfDocument pdfDocument, List<Medication> medications, List<DeduplicatedMedication> deduplicatedMedications, TextPaint textPaint) {
        // With an empty list nothing is drawn, Y is left unchanged and no separator is added.
        if(deduplicatedMedications.size() == 0) {
            return;
        }
        int count = 0;

        // 6 / 1.0 rounds to 6, the gap in points added below each data row.
        int space = (int) Math.round(6 / 1.0);

        // Month window for hiding. With 12, a medication last serviced more than 12 months before
        // now is hidden.
        int globaSortValue = api.getGlobaSortValue();
        // counts the medications that are hidden (private, not in use or too old)
        int countHidden = 0;
        // This first pass only counts hidden rows, so an all-hidden list draws no title. Its test
        // must stay the same as the one in the drawing loop.
        for(DeduplicatedMedication deduplicatedMedication : deduplicatedMedications) {
            // An entry with no match (-1) is skipped and is not counted as hidden, so a list where
            // nothing matches still draws the title with no rows.
            int index = medications.indexOf(new HashMedication(deduplicatedMedication.getHash()));
            if(index == -1) continue;
            Medication medication = medications.get(index);
            // A missing or unparseable date becomes 1930-01-01, which falls before the cutoff
            // unless the window reaches back that far.
            if(medication.getPrivateState().equals(HMContext.TRUE) || medication.getInUse().equals(HMContext.FALSE) || checkDate(medication).isBefore(DateTime.now().minusMonths(globaSortValue))) {
                countHidden ++;
            }
        }
        // The section is drawn only when at least one entry is not counted hidden.
        if(countHidden < deduplicatedMedications.size()) {

            // The base row height passed to every column draw in the header and the data rows.
            int rowHeight = this.pdfUtils.getFontHeightNoSpacing(textPaint);
            this.pdfUtils.checkAndCreateNewPageIfRequired(PageHelper, pdfDocument);
            int titleHeight = this.pdfUtils.drawHeader(PageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin, PageHelper.getY(), 100, rowHeight, "Current Medications");
            PageHelper.setY(PageHelper.getY() + titleHeight);
            // The line spans from the left margin to 612 minus the right margin. Y then moves by
            // the line width so the gray band starts below it.
            this.pdfUtils.drawThinLIne(PageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, PageHelper.getY(), 612 - PdfDocumentValdanixPageConstants.rightMargin, PdfDocumentValdanixPageConstants.thinLineWidth);
            PageHelper.setY(PageHelper.getY() + PdfDocumentValdanixPageConstants.thinLineWidth);

            // The band uses the title's height and is drawn before the labels so they sit on top
            // of it.
            this.pdfUtils.drawLightGrayRectangle(PageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, PageHelper.getY(), 612 - PdfDocumentValdanixPageConstants.rightMargin, titleHeight);

            textPaint.setTypeface(boldNormalTypeFace);
            textPaint.setTextSize(8);

            // Only the "Drug Name" height moves Y, by that height plus 4. The x positions 295, 370
            // and 450 match the data columns below and must change together.
            int rowHeightNow = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin + 5, PageHelper.getY(), 70, rowHeight, "Drug Name");
            this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 295, PageHelper.getY(), 70, rowHeight, "Last Filled");

            this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 370, PageHelper.getY(), 75, rowHeight, "Source");
            this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, "Pharmacy");

            // Data rows use the normal typeface while the text size stays at 8.
            textPaint.setTypeface(normalTypeface);
            PageHelper.setY(PageHelper.getY() + rowHeightNow + 4);
            try {
                // Sorted before the loop so rows come out in the serviced-date order that method
                // defines.
                parserUtils.sortByServicedDate(deduplicatedMedications);
                for (DeduplicatedMedication deduplicatedMedication : deduplicatedMedications) {
                    int index = medications.indexOf(new HashMedication(deduplicatedMedication.getHash()));
                    if(index == -1) continue;
                    Medication medication = medications.get(index);
                    // The drug is looked up by code, standard and hash, and its name is shown. The
                    // medication code stands in when the name is empty.
                    Drug drug = api.getDataManager().findDrug(new BaseDrug(medication.getCode(), medication.getStandard(), medication.getHash()));

                    // The same hidden test as the counting pass.
                    if (medication.getPrivateState().equals(HMContext.TRUE) || medication.getInUse().equals(HMContext.FALSE) || checkDate(medication).isBefore(DateTime.now().minusMonths(globaSortValue))) {
                        continue;
                    }

                    // A source id missing from the map yields null here; such rows skip the
                    // pharmacy lookup below.
                    CareService source = api.getSourceIdCareServicesMap().get(medication.getSource());
                    String pharmacyNameStr = null;

                    // With no mapped source, or with an EPIC or HUMANA EMR type, pharmacyNameStr
                    // stays null. The pharmacy column then falls back to the facility NPI or
                    // "N/A".
                    if (source == null || source.getEmrType().equals(Api.ModelType.EPIC.name()) || source.getEmrType().equals(Api.ModelType.HUMANA.name())) {
                        medication.getProviderNpi();
                    } else {
                        // The probe fills only the NPI slot, so the list lookup can match on
                        // nothing else.
                        NpiProvider searchProvider = new NpiProvider(null, medication.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                        NpiProvider pharmacyName = null;
                        if (npiList.contains(searchProvider)) {
                            int index2 = npiList.indexOf(searchProvider);
                            pharmacyName = npiList.get(index2);
                        }
                        if (pharmacyName != null) {
                            api.getUtils().formatProviderName(pharmacyName.getLegalFirstName(), pharmacyName.getLastName(), pharmacyName.getLegalCredentials());
                        }

                        // The facility NPI lookup supplies the pharmacy text from the provider's
                        // legal business name.
                        searchProvider = new NpiProvider(null, medication.getFacilityNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                        pharmacyName = null;
                        if (npiList.contains(searchProvider)) {
                            int index2 = npiList.indexOf(searchProvider);
                            pharmacyName = npiList.get(index2);
                        }
                        if (pharmacyName != null) {
                            pharmacyNameStr = pharmacyName.getLegalBusinessName();
                        }
                    }
                    // Runs before every row, and Y is read only after it so the row lands on the
                    // current page.
                    this.pdfUtils.checkAndCreateNewPageIfRequired(PageHelper, pdfDocument);
                    int rowLastHeight = 0, rowNameHeight = 0, rowDateHeight = 0, rowPharmacyHeight = 0;
                    String drugName = drug.getDrugName();
                    if (TextUtils.isEmpty(drugName)) {
                        drugName = medication.getCode();
                    }
                    rowNameHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin + 5, PageHelper.getY(), 270, rowHeight, drugName);

                    String servicedDate;
                    String providerNPI;
                    // An empty date and the 1930-01-01 placeholder both print "No date given".
                    if (!TextUtils.isEmpty(medication.getServicedDate())) {
                        // 1930-01-01 stands for a missing date
                        if(medication.getServicedDate().equals("1930-01-01")) {
                            rowDateHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 295, PageHelper.getY(), 70, rowHeight, "No date given");
                        } else {
                            servicedDate = pdfUtils.getShortDateFrom(medication.getServicedDate());
                            rowDateHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 295, PageHelper.getY(), 70, rowHeight, servicedDate);
                        }
                    } else {
                        rowDateHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 295, PageHelper.getY(), 70, rowHeight, "No date given");
                    }

                    // An empty source draws nothing here and leaves rowLastHeight at 0.
                    // "SelfEntered" in any letter case prints "Self-entered". Any other source
                    // prints the EMR type of its mapped care service, or an empty string when it
                    // is unmapped.
                    if (!TextUtils.isEmpty(medication.getSource())) {

                        if (!medication.getSource().equalsIgnoreCase("SelfEntered")) {
                            String sourceName = source != null ? source.getEmrType() : "";
                            rowLastHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 370, PageHelper.getY(), 75, rowHeight, sourceName);
                        } else {
                            rowLastHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 370, PageHelper.getY(), 75, rowHeight, "Self-entered");
                        }
                    }

                    // The pharmacy text is chosen in this order: the looked-up business name, then
                    // the raw facility NPI, then "N/A". Self-entered rows and rows without a
                    // source always print "N/A".
                    if (!TextUtils.isEmpty(medication.getSource())) {
                        if (!medication.getSource().equalsIgnoreCase("SelfEntered")) {
                            if (!TextUtils.isEmpty(pharmacyNameStr)) {
                                rowPharmacyHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, pharmacyNameStr);
                            } else if (!TextUtils.isEmpty(medication.getFacilityNpi())) {
                                providerNPI = medication.getFacilityNpi();
                                rowPharmacyHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, providerNPI);
                            } else {
                                rowPharmacyHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, "N/A");
                            }
                        } else {
                            rowPharmacyHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, "N/A");
                        }
                    } else {
                        rowPharmacyHeight = this.pdfUtils.drawAndGetRowHeight(PageHelper.getCurrentPage(), textPaint, 450, PageHelper.getY(), 145, rowHeight, "N/A");
                    }

                    // The row advances by its tallest column because a cell can wrap. For example,
                    // if the name takes 20 points and the others take 10, Y grows by 20 + 6 = 26.
                    int maxHeightTillNow = Math.max(rowLastHeight, rowNameHeight);
                    maxHeightTillNow = Math.max(rowDateHeight, maxHeightTillNow);
                    maxHeightTillNow = Math.max(rowPharmacyHeight, maxHeightTillNow);
                    PageHelper.setY(PageHelper.getY() + maxHeightTillNow + space);
                    count++;
                }
            } catch (Exception e) {
                // Logs how many rows were drawn before the failure, then rethrows the same
                // exception.
                Log.d(TAG, "count =" + count + ", e=" + e.getMessage());
                throw e;
            }
            // The separator makes the next section start below this one.
            PageHelper.setY(PageHelper.getY() + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);
            Log.d(TAG, "draw: count =" + count);
        }
    }

    /**
     * Parses the serviced date. An empty value or a parse failure gives 1930-01-01, the same
     * placeholder the date column shows as missing, so such rows fail the month-window test.
     */
    private DateTime checkDate(Medication medication) {
        DateTime date;
        if (!TextUtils.isEmpty(medication.getServicedDate())) {
            try {
                date = parserUtils.createDateTime(medication.getServicedDate());
            } catch (Exception e) {
                Log.d(TAG, "checkDate: bad time format "+e.getMessage());
                date = DateTime.parse("1930-01-01");
            }
        } else {
            date = DateTime.parse("1930-01-01");
        }
        return date;
    }

    /**
     * The same parsing and 1930-01-01 fallback as the Medication overload, applied to a
     * DeduplicatedMedication's serviced date.
     */
    private DateTime checkDate(DeduplicatedMedication medication) {
        DateTime date;
        if (!TextUtils.isEmpty(medication.getServicedDate())) {
            try {
                date = parserUtils.createDateTime(medication.getServicedDate());
            } catch (Exception e) {
                Log.d(TAG, "checkDate: bad time format "+e.getMessage());
                date = DateTime.parse("1930-01-01");
            }
        } else {
            date = DateTime.parse("1930-01-01");
        }
        return date;
    }
}
