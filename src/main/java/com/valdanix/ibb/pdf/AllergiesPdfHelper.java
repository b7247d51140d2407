/*
 * Draws the allergies section of a PDF report in portrait layout: a header, a column-title band,
 * then one row per visible allergy. An allergy is visible unless it is marked private, its
 * condition is marked not present, or the date from checkDate falls earlier than the number of
 * months given by api.getGlobaSortValue(). Vertical position lives in the shared PageHelper, which
 * every draw advances, and pdfUtils may move drawing to a new page before the header and before
 * each row. Each row's height is the tallest of its four column cells plus a fixed gap.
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
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.util.Utils;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds only the collaborators needed for drawing and keeps no per-document state, so one instance
 * can draw into any PageHelper it is given.
 */
class AllergiesPdfHelper {


    private PdfDocumentValdanixPageConstants constants;
    private Api api;
    private PdfUtils pdfUtils;
    private Utils utils;
    private MedicareParserUtils parserUtils;

    private static final String TAG = AllergiesPdfHelper.class.getSimpleName();


    public AllergiesPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
    }

    /**
     * allergies must be non-null. An empty list, or one whose entries are all hidden, draws
     * nothing, not even the header. On return, paint is left with typeface tf and text size 8.
     */
    public void drawPortrait(Typeface tf, Typeface tf_bold, PageHelper pageHelper, final PdfDocument document, List<Allergy> allergies, TextPaint paint) {
        int spaceBetweenRows = Math.round(6);
        int globalSortValue = api.getGlobaSortValue();
        if (allergies.size() == 0) return;
        // Column x positions are fixed: substance at leftMargin + 5, date at 295, source at
        // thirdColumn (370) and reaction at 450. deviceWidth minus rightMargin is the right edge
        // of the lines and bands.
        int thirdColumn = 370;
        int deviceWidth = 612;
        int excluded = 0;
        // This first pass only counts hidden allergies so the whole section can be skipped; the
        // same three tests are repeated in the drawing loop and must stay in step with these.
        for (Allergy allergy : allergies) {

            if (allergy.getPrivateState().equals(HMContext.TRUE)) {
                ++excluded;
                continue;
            }
            if (allergy.getConditionPresent().equals(HMContext.FALSE)) {
                ++excluded;
                continue;
            }
            // Example: with a sort value of 12, an allergy whose end date is more than 12 months
            // before now is hidden. Missing or unparsable dates become 1930-01-01, so they are
            // hidden unless the sort value reaches back past 1930.
            if (checkDate(allergy).isBefore(DateTime.now().minusMonths(globalSortValue))) {
                ++excluded;
                continue;
            }

        }
        // excluded can never exceed the list size, so this returns only when every allergy is
        // hidden.
        if (excluded >= allergies.size())
            return;

        pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
        int headerspacing = pdfUtils.getFontHeightNoSpacing(paint);
        int height = pdfUtils.drawHeader(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 100, headerspacing, "Allergies");
        pageHelper.setY(pageHelper.getY() + height);
        pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), deviceWidth - PdfDocumentValdanixPageConstants.rightMargin, PdfDocumentValdanixPageConstants.thinLineWidth);
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.thinLineWidth);
        // The gray band behind the column titles reuses the header's height, not the measured
        // height of the titles.
        pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), deviceWidth - PdfDocumentValdanixPageConstants.rightMargin, height);

        paint.setTypeface(tf_bold);
        paint.setTextSize(8);
        // Only this first title's returned height is used to move Y past the title row.
        int rowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 100, headerspacing, "Substance or Drug");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, headerspacing, "Date");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, thirdColumn, pageHelper.getY(), 75, headerspacing, "Source");
        pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, headerspacing, "Reaction");

        paint.setTypeface(tf);
        // Four extra points separate the titles from the first row.
        pageHelper.setY(pageHelper.getY() + rowHeight + 4);
        int count = 0;
        try {
            // Rows are drawn in the order left by sortByBillablePeriod; the raw List cast skips
            // generic type checking for that call.
            parserUtils.sortByBillablePeriod((List) allergies);
            for (Allergy allergy : allergies) {

                if (allergy.getPrivateState().equals(HMContext.TRUE)) continue;
                if (allergy.getConditionPresent().equals(HMContext.FALSE)) continue;
                if (checkDate(allergy).isBefore(DateTime.now().minusMonths(globalSortValue)))
                    continue;
                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);
                CareService careService = api.getSourceIdCareServicesMap().get(allergy.getSource());
                // The source lookup runs before the SelfEntered check, so a self-entered source
                // may have no entry in the map; modelName is then null.
                String modelName = careService != null ? careService.getEmrType() : null;
                pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, document);

                int rh = 0;
                int mostRowHeight = 0;
                int dateRowHeight = 0;
                int sourceRowHeight = 0;
                int reactionRowHeight = 0;
                // Self-entered rows get a substance cell 275 + 10 = 285 wide, while every other
                // row gets 270.
                if (allergy.getSource().equalsIgnoreCase("SelfEntered")) {
                    rh = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 275 + 10, headerspacing, allergy.getSustanceOrDrug());

                } else {

                    // Putting the constant first avoids a NullPointerException when modelName is
                    // null. For these two model types the stored substance text is drawn, while
                    // other sources look up a display name by code.
                    if (Api.ModelType.EPIC.name().equals(modelName)) {
                        rh = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 270, headerspacing, allergy.getSustanceOrDrug());
                    } else if (Api.ModelType.HUMANA.name().equals(modelName)) {
                        rh = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 270, headerspacing, allergy.getSustanceOrDrug());
                    } else {

                        ConditionsProcedures conditionsProcedures = api.getConditionsApi().getConditionsProceduresFor(allergy.getCode());
                        String substance = null;
                        // A lookup counts only when found is true and the display text is
                        // non-empty; a null result, a null or false found, or blank text all give
                        // "No name".
                        if (conditionsProcedures != null &&
                                conditionsProcedures.getFound() != null &&
                                conditionsProcedures.getFound().booleanValue() &&
                                !TextUtils.isEmpty(conditionsProcedures.getDisplayText())) {
                            substance = conditionsProcedures.getDisplayText();
                        } else {
                            substance = "No name";
                        }

                        rh = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 270, headerspacing, substance);

                    }
                }


                mostRowHeight = rh;

                // The date cell shows the billable period's end; a null end, or the same
                // 1930-01-01 value that checkDate uses as its default, prints the no_date string.
                if (allergy.getBillablePeriod() != null) {
                    if (allergy.getBillablePeriod().end == null || allergy.getBillablePeriod().end.equals("1930-01-01")) {
                        dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, headerspacing, api.getAppContext().getString(R.string.no_date));
                    } else {
                        String dateBegin = pdfUtils.getShortDateFrom(allergy.getBillablePeriod().end);
                        dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, headerspacing, dateBegin);
                    }
                } else {

                    dateRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, headerspacing, api.getAppContext().getString(R.string.no_date));
                }


                // A null source draws no source cell and leaves sourceRowHeight at 0, so it cannot
                // set the row height.
                if (allergy.getSource() != null) {
                    if (!allergy.getSource().equalsIgnoreCase("SelfEntered")) {
                        careService = api.getSourceIdCareServicesMap().get(allergy.getSource());
                        // Unlike the earlier lookup, which yields null, an unmapped source falls
                        // back here to the raw source id as its label.
                        modelName = careService != null ? careService.getEmrType() : allergy.getSource();
                        sourceRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, thirdColumn, pageHelper.getY(), 75, headerspacing, modelName);
                    } else {
                        sourceRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, thirdColumn, pageHelper.getY(), 75, headerspacing, "Self-entered");
                    }

                }

                if (!TextUtils.isEmpty(allergy.getReaction())) {
                    reactionRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, headerspacing, allergy.getReaction());
                } else {
                    reactionRowHeight = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, headerspacing, "No reaction reported");

                }


                // Example: cell heights of 20, 10, 10 and 30 give a row of 30, so Y moves down by
                // 30 + 6 = 36.
                mostRowHeight = Math.max(mostRowHeight, dateRowHeight);
                mostRowHeight = Math.max(mostRowHeight, sourceRowHeight);
                mostRowHeight = Math.max(mostRowHeight, reactionRowHeight);


                pageHelper.setY(pageHelper.getY() + mostRowHeight + spaceBetweenRows);
                count++;
            }
        } catch (Exception e) {
            // count shows how many rows were drawn before the failure; the exception is rethrown
            // so the caller still receives it.
            Log.d(TAG, "count =" + count + ", e=" + e.getMessage());
            throw e;
        }

        // The separator gap is added only when the section was drawn; the early returns add none.
        pageHelper.setY(pageHelper.getY() + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);


    }

    /**
     * Returns the billable period's end as a DateTime. It returns 1930-01-01 instead when the
     * period is null or when createDateTime throws, which makes such allergies the oldest possible
     * for the month filter.
     */
    private DateTime checkDate(Allergy allergy) {
        DateTime dateTime = null;
        if (allergy.getBillablePeriod() != null) {
            try {


                dateTime = parserUtils.createDateTime(allergy.getBillablePeriod().end);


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
