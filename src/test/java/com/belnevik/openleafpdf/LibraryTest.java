/*
 * Checks the library flows of MainActivity end to end: the empty home screen, importing picked
 * files, browsing by tab, kind and search, opening files sent by other apps, the per-document
 * menu, back navigation, and the library restored after the activity is rebuilt. Each test starts
 * from Driver's fresh activity and folder and acts through taps, dialogs and answered results. The
 * only exceptions are direct preference edits and file deletes that set up the restart cases.
 */
package com.belnevik.openleafpdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Home, import, browse, open with, the document menu, back and the stored library. */
public class LibraryTest extends Driver {
    /**
     * The six texts after the heading are value/label pairs: documents, total pages and finished.
     */
    List<String> stats() { List<String> texts = texts(); int i = texts.indexOf("YOUR READING STATS"); return texts.subList(i + 1, i + 7); }

    @Test public void launchShowsTheEmptyHome() {
        for (String text : new String[]{"OPENLEAF  /  PDF", "Ready to Read", "⚙ Settings", "＋  Import PDFs", "CONTINUE READING", "All", "Books", "Notes", "No PDFs found.", "Home", "Library", "Tools"})
            assertTrue(text, shows(text));
        assertEquals(Arrays.asList("0", "Documents", "0", "Total Pages", "0", "Finished"), stats());
    }

    @Test public void importStoresCopiesNamedAndCounted() throws Exception {
        // The three files have 3, 2 and 2 pages, which gives the 7 total pages checked below.
        importPdfs(pdf("Alpha.pdf", 3), pdf("beta", 2), pdf("Gamma.PDF", 2));
        // ".pdf" is added once, in any case.
        assertTrue(shows("Alpha.pdf") && shows("beta.pdf") && shows("Gamma.PDF"));
        // The stored copy is byte-for-byte the picked file.
        assertArrayEquals(bytes(source("Alpha.pdf")), bytes(stored("Alpha.pdf")));
        // After import the library screen is shown, so Home is tapped before reading the stats.
        tap("Home");
        assertEquals(Arrays.asList("3", "Documents", "7", "Total Pages", "0", "Finished"), stats());
    }

    @Test public void importRefusesAFileWithoutPdfHeader() throws Exception {
        // A file with the right name but no PDF header.
        java.nio.file.Files.write(source("fake.pdf").toPath(), "not a pdf".getBytes(StandardCharsets.UTF_8));
        importPdfs(uri("fake.pdf"));
        assertEquals("Operation failed", title());
        // A refused import leaves neither a library entry nor a file in the documents folder.
        assertTrue(docs().isEmpty());
        assertEquals(0, new File(app.getFilesDir(), "documents").list().length);
    }

    @Test public void browseByTabKindAndName() throws Exception {
        importPdfs(pdf("Novel.pdf", 1), pdf("Memo.pdf", 1));
        assertTrue(shows("Your Library") && shows("All Documents"));
        // New documents are Notes by default, so moving one to Books separates the two tabs.
        menu("Novel.pdf");
        item("Move to Books");
        tap("Books");
        assertTrue(shows("Novel.pdf") && !shows("Memo.pdf"));
        tap("Notes");
        assertTrue(!shows("Novel.pdf") && shows("Memo.pdf"));
        tap("All");
        // The search box is the TextView whose text is empty. Setting its text filters at once and
        // ignores case, so "NOV" matches "Novel.pdf".
        EditText search = (EditText) view("");
        search.setText("NOV");
        assertTrue(shows("Novel.pdf") && !shows("Memo.pdf"));
        search.setText("zzz");
        assertTrue(shows("No PDFs found."));
        tap("Tools");
        assertTrue(shows("PDF Toolkit"));
        tap("Home");
        assertTrue(shows("Ready to Read") && shows("Recent Documents"));
    }

