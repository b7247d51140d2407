/*
 * Draws the Procedures section of a PDF report onto the current page held by a PageHelper, using
 * PdfUtils for every header, line, band and text cell. Procedures that are private, or dated more
 * than globaSortValue months before now, are skipped; if that leaves none, nothing is drawn and
 * the cursor is not moved. Otherwise it draws a section header, a thin rule, a gray band with four
 * column headings, and then one row per visible procedure. pageHelper.y is the shared vertical
 * cursor: each step draws at it and then adds its own height. checkAndCreateNewPageIfRequired runs
 * before the header and before each row.
 */
package com.valdanix.ibb.pdf

import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.TextPaint
import android.util.Log
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.HxProcedure
import com.valdanix.ibb.medicare.parsers.MedicareParserUtils
import com.valdanix.ibb.util.Utils
import org.joda.time.DateTime

class ProceduresPdfHelper(val constants: PdfDocumentValdanixPageConstants,
                          val api: Api,
                          val pdfUtils: PdfUtils,
                          val utils: Utils,
                          val parserUtils: MedicareParserUtils) {

    companion object {
        private const val TAG = "ProceduresPdfHelper"
    }

    /**
     * The caller's paint is changed in place and ends with the regular typeface at size 8. The
     * procedures may come in any order, because the method sorts its own copy.
     */
    fun drawPortrait(regularFace: Typeface?,
                     boldFace: Typeface?,
                     pageHelper: PageHelper,
                     document: PdfDocument?,
                     hxProcedures: List<HxProcedure>,
                     blackTextPaint: TextPaint) {
        val sortValue = api!!.globaSortValue
        if ( hxProcedures.isNotEmpty() ) {
            // This first pass only counts hidden entries. The row loop repeats the same test, so
            // the two tests must stay in step, or the header could be drawn above no rows.
            var countHiddenProcedures = 0
            for (item in hxProcedures) {
                // With sortValue 6, a procedure dated seven months ago is hidden and one from five
                // months ago is kept. checkDate turns a missing or unparsable date into its
                // fallback, so such entries are hidden unless sortValue reaches back past that
                // fallback.
                if (item.private == true || checkDate(item).isBefore(DateTime.now()
                        .minusMonths(sortValue))
                ) {
                    countHiddenProcedures++
                }
            }
            if (countHiddenProcedures < hxProcedures.size) {
                // This is measured once, before the text size is set to 8 below, so every cell
                // uses the height taken from the caller's paint settings.
                val fontHeight = pdfUtils?.getFontHeightNoSpacing(blackTextPaint)!!
                pdfUtils!!.checkAndCreateNewPageIfRequired(pageHelper, document)

                //*****************************************
                //***    Draw section header
                //*****************************************

                val sectionHeaderHeight = pdfUtils!!.drawHeader(pageHelper.currentPage,
                    blackTextPaint, PdfDocumentValdanixPageConstants.leftMargin, pageHelper.y, 100, fontHeight, "Procedures")

                // The rule and the gray band both start at the cursor below the header. The band
                // is drawn with the header's height, so the column headings drawn at the same y
                // sit on it.
                pageHelper.y = pageHelper.y + sectionHeaderHeight

                //*****************************************
                //***    Draw Thin line at the bottom of section header
                //*****************************************
                pdfUtils!!.drawThinLIne(pageHelper.currentPage,
                    PdfDocumentValdanixPageConstants.leftMargin, pageHelper.y,
                    612 - PdfDocumentValdanixPageConstants.rightMargin,
                    PdfDocumentValdanixPageConstants.thinLineWidth)

                pageHelper.y = pageHelper.y + PdfDocumentValdanixPageConstants.thinLineWidth
                pdfUtils!!.drawLightGrayRectangle(pageHelper.currentPage,
                    PdfDocumentValdanixPageConstants.leftMargin, pageHelper.y,
                    612 - PdfDocumentValdanixPageConstants.rightMargin,
                    sectionHeaderHeight)

                //*****************************************
                //***    Draw column headers
                //*****************************************
                blackTextPaint!!.setTypeface(boldFace)
                blackTextPaint!!.setTextSize(8.0f)
                val procedureDateHeight = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage,
                    blackTextPaint, PdfDocumentValdanixPageConstants.leftMargin + 5, pageHelper.y,
                    100, fontHeight, "Procedure")
                val dateProcedureHeight = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage,
                    blackTextPaint, 295, pageHelper.y, 70, fontHeight, "Date")
                val sourceHeight = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage,
                    blackTextPaint, 370, pageHelper.y, 75, fontHeight, "Source")
                val providerHeight = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage,
                    blackTextPaint, 450, pageHelper.y, 145, fontHeight, "Provider")

                //*****************************************
                //***    Draw procedure rows
                //*****************************************
                blackTextPaint!!.setTypeface(regularFace)
                // Only the "Procedure" heading height moves the cursor, and 4 more units separate
                // the headings from the first row.
                pageHelper.y = pageHelper.y + procedureDateHeight + 4
                var count = 0
                try {
                    // Sorts by the raw date values in descending natural order, and entries with a
                    // null date come last.
                    val sortedProcedures = hxProcedures.sortedWith(compareByDescending<HxProcedure> {
                        it.date
                    })
                    for (item in sortedProcedures) {
                        if (item.private == true || checkDate(item).isBefore(DateTime.now()
                                .minusMonths(sortValue))
                        ) {
                            continue
                        }
                        //*****************************************
                        //*** Add a new page if the remaining space is insufficient
                        //*****************************************
                        pdfUtils!!.checkAndCreateNewPageIfRequired(pageHelper, document)
                        var procedureName = 0
                        procedureName =
                            if (item.name != null && !item.name.isNullOrEmpty()) {
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    PdfDocumentValdanixPageConstants.leftMargin + 5,
                                    pageHelper.y, 270, fontHeight, item.name)
                            } else {
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    PdfDocumentValdanixPageConstants.leftMargin + 5,
                                    pageHelper.y, 270, fontHeight, "No procedure found")
                            }
                        var dateProcedure = 0
                        dateProcedure =
                            if ( item.date != null && !item.date.isNullOrEmpty()) {
                                // The date is shown in the short form from getShortDateFrom, not
                                // as the raw value.
                                val date = pdfUtils!!.getShortDateFrom(item.date)
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    295, pageHelper.y,
                                    70, fontHeight, date)
                            } else {
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    295, pageHelper.y,
                                    70, fontHeight, "No date given")
                            }
                        var sourceSection = 0
                        sourceSection =
                            if ( item.source.isNotEmpty()) {
                                // The source id is the key into sourceIdCareServicesMap. An
                                // unknown id, or an entry without an emrType, shows the same
                                // placeholder as an empty source.
                                val careService = api!!.sourceIdCareServicesMap.get(
                                    item.source)
                                val emrType = careService?.emrType ?: "No Source reported"
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    370, pageHelper.y,
                                    75, fontHeight, emrType)
                            } else {
                                pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                    370, pageHelper.y,
                                    75, fontHeight, "No Source reported")
                            }
                        var providerSection = 0
                        if (item.source.equals("VA_LIGHTHOUSE")) {
                            providerSection = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                450, pageHelper.y,
                                145, fontHeight, "No provider found")
                        } else {
                            providerSection = pdfUtils!!.drawAndGetRowHeight(pageHelper.currentPage, blackTextPaint,
                                450, pageHelper.y,
                                145, fontHeight, "No provider found")
                        }
                        // A row is as tall as its tallest cell: if the name wraps to 30 and the
                        // other cells take 10, y grows by 30 + 6 = 36.
                        var maxHeight = Math.max(procedureName, dateProcedure)
                        maxHeight = Math.max(maxHeight, providerSection)
                        maxHeight = Math.max(maxHeight, sourceSection)
                        pageHelper.y = pageHelper.y + maxHeight + 6
                        // The count is used only in the log message in the catch block.
                        count++
                    }
                } catch (ex: Exception) {
                    // Any failure while drawing rows is logged with how many rows were drawn
                    // before it and passed on to the caller.
                    Log.d(TAG, "count =$count, e=${ex.message}")
                    throw ex
                }
                // The separator gives the next section its spacing.
                pageHelper.y = pageHelper.y + PdfDocumentValdanixPageConstants.SECTION_SEPARATOR
            }
        }
    }

    // Falls back to 1930-01-01 when the procedure date is missing or cannot be parsed
    private fun checkDate(item: HxProcedure): DateTime {

        // When the date is absent, this fallback is returned as it is.
        var date = DateTime.parse("1930-01-01")

        if (item.date != null && !item.date.isNullOrEmpty()) {
            try {
                // A parse failure is swallowed and the fallback date is kept, so a bad date counts
                // as very old instead of stopping the report.
                date = parserUtils.createDateTime(item.date)

            } catch (e: Exception) {
            }
        }

        return date

    }


}
