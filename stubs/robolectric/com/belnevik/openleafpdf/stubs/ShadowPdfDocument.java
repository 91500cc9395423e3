/*
 * Stand-in for the device's PdfDocument under Robolectric, which has no working one (see the
 * README). Its native calls are replaced: each page gets a Canvas that Robolectric's graphics know,
 * and writeTo writes, through pdfbox-android, one page of each finished page's size. Robolectric's
 * default graphics do not rasterize Canvas drawing, so these pages are blank.
 */
package com.belnevik.openleafpdf.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument real;

    @Implementation
    protected long nativeCreateDocument() { return 1; }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {}

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (PdfDocument.PageInfo info : real.getPages())
                pdf.addPage(new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight())));
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {}
}