    @Test public void viewAndSendIntentsImportAndOpen() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(pdf("Shared.pdf", 2), "application/pdf");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf("Sent.pdf", 1));
        // The manifest resolves both VIEW and SEND for application/pdf to MainActivity.
        for (Intent intent : new Intent[]{view, send})
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Launching with the VIEW intent imports the file and opens it in the reader; page 1 of 2
        // shows 50%.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        app = controller.get();
        settle();
        assertEquals("Page 1 / 2  •  50%", label());
        // newIntent delivers SEND to the running activity, which opens the one-page file at 100%.
        controller.newIntent(send);
        settle();
        assertEquals("Page 1 / 1  •  100%", label());
        assertTrue(shows("Sent.pdf"));
    }

    @Test public void documentMenuRenamesMovesSharesExportsAndDeletes() throws Exception {
        importPdfs(pdf("Old.pdf", 1));
        menu("Old.pdf");
        item("Rename");
        // A name of only spaces is ignored, so the old name stays.
        enter("   ");
        assertTrue(shows("Old.pdf"));
        menu("Old.pdf");
        item("Rename");
        // Surrounding spaces are trimmed before the rename.
        enter(" New.pdf ");
        assertTrue(shows("New.pdf"));
        menu("New.pdf");
        item("Move to Books");
        assertEquals("Books", doc("New.pdf").kind);
        File file = stored("New.pdf");
        menu("New.pdf");
        item("Share PDF");
        // The share goes through a chooser. The real share intent is the chooser's EXTRA_INTENT,
        // and its stream URI comes from the app's FileProvider and reads back as the stored bytes.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belnevik.openleafpdf.files", shared.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) { assertArrayEquals(bytes(file), in.readAllBytes()); }
        menu("New.pdf");
        item("Export copy");
        // The export asks for a CREATE_DOCUMENT target, and the answered picker URI receives an
        // exact copy.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(Activity.RESULT_OK, uri("copy.pdf")).intent.getAction());
        assertArrayEquals(bytes(file), bytes(source("copy.pdf")));
        menu("New.pdf");
        item("Delete from library");
        // Confirming deletes both the stored file and the library entry.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertTrue(docs().isEmpty() && shows("No PDFs found."));
    }

    @Test public void backReturnsHomeThenCloses() throws Exception {
        importPdfs(pdf("A.pdf", 1));
        tap("A.pdf");
        // Back from the reader goes to home and does not finish the activity; the same holds for
        // Tools and Settings below.
        app.onBackPressed();
        assertTrue(shows("Ready to Read") && !app.isFinishing());
        for (String screen : new String[]{"Tools", "⚙ Settings"}) {
            tap(screen);
            app.onBackPressed();
            assertTrue(shows("Ready to Read") && !app.isFinishing());
        }
        // Back pressed on home itself finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test public void libraryPersistsAcrossRestarts() throws Exception {
        importPdfs(pdf("Kept.pdf", 3), pdf("Gone.pdf", 1));
        menu("Kept.pdf");
        item("Move to Books");
        menu("Kept.pdf");
        item("Rename");
        enter("Kept again.pdf");
        tap("Kept again.pdf");
        tap("Next ›");
        // A stored file deleted behind the app's back makes its entry drop out when the library is
        // loaded again.
        assertTrue(stored("Gone.pdf").delete());
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, docs().size());
        assertEquals("Books", doc("Kept again.pdf").kind);
        // The document was left on page 2 of 3, and 2/3 rounds to 67%.
        assertTrue(shows("67% complete  •  Page 2 of 3") && shows("Books  •  67% read"));
        tap("Resume reading →");
        assertEquals("Page 2 / 3  •  67%", label());
    }

    @Test public void storedIndexFillsAMissingKindAndStopsAtABrokenEntry() throws Exception {
        importPdfs(pdf("Here.pdf", 1));
        String id = doc("Here.pdf").id;
        // Three entries: a valid one with no kind, one with no name, and a valid one after it.
        // Loading stops at the broken second entry and shows a toast, so only the first entry
        // survives, with the default kind Notes.
        app.getSharedPreferences("openleaf", Context.MODE_PRIVATE).edit()
                .putString("library", "[{\"id\":\"" + id + "\",\"name\":\"Here.pdf\"},{\"id\":\"" + id + "\"},{\"id\":\"" + id + "\",\"name\":\"After.pdf\"}]").commit();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Library index could not be read", toast());
        assertEquals(1, docs().size());
        assertEquals("Notes", doc("Here.pdf").kind);
    }
}
