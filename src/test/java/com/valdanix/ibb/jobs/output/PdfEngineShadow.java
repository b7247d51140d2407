package com.valdanix.ibb.jobs.output;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the PDF engine, which android-all leaves to native code that Robolectric does not run: the app's
 * pages are drawn on bitmap canvases, counted when finished, and written as a minimal PDF of that many empty pages.
 */
@Implements(PdfDocument.class)
public class PdfEngineShadow {
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /** Each page is drawn on a canvas over a bitmap of the page's size; the list keeps those canvases alive. */
    private static final List<Canvas> canvases = new ArrayList<>();

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        canvases.add(canvas);
        return canvas.getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n");
        }
        String pdf = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [" + kids
                + "] /Count " + pages + ">> endobj\n" + objects + "trailer <</Root 1 0 R>>\n%%EOF\n";
        out.write(pdf.getBytes(StandardCharsets.US_ASCII));
    }
}
