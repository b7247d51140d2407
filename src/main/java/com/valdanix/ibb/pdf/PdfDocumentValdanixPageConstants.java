/*
 * Fixes the US Letter page size of 612 by 792 points, plus the margins and spacing the PDF
 * renderers use.
 */
package com.valdanix.ibb.pdf;

public class PdfDocumentValdanixPageConstants {
    public  static final int PAGE_WIDTH = 612;
    public  static final int PAGE_HEIGHT = 792;

    public static  final int MARGIN_TOP = 40;
    public static final int MARGIN_BOTTOM = 40;

    public static final int ROW_FONT_SIZE = 8;
    public static final int ROW_SPACING = 6;
    public static final int HEADER_ROW_FONT_SIZE = 10;



    /**
     * These are mutable statics, so a change is seen by every renderer; other classes read them
     * through an instance reference.
     */
    public static int leftMargin = 10;
    public static int rightMargin = 10;
    public static int pageTop = 30;
    public static int thinLineWidth = 1;
    public static int SECTION_SEPARATOR = 15;
}
