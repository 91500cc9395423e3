/*
 * Static PDF utilities built on two toolkits. PDFBox classes load, edit and save existing files:
 * merging, page extraction, watermarking, note annotations, form fields and password protection.
 * Android's PdfRenderer and PdfDocument rasterize pages and build new PDFs from pictures or plain
 * text. Every operation reads its input and writes a separate output file, and no state is kept
 * between calls. compress joins the two sides by drawing each page through render and re-embedding
 * it as a JPEG, and images depends on image to shrink large pictures before they are drawn.
 */
package com.belnevik.openleafpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class PdfOps {
    /**
     * Pages follow the order of the inputs list. setupTempFileOnly buffers merge data in temporary
     * files instead of main memory, so large inputs need not fit on the heap.
     */
    static void merge(List<File> inputs, File output) throws IOException {
        PDFMergerUtility merger = new PDFMergerUtility();
        for (File input : inputs) merger.addSource(input);
        merger.setDestinationFileName(output.getAbsolutePath());
        merger.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
    }

    static void split(File input, File output, int first, int last) throws IOException {
        try (PDDocument source = PDDocument.load(input); PDDocument result = new PDDocument()) {
            // first and last are 1-based and inclusive, and they are checked against the loaded
            // page count. For example, first=2 and last=4 on a 10-page file imports the pages at
            // indices 1, 2 and 3.
            if (first < 1 || last < first || last > source.getNumberOfPages()) throw new IOException("Invalid page range");
            for (int index = first - 1; index < last; index++) result.importPage(source.getPage(index));
            result.save(output);
        }
    }

    static void watermark(File input, File output, String text) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            for (PDPage page : document.getPages()) {
                PDRectangle box = page.getCropBox();
                // Appending keeps the existing page content. The final true resets the graphics
                // state left by that content, so its transforms cannot move or scale the
                // watermark.
                try (PDPageContentStream stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                    stream.beginText();
                    stream.setFont(PDType1Font.HELVETICA_BOLD, 18);
                    stream.setNonStrokingColor(100, 100, 100);
                    // The offset is taken from the crop box's lower-left corner rather than from
                    // 0,0. This keeps the text 24 points inside the visible area even when the box
                    // does not start at the origin.
                    stream.newLineAtOffset(box.getLowerLeftX() + 24, box.getLowerLeftY() + 24);
                    stream.showText(text);
                    stream.endText();
                }
            }
            document.save(output);
        }
    }

    static void note(File input, File output, int pageIndex, String text) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            // pageIndex is 0-based, unlike the page numbers used by split.
            PDPage page = document.getPage(pageIndex);
            PDAnnotationText note = new PDAnnotationText();
            PDRectangle box = page.getCropBox();
            // PDRectangle takes x, y, width and height here. The 25x25 icon has its lower edge 50
            // points below the top of the crop box, so its top edge sits 25 points below it.
            note.setRectangle(new PDRectangle(box.getLowerLeftX() + 24, box.getUpperRightY() - 50, 25, 25));
            note.setContents(text);
            note.setName("Comment");
            page.getAnnotations().add(note);
            document.save(output);
        }
    }

    static List<String> fields(File input) throws IOException {
        List<String> names = new ArrayList<>();
        try (PDDocument document = PDDocument.load(input)) {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            // Only editable text fields are listed. Their fully qualified names are the form that
            // fill passes to getField.
            if (form != null)
                for (PDField field : form.getFieldTree())
                    if (field instanceof PDTextField && !field.isReadOnly()) names.add(field.getFullyQualifiedName());
        }
        return names;
    }

    static void fill(File input, File output, String field, String value) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            if (form == null) throw new IOException("No AcroForm");
            PDField item = form.getField(field);
            // An unknown name makes getField return null. Null fails the instanceof test, so a
            // missing field is reported the same way as a read-only one.
            if (!(item instanceof PDTextField) || item.isReadOnly()) throw new IOException("Field not editable");
            item.setValue(value);
            document.save(output);
        }
    }

    static void lock(File input, File output, String password) throws IOException {
        try (PDDocument document = PDDocument.load(input)) {
            // The user and owner passwords are the same, and a default AccessPermission grants
            // every permission. Anyone who knows the password therefore opens the file with owner
            // rights.
            StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
            policy.setEncryptionKeyLength(256);
            document.protect(policy);
            document.save(output);
        }
    }

    static void unlock(File input, File output, String password) throws IOException {
        try (PDDocument document = PDDocument.load(input, password)) {
            // Opening with only a user password gives restricted permissions, so protection is
            // removed only when the password is the owner password. Files made by lock always pass
            // this check because both passwords are equal.
            if (!document.getCurrentAccessPermission().isOwnerPermission()) throw new IOException("Owner permission required to remove protection");
            document.setAllSecurityToBeRemoved(true);
            document.save(output);
        }
    }

    // Renders a page so that its longer side is targetWidth pixels.
    static Bitmap render(PdfRenderer renderer, int index, int targetWidth) {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            // Example: a 612x792-point page with targetWidth 1100 gives a scale of about 1.389 and
            // an 850x1100 bitmap. Math.max(1, ...) keeps each dimension at least one pixel.
            float scale = targetWidth / (float) Math.max(page.getWidth(), page.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)), Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // Areas the page does not paint would otherwise stay transparent. compress writes
            // these bitmaps as JPEG, which has no alpha channel.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
    }

    // Rebuilds the document from JPEG snapshots of each page.
    static void compress(File input, File output) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PDDocument document = new PDDocument()) {
            for (int index = 0; index < renderer.getPageCount(); index++) {
                int width;
                int height;
                // PdfRenderer allows only one open page at a time. The page is therefore closed
                // after reading its size in points and before render opens it again.
                try (PdfRenderer.Page page = renderer.openPage(index)) { width = page.getWidth(); height = page.getHeight(); }
                Bitmap bitmap = render(renderer, index, 1100);
                // The new page keeps the original size in points, and the roughly 1100-pixel image
                // is stretched to fill it. Text in the output becomes part of an image.
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try {
                    PDImageXObject image = JPEGFactory.createFromImage(document, bitmap, 0.55f);
                    // The bitmap is recycled in finally, after the JPEG has been encoded, so it is
                    // freed even if encoding or drawing fails.
                    try (PDPageContentStream stream = new PDPageContentStream(document, page)) { stream.drawImage(image, 0, 0, width, height); }
                } finally { bitmap.recycle(); }
            }
            document.save(output);
        }
    }

    static Bitmap image(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only decode uses up the stream, so a second stream is opened for the real
        // decode.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, options); }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 2200) sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) throw new IOException("Invalid image");
            return bitmap;
        }
    }

    static void images(Context context, List<Uri> uris, File output) throws IOException {
        PdfDocument document = new PdfDocument();
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            int number = 0;
            for (Uri uri : uris) {
                Bitmap bitmap = image(context, uri);
                try {
                    // 595x842 points is A4, and page numbers start at 1.
                    PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++number).create());
                    // 555 and 802 leave a 20-point margin on each side. For a 1000x2000 bitmap,
                    // scale = min(0.555, 0.401) = 0.401, which gives 401x802 centred at x=97,
                    // y=20.
                    float scale = Math.min(555f / bitmap.getWidth(), 802f / bitmap.getHeight());
                    float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
                    page.getCanvas().drawBitmap(bitmap, null, new RectF((595 - w) / 2, (842 - h) / 2, (595 + w) / 2, (842 + h) / 2), paint);
                    document.finishPage(page);
                } finally { bitmap.recycle(); }
            }
            try (OutputStream stream = new FileOutputStream(output)) { document.writeTo(stream); }
        } finally { document.close(); }
    }

    static void text(String value, File output, Typeface typeface) throws IOException {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        // A wrap width of 515 equals 595 minus the two 40-point side margins used when drawing.
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), paint, 515).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(true).build();
        PdfDocument document = new PdfDocument();
        try {
            int line = 0, number = 0;
            while (line < layout.getLineCount()) {
                // Take as many lines as fit in 762 points, at least one per page.
                int start = line, topY = layout.getLineTop(line);
                while (line < layout.getLineCount() && layout.getLineBottom(line) - topY <= 762) line++;
                // A single line taller than 762 points would leave line unchanged here, and the
                // outer loop would then never end.
                if (line == start) line++;
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++number).create());
                Canvas canvas = page.getCanvas();
                canvas.save();
                // The clip hides the partly visible lines belonging to the next page. Its height
                // is capped at 762 so that an oversized line cannot spill past the bottom margin.
                canvas.clipRect(40, 40, 555, 40 + Math.min(762, layout.getLineBottom(line - 1) - topY));
                // The translation moves the slice's first line to y=40. layout.draw then paints
                // the whole text, and only the clipped slice shows.
                canvas.translate(40, 40 - topY);
                layout.draw(canvas);
                canvas.restore();
                document.finishPage(page);
            }
            // The file is written only after every page has been finished, and close runs in
            // finally even if writing fails.
            try (OutputStream stream = new FileOutputStream(output)) { document.writeTo(stream); }
        } finally { document.close(); }
    }

}
