/*
 * Checks the toolkit screens and the PdfOps operations behind them: scanning images into A4 pages,
 * writing text or code to PDF, importing text files, merge, split, compress, watermark, form
 * filling, and password protect and unlock. UI tests choose a library document with tool() and
 * read the saved result back with PDFBox. Some tests call PdfOps directly on files in the picker
 * folder to check its range, field and password errors.
 */
package com.belnevik.openleafpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** Scanner, editor, text import, and the toolkit's PDF operations. */
public class ToolsTest extends Driver {
    /**
     * The stored file of the newest library entry.
     */
    File last() { return stored(docs().get(docs().size() - 1)); }

    Uri image(String name, int width, int height) throws Exception {
        // A solid red PNG of the given size, written to the picker folder.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new java.io.FileOutputStream(source(name))) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return uri(name);
    }

    /** A one-page form with an editable field "name" and a read-only field "id". */
    Uri form(String name) throws Exception {
        // Both fields use a default appearance built on Helvetica under /Helv. "name" is editable
        // at y 700; "id" is read-only at y 600.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDAcroForm form = new PDAcroForm(document);
            document.getDocumentCatalog().setAcroForm(form);
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
            form.setDefaultResources(resources);
            form.setDefaultAppearance("/Helv 12 Tf 0 g");
            for (String field : new String[]{"name", "id"}) {
                PDTextField text = new PDTextField(form);
                text.setPartialName(field);
                text.setReadOnly(field.equals("id"));
                text.getWidgets().get(0).setRectangle(new PDRectangle(50, field.equals("id") ? 600 : 700, 200, 30));
                text.getWidgets().get(0).setPage(page);
                page.getAnnotations().add(text.getWidgets().get(0));
                form.getFields().add(text);
            }
            document.save(source(name));
        }
        return uri(name);
    }

    @Test public void scannerMakesOneA4PagePerImage() throws Exception {
        tap("Tools");
        tap("📷  Scan documents");
        // With no pages added, creating a PDF is refused.
        item("Create PDF from selected pages");
        assertEquals("Add at least one image", toast());
        tap("📷  Scan documents");
        item("Capture page with camera");
        // The camera is asked to write its image to the EXTRA_OUTPUT URI, so the test writes a PNG
        // there before answering.
        IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image("shot.png", 300, 400);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) { out.write(bytes(source("shot.png"))); }
        // The result carries no data because the image is already at the output URI.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("Document scanner • 1 pages", title());
        item("Add images from gallery");
        answer(Activity.RESULT_OK, image("a.png", 100, 50));
        assertEquals("Document scanner • 2 pages", title());
        item("Create PDF from selected pages");
        assertEquals("Saved: Scanned document.pdf", toast());
        try (PDDocument document = PDDocument.load(stored("Scanned document.pdf"))) {
            assertEquals(2, document.getNumberOfPages());
            // Page 2 comes from the 100×50 gallery image, yet it is still 595×842 points, the A4
            // size.
            assertEquals(595, document.getPage(1).getMediaBox().getWidth(), 0);
            assertEquals(842, document.getPage(1).getMediaBox().getHeight(), 0);
        }
        // Only the finished PDF is left in the documents folder.
        assertEquals(1, new File(app.getFilesDir(), "documents").list().length);
        tap("Tools");
        tap("📷  Scan documents");
        // The scanner starts empty again after a PDF has been made.
        assertEquals("Document scanner • 0 pages", title());
        item("Add images from gallery");
        answer(Activity.RESULT_OK, uri("a.png"));
        item("Clear pages");
        assertEquals("Document scanner • 0 pages", title());
    }

    @Test public void editorWritesTextAndCodePdfsAndIgnoresBlankText() throws Exception {
        tap("Tools");
        tap("📝  Text / notes / code → PDF");
        // Text that is only whitespace creates no document.
        enter("  \n ");
        assertTrue(docs().isEmpty());
        tap("Tools");
        tap("📝  Text / notes / code → PDF");
        enter("A short note");
        assertEquals(1, pages(stored("Text notes.pdf")));
        tap("Tools");
        tap("📝  Text / notes / code → PDF");
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 150; i++) code.append("int line").append(i).append(" = ").append(i).append(";\n");
        input().setText(code);
        // The neutral button saves the text as a code PDF named "Code notes.pdf".
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Saved: Code notes.pdf", toast());
        try (PDDocument document = PDDocument.load(stored("Code notes.pdf"))) {
            // 150 lines do not fit on one A4 page, so the output has more than one page.
            assertTrue(document.getNumberOfPages() > 1);
            assertEquals(842, document.getPage(0).getMediaBox().getHeight(), 0);
        }
    }

    @Test public void textFileOpensTheEditorUpToOneMegabyte() throws Exception {
        java.nio.file.Files.writeString(source("notes.txt").toPath(), "Line one\nLine two");
        tap("Tools");
        tap("📁  Import text file");
        answer(Activity.RESULT_OK, uri("notes.txt"));
        assertEquals("Line one\nLine two", input().getText().toString());
        // 1,000,001 bytes is just over the 1 MB limit.
        java.nio.file.Files.write(source("big.txt").toPath(), new byte[1_000_001]);
        tap("Tools");
        tap("📁  Import text file");
        answer(Activity.RESULT_OK, uri("big.txt"));
        assertEquals("Text file exceeds 1 MB", message());
    }

    @Test public void mergeJoinsTickedPdfsInDisplayedOrder() throws Exception {
        tap("Tools");
        tap("🧩  Merge PDFs");
        assertEquals("Import at least two PDFs", toast());
        tap("Home");
        importPdfs(pdf("One.pdf", 1, "First"), pdf("Two.pdf", 2, "Second"), pdf("Three.pdf", 1, "Third"));
        tap("Tools");
        tap("🧩  Merge PDFs");
        // Items follow the library's displayed order, and ticking only one is refused.
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Select at least two PDFs", toast());
        tap("Tools");
        tap("🧩  Merge PDFs");
        // The third and then the first are ticked, but the merge follows the displayed order:
        // One's page, then Three's, 2 pages in all, with no "Second".
        shadowOf(dialog()).clickOnItem(2);
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        File merged = stored("Merged document.pdf");
        assertEquals(2, pages(merged));
        String text = text(merged);
        assertTrue(text, text.indexOf("First") < text.indexOf("Third") && !text.contains("Second"));
    }

    @Test public void splitExtractsARangeOrOnePage() throws Exception {
        importPdfs(pdf("Report.PDF", 5));
        tool("✂️  Split / extract pages", "Report.PDF");
        // Pages 2 to 4 of 5 are extracted into a new file.
        enter("2-4");
        assertEquals("Saved: Report extracted.pdf", toast());
        assertEquals("Page 2\nPage 3\nPage 4\n", text(last()));
        tool("✂️  Split / extract pages", "Report.PDF");
        enter("5");
        assertEquals("Page 5\n", text(last()));
        tool("✂️  Split / extract pages", "Report.PDF");
        // A malformed range gets a toast, while a range past page 5 gets an error dialog.
        enter("2-x");
        assertEquals("Enter a valid range", toast());
        tool("✂️  Split / extract pages", "Report.PDF");
        enter("4-6");
        assertEquals("Invalid page range", message());
        // Only the two valid splits added files: 1 source plus 2 gives 3.
        assertEquals(3, docs().size());
    }

    @Test public void splitChecksTheRangeAgainstThePages() throws Exception {
        pdf("five.pdf", 5);
        // 0-2 starts below 1, 3-2 runs backwards and 1-6 goes past page 5, so each throws an
        // IOException; 1-5, the whole document, is accepted.
        for (int[] range : new int[][]{{0, 2}, {3, 2}, {1, 6}})
            assertThrows(IOException.class, () -> PdfOps.split(source("five.pdf"), source("out.pdf"), range[0], range[1]));
        PdfOps.split(source("five.pdf"), source("out.pdf"), 1, 5);
        assertEquals(5, pages(source("out.pdf")));
    }

    @Test public void compressRedrawsEveryPageAsAJpeg() throws Exception {
        importPdfs(pdf("Big.pdf", 2));
        tool("⚡  Compress PDF", "Big.pdf");
        press(AlertDialog.BUTTON_POSITIVE);
        try (PDDocument document = PDDocument.load(stored("Big compressed.pdf"))) {
            assertEquals(2, document.getNumberOfPages());
            for (PDPage page : document.getPages()) {
                // Each page's first XObject is a JPEG image, and the page keeps PDPage's default
                // width of 612 points.
                COSName name = page.getResources().getXObjectNames().iterator().next();
                assertEquals("jpg", ((PDImageXObject) page.getResources().getXObject(name)).getSuffix());
                assertEquals(612, page.getMediaBox().getWidth(), 0);
            }
        }
    }

    @Test public void watermarkMarksEveryPage() throws Exception {
        importPdfs(pdf("Plan.pdf", 2));
        tool("🏷️  Add watermark", "Plan.pdf");
        enter("DRAFT");
        // The watermark text follows each page's own text in the extracted order.
        assertEquals("Page 1\nDRAFT\nPage 2\nDRAFT\n", text(stored("Plan watermarked.pdf")));
    }

    @Test public void formFillingSetsAnEditableField() throws Exception {
        importPdfs(form("Form.pdf"), pdf("Plain.pdf", 1));
        tool("✍️  Form filling", "Plain.pdf");
        assertEquals("No editable standard text fields found", toast());
        tool("✍️  Form filling", "Form.pdf");
        // Only the editable field is listed; the read-only "id" is left out.
        assertEquals(Arrays.asList("name"), Arrays.asList(shadowOf(dialog()).getItems()));
        item("name");
        enter("Ada");
        try (PDDocument document = PDDocument.load(stored("Form filled.pdf"))) {
            assertEquals("Ada", document.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
        }
    }

    @Test public void fillRefusesMissingReadOnlyAndFormlessTargets() throws Exception {
        form("form.pdf");
        pdf("plain.pdf", 1);
        for (String field : new String[]{"missing", "id"})
            assertEquals("Field not editable", assertThrows(IOException.class, () -> PdfOps.fill(source("form.pdf"), source("out.pdf"), field, "x")).getMessage());
        assertEquals("No AcroForm", assertThrows(IOException.class, () -> PdfOps.fill(source("plain.pdf"), source("out.pdf"), "name", "x")).getMessage());
        assertFalse(source("out.pdf").exists());
    }

    @Test public void protectAndUnlockWithThePassword() throws Exception {
        importPdfs(pdf("Secret.pdf", 1));
        tool("🔒  Password protect PDF", "Secret.pdf");
        // An empty password is refused.
        enter("");
        assertEquals("Password required", toast());
        tool("🔒  Password protect PDF", "Secret.pdf");
        enter("s3cret");
        File locked = stored("Secret protected.pdf");
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(locked));
        // The protected copy opens with the password and uses a 256-bit key.
        try (PDDocument document = PDDocument.load(locked, "s3cret")) { assertEquals(256, document.getEncryption().getLength()); }
        tool("🔓  Open protected PDF", "Secret protected.pdf");
        enter("wrong");
        // A wrong password ends in a failure dialog.
        assertEquals("Operation failed", title());
        tool("🔓  Open protected PDF", "Secret protected.pdf");
        enter("s3cret");
        try (PDDocument document = PDDocument.load(stored("Secret protected unlocked.pdf"))) { assertFalse(document.isEncrypted()); }
    }

    @Test public void unlockNeedsTheOwnerPassword() throws Exception {
        pdf("plain.pdf", 1);
        try (PDDocument document = PDDocument.load(source("plain.pdf"))) {
            AccessPermission permission = new AccessPermission();
            permission.setCanPrint(false);
            // The owner and user passwords differ, so each can be tried on its own.
            document.protect(new StandardProtectionPolicy("owner", "user", permission));
            document.save(source("two.pdf"));
        }
        // The user password opens the file but cannot remove the encryption; only the owner
        // password unlocks it.
        assertThrows(IOException.class, () -> PdfOps.unlock(source("two.pdf"), source("out.pdf"), "user"));
        PdfOps.unlock(source("two.pdf"), source("out.pdf"), "owner");
        try (PDDocument document = PDDocument.load(source("out.pdf"))) { assertFalse(document.isEncrypted()); }
    }
}
