/*
 * Draws the Medical Equipment section of a portrait PDF as a four-column table (device, date,
 * source, supplier), moving the shared PageHelper Y down as it goes. A null or empty list, or a
 * list whose entries are all private or outside the date window, draws nothing. Otherwise it draws
 * a header, rule and grey band with column titles, sorts the list, and prints one row per visible
 * item. Supplier names come from matching the item's supplier NPI against the NPI provider list
 * loaded in the constructor.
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
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.MedicalEquipment;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

class MedicalEquipmentPdfHelper {

    private static final String TAG = MedicalEquipmentPdfHelper.class.getSimpleName();
    private Api api;
    private Utils utils;
    private List<NpiProvider> npiList;
    private MedicareParserUtils parserUtils;
    private PdfDocumentValdanixPageConstants constants;
    private PdfUtils pdfUtils;

    public MedicalEquipmentPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parseUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parseUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        // Loaded once per instance and shared by every row's supplier lookup.
        npiList = api.getNpiProviders();
    }

    public void drawPortrait(Typeface mediumBodyTypeface, Typeface boldLabelTypeface,
                             PageHelper pageHelper, PdfDocument pdfDocument, List<MedicalEquipment> equipment, TextPaint paint) {

        int thinLineWidth = PdfDocumentValdanixPageConstants.thinLineWidth;
        int betweenSpace5 = 6;
        int globalFilterMonths = api.getGlobaSortValue();
        // The early return also keeps a null list away from the loops below, which would fail on
        // it.
        if (equipment==null || equipment.size()==0)
            return;

        int countHidden=0;
        for (MedicalEquipment z : equipment) {
            // This pre-pass applies the same hide test as the drawing loop, so the header appears
            // only when at least one row will be drawn.
            if (z.getPrivateState().equals(HMContext.TRUE) || checkDate(z).isBefore(DateTime.now().minusMonths(globalFilterMonths)))
                countHidden++;
        }

        if (countHidden < equipment.size()) {
            // then draw label
            int yHeaderH = pdfUtils.getFontHeightNoSpacing(paint);
            int yHeaderH0 = yHeaderH;

            // check if new page is needed or not.
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
            // The returned height advances Y and also sizes the grey band behind the column
            // titles.
            int labH = pdfUtils.drawHeader(pageHelper.getCurrentPage(),
                    paint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 400,
                    yHeaderH0, "Medical Equipment");
            pageHelper.setY(pageHelper.getY()+labH);
            pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin,
                    pageHelper.getY(), 612-PdfDocumentValdanixPageConstants.rightMargin, thinLineWidth);
            pageHelper.setY(pageHelper.getY()+thinLineWidth);

            // now draw rectangle
            pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin,
                    pageHelper.getY(), 612-PdfDocumentValdanixPageConstants.rightMargin, labH);

            // draw column headers
            paint.setTypeface(boldLabelTypeface);
            paint.setTextSize(8);

            int widthSpace = 5;
            // Title x positions 295, 370 and 450 line up with the row cells drawn below.
            int h1 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint,
                    PdfDocumentValdanixPageConstants.leftMargin+widthSpace, pageHelper.getY(), 100,
                    yHeaderH0, "Device Name");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295,
                    pageHelper.getY(), 70, yHeaderH0, "Date");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370,
                    pageHelper.getY(), 75, yHeaderH0, "Source");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450,
                    pageHelper.getY(), 145, yHeaderH0, "Supplier");


            paint.setTypeface(mediumBodyTypeface);
            pageHelper.setY(pageHelper.getY()+h1+4); // tab below equipments and rectangle box
            int count =0;

            try {
                // Raw cast for the sorter's parameter type. Rows follow the order the list has
                // after this call.
                parserUtils.sortByServicedPeriod((List) equipment);
                for (MedicalEquipment z : equipment) {
                    // With a 6-month window, an item whose period ended 8 months ago, or one with
                    // an unparseable end date, is skipped.
                    if (z.getPrivateState().equals(HMContext.TRUE) || checkDate(z).isBefore(DateTime.now().minusMonths(globalFilterMonths))) {
                        continue;
                    }
                    // Checked per row so a new page starts before drawing, never partway through a
                    // row.
                    pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                    int name = 0;
                    // An empty device name leaves the cell blank with height 0, so it does not add
                    // to the row height.
                    if (!TextUtils.isEmpty(z.getEquipment())) {
                        name = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint,
                                PdfDocumentValdanixPageConstants.leftMargin+5, pageHelper.getY(), 270,
                                yHeaderH0, z.getEquipment());
                    }
                    int periodDate=0;
                    // A missing period, a null end or the fallback date each print "No date
                    // given".
                    if(z.getServicedPeriod()!=null) {
                        if (z.getServicedPeriod().end == null || z.getServicedPeriod().end.equals("1930-01-01"))
                            periodDate = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, "No date given");
                        else {
                            String date;
                            date = pdfUtils.getShortDateFrom(z.getServicedPeriod().end);
                            periodDate = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, date);
                        }
                    }
                    else{
                        periodDate = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, "No date given");
                    }

                    int source=0;
                    // A non-empty source missing from the care services map leaves the source
                    // cell blank, with height 0.
                    if(!TextUtils.isEmpty(z.getSource())) {
                        CareService sourceCs = api.getSourceIdCareServicesMap().get(z.getSource());
                        if (sourceCs != null) {
                            String emrTitle = sourceCs.getEmrType();
                            source = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370, pageHelper.getY(), 75, yHeaderH0, emrTitle);
                        }
                    }

                    // The probe holds only the supplier NPI, so a match depends on
                    // NpiProvider.equals accepting it.
                    NpiProvider provider = null;
                    int p1=0;
                    NpiProvider nProvider = new NpiProvider(null, z.getSupplierNpi(), null, null, null, null,
                            null, null, null, null, null, null, null, null, null);
                    if(npiList.contains(nProvider)) {
                        int index = npiList.indexOf(nProvider);
                        provider = npiList.get(index);
                    }
                    // The supplier cell shows only the legal business name. With no match or an
                    // empty name, it stays blank with height 0.
                    if(provider!=null) {
                        if (!TextUtils.isEmpty(provider.getLegalBusinessName())) {
                            p1 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, yHeaderH0, provider.getLegalBusinessName());
                        }
                    }

                    // The row advances by its tallest cell plus 6. For cells of 10, 0, 10 and 20,
                    // Y moves down by 26.
                    int max=0;
                    if(source > name){ max = source;}else {max=name;}
                    if(p1 > max){max=p1;}
                    if(periodDate > max){max=periodDate;}
                    pageHelper.setY(pageHelper.getY()+max+betweenSpace5);
                    ++count;
                }
            } catch (Exception e) {
                Log.d(TAG, "count ="+count+", e="+e.getMessage());
                throw e;
            }

            pageHelper.setY(pageHelper.getY()+PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);
        }
    }


    /**
     * Returns the parsed end date. A missing period or a parse failure yields a fixed fallback
     * date, which the window test treats as very old.
     */
    private DateTime checkDate(MedicalEquipment z) {
        DateTime d = null;
        if (z.getServicedPeriod() != null) {
            try {
                d = parserUtils.createDateTime(z.getServicedPeriod().end);
            } catch (Exception e) {
                d = DateTime.parse("1930-01-01");
                Log.d(TAG, "checkDate: bad time format " + e.getMessage());
            }
        } else {
            d = DateTime.parse("1930-01-01");
        }
        return d;
    }
}
