/*
 * Draws the "Current Conditions" section of a portrait PDF from a list of deduplicated conditions,
 * each matched to its full Condition through indexOf with a HashCondition built from its hash. A
 * first pass counts hidden entries (private, not present, or last billable date older than the
 * global month window), and the method returns without drawing anything when that count equals the
 * list size. Otherwise it draws a header, a thin rule, a gray band with column titles, then one
 * row per visible condition. Rows share vertical position through PageHelper's Y, which each step
 * advances. The NPI provider list is loaded once, in the constructor.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DeduplicatedCondition;
import com.valdanix.ibb.models.HashCondition;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

class ConditionsPdfHelper {

    /**
     * Log tag used when a row fails to draw or a date cannot be parsed.
     */
    private static final String TAG = "ConditionsPdfHelper";
    private Api api;
    private Utils utils;
    private MedicareParserUtils parserUtils;
    private PdfUtils pdfUtils;
    private PdfDocumentValdanixPageConstants constants;
    /**
     * Loaded once when the helper is built, so providers added to the api later are not seen by
     * this instance.
     */
    private List<NpiProvider> npiList;

    public ConditionsPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils,
                               MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        npiList = api.getNpiProviders();
    }

    public void drawPortrait(Typeface bodyTypeface, Typeface typefaceHeader, PageHelper pageHelper, PdfDocument document, List<Condition> allConditions,
                             List<DeduplicatedCondition> deDuplicateds, TextPaint textPaint) {
        // Fixed six-point gap added below every drawn row.
        int rowSpacing = (int) Math.round(6.0);
        int fontHeightNoSpacing, headerHeight, rowHeight, rowCount = 0;
        int textRowHeight, dateRowHeight, sourceRowHeight;
        int monthsInt;

        // Check if every condition is private or excluded
        int suppressTotal = 0;
        // Number of months back from now that a condition's last billable date may reach and still
        // be drawn.
        monthsInt = api.getGlobaSortValue();
        for (DeduplicatedCondition deDupCondition : deDuplicateds) {
            int i = 0;
            // List.indexOf matches through equals, so the HashCondition key must compare equal to
            // the stored Condition with the same hash.
            i = allConditions.indexOf(new HashCondition(deDupCondition.getHash()));
            if (i == -1) {
                // An entry with no match is skipped without being counted, so suppressTotal can
                // only equal the size when every entry matched and was hidden.
                continue;
            }
            Condition condition = allConditions.get(i);

            // With monthsInt of 6, a condition whose billable end falls seven months ago is
            // counted as hidden; one with no billable period gets the 1930 fallback date and is
            // hidden unless the window reaches back that far.
            if (condition.getPrivateState().equals(HMContext.TRUE) ||
                    condition.getConditionPresent().equals(HMContext.FALSE) ||
                    checkDate(condition).isBefore(DateTime.now().minusMonths(monthsInt)))
                suppressTotal++;
        }

        // Draw entries?
        if (suppressTotal == deDuplicateds.size())
            return;
        // Measured before any typeface or size change below, so the same base height is used for
        // header, titles and rows.
        fontHeightNoSpacing = pdfUtils.getFontHeightNoSpacing(textPaint);
        // The page check comes before the header so the header starts on a page that has room.
        pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

        headerHeight = pdfUtils.drawHeader(pageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin,
                pageHelper.getY(), 100, fontHeightNoSpacing, "Current Conditions");
        pageHelper.setY(pageHelper.getY() + headerHeight);

        pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                612 - PdfDocumentValdanixPageConstants.rightMargin, PdfDocumentValdanixPageConstants.thinLineWidth);
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.thinLineWidth);

        // The band uses the header height as its own height and sits under the column titles drawn
        // next.
        pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(),
                612 - PdfDocumentValdanixPageConstants.rightMargin, headerHeight);

        // The shared paint keeps size 8 after the typeface is switched back to the body face, so
        // body rows are drawn at 8 points too.
        textPaint.setTypeface(typefaceHeader);
        textPaint.setTextSize(8f);

        // Only the Diagnosis title's height is kept; the other titles are assumed to fit in the
        // same height.
        rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 70, fontHeightNoSpacing, "Diagnosis");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                295, pageHelper.getY(), 70, fontHeightNoSpacing, "Last Noted");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                370, pageHelper.getY(), 75, fontHeightNoSpacing, "Source");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint,
                450, pageHelper.getY(), 145, fontHeightNoSpacing, "Provider");

        textPaint.setTypeface(bodyTypeface);
        // Four extra points separate the titles from the first body row.
        pageHelper.setY(pageHelper.getY() + rowHeight + 4);

        try {

            // The raw List cast lets the deduplicated list be passed to the sorter; rows are drawn
            // in whatever order the list holds afterwards.
            parserUtils.sortByBillablePeriod((List) deDuplicateds);
            String name;
            for (DeduplicatedCondition deDupCondition : deDuplicateds) {
                int i = 0;
                i = allConditions.indexOf(new HashCondition(deDupCondition.getHash()));
                if (i == -1) {
                    continue;
                }
                Condition condition = allConditions.get(i);
                String sourceId = condition.getSource();
                // A condition whose source has no care service entry gives null here, and is then
                // treated as having an empty EMR type.
                CareService careService = api.getSourceIdCareServicesMap().get(sourceId);

                String emr = careService != null ? careService.getEmrType() : "";
                // Same hiding rules as the counting pass, so the section is only drawn when at
                // least one matched row passes them.
                if (condition.getPrivateState().equals(HMContext.TRUE) || condition.getConditionPresent().equals(HMContext.FALSE) ||
                        checkDate(condition).isBefore(DateTime.now().minusMonths(monthsInt)))
                    continue;
                // Checked before every row, so a row that would not fit can begin on a fresh page.
                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

                // Names from these three record types are drawn as stored. Every type has already
                // passed the exclusion check above.
                if (emr.equals(Api.ModelType.EPIC.name()) || emr.equals(Api.ModelType.HUMANA.name()) ||
                        emr.equals(Api.ModelType.CARE_SOURCE.name())) {
                    name = condition.getName();
                } else {
                    // getting name from ConditionsProcedures
                    ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(condition.getCode());
                    // The lookup gives a not-found entry, never null. An empty display text falls
                    // back to the raw code.
                    name = conditionsProcedures.getDisplayText();
                    if (TextUtils.isEmpty(name))
                        name = condition.getCode();
                }

                // The name column is 270 wide, reaching up to the date column at 295.
                textRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, PdfDocumentValdanixPageConstants.leftMargin + 5,
                        pageHelper.getY(), 270, fontHeightNoSpacing, name);

                // A missing billable period, a null end, or the 1930 fallback end all print the
                // app's no-date text instead of a date.
                if (condition.getBillablePeriod() != null) {
                    if (condition.getBillablePeriod().end == null || condition.getBillablePeriod().end.equals("1930-01-01")) {
                        dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 295,
                                pageHelper.getY(), 70, fontHeightNoSpacing, api.getAppContext().getString(R.string.no_date));
                    } else {
                        String date = pdfUtils.getShortDateFrom(condition.getBillablePeriod().end);
                        dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 295,
                                pageHelper.getY(), 70, fontHeightNoSpacing,
                                date);
                    }
                } else {

                    dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 295,
                            pageHelper.getY(), 70, fontHeightNoSpacing, api.getAppContext().getString(R.string.no_date));
                }
                // A null source leaves the column empty with height 0; "SelfEntered" in any letter
                // case prints "Self-entered", and any other source prints the EMR type, which is
                // empty when no care service matched.
                if (condition.getSource() != null) {
                    if (!condition.getSource().equalsIgnoreCase("SelfEntered")) {
                        String source = emr;
                        sourceRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 370,
                                pageHelper.getY(), 75, fontHeightNoSpacing, source);
                    } else {
                        String source = "Self-entered";
                        sourceRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 370,
                                pageHelper.getY(), 75, fontHeightNoSpacing, source);
                    }
                } else {
                    sourceRowHeight = 0;
                }
                // Only the NPI field is set; List.contains and indexOf find a provider only if
                // NpiProvider's equals matches on that field.
                NpiProvider npiQuery = new NpiProvider(null, condition.getProviderNpi(), null, null, null, null,
                        null, null, null, null, null, null, null, null, null);
                NpiProvider provider = null;
                if (npiList.contains(npiQuery)) {
                    int index = npiList.indexOf(npiQuery);
                    provider = npiList.get(index);
                }

                String providerName = null;
                // For these three record types the provider column shows the stored NPI value
                // itself, not a looked-up name.
                if (emr.equals(Api.ModelType.EPIC.name()) || emr.equals(Api.ModelType.CARE_SOURCE.name()) ||
                        emr.equals(Api.ModelType.HUMANA.name())) {
                    if (condition.getProviderNpi() == null) {
                        providerName = "No provider found";
                    } else {
                        providerName = condition.getProviderNpi();
                    }
                } else {
                    if (provider == null) {
                        providerName = "No provider found";
                    } else {
                        providerName = api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(),
                                provider.getLegalCredentials());
                        String businessName = provider.getLegalBusinessName();
                        // Fallback order: formatted personal name, then legal business name, then
                        // the fixed "No provider found" text.
                        if (TextUtils.isEmpty(providerName)) {
                            if (TextUtils.isEmpty(businessName)) {
                                providerName = "No provider found";
                            } else {
                                providerName = businessName;
                            }
                        }
                    }
                }

                rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), textPaint, 450,
                        pageHelper.getY(), 145, fontHeightNoSpacing, providerName);
                // The row advances by the tallest of the four columns, so wrapped text in any
                // column is not overlapped by the next row.
                rowHeight = Math.max(rowHeight, textRowHeight);
                rowHeight = Math.max(rowHeight, Math.max(dateRowHeight, sourceRowHeight));

                pageHelper.setY(pageHelper.getY() + rowHeight + rowSpacing);

                rowCount++;
            }

        } catch (Exception e) {
            // rowCount tells how many rows were drawn before the failure; the exception is
            // rethrown so the caller still sees it.
            Log.d(TAG, "count =" + rowCount + ", e=" + e.getMessage());
            throw e;
        }

        // Adds the standard gap after the whole section, so the next section starts below it.
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);
    }

    /**
     * Unlike the Condition overload below, a parse failure here is not caught and reaches the
     * caller.
     */
    private DateTime checkDate(DeduplicatedCondition condition) {
        DateTime dateTime;
        if (condition.getBillablePeriod() != null) {
            dateTime = parserUtils.createDateTime(condition.getBillablePeriod().end);
        } else {
            dateTime = DateTime.parse("1930-01-01");
        }

        return dateTime;
    }

    /**
     * Returns the billable period's end date, or 1930-01-01 when there is no period or the end
     * cannot be parsed, which places such conditions before almost any cutoff.
     */
    private DateTime checkDate(Condition condition) {
        DateTime dateTime;
        if (condition.getBillablePeriod() != null) {
            try {
                dateTime = parserUtils.createDateTime(condition.getBillablePeriod().end);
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
