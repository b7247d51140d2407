/*
 * Draws the Immunizations section of a portrait PDF as a four-column table (vaccine, date, source,
 * provider), advancing the shared PageHelper Y position after each piece it draws. drawPortrait
 * first counts the entries that checkDate and the private flag would hide, and it draws nothing
 * unless at least one entry is visible. It then draws a header, rule and grey band, sorts the list
 * and prints one row per visible entry. The provider text depends on the care service's EMR type:
 * a CareSource organization name, an Epic NPI string, or a name looked up in the NPI provider
 * list.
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
import com.valdanix.ibb.api.models.epic.EpicImmunization;
import com.valdanix.ibb.api.models.humana.HumanaImmunization;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils;
import com.valdanix.ibb.models.CareSourceImmunization;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.Immunization;
import com.valdanix.ibb.util.Utils;

import java.util.List;

import org.joda.time.DateTime;

class ImmunizationsPdfHelper {

    private static final String TAG = ImmunizationsPdfHelper.class.getSimpleName();
    private Api api;
    private Utils utils;
    private List<NpiProvider> npiList;
    private MedicareParserUtils parserUtils;
    private PdfDocumentValdanixPageConstants constants;
    private PdfUtils pdfUtils;

    public ImmunizationsPdfHelper(PdfDocumentValdanixPageConstants constants, Api api, PdfUtils pdfUtils, Utils utils, MedicareParserUtils parseUtils) {
        this.api = api;
        this.utils = utils;
        this.parserUtils = parseUtils;
        this.constants = constants;
        this.pdfUtils = pdfUtils;
        // The provider list is fetched once here and reused for every NPI lookup made by later
        // drawPortrait calls on this instance.
        npiList = api.getNpiProviders();
    }

    /**
     * Mutates the caller's paint, leaving it with the medium typeface and text size 8, and moves
     * pageHelper's Y past the section it draws.
     */
    public void drawPortrait(Typeface mediumBodyTypeface, Typeface boldLabelTypeface,
                             PageHelper pageHelper, PdfDocument pdfDocument, List<Immunization> immunizations, TextPaint paint) {

        int thinLineWidth = PdfDocumentValdanixPageConstants.thinLineWidth;
        int betweenSpace5 = 6;
        // An entry is hidden when its end date is earlier than now minus this many months. With
        // 12, an entry that ended 18 months ago is skipped.
        int globalFilterMonths = api.getGlobaSortValue();
        int countHidden=0;
        // This pre-pass uses the same test as the drawing loop, so the counts agree and the
        // section is drawn only if some row will show.
        for (Immunization z : immunizations) {
            if (z.getPrivateState().equals(HMContext.TRUE) || checkDate(z).isBefore(DateTime.now().minusMonths(globalFilterMonths)))
                countHidden++;
        }

        // An empty list gives 0 < 0, so nothing is drawn and Y is left unchanged, with no section
        // separator added.
        if (countHidden < immunizations.size()) {
            // then draw label
            int yHeaderH = pdfUtils.getFontHeightNoSpacing(paint);
            int yHeaderH0 = yHeaderH;

            // check if new page is needed or not.
            pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
            // The header's returned height is used both to advance Y and as the height of the grey
            // band drawn under the column titles.
            int r2 = pdfUtils.drawHeader(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 100, yHeaderH0, "Immunizations");
            pageHelper.setY(pageHelper.getY()+r2);
            // 612 is used as the right page edge, so the rule and band span from the left margin
            // to the right margin.
            pdfUtils.drawThinLIne(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 612-PdfDocumentValdanixPageConstants.rightMargin, thinLineWidth);
            pageHelper.setY(pageHelper.getY()+thinLineWidth);

            // now draw rectangle
            pdfUtils.drawLightGrayRectangle(pageHelper.getCurrentPage(), PdfDocumentValdanixPageConstants.leftMargin, pageHelper.getY(), 612-PdfDocumentValdanixPageConstants.rightMargin, r2);

            // draw column headers
            paint.setTypeface(boldLabelTypeface);
            paint.setTextSize(8);
            int widthSpace = 5;
            // Column x positions 295, 370 and 450 must match the row cells below. Only the first
            // title's height is used to advance Y.
            int h1 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin+widthSpace, pageHelper.getY(), 100, yHeaderH0, "Vaccine Type");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, "Date");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370, pageHelper.getY(), 75, yHeaderH0, "Source");
            pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, yHeaderH0, "Provider");


            paint.setTypeface(mediumBodyTypeface);
            pageHelper.setY(pageHelper.getY()+h1+4); // tab below headers and rectangle box
            int count =0;

            // Any exception, such as a failed cast, is logged with the count and passed on to the
            // caller, which reports the PDF as failed.
            try {
                // The list is raw-cast to fit the sorter's parameter type, and rows are drawn in
                // whatever order the list holds after this call.
                parserUtils.sortByServicedPeriod((List) immunizations);
                for (Immunization imm : immunizations) {
                    // Private entries, and entries whose end date falls before the filter window,
                    // are skipped without taking space. An undated entry gets the fallback date
                    // from checkDate and is hidden unless the window reaches back that far.
                    if (imm.getPrivateState().equals(HMContext.TRUE) || checkDate(imm).isBefore(DateTime.now().minusMonths(globalFilterMonths))) {
                        continue;
                    }
                    // A source id missing from the care services map gives an empty EMR type, so
                    // the row falls through to the NPI lookup.
                    CareService cs = api.getSourceIdCareServicesMap().get(imm.getSource());
                    String emr = cs != null ? cs.getEmrType() : "";

                    // The page check runs before each row, so a row is never split across the page
                    // break that the check may create.
                    pdfUtils.checkAndCreateNewPageIfRequired(pageHelper, pdfDocument);
                    int name = 0;
                    // For the three EMR types, the record's own name is printed. Otherwise the
                    // code is resolved through setImmunizationName, and a null code leaves the
                    // cell blank with height 0.
                    if ((emr.equals(Api.ModelType.EPIC.name())) || (emr.equals(Api.ModelType.HUMANA.name())) || (emr.equals(Api.ModelType.CARE_SOURCE.name()))) {
                        String vaccineName = imm.getName();
                        name = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin+5, pageHelper.getY(), 270, yHeaderH0, vaccineName);
                    } else {
                        if (imm.getCode() != null) {
                            name = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.getY(), 270, yHeaderH0, setImmunizationName(imm.getCode(), imm));
                        }
                    }
                    int date = 0;
                    // A missing period, a null end date or the fallback date all print "No date
                    // given" rather than a formatted date.
                    if (imm.getServicedPeriod() != null) {
                        if (imm.getServicedPeriod().end == null || imm.getServicedPeriod().end.equals("1930-01-01"))
                            date = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, "No date given");
                        else {
                            String servicedEndPeriod = pdfUtils.getShortDateFrom(imm.getServicedPeriod().end);
                            date = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, servicedEndPeriod);
                        }
                    } else {
                        date = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 295, pageHelper.getY(), 70, yHeaderH0, "No date given");
                    }

                    int source=0;
                    // A null source leaves the column blank with height 0. A source that is not
                    // self-entered prints its care service's EMR type, or an empty string if the
                    // service is unknown.
                    if(imm.getSource()!=null){
                        if(imm.getSource().equalsIgnoreCase("SelfEntered"))
                            source = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370, pageHelper.getY(), 75, yHeaderH0, "Self-entered");
                        else {
                            CareService sourceCs = api.getSourceIdCareServicesMap().get(imm.getSource());
                            String emrTitle = sourceCs != null ? sourceCs.getEmrType() : "";
                            source = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 370, pageHelper.getY(), 75, yHeaderH0, emrTitle);
                        }
                    }

                    // This text is kept whenever no branch below finds a provider.
                    String p_string = "No provider found";

                    // Each branch casts the entry to the model class matching its EMR type. An
                    // entry whose runtime class differs throws ClassCastException, which reaches
                    // the catch below.
                    if ((emr.equals(Api.ModelType.EPIC.name())) || (emr.equals(Api.ModelType.HUMANA.name())) || (emr.equals(Api.ModelType.CARE_SOURCE.name())) || (emr.equals(Api.ModelType.HUMANA.name()))) {
                        if (emr.equals(Api.ModelType.CARE_SOURCE.name())) {
                            CareSourceImmunization immCareSource = (CareSourceImmunization) imm;
                            if (immCareSource.getOrganization() != null)
                                p_string = immCareSource.getOrganization().getBusinessName();
                        } else {
                            if (emr.equals(Api.ModelType.EPIC.name())) {
                                EpicImmunization epic = (EpicImmunization) imm;
                                if (epic.getProviderNpi() != null) {
                                    p_string = epic.getProviderNpi();
                                }
                            } else {
                                if (emr.equals(Api.ModelType.HUMANA.name())) {
                                    HumanaImmunization hum = (HumanaImmunization) imm;
                                    if (hum.getProviderNpi() != null) {
                                        NpiProvider provider = null;
                                        // The probe carries only the NPI. contains and indexOf
                                        // find an entry only if NpiProvider.equals treats the
                                        // probe as equal to it.
                                        NpiProvider nProvider = new NpiProvider(null, imm.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null, null);
                                        if (npiList.contains(nProvider)) {
                                            int index = npiList.indexOf(nProvider);
                                            provider = npiList.get(index);
                                        }
                                        if (provider != null) {
                                            // The formatted person name wins over the business
                                            // name. If both are empty, the default text stays.
                                            String fullName = api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(), provider.getLegalCredentials());
                                            String businessName = provider.getLegalBusinessName();
                                            if (!TextUtils.isEmpty(fullName)) {
                                                p_string = fullName;
                                            } else if (!TextUtils.isEmpty(businessName)) {
                                                p_string = businessName;
                                            }
                                        }
                                    }
                                    Log.d("TAG", "test");
                                } else {
                                    p_string = imm.getProviderNpi();
                                }
                            }
                        }
                    } else {
                        // Entries that are not from these EMR types, including those with an
                        // unknown source, are resolved by the same NPI list lookup. The full name
                        // is tried first, then the business name, then the default text.
                        NpiProvider provider = null;
                        NpiProvider nProvider = new NpiProvider(null, imm.getProviderNpi(), null, null, null, null, null, null, null, null, null, null, null, null,null);
                        if (npiList.contains(nProvider)) {
                            int index = npiList.indexOf(nProvider);
                            provider = npiList.get(index);
                        }
                        if (provider != null) {
                            String fullName = api.getUtils().formatProviderName(provider.getLegalFirstName(), provider.getLastName(), provider.getLegalCredentials());
                            String businessName = provider.getLegalBusinessName();
                            if (!TextUtils.isEmpty(fullName)) {
                                p_string = fullName;
                            } else {
                                if (!TextUtils.isEmpty(businessName)) {
                                    p_string = businessName;
                                } else {
                                    p_string = "No provider found";
                                }
                            }
                        }
                    }
                    // The provider column is 145 wide at x 450, so it ends at 595, inside the 612
                    // edge.
                    int p1 = pdfUtils.drawAndGetRowHeight(pageHelper.getCurrentPage(), paint, 450, pageHelper.getY(), 145, yHeaderH0, p_string);

                    // The row advances by its tallest cell plus 6. If the name wraps to 20 and the
                    // other cells are 10, Y moves down by 26.
                    int max=0;
                    if(source > name){ max = source;}else {max=name;}
                    if(p1 > max){max=p1;}
                    if(date > max){max=date;}
                    pageHelper.setY(pageHelper.getY()+max+betweenSpace5);
                    ++count;
                }
            } catch (Exception e) {
                Log.d(TAG, "count ="+count+", e="+e.getMessage());
                throw e;
            }

            // Added once after the last row, only when the section was drawn.
            pageHelper.setY(pageHelper.getY()+PdfDocumentValdanixPageConstants.SECTION_SEPARATOR);
        }
    }

    /**
     * Returns the parsed end date. If there is no serviced period or parsing throws, it returns a
     * fixed fallback date, which the filter treats as very old.
     */
    private DateTime checkDate(Immunization z) {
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

    /**
     * When the conditions API finds the code, the display text is used, then the short text, then
     * the raw code. When the code is not found, the record's name is used, then the code.
     */
    private String setImmunizationName(String code, Immunization i) {
        ConditionsProcedures proc = api.getConditionsApi().getConditionsProceduresFor(code);
        if (proc !=null && proc.getFound()) {
            if (!TextUtils.isEmpty(proc.getDisplayText())) {
                return proc.getDisplayText();
            } else if (!TextUtils.isEmpty(proc.getDisplayShortText()))
                return proc.getDisplayShortText();
            else
                return code;
        } else {
            if (!TextUtils.isEmpty(i.getName()))
                return i.getName();
            else
                return code;
        }
    }
}
