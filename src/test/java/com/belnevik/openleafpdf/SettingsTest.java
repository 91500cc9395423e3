/*
 * Checks the settings screen and its effects: theme colours, the wallpaper-colour switch,
 * screenshot blocking, a custom font, the launch lock using the device credential, and the policy
 * dialogs and footer link that open the website. Colours are read from the drawables of known
 * views, so these tests depend on the screen's layout.
 */
package com.belnevik.openleafpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;

/** Settings, the app lock and the policy dialogs. */
public class SettingsTest extends Driver {
    /**
     * Background colour of the view that holds the "Settings" heading.
     */
    int background() { return ((ColorDrawable) ((View) view("Settings").getParent()).getBackground()).getColor(); }
    /**
     * Fill colour of the "Back to library" button, which follows the accent colour.
     */
    int accent() { return ((GradientDrawable) view("Back to library").getBackground()).getColor().getDefaultColor(); }

    @Test public void settingsApplyAtOnce() throws Exception {
        tap("⚙ Settings");
        tap("Theme: System");
        item("AMOLED");
        assertTrue(shows("Theme: AMOLED"));
        // AMOLED uses pure black.
        assertEquals(Color.BLACK, background());
        tap("Theme: AMOLED");
        item("Dark");
        assertEquals(Color.parseColor("#0F1916"), background());
        tap("Theme: Dark");
        item("Light");
        assertEquals(Color.parseColor("#F4F7F4"), background());
        // Toggling the wallpaper switch brings in the fixed accent #0F6E56, which must differ from
        // the colour shown before.
        int wallpaper = accent();
        ((Switch) view("Material wallpaper colours (Android 12+)")).toggle();
        assertEquals(Color.parseColor("#0F6E56"), accent());
        assertNotEquals(wallpaper, accent());
        ((Switch) view("Block screenshots / screen recording")).toggle();
        // Screenshot blocking sets FLAG_SECURE on the window.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        tap("Choose custom TTF / OTF font for PDF creation");
        // Any TTF on the class path will do; it is copied into the picker folder so the app can
        // read it through the provider.
        try (InputStream font = getClass().getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            java.nio.file.Files.copy(font, source("Sans.ttf").toPath());
        }
        answer(Activity.RESULT_OK, uri("Sans.ttf"));
        assertEquals("Font saved", toast());
        File custom = new File(app.getFilesDir(), "custom.ttf");
        // The font is stored as custom.ttf in the app's files folder with the same length as the
        // source; resetting deletes it.
        assertEquals(source("Sans.ttf").length(), custom.length());
        tap("Reset custom font");
        assertEquals("Font reset", toast());
        assertFalse(custom.exists());
        tap("Back to library");
        assertTrue(shows("Your Library"));
    }

    @Test public void deviceCredentialGuardsTheLaunch() {
        tap("⚙ Settings");
        Switch lock = (Switch) view("Device credential on app launch");
        lock.toggle();
        // Without a secure device the switch refuses and stays off.
        assertEquals("Set a device PIN or password first", toast());
        assertFalse(lock.isChecked());
        // Once the device reports as secure, the switch can be turned on.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        lock.toggle();
        // Each rebuild asks for the device credential before home appears. A cancelled answer
        // finishes the activity; an OK answer reveals home.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            app = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertFalse(shows("Ready to Read"));
            answer(result);
            assertEquals(result == Activity.RESULT_CANCELED, app.isFinishing());
        }
        assertTrue(shows("Ready to Read"));
    }

    @Test public void policiesAndFooterOpenTheWebsite() {
        for (String screen : new String[]{"⚙ Settings", "Tools"}) {
            tap(screen);
            for (String policy : new String[]{"Privacy Policy", "App Policy & Terms"}) {
                // The Privacy Policy button carries the scroll emoji, and the terms button carries
                // the shield.
                tap((policy.startsWith("P") ? "📜  " : "🛡️  ") + policy);
                assertEquals(policy, title());
                // The neutral button opens the website in a browser with an ACTION_VIEW intent.
                press(AlertDialog.BUTTON_NEUTRAL);
                Intent browser = shadowOf(app).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("https://brightfield.example", browser.getDataString());
            }
            tap("brightfield.example");
            assertEquals("https://brightfield.example", shadowOf(app).getNextStartedActivity().getDataString());
            // Back returns to home before the next screen is tried.
            app.onBackPressed();
        }
    }
}
