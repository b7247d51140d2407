/*
 * Draws the "Diagnostic Tests" section of a portrait PDF, skipping it for a null or empty list or
 * when every test is private or older than the global month window. It then draws a header, thin
 * rule, gray band and four column titles, and one row per visible test with name, service date,
 * source and provider or laboratory. Column positions are kept in locals and reused by titles and
 * rows, and row height is kept as a running maximum over the columns drawn. PageHelper's Y carries
 * position between steps, and the NPI provider list is loaded once in the constructor.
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
import com.valdanix.ibb.models.DiagnosticTest;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

class DiagnosticTestsPdfHelper {

    private static final String TAG = "DiagnosticTestsPdfHelper";
    private Api api;
    private Utils utils;
    private MedicareParserUtils parserUtils;
    private PdfUtils pdfUtils;
    private PdfDocumentValdanixPageConstants constants;
    private List<NpiProvider> npiList;

    public DiagnosticTestsPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils,
                                    MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        npiList = api.getNpiProviders();
    }

    public void drawPortrait(Typeface bodyTypeface, Typeface typefaceHeader, PageHelper pageHelper, PdfDocument document, List<DiagnosticTest> diagnosticTests, TextPaint textPaint) {
        int rowSpacing = (int) Math.round(6.0);
        // Months back from now that a test's service end date may reach and still be drawn.
        int monthsInt = api.getGlobaSortValue();

        //holding positions in high level for readability
        int rowHeight, testNameX, testNameW, serviceDateX, serviceDateW, providerX, providerW, sourceX, sourceW;
        int headerHeight, fontHeightNoSpacing, rowCount = 0, tmp;

        // Returning here also avoids an empty list matching the zero suppress count below and
        // drawing an empty header.
        if (diagnosticTests == null || diagnosticTests.size() == 0)
            return;

        // Check if every test is private or excluded
        int suppressTotal = 0;
        for (DiagnosticTest diagnosticTest : diagnosticTests) {
            // Tests have no presence flag, so only privacy and age hide them; with monthsInt of 3,
            // a test served four months ago is hidden.
            if (diagnosticTest.getPrivateState().equals(HMContext.TRUE) || checkDate(diagnosticTest).isBefore(DateTime.now().minusMonths(monthsInt)))
                suppressTotal++;
        }

        // Draw entries?
        if (suppressTotal == diagnosticTests.size())
            return;

        fontHeightNoSpacing = pdfUtils.getFontHeightNoSpacing(textPaint);
        pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

        // The header text box is 400 wide, wider than the conditions header.
        headerHeight = pdfUtils.drawHeader(pageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin,
                pageHelper.getY(), 400, fontHeightNoSpacing, "Diagnostic Tests");
        pageHelper.setY(pageHelper.getY() + headerHeight);

        pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                612 - PdfDocumentValdanixPageConstants.rightMargin, PdfDocumentValdanixPageConstants.thinLineWidth);
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.thinLineWidth);

        pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                612 - PdfDocumentValdanixPageConstants.rightMargin, headerHeight);

        textPaint.setTypeface(typefaceHeader);
        textPaint.setTextSize(8f);

        // These column positions match the conditions section, so both tables line up on the page.
        testNameX = PdfDocumentValdanixPageConstants.leftMargin + 5;
        testNameW = 100;
        serviceDateX = 295;
        serviceDateW = 70;
        sourceX = 370;
        sourceW = 75;
        providerX = 450;
        providerW = 145;

        // Only the first title's height is kept for spacing below the titles.
        rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                testNameX, pageHelper.getY(), testNameW, fontHeightNoSpacing, "Test Type");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                serviceDateX, pageHelper.getY(), serviceDateW, fontHeightNoSpacing, "Date");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                sourceX, pageHelper.getY(), sourceW, fontHeightNoSpacing, "Source");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                providerX, pageHelper.getY(), providerW, fontHeightNoSpacing, "Provider or Laboratory");

        textPaint.setTypeface(bodyTypeface);
        pageHelper.setY(pageHelper.getY() + rowHeight + 4);

        try {

            // The raw List cast lets the tests be passed to the sorter before any row is drawn.
            parserUtils.sortByServicedPeriod((List) diagnosticTests);
            for (DiagnosticTest diagnosticTest : diagnosticTests) {
                if (diagnosticTest.getPrivateState().equals(HMContext.TRUE) || checkDate(diagnosticTest).isBefore(DateTime.now().minusMonths(monthsInt)))
                    continue;
                // The lookup runs before the page check; its result may be null, which the
                // display-text check below allows for.
                ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(diagnosticTest.getTest());

                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

                String displayText = diagnosticTest.getTest();
                // The raw test value stays unless the lookup found an entry whose display type is
                // "display".
                if (conditionsProcedures != null && conditionsProcedures.getFound()) {
                    if (conditionsProcedures.getDisplayType().equals("display"))
                        displayText = conditionsProcedures.getDisplayText();
                }

                // testNameW plus 170 gives 270, the full width up to the date column; the titles
                // use only 100.
                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, testNameX,
                        pageHelper.getY(), testNameW + 170, fontHeightNoSpacing, displayText);

                if (diagnosticTest.getServicedPeriod() != null) {
                    // A null end or the 1930 fallback end prints the app's no-date text instead of
                    // a date.
                    if (diagnosticTest.getServicedPeriod().end == null || diagnosticTest.getServicedPeriod().end.equals("1930-01-01")) {

                        tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, serviceDateX,
                                pageHelper.getY(), serviceDateW, fontHeightNoSpacing, api.getAppContext().getString(R.string.no_date));
                    } else {
                        String date = pdfUtils.getShortDateFrom(diagnosticTest.getServicedPeriod().end);
                        tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, serviceDateX,
                                pageHelper.getY(), serviceDateW, fontHeightNoSpacing, date);
                    }
                } else {

                    tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, serviceDateX,
                            pageHelper.getY(), serviceDateW, fontHeightNoSpacing, api.getAppContext().getString(R.string.no_date));
                }
                // tmp holds each column's height so rowHeight ends as the tallest column in the
                // row.
                if (tmp > rowHeight)
                    rowHeight = tmp;

                // Only the NPI field is set; the lookup finds a provider only if NpiProvider's
                // equals matches on that field.
                NpiProvider npiQuery = new NpiProvider(null, diagnosticTest.getProviderNpi(), null, null, null, null,
                        null, null, null, null, null, null, null, null, null);
                NpiProvider provider = null;
                if (npiList.contains(npiQuery)) {
                    int index = npiList.indexOf(npiQuery);
                    provider = npiList.get(index);
                }

                // An empty source, or one missing from the map, leaves the column blank.
                if (!TextUtils.isEmpty(diagnosticTest.getSource())
                        && api.getSourceIdCareServicesMap().get(diagnosticTest.getSource()) != null) {
                    // Looked up a second time after the null check above, so this map access
                    // returns a care service.
                    String source = api.getSourceIdCareServicesMap().get(diagnosticTest.getSource()).getEmrType();
                    tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, sourceX, pageHelper.getY(),
                            sourceW, fontHeightNoSpacing, source);
                    if (tmp > rowHeight)
                        rowHeight = tmp;
                }

                // Unknown providers leave the provider column blank
                String providerName = null;
                String businessName = null;
                if (provider != null) {
                    providerName = utils.formatProviderName(provider.getLegalFirstName(), provider.getLastName(),
                            provider.getLegalCredentials());
                    businessName = provider.getLegalBusinessName();
                }
                // A personal name is drawn only when the provider has no business name; the
                // non-short-circuit & evaluates both sides, which only read values.
                if (!TextUtils.isEmpty(providerName) & TextUtils.isEmpty(businessName)) {

                    tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, providerX,
                            pageHelper.getY(), providerW, fontHeightNoSpacing, providerName);
                    if (tmp > rowHeight)
                        rowHeight = tmp;
                }

                // A business name is drawn only when the formatted personal name is empty.
                if (TextUtils.isEmpty(providerName) & !TextUtils.isEmpty(businessName)) {
                    tmp = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, providerX,
                            pageHelper.getY(), providerW, fontHeightNoSpacing, businessName);
                    if (tmp > rowHeight)
                        rowHeight = tmp;
                }

                // Advances by the tallest drawn column plus the six-point gap.
                pageHelper.setY(pageHelper.getY() + rowHeight + rowSpacing);

                rowCount++;
            }

        } catch (Exception e) {
            // Logs how many rows were drawn before the failure, then rethrows so the caller still
            // sees it.
            Log.d(TAG, "count =" + rowCount + ", e=" + e.getMessage());
            throw e;
        }

        // Adds the standard gap after the section for whatever is drawn next.
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);
    }

    /**
     * Returns the serviced period's end date, or 1930-01-01 when there is no period or its end
     * cannot be parsed, so such tests fall before the cutoff and are hidden.
     */
    private DateTime checkDate(DiagnosticTest diagnosticTest) {
        DateTime dateTime;
        if (diagnosticTest.getServicedPeriod() != null) {
            try {
                dateTime = parserUtils.createDateTime(diagnosticTest.getServicedPeriod().end);
            } catch (Exception e) {
                Log.d(TAG, "checkDate: bad time format " + e.getMessage());
                dateTime = DateTime.parse("1930-01-01");
            }
        } else {
            dateTime = DateTime.parse("1930-01-01");
        }

        return dateTime;
    }
}
