package com.valdanix.ibb.jobs.output;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test stand-in for the PDF engine, which android-all leaves to native code that Robolectric does not run: the app's
 * pages are drawn on bitmap canvases; when a page is finished the texts the app drew on it are kept (drawnTexts), and
 * the document is written as a minimal PDF of that many empty pages.
 */
@Implements(PdfDocument.class)
public class PdfEngineShadow {
    /** The texts the app drew on the pages of the last document it made, in drawing order. */
    static final List<String> drawnTexts = new ArrayList<>();

    @RealObject
    private PdfDocument document;
    /**
     * Finished pages of this document; it sets the number of pages written out.
     */
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        // drawnTexts is static, so clearing it at document creation keeps only the latest
        // document's texts, in drawing order.
        drawnTexts.clear();
        return 1;
    }

    /** Each page is drawn on a canvas over a bitmap of the page's size; the list keeps those canvases alive. */
    private static final List<Canvas> canvases = new ArrayList<>();

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        canvases.add(canvas);
        // The canvas's native wrapper serves as the page handle.
        return canvas.getNativeCanvasWrapper();
    }

    /**
     * The page's canvas draws over a bitmap of the page's size (PdfCanvas refuses setBitmap, so its shadow is given
     * it): the app's text layouts draw only the lines within the canvas's bounds.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws ReflectiveOperationException {
        // A direct call runs the real startPage, which reaches nativeStartPage above, without
        // recursing into this method.
        PdfDocument.Page page = reflector(Engine.class, document).startPage(pageInfo);
        // Calls a private method of the legacy canvas shadow by reflection; under another canvas
        // shadow the extracted object has a different type and invoke throws.
        Method setBitmap = ShadowLegacyCanvas.class.getDeclaredMethod("setBitmap", Bitmap.class);
        setBitmap.setAccessible(true);
        setBitmap.invoke(Shadow.extract(page.getCanvas()),
                Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        // Texts are read before the real finishPage runs, which ends the page's canvas.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) drawnTexts.add(canvas.getDrawnTextEvent(i).text);
        reflector(Engine.class, document).finishPage(page);
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        // Catalog is object 1 and the page tree is object 2, so pages start at 3. With two pages,
        // Kids reads "3 0 R 4 0 R " and objects 3 and 4 follow.
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            // Every page gets the same 612x792 box, whatever size the app asked for.
            objects.append(3 + i).append(" 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 612 792]>> endobj\n");
        }
        String pdf = "%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [" + kids
                + "] /Count " + pages + ">> endobj\n" + objects + "trailer <</Root 1 0 R>>\n%%EOF\n";
        out.write(pdf.getBytes(StandardCharsets.US_ASCII));
    }

    @ForType(PdfDocument.class)
    interface Engine {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo);

        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
