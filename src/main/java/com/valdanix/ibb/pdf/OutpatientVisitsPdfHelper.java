/*
 * Renders the outpatient and telehealth section of a PDF report as a five-column table: a blue
 * section bar, a black rule, a gray band of column titles, then one block per visit. drawPortrait
 * first counts the visits that are private or older than the month limit from api, and it returns
 * before drawing anything if no visit is left. Otherwise it sorts the list, draws each remaining
 * visit and advances the caller's PageHelper Y after each row. Page breaks come from PdfUtils
 * checks made before the section bar, before each visit and before each service line, so the
 * caller's pages and document are changed here.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.OutpatientVisit;
import com.valdanix.ibb.models.OutpatientVisitsService;
import com.valdanix.ibb.models.PrincipalDiagnosis;
import com.valdanix.ibb.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

class OutpatientVisitsPdfHelper {
    private static final String TAG = "OutpatientVisitsPdfHelper";
    private PdfDocumentValdanixPageConstants constants;
    private Api api;
    private MedicareParserUtils parserUtils;
    private Utils utils;

    /**
     * Provider list fetched once at construction and searched for each visit's NPI.
     */
    private List<NpiProvider> npiList;
    private PdfUtils pdfUtils;

    public OutpatientVisitsPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parserUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parserUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        npiList = api.getNpiProviders();
    }

    /**
     * Leaves the paint set to the body typeface after drawing. When every visit is skipped as
     * private or too old, nothing is drawn and Y is not advanced, not even by the section
     * separator.
     */
    public void drawPortrait(Typeface bodyTypeface, Typeface headerTypeface, PageHelper pages, PdfDocument document, List<OutpatientVisit> items, TextPaint paint) {
        // Vertical gap in points added below every service row or placeholder row.
        int padding = Math.round(6);
        // Visits whose end date falls more than this many months before now are left out. A visit
        // with no billable period, or with an end that cannot be parsed, gets the fixed early
        // fallback date from checkDate, so it is left out whenever the cutoff is later than that
        // date.
        int monthLimit = api.getGlobaSortValue();


        if(items==null || items.size()==0){
            return;
        }

        // Counts the visits that will be skipped, using the same two tests as the drawing loop, so
        // the whole section is suppressed when nothing would be drawn; for example, three visits
        // with one private and two past the cutoff give 3, and the method returns.
        int privateCount = 0;

        for (OutpatientVisit ov : items) {

            if (ov.getPrivateState().equals(HMContext.TRUE)) {
                privateCount++;

            } else {
                DateTime itemDate = checkDate(ov);
                if (itemDate.isBefore(DateTime.now().minusMonths(monthLimit))) {

                    privateCount++;
                }
            }
        }
        if (privateCount >= items.size()) {
            return;
        }

        int headerHeight = 0;

        // Glyph height of the current paint without extra spacing, passed as the cell height hint
        // for every cell; the real row heights come from the heights the cells return.
        int fontHeight = pdfUtils.getFontHeightNoSpacing(paint);
        int count = 0;

        // Starts a new page first if Y is already past the bottom margin, so the section bar never
        // begins below it.
        pdfUtils.checkAndCreateNewPageIfRequired(pages, document);

        // drawHeader switches the paint to bold 10 and then back to regular 8, and the height it
        // returns is reused below as the height of the gray column-title band.
        headerHeight = pdfUtils.drawHeader(pages.getCurrentPage(), paint, constants.leftMargin, pages.getY(), 100, fontHeight, "Outpatient & Telehealth");

        pages.setY(pages.getY() + headerHeight);

        pdfUtils.drawThinLIne(pages.getCurrentPage(), constants.leftMargin, pages.getY(), constants.PAGE_WIDTH - constants.rightMargin, constants.thinLineWidth);

        // Y moves past the 1-point rule before the band is filled, so the band sits directly
        // beneath the rule.
        pages.setY(pages.getY() + constants.thinLineWidth);
        pdfUtils.drawLightGrayRectangle(pages.getCurrentPage(), constants.leftMargin, pages.getY(), constants.PAGE_WIDTH - constants.rightMargin, headerHeight);
        paint.setTypeface(headerTypeface);
        paint.setTextSize(8);
        pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, constants.leftMargin + 5, pages.getY(), 60, fontHeight, "Date");
        pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 85, pages.getY(), 120, fontHeight, "Provider");
        pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 215, pages.getY(), 70, fontHeight, "Telephone");
        pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 295, pages.getY(), 145, fontHeight, "Diagnosis");
        pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 450, pages.getY(), 145, fontHeight, "Services/Procedures");
        paint.setTypeface(bodyTypeface);
        // The title band is taken to be as tall as the section bar, and 4 extra points separate it
        // from the first data row.
        pages.setY(pages.getY() + headerHeight + 4);

        try{
            // Sorted by billable period before drawing, so rows appear in the order
            // sortByBillablePeriod defines; the skip count above does not depend on order.
            parserUtils.sortByBillablePeriod(items);
            for (OutpatientVisit ov : items) {
                 // Computed before the skip tests; a visit with no services gets a single "No
                 // procedure found" row further down.
                 boolean hasProcedure = ov.getOutpatientVisitsService().size()==0 ? false : true;

                // Same two skip tests as the counting loop; a skipped visit draws nothing and
                // leaves Y unchanged.
                if (ov.getPrivateState().equals(HMContext.TRUE)) {
                    Log.d(TAG, "draw: private state = " + ov.getPrivateState());
                    continue;
                }
                //check date
                DateTime itemDateCheck = checkDate(ov);
                if (itemDateCheck.isBefore(DateTime.now().minusMonths(monthLimit))) {
                    Log.d(TAG, "draw: private state = " + ov.getPrivateState());
                    continue;

                }

                // Heights returned by the date, provider, telephone and diagnosis cells and by the
                // current service cell; each row is as tall as the largest of them.
                int one;
                int two;
                int three;
                int four;
                int five;

                // Checked once per visit before its first four columns are drawn, against the
                // 752-point limit (792 - 40); a visit starting at Y 750 stays on this page and may
                // run into the bottom margin.
                pdfUtils.checkAndCreateNewPageIfRequired(pages, document);
                if (ov.getBillablePeriod() != null) {
                    // A null end and the fallback date string both print "No date given". Any
                    // other end goes through getShortDateFrom, which prints the app's no-date
                    // string when the value is not yyyy-MM-dd.
                    if(ov.getBillablePeriod().end == null || ov.getBillablePeriod().end.equals("1930-01-01")){
                        one = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, constants.leftMargin + 5, pages.getY(), 60, fontHeight, "No date given");
                    }else{
                        String shortDate = pdfUtils.getShortDateFrom(ov.getBillablePeriod().end);
                        one = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, constants.leftMargin + 5, pages.getY(), 60, fontHeight, shortDate);
                    }
                } else {
                    one = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, constants.leftMargin + 5, pages.getY(), 60, fontHeight, "No date given");
                }

                String providerText = "N/A";
                String phone = "N/A";
                // A probe carrying only the visit's NPI; contains and indexOf find a cached
                // provider only as far as NpiProvider's equals treats such a probe as equal.
                NpiProvider p = new NpiProvider(null, ov.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                NpiProvider provider = null;
                if(npiList.contains(p)){
                    int pos = npiList.indexOf(p);
                    provider = npiList.get(pos);
                }

                // The name falls back to the legal business name when the formatted personal name
                // is empty, and the phone stays N/A when formatting yields nothing.
                if (provider != null) {
                    providerText = api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(),
                            provider.getLegalCredentials());
                    String busName = provider.getLegalBusinessName();
                    phone = utils.formatTelephoneNumberFor(provider.getPhone());
                    if (TextUtils.isEmpty(phone)) {
                        phone = "N/A";
                    }

                    if (TextUtils.isEmpty(providerText)) {
                        providerText = busName;
                    }
                } else {
                    providerText = "No provider found";
                }

                two = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 85, pages.getY(), 120, fontHeight, providerText);
                three = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 215, pages.getY(), 70, fontHeight, phone);
                PrincipalDiagnosis diagnosis = ov.getPrincipalDiagnosis();
                // The diagnosis code is looked up for display text; a missing code, a null result
                // or a result not marked found all print "No diagnosis found".
                if (diagnosis != null && !TextUtils.isEmpty(diagnosis.getCode())) {
                    ConditionsProcedures cp = api.getConditionsApi().getConditionsProceduresFor(diagnosis.getCode());
                    String text = "No diagnosis found";
                    if (cp != null && cp.getFound()) {
                         text = cp.getDisplayText();
                    }
                    four = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 295, pages.getY(), 145, fontHeight, text);
                } else {

                    four = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 295, pages.getY(), 145, fontHeight, "No diagnosis found");
                }

                //now lets handle the list of procedures
                int count2 = 0;
                try{
                    // The first four columns share the top of the visit block, and their tallest
                    // cell sets the minimum height of every service line.
                    int rowHeight = Math.max(three, four);
                    rowHeight = Math.max(rowHeight, two);
                    rowHeight = Math.max(rowHeight, one);

                    ArrayList<OutpatientVisitsService> list = ov.getOutpatientVisitsService();
                    // Each service is drawn at the current Y, then Y advances, while the first
                    // four columns appear only beside the first service. Example: rowHeight 30,
                    // three services each 12 high and padding 6 advance Y by 3 × 36 = 108. When
                    // there is more than one service, they are numbered "1. ", "2. " and so on.
                    for (OutpatientVisitsService ovs : list) {

                        // A page break can fall between services of one visit; the later services
                        // then continue on the new page without the other columns repeated.
                        pdfUtils.checkAndCreateNewPageIfRequired(pages, document);
                        count2++;
                        String proc = ovs.getService();
                        if (list.size() > 1) {
                            five = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 450, pages.getY(), 145, fontHeight, Integer.toString(count2)+". "+ proc);
                        } else {
                            five = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 450, pages.getY(), 145, fontHeight, proc);
                        }
                        // each service row is at least as tall as the visit's other columns
                        int serviceHeight = Math.max(rowHeight, five);
                        pages.setY(pages.getY() + serviceHeight + padding);
                    }

                    // With no services the loop above never advances Y, so this draws the
                    // placeholder and moves down by the taller of it and the other columns, plus
                    // padding.
                    if(!hasProcedure){
                        Log.d(TAG, "drawPortrait: ");
                        five = pdfUtils.drawAndGetRowHeight(pages.getCurrentPage(), paint, 450, pages.getY(), 145, fontHeight, "No procedure found");
                        rowHeight = Math.max(rowHeight, five);
                        pages.setY(pages.getY() + rowHeight + padding);
                    }

                }catch(Exception e){
                    // A failure while drawing services is logged with how many services were
                    // reached; the visit loop then goes on to the next visit with Y wherever it
                    // stopped.
                    Log.d(TAG, "serviceCount =" + count2 +", e="+ e.getMessage());
                }
                count++;
            }
        }catch(Exception e){
            // Errors outside the service block are logged with the number of visits drawn and
            // rethrown to the caller.
            Log.d(TAG, "count =" + count +", e="+ e.getMessage());
            throw e;
        }

        // Gap before the next section, reached only when at least one visit passed the skip tests.
        pages.setY(pages.getY() + constants.SECTION_SEPARATOR);
    }

    /**
     * Returns the parsed end of the billable period, or the fixed early fallback date when the
     * period is null or createDateTime throws; a null end is passed to createDateTime as is.
     */
    private DateTime checkDate(OutpatientVisit ov){
        DateTime date;
        if (ov.getBillablePeriod() != null) {
            try {
                date = parserUtils.createDateTime(ov.getBillablePeriod().end);
            } catch (Exception e) {
                date = DateTime.parse("1930-01-01");
                Log.d(TAG, "checkDate: bad time format "+ e.getMessage());
            }
        } else {
            date = DateTime.parse("1930-01-01");
        }

        return date;
    }

}
