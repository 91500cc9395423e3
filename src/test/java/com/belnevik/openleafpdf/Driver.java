/*
 * Base class for the Robolectric tests of MainActivity. Before each test it gives the test a fresh
 * temporary folder, which the Picker content provider serves under the test.files authority, so a
 * URI from uri() reads and writes files there the way another app's document picker would. Helpers
 * then find views by their shown text, click them, answer dialogs and started activities, and call
 * settle() after each action so that queued main-thread and io work finishes before the next
 * assertion. The library list and the io executor are read from the activity's private fields by
 * reflection.
 */
package com.belnevik.openleafpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Drives MainActivity as a user does: taps, dialogs, and the answers of other apps. */
@RunWith(RobolectricTestRunner.class)
public abstract class Driver {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; launch() points shared
     * at it.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Static because Robolectric, not the test, creates Picker, and Picker reaches the folder only
     * through this field; launch() sets it again for each test.
     */
    static File shared;
    /**
     * Tests that rebuild the activity, for restarts or new intents, reassign this field so that
     * the later helpers act on the new instance.
     */
    MainActivity app;

    /** The document picker's side: files in a folder, named by the last path segment. */
    public static class Picker extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is the one named by the URI's last segment inside the shared folder, opened
            // in the caller's mode, so both imports (reads) and exports (writes) land in the temp
            // folder.
            return ParcelFileDescriptor.open(new File(shared, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query gets a one-row cursor holding only the display name, which is the
            // decoded last path segment; this becomes the name the app sees for the picked file.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * The flows driven here do not need the type, insert, delete or update calls, so these
         * return empty answers.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The folder and the provider must exist before the activity is built, because setup() runs
     * create, start and resume straight away.
     */
    @Before public void launch() {
        shared = temp.getRoot();
        Robolectric.setupContentProvider(Picker.class, "test.files");
        // FileProvider keeps each authority's roots for the whole process; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() takes the activity through create, start and resume and makes its window
        // visible.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Uri.encode escapes spaces, so a name such as "Kept again.pdf" stays a single path segment
     * that getLastPathSegment decodes back.
     */
    Uri uri(String name) { return Uri.parse("content://test.files/" + Uri.encode(name)); }
    File source(String name) { return new File(shared, name); }

    /** A PDF whose pages each show the given lines, or "Page N" when none are given. */
    Uri pdf(String name, int pages, String... lines) throws Exception {
        // Text is 36 pt Helvetica with 44 pt leading, starting at (60, 680). An empty string is
        // still passed to showText, so pdf(name, 1, "") makes a page with no visible text.
        try (PDDocument document = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText(); stream.setFont(PDType1Font.HELVETICA, 36); stream.setLeading(44); stream.newLineAtOffset(60, 680);
                    // With no lines, page i shows "Page i": three pages give "Page 1", "Page 2"
                    // and "Page 3", which the split and watermark tests later read back.
                    for (String line : lines.length > 0 ? lines : new String[]{"Page " + i}) { stream.showText(line); stream.newLine(); }
                    stream.endText();
                }
            }
            document.save(source(name));
        }
        return uri(name);
    }

    /** Runs queued taps, animations and io jobs until the app is quiet. */
    void settle() {
        try {
            // Four rounds are used because one round can queue the next: a tap starts an io job,
            // and the job posts back to the main looper. Each round advances the main clock 400
            // ms, then waits on an empty task submitted after any queued jobs.
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                ExecutorService io = ReflectionHelpers.getField(app, "io");
                io.submit(() -> {}).get();
            }
        } catch (Exception e) { throw new AssertionError(e); }
        // A final drain runs whatever the last io job posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work off the io thread (OCR) to post back. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 100 ms apart (about 30 s), and drains the main looper each time.
        // On timeout it just returns, so callers check the expected state afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** The texts on screen, top to bottom. */
    List<String> texts() { List<String> all = new ArrayList<>(); collect(app.getWindow().getDecorView(), all, new ArrayList<>()); return all; }
    /**
     * texts and views are filled in the same order, so an index into one list names the matching
     * view in the other. indexOf takes the first match, so when a text appears twice the earlier
     * view in tree order wins.
     */
    View view(String text) {
        List<View> views = new ArrayList<>();
        List<String> all = new ArrayList<>();
        collect(app.getWindow().getDecorView(), all, views);
        int index = all.indexOf(text);
        assertTrue("no view shows " + text + " in " + all, index >= 0);
        return views.get(index);
    }
    boolean shows(String text) { return texts().contains(text); }
    /**
     * Walks the tree depth-first, parent before children. It records every TextView, including
     * subclasses such as EditText, with its current text but not its hint.
     */
    static void collect(View view, List<String> texts, List<View> views) {
        if (view instanceof TextView) { texts.add(((TextView) view).getText().toString()); views.add(view); }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, views);
    }
    void tap(String text) {
        // Climbs from the matched view to the nearest ancestor with a click listener, so tapping a
        // label inside a clickable row clicks the row.
        View view = view(text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }
    /**
     * Returns the first text in tree order that starts with "Page ", for example "Page 2 / 3  •
     * 67%".
     */
    String label() { for (String text : texts()) if (text.startsWith("Page ")) return text; throw new AssertionError("no page label"); }
    /** Taps the "⋯" at the end of a document's row. */
    void menu(String name) {
        // Expects the name's TextView to sit two levels below its row, with the row's last child
        // being the ⋯ button.
        ViewGroup row = (ViewGroup) view(name).getParent().getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        settle();
    }
    String toast() { return ShadowToast.getTextOfLatestToast(); }
    String title() { return shadowOf(dialog()).getTitle().toString(); }
    String message() { return shadowOf(dialog()).getMessage().toString(); }
    /** Waits for a dialog other than the one shown now to appear with the title. */
    void awaitDialog(String title) throws InterruptedException {
        // The current dialog is recorded first, so an earlier dialog with the same title, such as
        // a previous "Recognized text", does not count.
        AlertDialog before = dialog();
        await(() -> dialog() != before && title.equals(title()));
        assertEquals(title, title());
    }

    AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    void item(String label) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        // Matches by prefix and clicks the first item that starts with the label; if none matches,
        // the test fails with the full item list.
        for (int i = 0; i < items.size(); i++) if (items.get(i).toString().startsWith(label)) { shadowOf(dialog()).clickOnItem(i); settle(); return; }
        fail("no item " + label + " in " + items);
    }
    void press(int button) { dialog().getButton(button).performClick(); settle(); }
    /**
     * The dialog's custom view is itself expected to be the EditText.
     */
    EditText input() { return (EditText) shadowOf(dialog()).getView(); }
    void enter(String value) { input().setText(value); press(AlertDialog.BUTTON_POSITIVE); }
    /** Chooses a document in the "Choose PDF" dialog that a tool opens. */
    void tool(String title, String document) { tap("Tools"); tap(title); item(document); }

