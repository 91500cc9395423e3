/*
 * A single-activity PDF library that copies imported PDFs into an app-private "documents" folder
 * and keeps their index as a JSON array in SharedPreferences. Every screen (home, library, tools,
 * reader, settings) is built in code by replacing the whole content view through base(). Slow file
 * work goes through work(), which runs jobs one at a time on a background executor behind a
 * progress dialog and posts UI updates back with runOnUiThread. Picker, camera, export and unlock
 * results return through onActivityResult by request code. The reader owns a PdfRenderer and the
 * current page bitmap, and closeReader() must release both before any other screen is built.
 */
package com.belnevik.openleafpdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Receives the text entered in an input dialog built by input().
     */
    interface Value { void accept(String value); }
    /**
     * Work on a document chosen in choose(); any exception it throws is shown as a toast.
     */
    interface DocJob { void run(Doc doc) throws Exception; }
    /**
     * Writes a new PDF into the given file; derive() and create() delete that file if this throws.
     */
    interface OutJob { void run(File output) throws Exception; }
    /**
     * Background task run by work() on the single io thread; a thrown exception becomes an error
     * dialog.
     */
    interface Job { void run() throws Exception; }

    /**
     * One library entry. The id alone names the stored file (id + ".pdf"), so renaming changes
     * only the index. kind is "Books" or "Notes" and drives the filter chips. page is the
     * zero-based last rendered page and total is the page count. recent is the millis time of the
     * last render, where 0 means never opened, which progress() and continueCard() rely on.
     */
    static class Doc {
        String id;
        String name;
        String kind;
        int page;
        int total;
        long recent;
        Doc(String id, String name, String kind) { this.id = id; this.name = name; this.kind = kind; }
    }

    /**
     * Request codes that onActivityResult switches on; AUTH and CAMERA are handled before the
     * RESULT_OK and null-data check that the others need.
     */
    private static final int IMPORT = 10;
    private static final int IMAGES = 11;
    private static final int EXPORT = 12;
    private static final int TEXTFILE = 13;
    private static final int CAMERA = 14;
    private static final int FONT = 15;
    private static final int AUTH = 16;
    /**
     * A single thread means jobs run one at a time in submission order, so imports, exports and
     * derived files never write concurrently.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private File folder;
    /**
     * The in-memory library. It is changed on the UI thread (register() posts its add there) and
     * persisted as a whole by save().
     */
    private final List<Doc> docs = new ArrayList<>();
    private Doc active;
    private LinearLayout root;
    private LinearLayout body;
    private PdfRenderer renderer;
    private Bitmap pageBitmap;
    private ImageView pageView;
    private TextView pageLabel;
    /**
     * Zero-based index of the page shown in the reader; the label adds one for display.
     */
    private int pageIndex;
    /**
     * filter, tab and query outlive each rebuild of home(), so re-rendering keeps the chosen chip,
     * tab and search text.
     */
    private String filter = "All";
    private String tab = "Home";
    private String query = "";
    private LinearLayout rows;
    private boolean dark;
    /**
     * Colours recomputed by applyTheme(); every view builder reads them, so the theme must be
     * applied before a screen is built.
     */
    private int bg, card, cardStroke, ink, muted, accent, onAccent;
    /**
     * scans holds image URIs queued for the scanner. cameraFiles holds the app's own capture
     * files, deleted after a PDF is made or the pages are cleared. cameraPending is the file
     * handed to the camera while its result is awaited.
     */
    private final ArrayList<Uri> scans = new ArrayList<>();
    private final ArrayList<File> cameraFiles = new ArrayList<>();
    private File cameraPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PDFBox-Android needs its resource loader initialised with a context before it loads
        // documents.
        PDFBoxResourceLoader.init(getApplicationContext());
        prefs = getSharedPreferences("openleaf", MODE_PRIVATE);
        folder = new File(getFilesDir(), "documents");
        folder.mkdirs();
        // The library loads before the first screen so the stats, continue card and rows show
        // stored documents.
        load();
        applyTheme();
        // With app lock on and a secure device lock, the credential screen starts and onCreate
        // returns early. The home screen and the launch intent are then handled only after AUTH
        // succeeds. Without a secure lock, or if no intent is returned, the app opens unlocked.
        if (prefs.getBoolean("appLock", false)) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isDeviceSecure()) {
                Intent auth = km.createConfirmDeviceCredentialIntent("OpenLeaf PDF", "Unlock your library");
                if (auth != null) { startActivityForResult(auth, AUTH); return; }
            }
        }
        home("Home");
        handleIntent(getIntent());
    }

    /**
     * setIntent keeps getIntent() current, so an AUTH result arriving later handles the newest
     * intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent); }

    void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // A share intent carries its file in EXTRA_STREAM rather than in the data URI, so it
        // replaces the data value here.
        if (Intent.ACTION_SEND.equals(intent.getAction())) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
            Uri shared = uri;
            work("Opening PDF", () -> {
                Doc opened = importPdf(shared);
                runOnUiThread(() -> open(opened));
            });
            // Replacing the intent with an empty one stops the same file from being imported again
            // if handleIntent runs a second time, for example after unlocking.
            setIntent(new Intent());
        }
    }

    /**
     * Rebuilds docs from the stored JSON; a missing kind becomes "Notes" and a missing page, total
     * or recent becomes 0. A malformed entry ends the loop, keeps the entries already read and
     * shows a toast.
     */
    void load() {
        docs.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString("library", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Doc doc = new Doc(item.getString("id"), item.getString("name"), item.optString("kind", "Notes"));
                doc.page = item.optInt("page");
                doc.total = item.optInt("total");
                doc.recent = item.optLong("recent");
                // Entries whose PDF file is gone are skipped, so they disappear from the stored
                // index at the next save().
                if (file(doc).isFile()) docs.add(doc);
            }
        } catch (Exception e) { toast("Library index could not be read"); }
    }

    /**
     * Serialises the whole list each time; apply() writes asynchronously, and any JSON failure
     * leaves the previous stored index in place.
     */
    synchronized void save() {
        try {
            JSONArray array = new JSONArray();
            for (Doc doc : docs) {
                JSONObject item = new JSONObject();
                item.put("id", doc.id); item.put("name", doc.name); item.put("kind", doc.kind);
                item.put("page", doc.page); item.put("total", doc.total); item.put("recent", doc.recent);
                array.put(item);
            }
            prefs.edit().putString("library", array.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * The path depends only on the id, so a renamed or moved document keeps its file.
     */
    File file(Doc doc) { return new File(folder, doc.id + ".pdf"); }
    /**
     * A random UUID id lets two imports with the same display name coexist.
     */
    Doc fresh(String name, String kind) { return new Doc(UUID.randomUUID().toString(), name, kind); }

    void applyTheme() {
        String mode = prefs.getString("theme", "System");
        // Dark when the mode is "Dark" or "AMOLED", or when it is anything except "Light" and the
        // system is in night mode. AMOLED differs from Dark only in its pure black background.
        dark = mode.equals("Dark") || mode.equals("AMOLED") || (!mode.equals("Light") && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        bg = Color.parseColor(dark ? (mode.equals("AMOLED") ? "#000000" : "#0F1916") : "#F4F7F4");
        card = Color.parseColor(dark ? "#182A24" : "#FFFFFF");
        cardStroke = Color.parseColor(dark ? "#263F37" : "#E2EBE5");
        ink = Color.parseColor(dark ? "#EAF5EF" : "#122E26");
        muted = Color.parseColor(dark ? "#8AA89B" : "#557469");
        accent = Color.parseColor(dark ? "#79D2A6" : "#0F6E56");
        onAccent = dark ? Color.BLACK : Color.WHITE;
        // On Android 12 and later, with the "dynamic" setting on (its default), only the accent
        // colour is replaced by the system palette; all other colours stay fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && prefs.getBoolean("dynamic", true))
            accent = getColor(dark ? android.R.color.system_accent1_200 : android.R.color.system_accent1_700);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The flag is set or cleared on every call, so changing the screenshot setting takes
        // effect at once.
        if (prefs.getBoolean("secure", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Converts dp to pixels and rounds; for example 16 dp at density 2.75 gives 44 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    GradientDrawable strokedShape(int color, int stroke, int width, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(width), stroke); return drawable; }

    /**
     * Shrinks the view to 95% over 80 ms and restores it over another 80 ms before running the
     * action, so every click action starts about 160 ms after the tap.
     */
    void animateClick(View view, Runnable action) {
        view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction(() ->
                view.animate().scaleX(1f).scaleY(1f).setDuration(80).withEndAction(action).start()).start();
    }

    /**
     * Starts the view invisible and 10 dp low, then slides it up while fading in over 280 ms.
     */
    void fadeIn(View view) {
        view.setAlpha(0f);
        view.setTranslationY(dp(10));
        view.animate().alpha(1f).translationY(0).setDuration(280)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
    LinearLayout vertical() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    LinearLayout horizontal() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.HORIZONTAL); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }

    /**
     * Adds a full-width, wrap-height child with the given bottom gap.
     */
    void add(LinearLayout parent, View child, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(child, params);
    }

    /**
     * Zero width with weight 1 makes siblings share the row equally, with 3 dp on each side.
     */
    void weight(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(child, params);
    }

    /**
     * Primary buttons get an accent fill with onAccent text; others get the card fill with a
     * stroke and ink text.
     */
    TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(label, 14, primary ? onAccent : ink, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setBackground(strokedShape(primary ? accent : card, primary ? accent : cardStroke, 1, 16));
        view.setOnClickListener(v -> animateClick(v, action));
        return view;
    }

    LinearLayout panel() { LinearLayout view = vertical(); view.setBackground(strokedShape(card, cardStroke, 1, 20)); view.setPadding(dp(18), dp(16), dp(18), dp(16)); return view; }

    /**
     * Creates a fresh root and makes it the whole content view, so every screen change throws away
     * the previous views. On API 35 and later, the insets listener adds the system bar sizes to
     * the base padding so content clears the bars.
     */
    void base() {
        root = vertical();
        root.setBackgroundColor(bg);
        root.setPadding(dp(16), dp(14), dp(16), dp(10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(dp(16) + bars.left, dp(14) + bars.top, dp(16) + bars.right, dp(10) + bars.bottom);
                return insets;
            });
        }
        setContentView(root);
    }

    /**
     * Closing the reader first frees the renderer and bitmap before the reader views are dropped.
     * tab is stored so back navigation, filter rebuilds and the rows header know the current tab.
     */
    void home(String target) {
        closeReader(); tab = target; applyTheme(); base();
        LinearLayout top = horizontal();
        LinearLayout stack = vertical();
        stack.addView(text("OPENLEAF  /  PDF", 11, accent, true));
        stack.addView(text(target.equals("Tools") ? "PDF Toolkit" : target.equals("Library") ? "Your Library" : "Ready to Read", 28, ink, true));
        top.addView(stack, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("⚙ Settings", false, this::settings));
        add(root, top, 14);
        // body is assigned inline here; tools(), statsCard(), continueCard() and showRows() all
        // add into it.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER); scroll.addView(body = vertical());
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        if (target.equals("Tools")) tools();
        else {
            add(body, button("＋  Import PDFs", true, () -> pick(IMPORT, "application/pdf", true)), 14);
            if (target.equals("Home")) { statsCard(); continueCard(); }
            LinearLayout filters = horizontal();
            String[] labels = {"All", "Books", "Notes"};
            // Each chip rebuilds the whole current tab with its label as the new filter.
            for (String item : labels) { TextView chip = button(item, item.equals(filter), () -> { filter = item; home(tab); }); weight(filters, chip); }
            add(body, filters, 12);
            // The search box is filled from query so a rebuild keeps the typed text.
            EditText search = new EditText(this); search.setSingleLine(true); search.setTextColor(ink); search.setHintTextColor(muted); search.setHint("🔍  Search your PDFs"); search.setPadding(dp(16), dp(12), dp(16), dp(12)); search.setBackground(strokedShape(card, cardStroke, 1, 14)); search.setText(query); add(body, search, 14);
            rows = vertical(); add(body, rows, 0); showRows();
            // The watcher is attached after setText, so restoring the old query does not trigger
            // an extra showRows(). Each keystroke refreshes only the rows container.
            search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); showRows(); } public void afterTextChanged(Editable s) {} });
        }
        LinearLayout nav = horizontal();
        nav.setBackground(strokedShape(card, cardStroke, 1, 20));
        nav.setPadding(dp(6), dp(6), dp(6), dp(6));
        String[] navItems = {"Home", "Library", "Tools"};
        for (String item : navItems) {
            TextView navButton = text(item, 14, item.equals(target) ? onAccent : ink, true);
            navButton.setGravity(Gravity.CENTER);
            navButton.setMinHeight(dp(44));
            navButton.setPadding(dp(12), dp(8), dp(12), dp(8));
            navButton.setBackground(shape(item.equals(target) ? accent : Color.TRANSPARENT, 14));
            // Each bottom tab rebuilds the screen through home(); the selected tab is drawn with
            // an accent fill.
            navButton.setOnClickListener(v -> animateClick(v, () -> home(item)));
            weight(nav, navButton);
        }
        add(root, nav, 0);
        fadeIn(body);
    }

    /**
     * Returns a copy sorted by recent, newest first, leaving docs in insertion order. List.sort is
     * stable, so documents never opened (recent 0) keep their import order at the end.
     */
    List<Doc> sorted() { List<Doc> copy = new ArrayList<>(docs); copy.sort((a, b) -> Long.compare(b.recent, a.recent)); return copy; }

    void statsCard() {
        int total = docs.size(), pages = 0, finished = 0;
        // Negative totals count as 0 pages. A document counts as finished when its last viewed
        // page is the last page, for example page 9 of a 10-page file.
        for (Doc doc : docs) { pages += Math.max(0, doc.total); if (doc.total > 0 && doc.page + 1 >= doc.total) finished++; }
        LinearLayout panel = panel();
        add(panel, text("YOUR READING STATS", 11, accent, true), 10);
        LinearLayout stats = horizontal();
        
        LinearLayout col1 = vertical(); col1.setGravity(Gravity.CENTER_HORIZONTAL);
        col1.addView(text(String.valueOf(total), 22, ink, true));
        col1.addView(text("Documents", 12, muted, false));
        weight(stats, col1);
        
        View d1 = new View(this); d1.setBackgroundColor(cardStroke); stats.addView(d1, new LinearLayout.LayoutParams(dp(1), dp(36)));
        
        LinearLayout col2 = vertical(); col2.setGravity(Gravity.CENTER_HORIZONTAL);
        col2.addView(text(String.valueOf(pages), 22, ink, true));
        col2.addView(text("Total Pages", 12, muted, false));
        weight(stats, col2);
        
        View d2 = new View(this); d2.setBackgroundColor(cardStroke); stats.addView(d2, new LinearLayout.LayoutParams(dp(1), dp(36)));
        
        LinearLayout col3 = vertical(); col3.setGravity(Gravity.CENTER_HORIZONTAL);
        col3.addView(text(String.valueOf(finished), 22, ink, true));
        col3.addView(text("Finished", 12, muted, false));
        weight(stats, col3);
        
        panel.addView(stats);
        add(body, panel, 14);
    }

    void continueCard() {
        Doc recent = null;
        // Because sorted() is newest first, this picks the most recently rendered document and
        // ignores ones never opened.
        for (Doc doc : sorted()) if (doc.recent > 0) { recent = doc; break; }
        LinearLayout panel = panel(); add(panel, text("CONTINUE READING", 11, accent, true), 8);
        if (recent == null) add(panel, text("Your next chapter starts here. Import a PDF to begin.", 16, ink, true), 0);
        else { add(panel, text(recent.name, 19, ink, true), 5); add(panel, text(progress(recent) + "% complete  •  Page " + (recent.page + 1) + " of " + Math.max(1, recent.total), 13, muted, false), 10); Doc target = recent; add(panel, button("Resume reading →", true, () -> open(target)), 0); }
        add(body, panel, 16);
    }

    /**
     * Counts the current page as read: page 4 of 10 gives 5×100/10 = 50%, and page 0 of 3 gives
     * 33.3, rounded to 33. A document never opened or with no page count shows 0, and the result
     * is capped at 100.
     */
    int progress(Doc doc) { return doc.recent == 0 || doc.total <= 0 ? 0 : Math.min(100, Math.round((doc.page + 1) * 100f / doc.total)); }

    /**
     * Rebuilds only the rows container, listing newest first. The header reads "Recent Documents"
     * on Home and "All Documents" otherwise.
     */
    void showRows() {
        rows.removeAllViews();
        add(rows, text(tab.equals("Home") ? "Recent Documents" : "All Documents", 19, ink, true), 10);
        int visible = 0;
        for (Doc doc : sorted()) {
            // The kind must match the filter unless it is "All", and the name must contain the
            // query, case-insensitively under Locale.ROOT; an empty query matches every name.
            if ((filter.equals("All") || doc.kind.equals(filter)) && doc.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                visible++;
                LinearLayout item = panel(); LinearLayout row = horizontal();
                TextView badge = text("PDF", 13, accent, true); badge.setGravity(Gravity.CENTER); badge.setBackground(strokedShape(bg, cardStroke, 1, 14));
                row.addView(badge, new LinearLayout.LayoutParams(dp(52), dp(64)));
                LinearLayout info = vertical(); info.setPadding(dp(12), 0, dp(6), 0);
                add(info, text(doc.name, 15, ink, true), 3); add(info, text(doc.kind + "  •  " + progress(doc) + "% read", 12, muted, false), 5);
                // Tapping the badge or the info column opens the document, while the "⋯" button
                // opens its menu instead.
                ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100); progressBar.setProgress(progress(doc)); info.addView(progressBar); row.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.addView(button("⋯", false, () -> docMenu(doc))); item.addView(row); info.setOnClickListener(v -> animateClick(v, () -> open(doc))); badge.setOnClickListener(v -> animateClick(v, () -> open(doc))); add(rows, item, 10);
            }
        }
        // The empty message appears when the filter or search hides every document, as well as
        // when the library is empty.
        if (visible == 0) add(rows, text("No PDFs found.", 15, muted, false), 10);
    }

    /**
     * The chosen row index maps directly to the items array order, so the two must stay aligned.
     * The third item flips kind between Books and Notes.
     */
    void docMenu(Doc doc) {
        String[] items = {"Open", "Rename", "Move to " + (doc.kind.equals("Books") ? "Notes" : "Books"), "Share PDF", "Export copy", "Delete from library"};
        new AlertDialog.Builder(this).setTitle(doc.name).setItems(items, (dialog, which) -> {
            // Rename ignores blank input and stores the trimmed name. Delete removes the stored
            // copy and the index entry, then rebuilds the current tab.
            if (which == 0) open(doc);
            else if (which == 1) prompt("Rename document", doc.name, value -> { if (!value.trim().isEmpty()) { doc.name = value.trim(); save(); home(tab); } });
            else if (which == 2) { doc.kind = doc.kind.equals("Books") ? "Notes" : "Books"; save(); home(tab); }
            else if (which == 3) share(doc); else if (which == 4) export(doc);
            else if (which == 5) new AlertDialog.Builder(this).setTitle("Delete local copy?").setMessage("This does not delete your original imported file.").setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, w) -> { file(doc).delete(); docs.remove(doc); save(); home(tab); }).show();
        }).show();
    }

    /**
     * Any earlier renderer is closed before a new one is opened. A failure anywhere in building
     * the reader falls through to the catch block below.
     */
    void open(Doc doc) {
        closeReader();
        try {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file(doc), ParcelFileDescriptor.MODE_READ_ONLY);
            try { renderer = new PdfRenderer(descriptor); } catch (Exception e) { descriptor.close(); throw e; }
            // total is refreshed from the real page count, and the stored page is clamped to the
            // valid range; for example a stored page 12 in a 10-page file becomes 9. Zoom resets
            // to 1500 for each document.
            active = doc; doc.total = renderer.getPageCount(); pageIndex = Math.min(Math.max(0, doc.page), doc.total - 1); zoom = 1500; applyTheme(); base();
            LinearLayout header = horizontal(); header.addView(button("‹ Library", false, () -> home(tab))); TextView title = text(doc.name, 16, ink, true); title.setPadding(dp(10), 0, dp(10), 0); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); header.addView(button("⋯", false, this::readerMenu)); add(root, header, 10);
            pageView = new ImageView(this); pageView.setAdjustViewBounds(true); pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ScrollView verticalScroll = new ScrollView(this); verticalScroll.setFillViewport(true); verticalScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // A horizontal scroll inside a vertical one lets a zoomed page wider than the screen
            // pan both ways.
            HorizontalScrollView horizontalScroll = new HorizontalScrollView(this); horizontalScroll.setFillViewport(true); horizontalScroll.addView(pageView, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT)); verticalScroll.addView(horizontalScroll, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            root.addView(verticalScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // Tapping the page label asks for a one-based page number. Out-of-range numbers and
            // numbers that do not parse get separate toasts.
            pageLabel = text("", 14, ink, true); pageLabel.setGravity(Gravity.CENTER); pageLabel.setPadding(0, dp(4), 0, dp(4)); pageLabel.setOnClickListener(v -> prompt("Go to page", String.valueOf(pageIndex + 1), value -> { try { int page = Integer.parseInt(value) - 1; if (page >= 0 && page < renderer.getPageCount()) { pageIndex = page; render(); } else toast("Invalid page number"); } catch (Exception e) { toast("Enter a valid page number"); } })); add(root, pageLabel, 8);
            // Previous and Next do nothing at the first or last page.
            LinearLayout nav = horizontal(); weight(nav, button("‹ Previous", false, () -> { if (pageIndex > 0) { pageIndex--; render(); } })); weight(nav, button("Next ›", true, () -> { if (pageIndex + 1 < renderer.getPageCount()) { pageIndex++; render(); } })); add(root, nav, 6);
            // Zoom moves in steps of 350 between 700 and 3000; from 1500 the levels go down to
            // 1150, then 800, then 700 after clamping.
            LinearLayout tools = horizontal(); weight(tools, button("Zoom −", false, () -> { zoom = Math.max(700, zoom - 350); render(); })); weight(tools, button("Zoom +", false, () -> { zoom = Math.min(3000, zoom + 350); render(); })); weight(tools, button("OCR", false, this::ocrPage)); add(root, tools, 0); 
            render();
            fadeIn(verticalScroll);
        } catch (Exception e) { closeReader(); home(tab); new AlertDialog.Builder(this).setTitle("Cannot open PDF").setMessage("The file may be password-protected, damaged or unsupported. Try Tools → Open protected PDF.").setPositiveButton("OK", null).show(); }
    }

    /**
     * Zoom level where 1500 means the page fits the screen width; it is also passed to
     * PdfOps.render.
     */
    private int zoom = 1500;
    void render() {
        if (renderer == null) return;
        try {
            // The new bitmap is built and shown before the old one is recycled, so the ImageView
            // never holds a recycled bitmap.
            Bitmap next = PdfOps.render(renderer, pageIndex, zoom);
            Bitmap previous = pageBitmap; pageBitmap = next; pageView.setImageBitmap(pageBitmap);
            // The display width scales with zoom, with a floor of 180 dp. For example, a 1080 px
            // screen at density 3 with zoom 1850 gives (1080 − 108) × 1850 / 1500 ≈ 1199 px.
            int width = Math.max(dp(180), Math.round((getResources().getDisplayMetrics().widthPixels - dp(36)) * zoom / 1500f));
            pageView.setLayoutParams(new FrameLayout.LayoutParams(width, WRAP_CONTENT));
            if (previous != null) previous.recycle();
            // Every render saves the page and a fresh recent time, so reading position and order
            // persist on each page turn.
            active.page = pageIndex; active.recent = System.currentTimeMillis(); save(); pageLabel.setText("Page " + (pageIndex + 1) + " / " + renderer.getPageCount() + "  •  " + progress(active) + "%");
        } catch (Exception e) { toast("Unable to render page: " + e.getMessage()); }
    }

    /**
     * Releases the renderer, clears the image before recycling its bitmap, and forgets the active
     * document. Each step is skipped when its object is already null, so repeated calls do nothing
     * extra.
     */
    void closeReader() { if (renderer != null) { try { renderer.close(); } catch (Exception ignored) {} renderer = null; } if (pageView != null) { pageView.setImageDrawable(null); pageView = null; } if (pageBitmap != null) { pageBitmap.recycle(); pageBitmap = null; } active = null; }
    /**
     * The document and page are captured when the menu opens, so the page comment goes to the page
     * shown at that moment. Its output is a new annotated copy made through derive().
     */
    void readerMenu() { Doc doc = active; int page = pageIndex; new AlertDialog.Builder(this).setItems(new String[]{"Share PDF", "Export copy", "Add page comment", "Extract page text (OCR)", "Fill form field"}, (d, which) -> { if (which == 0) share(doc); if (which == 1) export(doc); if (which == 2) prompt("Page comment", "", note -> derive(doc, " annotated", out -> PdfOps.note(file(doc), out, page, note))); if (which == 3) ocrPage(); if (which == 4) form(doc); }).show(); }

    /**
     * Strips a trailing ".pdf" in any case and appends the suffix: "Report.PDF" with " annotated"
     * becomes "Report annotated.pdf", with the source's kind. On failure the partial output is
     * deleted and the exception is rethrown so work() shows it.
     */
    void derive(Doc source, String suffix, OutJob operation) {
        work("Processing PDF", () -> {
            Doc output = fresh(source.name.replaceFirst("(?i)\\.pdf$", "") + suffix + ".pdf", source.kind);
            try { operation.run(file(output)); register(output); }
            catch (Exception e) { file(output).delete(); throw e; }
            runOnUiThread(() -> { home("Library"); toast("Saved: " + output.name); });
        });
    }

    /**
     * The page count is read with a throwaway PdfRenderer; if the file cannot be opened, total
     * stays 0. The list add and save are posted to the UI thread because this runs on the io
     * thread.
     */
    void register(Doc doc) { try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file(doc), ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer document = new PdfRenderer(descriptor)) { doc.total = document.getPageCount(); } catch (Exception ignored) {} runOnUiThread(() -> { docs.add(doc); save(); }); }

    /**
     * Each tool card runs its action after the click animation. Split accepts "2-5" or a single
     * "3", which becomes start = end = 3; a malformed range only shows a toast. Compress asks for
     * confirmation first, and the password tools go through secret(), which rejects an empty
     * password.
     */
    void tools() {
        add(body, text("CREATE", 11, accent, true), 8); tool("📷  Scan documents", "Capture multiple photos or import images into one PDF", this::scanner); tool("📝  Text / notes / code → PDF", "Create a formatted A4 document", () -> editor("", false)); tool("📁  Import text file", "Convert a local text or source file", () -> pick(TEXTFILE, "*/*", false));
        add(body, text("ORGANIZE & EDIT", 11, accent, true), 8); tool("🧩  Merge PDFs", "Choose multiple documents in library order", this::merge); tool("✂️  Split / extract pages", "Save a selected page range", () -> choose(doc -> prompt("Page range (e.g. 2-5)", "1-1", range -> { try { String[] split = range.split("-"); int start = Integer.parseInt(split[0].trim()); int end = split.length > 1 ? Integer.parseInt(split[1].trim()) : start; derive(doc, " extracted", out -> PdfOps.split(file(doc), out, start, end)); } catch (Exception e) { toast("Enter a valid range"); } }))); tool("⚡  Compress PDF", "Raster compression; may lose selectable text, links and forms", () -> choose(doc -> new AlertDialog.Builder(this).setTitle("Raster compression").setMessage("Creates a lower-resolution copy. Text, links and interactive features may be lost; the result is not always smaller.").setNegativeButton("Cancel", null).setPositiveButton("Continue", (d, w) -> derive(doc, " compressed", out -> PdfOps.compress(file(doc), out))).show())); tool("🏷️  Add watermark", "Add a text mark to each page (Latin text)", () -> choose(doc -> prompt("Watermark text", "", mark -> derive(doc, " watermarked", out -> PdfOps.watermark(file(doc), out, mark))))); tool("✍️  Form filling", "Fill standard PDF text fields", () -> choose(this::form)); tool("🔍  OCR text extraction", "Open a PDF and select OCR on any page", () -> choose(this::open));
        add(body, text("PRIVACY & SECURITY", 11, accent, true), 8); tool("🔒  Password protect PDF", "Create an AES-256 protected copy", () -> choose(doc -> secret("Choose PDF password", password -> derive(doc, " protected", out -> PdfOps.lock(file(doc), out, password))))); tool("🔓  Open protected PDF", "Create an unprotected copy with owner permission", () -> choose(doc -> secret("PDF owner password", password -> derive(doc, " unlocked", out -> PdfOps.unlock(file(doc), out, password)))));
        tool("📜  Privacy Policy", "Read our complete data privacy commitments", this::showPrivacyPolicy);
        tool("🛡️  App Policy & Terms", "View application terms and usage guidelines", this::showAppPolicy);
        body.addView(footer());
    }

    /**
     * A centred row of muted prefix text and an underlined accent link that opens the fixed site
     * through openUrl().
     */
    View footer() {
        LinearLayout footer = horizontal();
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, dp(16), 0, dp(12));
        TextView prefix = text("A Brightfield project  •  ", 13, muted, false);
        TextView link = text("brightfield.example", 13, accent, true);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(v -> animateClick(v, () -> openUrl("https://brightfield.example")));
        footer.addView(prefix);
        footer.addView(link);
        return footer;
    }

    void openUrl(String url) {
        try {
            String finalUrl = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
        } catch (Exception e) {
            toast("Unable to open link");
        }
    }

    /**
     * A fixed informational dialog; its neutral button opens the same site as the footer.
     */
    void showPrivacyPolicy() {
        new AlertDialog.Builder(this)
                .setTitle("Privacy Policy")
                .setMessage("OPENLEAF PDF - PRIVACY POLICY\n\n" +
                        "1. 100% Local Storage\n" +
                        "All PDF documents, scanned images, notes, and index files remain strictly on your local device inside app-private storage.\n\n" +
                        "2. Zero Network Tracking & Data Collection\n" +
                        "OpenLeaf PDF does not collect, store, track, transmit, or share any personal identity, usage metrics, or file content with cloud servers or third parties.\n\n" +
                        "3. On-Device OCR & Processing\n" +
                        "Text recognition (OCR) and PDF manipulation run entirely offline using local ML Kit & PDFBox libraries.\n\n" +
                        "4. Biometric & Device Lock\n" +
                        "Optional app unlock features use standard Android OS Keyguard authentication APIs.\n\n" +
                        "5. Official Support & Website\n" +
                        "For inquiries or privacy feedback, visit https://brightfield.example.")
                .setPositiveButton("OK", null)
                .setNeutralButton("Visit Website", (dialog, which) -> openUrl("https://brightfield.example"))
                .show();
    }

    /**
     * Same layout as the privacy dialog, with terms text and a neutral button to the site.
     */
    void showAppPolicy() {
        new AlertDialog.Builder(this)
                .setTitle("App Policy & Terms")
                .setMessage("OPENLEAF PDF - APP POLICY & TERMS\n\n" +
                        "1. Terms of Use\n" +
                        "OpenLeaf PDF is provided as a offline document reader, viewer, and utility toolkit. Users retain full ownership of all local files.\n\n" +
                        "2. Encryption & Security\n" +
                        "Password protection uses AES-256 standard encryption. Please record your passwords carefully, as lost passwords cannot be recovered.\n\n" +
                        "3. Raster Compression Notice\n" +
                        "PDF compression converts vector pages into high-speed images, which may discard interactive form fields and selectable text.\n\n" +
                        "4. Intellectual Property\n" +
                        "OpenLeaf PDF is developed by Brightfield. All rights reserved.\n\n" +
                        "Website: https://brightfield.example")
                .setPositiveButton("OK", null)
                .setNeutralButton("Visit Website", (dialog, which) -> openUrl("https://brightfield.example"))
                .show();
    }

    /**
     * A clickable card with a title and a muted description, appended to body.
     */
    void tool(String title, String description, Runnable action) { LinearLayout panel = panel(); add(panel, text(title, 16, ink, true), 4); add(panel, text(description, 13, muted, false), 0); panel.setOnClickListener(v -> animateClick(v, action)); add(body, panel, 10); }
    /**
     * The names list and the index lookup come from the same sorted snapshot, so the chosen row
     * maps to the right document. An exception from the action is shown as a toast.
     */
    void choose(DocJob action) { if (docs.isEmpty()) { toast("Import a PDF first"); return; } List<Doc> sorted = sorted(); String[] names = new String[sorted.size()]; for (int i = 0; i < sorted.size(); i++) names[i] = sorted.get(i).name; new AlertDialog.Builder(this).setTitle("Choose PDF").setItems(names, (d, which) -> { try { action.run(sorted.get(which)); } catch (Exception e) { toast(e.getMessage()); } }).show(); }
    /**
     * The listener keeps checked[] in step with the dialog. Inputs are collected in displayed
     * order (newest first), not the order they were ticked, and at least two must be selected.
     */
    void merge() { List<Doc> sorted = sorted(); if (sorted.size() < 2) { toast("Import at least two PDFs"); return; } String[] names = new String[sorted.size()]; boolean[] checked = new boolean[sorted.size()]; for (int i = 0; i < sorted.size(); i++) names[i] = sorted.get(i).name; new AlertDialog.Builder(this).setTitle("Select PDFs (merged in displayed order)").setMultiChoiceItems(names, checked, (d, i, ok) -> checked[i] = ok).setNegativeButton("Cancel", null).setPositiveButton("Merge", (d, w) -> { List<File> inputs = new ArrayList<>(); for (int i = 0; i < sorted.size(); i++) if (checked[i]) inputs.add(file(sorted.get(i))); if (inputs.size() < 2) { toast("Select at least two PDFs"); return; } create("Merged document", out -> PdfOps.merge(inputs, out)); }).show(); }
    /**
     * Field names are read on the io thread and the chooser opens on the UI thread. The chosen
     * field and typed value produce a new " filled" copy through derive().
     */
    void form(Doc doc) { work("Reading form fields", () -> { List<String> names = PdfOps.fields(file(doc)); runOnUiThread(() -> { if (names.isEmpty()) { toast("No editable standard text fields found"); return; } new AlertDialog.Builder(this).setTitle("Choose form field").setItems(names.toArray(new String[0]), (d, i) -> prompt(names.get(i), "", value -> derive(doc, " filled", out -> PdfOps.fill(file(doc), out, names.get(i), value)))).show(); }); }); }
    /**
     * Recognition works on a copy so that a page turn, which recycles pageBitmap, cannot pull the
     * image away mid-run. The complete listener closes the recognizer and recycles the copy on
     * both success and failure. Blank results get a toast instead of the dialog.
     */
    void ocrPage() { if (pageBitmap == null) return; Bitmap copy = pageBitmap.copy(Bitmap.Config.ARGB_8888, false); TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); toast("Recognizing text…"); recognizer.process(InputImage.fromBitmap(copy, 0)).addOnSuccessListener(result -> { String recognized = result.getText(); if (recognized.trim().isEmpty()) toast("No Latin-script text detected"); else new AlertDialog.Builder(this).setTitle("Recognized text").setMessage(recognized).setNegativeButton("Close", null).setNeutralButton("Copy", (d, w) -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("OCR", recognized))).setPositiveButton("Create PDF", (d, w) -> editor(recognized, false)).show(); }).addOnFailureListener(e -> toast("OCR failed: " + e.getMessage())).addOnCompleteListener(task -> { recognizer.close(); copy.recycle(); }); }
    /**
     * Like derive() but with a fixed "Notes" kind and a name built from the label; a failure
     * deletes the partial file.
     */
    void create(String label, OutJob operation) { work("Creating PDF", () -> { Doc doc = fresh(label + ".pdf", "Notes"); try { operation.run(file(doc)); register(doc); } catch (Exception e) { file(doc).delete(); throw e; } runOnUiThread(() -> { home("Library"); toast("Saved: " + doc.name); }); }); }

    /**
     * Blank text is ignored silently. "Code PDF" always uses monospace, while "Create PDF" uses
     * the imported custom font when one loads.
     */
    void editor(String initial, boolean rawOnly) {
        EditText input = new EditText(this);
        input.setText(initial);
        input.setGravity(Gravity.TOP);
        input.setMinLines(7);
        input.setMaxLines(15);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        new AlertDialog.Builder(this)
                .setTitle("Create Formatted PDF")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Code PDF", (d, w) -> {
                    String code = input.getText().toString();
                    if (!code.trim().isEmpty())
                        create("Code notes", out -> PdfOps.text(code, out, Typeface.MONOSPACE));
                })
                .setPositiveButton("Create PDF", (d, w) -> {
                    String notes = input.getText().toString();
                    if (!notes.trim().isEmpty())
                        create("Text notes", out -> PdfOps.text(notes, out, customFont()));
                })
                .show();
    }

    /**
     * Uses the saved custom.ttf when it exists and loads; otherwise, or if loading throws, uses
     * the default typeface.
     */
    Typeface customFont() { File font = new File(getFilesDir(), "custom.ttf"); try { return font.exists() ? Typeface.createFromFile(font) : Typeface.DEFAULT; } catch (Exception e) { return Typeface.DEFAULT; } }
    /**
     * The camera writes into a temp JPEG shared through the FileProvider; the grant flags and
     * ClipData let the camera app write to it, and the CAMERA result reopens this dialog. Creating
     * the PDF snapshots both lists so the job is unaffected by later changes. Captures are deleted
     * after the PDF is written, and the lists are cleared on the UI thread. "Clear pages" deletes
     * captures and reopens the dialog with a zero count.
     */
    void scanner() { new AlertDialog.Builder(this).setTitle("Document scanner • " + scans.size() + " pages").setItems(new String[]{"Capture page with camera", "Add images from gallery", "Create PDF from selected pages", "Clear pages"}, (d, which) -> { if (which == 0) { try { cameraPending = File.createTempFile("scan-", ".jpg", folder); Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraPending); Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); camera.putExtra(MediaStore.EXTRA_OUTPUT, uri); camera.setClipData(ClipData.newRawUri("scan", uri)); camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); startActivityForResult(camera, CAMERA); } catch (Exception e) { if (cameraPending != null) cameraPending.delete(); cameraPending = null; toast("Camera unavailable"); }} if (which == 1) pick(IMAGES, "image/*", true); if (which == 2) { if (scans.isEmpty()) { toast("Add at least one image"); return; } List<Uri> images = new ArrayList<>(scans); List<File> captures = new ArrayList<>(cameraFiles); create("Scanned document", out -> { PdfOps.images(this, images, out); for (File capture : captures) capture.delete(); runOnUiThread(() -> { scans.clear(); cameraFiles.clear(); }); }); } if (which == 3) { scans.clear(); for (File capture : cameraFiles) capture.delete(); cameraFiles.clear(); scanner(); } }).setNegativeButton("Close", null).show(); }

    /**
     * Closes any open reader and builds its own screen on a fresh root. Theme changes re-apply the
     * colours and rebuild this screen so they show at once.
     */
    void settings() {
        closeReader();
        // Settings leaves the Home tab, so Back returns Home instead of closing the app.
        tab = "Library";
        base();
        add(root, text("Settings", 28, ink, true), 14);
        ScrollView scroll = new ScrollView(this);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout panel = vertical();
        scroll.addView(panel);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        add(panel,
                button("Theme: " + prefs.getString("theme", "System"), false,
                        () -> new AlertDialog.Builder(this).setTitle("Appearance")
                                .setItems(new String[]{"System", "Light", "Dark", "AMOLED"},
                                        (d, w) -> {
                                            // The dialog's row index w indexes this array, so both
                                            // lists must keep the same order.
                                            String[] themes = {"System", "Light", "Dark", "AMOLED"};
                                            prefs.edit().putString("theme", themes[w]).apply();
                                            applyTheme();
                                            settings();
                                        })
                                .show()),
                10);
        // The defaults passed here must match the ones read elsewhere: "dynamic" defaults to true
        // in applyTheme() and "appLock" to false in onCreate().
        toggle(panel, "Material wallpaper colours (Android 12+)", "dynamic", true);
        toggle(panel, "Block screenshots / screen recording", "secure", false);
        toggle(panel, "Device credential on app launch", "appLock", false);
        add(
                panel,
                button("Choose custom TTF / OTF font for PDF creation", false,
                        () -> pick(FONT, "*/*", false)),
                10);
        add(
                panel,
                button("Reset custom font", false,
                        () -> {
                            // Once the file is gone, customFont() falls back to the default
                            // typeface for later PDFs.
                            new File(getFilesDir(), "custom.ttf").delete();
                            toast("Font reset");
                        }),
                14);

        add(panel, text("PRIVACY & POLICIES", 11, accent, true), 8);
        add(panel, button("📜  Privacy Policy", false, this::showPrivacyPolicy), 8);
        add(panel, button("🛡️  App Policy & Terms", false, this::showAppPolicy), 14);

        add(
                panel,
                text(
                        "Privacy: files are copied to app-private storage. No app account or network permission required. OCR uses bundled Latin recognizer. App lock checks on launch.",
                        13,
                        muted,
                        false),
                16);

        // Add footer to settings panel
        panel.addView(footer());

        // The back button sits outside the scroll view so it stays visible.
        add(
                root,
                button("Back to library", true, () -> home("Library")),
                0);
        fadeIn(panel);
    }
    /**
     * Turning on app lock without a secure device lock reverts the switch; that setChecked(false)
     * re-enters this listener with false and stores false. Every change re-applies the theme so
     * the screenshot flag updates at once. "dynamic" also rebuilds the screen so the new accent
     * colour is drawn.
     */
    void toggle(LinearLayout parent, String label, String key, boolean value) { Switch item = new Switch(this); item.setText(label); item.setTextColor(ink); item.setChecked(prefs.getBoolean(key, value)); item.setPadding(dp(6), dp(10), dp(6), dp(10)); item.setOnCheckedChangeListener((b, checked) -> { if (key.equals("appLock") && checked && !((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isDeviceSecure()) { toast("Set a device PIN or password first"); item.setChecked(false); return; } prefs.edit().putBoolean(key, checked).apply(); applyTheme(); if (key.equals("dynamic")) settings(); }); add(parent, item, 6); }
    /**
     * Uses the document picker with the given MIME type and multi-select flag; a missing picker
     * becomes a toast.
     */
    void pick(int code, String mime, boolean many) { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType(mime); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivityForResult(intent, code); } catch (Exception e) { toast("File picker unavailable"); } }
    /**
     * Multi-select results come in ClipData, single ones in the data URI; neither gives an empty
     * list.
     */
    List<Uri> uris(Intent data) { List<Uri> result = new ArrayList<>(); if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) result.add(data.getClipData().getItemAt(i).getUri()); else if (data.getData() != null) result.add(data.getData()); return result; }
    /**
     * Asks the provider for the display name and falls back to "Document.pdf" when there is no row
     * or the query throws.
     */
    String name(Uri uri) { try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) return cursor.getString(0); } catch (Exception ignored) {} return "Document.pdf"; }
    /**
     * Copies in 64 KB chunks until end of stream. A null stream, which openInputStream can return,
     * is turned into an IOException. Closing the streams is left to the caller.
     */
    void copy(InputStream in, OutputStream out) throws IOException { if (in == null || out == null) throw new IOException("Cannot open file"); byte[] data = new byte[65536]; int size; while ((size = in.read(data)) != -1) out.write(data, 0, size); }
    /**
     * The name gets ".pdf" appended unless it already ends with it in any case: "notes" becomes
     * "notes.pdf" and "Scan.PDF" stays as is. Any failure deletes the stored copy and rethrows
     * wrapped in an IOException.
     */
    Doc importPdf(Uri uri) throws IOException {
        String fileName = name(uri);
        if (fileName == null)
            fileName = "Document.pdf";

        Doc doc = fresh(
                fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")
                        ? fileName
                        : fileName + ".pdf",
                "Notes");

        try (
                InputStream inputStream = getContentResolver().openInputStream(uri);
                OutputStream outputStream = new FileOutputStream(file(doc))) {
            copy(inputStream, outputStream);

            // Reject files without a PDF header in the first kilobyte
            try (RandomAccessFile file = new RandomAccessFile(file(doc), "r")) {
                // Reads up to the first 1024 bytes, or the whole file if it is shorter; an empty
                // file gives an empty header and fails the check.
                byte[] header = new byte[(int) Math.min(file.length(), 1024L)];
                file.readFully(header);

                // ISO-8859-1 maps each byte to exactly one character, so the marker search sees
                // the raw bytes unchanged.
                String headerText = new String(header, StandardCharsets.ISO_8859_1);

                if (!headerText.contains("%PDF-")) {
                    throw new IOException("Not a PDF file");
                }
            }

            // Registration happens only after the header check, so rejected files never reach the
            // library.
            register(doc);
            return doc;
        } catch (Exception exception) {
            file(doc).delete();

            throw new IOException(exception);
        }
    }
    /**
     * Shares the stored copy through the FileProvider authority (package name + ".files") with a
     * read grant for the receiving app.
     */
    void share(Doc doc) { Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file(doc)); Intent share = new Intent(Intent.ACTION_SEND); share.setType("application/pdf"); share.putExtra(Intent.EXTRA_STREAM, uri); share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(Intent.createChooser(share, "Share PDF")); }
    private Doc exportDoc;
    /**
     * The document is kept in exportDoc because the destination URI arrives later in
     * onActivityResult; the picker suggests the document's name.
     */
    void export(Doc doc) { exportDoc = doc; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType("application/pdf"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE, doc.name); startActivityForResult(intent, EXPORT); }

    /**
     * On AUTH success the home screen is built and any pending intent is handled; otherwise the
     * activity finishes. A camera capture is kept only on RESULT_OK with a non-empty file;
     * otherwise the temp file is deleted, and either way the scanner dialog reopens.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AUTH) { if (result == RESULT_OK) { home("Home"); handleIntent(getIntent()); } else finish(); return; }
        if (request == CAMERA) { if (cameraPending != null) { if (result == RESULT_OK && cameraPending.length() > 0) { cameraFiles.add(cameraPending); scans.add(FileProvider.getUriForFile(this, getPackageName() + ".files", cameraPending)); } else cameraPending.delete(); cameraPending = null; } scanner(); return; }
        // The remaining requests all need a successful result carrying data.
        if (result != RESULT_OK || data == null) return;
        // Single-result requests (export, text file, font) use only the first URI.
        List<Uri> selected = uris(data); if (selected.isEmpty()) return; Uri first = selected.get(0);
        // Imports run one after another in one job, so the first failure stops the rest but keeps
        // those already imported. Exports copy the stored file to the chosen URI. Text files over
        // 1,000,000 bytes are refused, and the rest are decoded as UTF-8. A font is copied to a
        // temp file, checked by loading it, then renamed to custom.ttf; the finally deletes any
        // leftover temp file.
        if (request == IMPORT) work("Importing PDFs", () -> { for (Uri uri : selected) importPdf(uri); runOnUiThread(() -> home("Library")); });
        else if (request == IMAGES) { scans.addAll(selected); scanner(); }
        else if (request == EXPORT && exportDoc != null) { Doc target = exportDoc; work("Exporting PDF", () -> { try (InputStream in = new FileInputStream(file(target)); OutputStream out = getContentResolver().openOutputStream(first)) { copy(in, out); } runOnUiThread(() -> toast("PDF exported")); }); }
        else if (request == TEXTFILE) work("Reading text file", () -> { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = getContentResolver().openInputStream(first)) { byte[] buffer = new byte[8192]; int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > 1_000_000) throw new IOException("Text file exceeds 1 MB"); out.write(buffer, 0, read); } } String text = out.toString("UTF-8"); runOnUiThread(() -> editor(text, false)); });
        else if (request == FONT) work("Importing font", () -> { File temp = new File(getFilesDir(), "font-temp"); try { try (InputStream in = getContentResolver().openInputStream(first); OutputStream out = new FileOutputStream(temp)) { copy(in, out); } Typeface.createFromFile(temp); if (!temp.renameTo(new File(getFilesDir(), "custom.ttf"))) throw new IOException("Cannot save font"); runOnUiThread(() -> toast("Font saved")); } finally { temp.delete(); } });
    }

    /**
     * A plain single-line input dialog that starts with the given text.
     */
    void prompt(String title, String initial, Value action) { input(title, initial, false, action); }
    /**
     * A password-masked input that shows a toast for an empty value instead of calling the action.
     */
    void secret(String title, Value action) { input(title, "", true, value -> { if (value.isEmpty()) toast("Password required"); else action.accept(value); }); }
    /**
     * Input is single-line except for the "Page comment" title, which allows several lines. The
     * action receives the raw text only when OK is pressed.
     */
    void input(String title, String initial, boolean secret, Value action) { EditText input = new EditText(this); input.setSingleLine(!title.equals("Page comment")); if (secret) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); input.setText(initial); new AlertDialog.Builder(this).setTitle(title).setView(input).setNegativeButton("Cancel", null).setPositiveButton("OK", (d, w) -> action.accept(input.getText().toString())).show(); }
    /**
     * The progress dialog cannot be cancelled and is always dismissed in finally on the UI thread,
     * unless the activity is finishing. A failure shows its message, or the exception's class name
     * when the message is null.
     */
    void work(String message, Job job) { ProgressDialog dialog = new ProgressDialog(this); dialog.setMessage(message + "…"); dialog.setCancelable(false); dialog.show(); io.execute(() -> { try { job.run(); } catch (Exception e) { runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("Operation failed").setMessage(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()).setPositiveButton("OK", null).show()); } finally { runOnUiThread(() -> { if (!isFinishing()) dialog.dismiss(); }); } }); }
    /**
     * A null message, as from an exception without one, shows "Operation failed" instead.
     */
    void toast(String message) { Toast.makeText(this, message == null ? "Operation failed" : message, Toast.LENGTH_SHORT).show(); }
    /**
     * Back exits only from the Home tab with no document open; from anywhere else it returns to
     * Home.
     */
    @Override public void onBackPressed() { if (active == null && tab.equals("Home")) super.onBackPressed(); else home("Home"); }
    /**
     * shutdown() lets jobs already queued finish but accepts no new ones; the reader is released
     * before the activity goes away.
     */
    @Override protected void onDestroy() { closeReader(); io.shutdown(); super.onDestroy(); }
}
