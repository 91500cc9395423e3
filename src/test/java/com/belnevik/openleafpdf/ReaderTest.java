/*
 * Checks the in-app reader: turning pages, jumping by the page label, zoom, its ⋯ menu,
 * password-protected files, and OCR from the toolkit. OCR finishes off the main thread, so those
 * steps poll with awaitDialog or await instead of relying on settle() alone.
 */
package com.belnevik.openleafpdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The reader, its menu and OCR. */
public class ReaderTest extends Driver {
    /**
     * Height of the rendered page bitmap, which follows the zoom level.
     */
    int pageHeight() { return ((Bitmap) ReflectionHelpers.getField(app, "pageBitmap")).getHeight(); }

    @Test public void readerTurnsJumpsZoomsAndKeepsThePosition() throws Exception {
        importPdfs(pdf("Book.pdf", 3));
        tap("Book.pdf");
        // The percentage is the current page over the page count: 1/3 shows 33%.
        assertEquals("Page 1 / 3  •  33%", label());
        tap("Next ›");
        assertEquals("Page 2 / 3  •  67%", label());
        tap("‹ Previous");
        assertEquals("Page 1 / 3  •  33%", label());
        // Tapping the label opens a page-number dialog.
        tap(label());
        enter("3");
        assertEquals("Page 3 / 3  •  100%", label());
        tap(label());
        // 4 is past the last page, while "three" is not a number, and each case gets its own
        // toast.
        enter("4");
        assertEquals("Invalid page number", toast());
        tap(label());
        enter("three");
        assertEquals("Enter a valid page number", toast());
        // The page is 1500 px at the default zoom, and each zoom step changes it by 350: one step
        // up gives 1850, and two steps down from there give 1150.
        assertEquals(1500, pageHeight());
        tap("Zoom +");
        assertEquals(1850, pageHeight());
        tap("Zoom −");
        tap("Zoom −");
        assertEquals(1150, pageHeight());
        tap("‹ Library");
        assertTrue(shows("Notes  •  100% read"));
        tap("Home");
        assertTrue(shows("100% complete  •  Page 3 of 3"));
        tap("Resume reading →");
        assertEquals("Page 3 / 3  •  100%", label());
    }

    @Test public void passwordProtectedFileCannotOpen() throws Exception {
        pdf("plain.pdf", 1);
        // PdfOps.lock encrypts the copy with the password "pw". Import accepts it, but opening it
        // fails with a dialog and the entry stays in the library.
        PdfOps.lock(source("plain.pdf"), source("Locked.pdf"), "pw");
        importPdfs(uri("Locked.pdf"));
        tap("Locked.pdf");
        assertEquals("Cannot open PDF", title());
        assertTrue(shows("Locked.pdf"));
    }

    @Test public void readerMenuSharesExportsCommentsReadsAndFills() throws Exception {
        importPdfs(pdf("Paper.pdf", 2, "Hello reader"));
        tap("Paper.pdf");
        // Moves to page 2, the page the comment is later attached to.
        tap("Next ›");
        tap("⋯");
        item("Share PDF");
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        tap("⋯");
        item("Export copy");
        answer(Activity.RESULT_OK, uri("out.pdf"));
        assertArrayEquals(bytes(stored("Paper.pdf")), bytes(source("out.pdf")));
        tap("⋯");
        item("Extract page text (OCR)");
        // OCR runs on the page now shown.
        awaitDialog("Recognized text");
        assertTrue(message().contains("Hello reader"));
        tap("⋯");
        item("Fill form field");
        assertEquals("No editable standard text fields found", toast());
        tap("⋯");
        item("Add page comment");
        enter("Check this");
        // The annotated copy is saved as a new library entry named after its source. The comment
        // sits on page 2, the current page, and page 1 has no annotations.
        assertEquals("Saved: Paper annotated.pdf", toast());
        try (PDDocument document = PDDocument.load(stored("Paper annotated.pdf"))) {
            assertTrue(document.getPage(0).getAnnotations().isEmpty());
            List<PDAnnotation> notes = document.getPage(1).getAnnotations();
            assertEquals("Check this", notes.get(0).getContents());
        }
    }

    @Test public void ocrShowsTextCopiesItAndMakesAPdf() throws Exception {
        importPdfs(pdf("Scan.pdf", 1, "Hello OCR world"), pdf("Blank.pdf", 1, ""));
        tool("🔍  OCR text extraction", "Scan.pdf");
        tap("OCR");
        awaitDialog("Recognized text");
        String text = message();
        assertTrue(text, text.contains("Hello OCR world"));
        // The neutral button copies the recognized text to the clipboard.
        press(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap("OCR");
        awaitDialog("Recognized text");
        // The positive button opens the text editor with the recognized text already filled in.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text, input().getText().toString());
        tap("‹ Library");
        tool("🔍  OCR text extraction", "Blank.pdf");
        tap("OCR");
        // A page with no text ends in a toast rather than a dialog, so the test polls for the
        // toast.
        await(() -> "No Latin-script text detected".equals(toast()));
        assertEquals("No Latin-script text detected", toast());
    }
}
