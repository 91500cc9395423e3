/*
 * Stand-in for a page of the device's PdfRenderer under Robolectric (see the README). Its size in
 * points comes from the file, and render() draws the page with Apache PDFBox on white, scaled to
 * the bitmap in one pass, and copies the pixels into it.
 */
package com.belnevik.openleafpdf.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;
    private float width;
    private float height;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = turned ? box.getHeight() : box.getWidth();
        height = turned ? box.getWidth() : box.getHeight();
    }

    @Implementation
    protected int getWidth() { return Math.round(width); }

    @Implementation
    protected int getHeight() { return Math.round(height); }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
        // PDFBox clears the page to the background colour, then draws it scaled to the bitmap.
        int w = destination.getWidth(), h = destination.getHeight();
        BufferedImage picture = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setBackground(Color.WHITE);
        try { renderer.pages.renderPageToGraphics(index, graphics, w / width, h / height); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        finally { graphics.dispose(); }
        destination.setPixels(picture.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {}
}
