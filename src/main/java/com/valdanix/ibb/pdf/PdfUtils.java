/*
 * Provides the drawing primitives the PDF section helpers share: wrapped text cells that report
 * their height, colored header bars, filled bands and rules, page breaks, and date reformatting.
 * Each draw method translates the page canvas to (x, y), so callers pass page coordinates while
 * content is laid out from 0,0. Fills run from x to the right margin at PAGE_WIDTH minus
 * rightMargin. Colors and fonts come from the app context reached through api.
 */
package com.valdanix.ibb.pdf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valdanix.iBlueButton.R;
import com.valdanix.ibb.api.Api;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PdfUtils {

    private PdfDocumentValdanixPageConstants constants;
    /**
     * Output dates have no zero padding, and input must match yyyy-MM-dd.
     */
    private DateTimeFormatter shortDate = DateTimeFormat.forPattern("M/d/yyyy");
    private DateTimeFormatter isoDatePattern = DateTimeFormat.forPattern("yyyy-MM-dd");
    private Api api;
    /**
     * Set by drawHeader and drawGreyHeader to the height of the bar they just drew.
     */
    private int height;
    public PdfUtils(PdfDocumentValdanixPageConstants constants, Api api){
        this.constants = constants;
        this.api = api;
    }

    /**
     * The ascent is negative, so descent minus ascent is the glyph height, and fontSpacing adds
     * the recommended line distance. Example: ascent -8, descent 2 and spacing 12 give 10 + 12 =
     * 22, truncated to int.
     */
    public int getFontHeight(TextPaint paint) {

        int height = (int)(paint.getFontMetrics().descent - paint.getFontMetrics().ascent + paint.getFontSpacing());
        return height;
    }

    public int getFontHeightNoSpacing(TextPaint paint) {
        int height = (int)(paint.getFontMetrics().descent - paint.getFontMetrics().ascent);
        return height;
    }

    /**
     * Wraps content to width and draws it with its top-left corner at (x, y). The returned height
     * covers every wrapped line, so callers advance Y by it rather than by maxHeight; only the
     * Rect's width reaches the layout.
     */
    public int drawAndGetRowHeight(PdfDocument.Page pdfPage,
                                           TextPaint textPaint, int x, int y, int width, int maxHeight, String content){

        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        // Line spacing is a multiplier of 1 plus 1 extra unit per line, with font padding
        // included.
        StaticLayout staticLayout = new StaticLayout(content, textPaint, rect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
        staticLayout.draw(pdfPage.getCanvas());
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();

        return staticLayout.getHeight();

    }

    /**
     * Draws a blue bar from x to the right margin with bold black text of 10 points 5 points inside
     * it; the bar is as tall as that text. Afterwards the paint is left at regular typeface and
     * size 8, black.
     */
    public int drawHeader(PdfDocument.Page pdfPage,
                                  TextPaint textPaint, int x, int y, int width, int maxHeight, String content){

        // Both fonts are loaded from assets on every call.
        Typeface header = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Bold.ttf");
        Typeface body = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        textPaint.setTypeface(header);
        textPaint.setTextSize(10);
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        StaticLayout staticLayout = new StaticLayout(content, textPaint, rect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1, 1, true);

        TextPaint greyBackground = new TextPaint();
        greyBackground.setColor(api.getAppContext().getResources().getColor(R.color.pdf_blue));
        textPaint.setColor(api.getAppContext().getResources().getColor(R.color.black_text));

        // The bar is as tall as the laid-out 10-point text, so a title that wraps within width
        // gives a taller bar.
        height = staticLayout.getHeight();
        pdfPage.getCanvas().drawRect(0,
                0,
                constants.PAGE_WIDTH - constants.rightMargin - x ,
                height,
                greyBackground);


        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
        // Text is drawn after the bar so it sits on top, shifted 5 points right of the bar's
        // start.
        pdfPage.getCanvas().translate(x + 5, y);
        staticLayout.draw(pdfPage.getCanvas());
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
        textPaint.setTypeface(body);
        textPaint.setTextSize(8);

        return staticLayout.getHeight();

    }

    /**
     * Same layout as drawHeader but on a light gray bar; it keeps the caller's text size and color
     * and only resets the typeface to regular afterwards.
     */
    public int drawGreyHeader(PdfDocument.Page pdfPage,
                              TextPaint textPaint, int x, int y, int width, int maxHeight, String content){

        Typeface header = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Bold.ttf");
        Typeface body = Typeface.createFromAsset(api.getAppContext().getAssets(), "fonts/OpenSans-Regular.ttf");

        textPaint.setTypeface(header);
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        StaticLayout staticLayout = new StaticLayout(content, textPaint, rect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1, 1, true);

        TextPaint greyBackground = new TextPaint();
        greyBackground.setColor(api.getAppContext().getResources().getColor(R.color.light_grey));

        height = staticLayout.getHeight();
        pdfPage.getCanvas().drawRect(0,
                0,
                constants.PAGE_WIDTH - constants.rightMargin - x ,
                height,
                greyBackground);


        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x + 5, y);
        staticLayout.draw(pdfPage.getCanvas());
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
        textPaint.setTypeface(body);

        return staticLayout.getHeight();

    }

    /**
     * Fills a light gray band maxHeight tall from x to the right margin.
     */
    public void drawLightGrayRectangle(PdfDocument.Page pdfPage,
                                       int x, int y, int width, int maxHeight) {
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        TextPaint greyBackground = new TextPaint();
        greyBackground.setColor(api.getAppContext().getResources().getColor(R.color.light_grey));
        pdfPage.getCanvas().drawRect(0,
                0,
                constants.PAGE_WIDTH - constants.rightMargin - x ,
                rect.height(),
                greyBackground);
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
    }

    /**
     * Fills a blue band maxHeight tall from x to the right margin.
     */
    public void drawPdfBlueRectangle(PdfDocument.Page pdfPage,
                                     int x, int y, int width, int maxHeight) {
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        TextPaint greyBackground = new TextPaint();
        greyBackground.setColor(api.getAppContext().getResources().getColor(R.color.pdf_blue));
        pdfPage.getCanvas().drawRect(0,
                0,
                constants.PAGE_WIDTH - constants.rightMargin - x ,
                rect.height(),
                greyBackground);
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
    }

    /**
     * Draws a solid black rule maxHeight thick from x to the right margin.
     */
    public void drawThinLIne(PdfDocument.Page pdfPage,
                             int x, int y, int width, int maxHeight) {
        pdfPage.getCanvas().save();
        pdfPage.getCanvas().translate(x, y);
        Rect rect = new Rect(0, 0, width, maxHeight);
        TextPaint greyBackground = new TextPaint();
        greyBackground.setColor(api.getAppContext().getResources().getColor(R.color.solid_black));
        pdfPage.getCanvas().drawRect(0,
                0,
                constants.PAGE_WIDTH - constants.rightMargin - x ,
                maxHeight,
                greyBackground);
        pdfPage.getCanvas().restore();
        pdfPage.getCanvas().save();
    }

    /**
     * Breaks only when Y is strictly past 752 points (792 - 40): it finishes the current page,
     * starts the next one with the page number incremented, and puts Y at MARGIN_TOP, 40. At Y
     * exactly 752 no page is started, and content drawn after the check is not measured, so it can
     * run into the bottom margin.
     */
    public void checkAndCreateNewPageIfRequired(PageHelper pages,
                                               PdfDocument document){

        if (pages.getY() > (constants.PAGE_HEIGHT - constants.MARGIN_BOTTOM)) {
            //we need to create a new page and add info
            document.finishPage(pages.getCurrentPage());
            pages.setPageNumber(pages.getPageNumber()+1);
            pages.setCurrentPage( document.startPage(
                    new PdfDocument.PageInfo.Builder(constants.PAGE_WIDTH, constants.PAGE_HEIGHT, pages.getPageNumber()).create())
            );
            pages.setY(constants.MARGIN_TOP);

        }

    }


    /**
     * Converts a yyyy-MM-dd string to M/d/yyyy; input that fails to parse gives the app's no_date
     * string instead.
     */
    public String getShortDateFrom(String ipsDate){
        String shortDate2 = "";
        try {
            DateTime dt = isoDatePattern.parseDateTime(ipsDate);
            shortDate2 = shortDate.print(dt);
        }catch(Exception ea){
            shortDate2 =api.getAppContext().getString(R.string.no_date);
        }
        return shortDate2;
    }

    /**
     * Same test as checkAndCreateNewPageIfRequired, with no side effects; pair it with
     * createNewPage to break.
     */
    public boolean checkIfNewPageRequired(PageHelper pages){
        return (pages.getY() > (constants.PAGE_HEIGHT - constants.MARGIN_BOTTOM));
    }

    /**
     * Breaks unconditionally, with the same steps as checkAndCreateNewPageIfRequired.
     */
    public void createNewPage(PageHelper pages,
                                PdfDocument document){
            document.finishPage(pages.getCurrentPage());
            pages.setPageNumber(pages.getPageNumber()+1);
            pages.setCurrentPage( document.startPage(
                    new PdfDocument.PageInfo.Builder(constants.PAGE_WIDTH, constants.PAGE_HEIGHT, pages.getPageNumber()).create())
            );
            pages.setY(constants.MARGIN_TOP);

        }

    }