    /** Answers the activity that the app started last for a result. */
    IntentForResult answer(int result, Uri... uris) {
        // Takes the next started-for-result intent. One Uri becomes the data; two or more become
        // ClipData in the given order; none leaves an empty Intent, as for a cancel or a
        // credential check.
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        Intent data = new Intent();
        if (uris.length == 1) data.setData(uris[0]);
        else if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        shadowOf(app).receiveResult(started.intent, result, data);
        settle();
        return started;
    }
    /**
     * The button text includes a full-width plus sign and two spaces, and must match exactly.
     */
    void importPdfs(Uri... uris) { tap("＋  Import PDFs"); answer(Activity.RESULT_OK, uris); }

    /**
     * Reads the activity's private list live, so it shows the state after the latest settle().
     */
    @SuppressWarnings("unchecked")
    List<MainActivity.Doc> docs() { return (List<MainActivity.Doc>) ReflectionHelpers.getField(app, "docs"); }
    MainActivity.Doc doc(String name) {
        for (MainActivity.Doc doc : docs()) if (doc.name.equals(name)) return doc;
        throw new AssertionError("no document " + name);
    }
    File stored(String name) { return stored(doc(name)); }
    /**
     * Uses the app's own mapping from a library entry to its stored file.
     */
    File stored(MainActivity.Doc doc) { return app.file(doc); }
    static byte[] bytes(File file) throws Exception { return java.nio.file.Files.readAllBytes(file.toPath()); }
    static String text(File file) throws Exception { try (PDDocument document = PDDocument.load(file)) { return new PDFTextStripper().getText(document); } }
    int pages(File file) throws Exception { try (PDDocument document = PDDocument.load(file)) { return document.getNumberOfPages(); } }
}
