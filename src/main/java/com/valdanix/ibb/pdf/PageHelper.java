/*
 * Holds the drawing cursor the PDF section helpers share: the current page, its number, the Y
 * offset in points from the page top, and an earliest/latest date pair. Renderers read Y, draw,
 * and then set a larger Y. PdfUtils replaces the page, bumps the number and resets Y when a page
 * break is needed.
 */
package com.valdanix.ibb.pdf;

import android.graphics.pdf.PdfDocument;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PageHelper {
    private Integer pageNumber;
    /**
     * Y grows downward, and PdfUtils starts a new page once it exceeds PAGE_HEIGHT minus
     * MARGIN_BOTTOM.
     */
    private Integer y;
    private PdfDocument.Page currentPage;
    private org.joda.time.DateTime earliestDate;
    private DateTime latestDate;
    private DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");


    protected PageHelper( Integer pageNumber, Integer y, PdfDocument.Page currentPage){

        this.y = y;
        this.currentPage = currentPage;
        this.pageNumber = pageNumber;
        // The date pair starts inverted: latest is set to a fixed early date and earliest to the
        // construction time.
        latestDate = DateTime.parse("1930-01-01");
        earliestDate = DateTime.now();
        }

    public PdfDocument.Page getCurrentPage() {
        return currentPage;
    }

    public DateTime getEarliestDate() {
        return earliestDate;
    }

    public DateTime getLatestDate() {
        return latestDate;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getY() {
        return y;
    }

    public void setCurrentPage(PdfDocument.Page currentPage) {
        this.currentPage = currentPage;
    }

    public void setEarliestDate(DateTime earliestDate) {
        this.earliestDate = earliestDate;
    }

    public void setLatestDate(DateTime latestDate) {
        this.latestDate = latestDate;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setY(Integer y) {
        this.y = y;
    }
}
