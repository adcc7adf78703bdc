/*
 * Rules the screens enforce: the timer's storage failure and retry, the movement editor's and
 * range dialog's input refusal, custom themes with hex entry, and language lookup.
 */
package com.zendanor.standarddelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric so real activities, dialogs and preferences work inside a JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test starts with the movement preferences' selected flag stored as false.
        context.getSharedPreferences("movement", Context.MODE_PRIVATE).edit().putBoolean("selected", false).commit();
    }

    @Test
    public void timerShowsStorageFailureLocksTheSwitchAndRetries() throws Exception {
        // A folder where the database file belongs makes every load fail.
        File path = context.getDatabasePath("recordings.db");
        // mkdirs returning true shows nothing existed at the database path before this folder was
        // made there.
        assertTrue(path.mkdirs());
        MainActivity main = JobsTest.start(MainActivity.class, new Intent(context, MainActivity.class));
        // With loading failing, the timer shows the error, disables the Movements switch and
        // leaves Retry enabled.
        assertTrue(Screens.texts(main).contains("Recordings could not be updated."));
        assertFalse(Screens.find(Screens.root(main), "Movements").isEnabled());
        assertTrue(Screens.find(Screens.root(main), "Retry").isEnabled());

        // Removing the empty folder lets the next load create the database, so Retry brings back
        // the ready state and unlocks the switch.
        assertTrue(path.delete());
        Screens.tap(Screens.root(main), "Retry");
        assertTrue(Screens.texts(main).contains("Ready to time"));
        assertTrue(Screens.find(Screens.root(main), "Movements").isEnabled());
    }

    @Test
    public void movementEditorAndRangeDialogRefuseBadInput() throws Exception {
        Bundle state = new Bundle();
        // A draft one hour ahead, trimmed to whole seconds, goes into the bundle along with a
        // rating of 3.
        state.putString("draft", LocalDateTime.now().plusHours(1).withNano(0).toString());
        state.putInt("rating", 3);
        // setup(state) hands the bundle in as saved instance state, so the history editor opens
        // already holding that future draft.
        MovementActivity history = Robolectric.buildActivity(MovementActivity.class,
                new Intent(context, MovementActivity.class).putExtra("history", true)).setup(state).get();
        Screens.settle();
        // Saving must be refused with a message and must write nothing to the movement database.
        Screens.tap(Screens.dialog(), "Save");
        assertTrue(Screens.texts(Screens.dialog()).contains("Choose a time that has already passed."));
        try (MovementDatabase database = new MovementDatabase(context)) {
            assertTrue(database.all().isEmpty());
        }

        MovementActivity counter = JobsTest.start(MovementActivity.class, new Intent(context, MovementActivity.class));
        // Opens the range menu from its 7-day label, then the custom dialog, whose field shows 7.
        Screens.tap(Screens.root(counter), "7 days");
        Screens.tap(Screens.popup(), "Custom");
        EditText days = (EditText) Screens.find(Screens.dialog(), "7");
        // Below the range, above it, and empty: each shows the same error and leaves the stored
        // days at 7, the default read back.
        for (String value : new String[] {"0", "3651", ""}) {
            days.setText(value);
            Screens.tap(Screens.dialog(), "Save");
            assertEquals("Previous days (1–3650)", days.getError().toString());
            assertEquals(7, context.getSharedPreferences("movement", 0).getInt("days", 7));
        }
        // 3650, the top of the range, is accepted and stored.
        days.setText("3650");
        Screens.tap(Screens.dialog(), "Save");
        assertEquals(3650, context.getSharedPreferences("movement", 0).getInt("days", 7));
    }

    @Test
    public void customThemesRefuseBadHexAndDuplicateNames() throws Exception {
        SettingsActivity settings = JobsTest.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        Screens.tap(Screens.root(settings), "Theme");
        Screens.tap(Screens.popup(), "New custom theme");
        // An exact match on empty text finds the still-empty name field; the hex field is the one
        // showing #.
        EditText name = (EditText) Screens.find(Screens.dialog(), "");
        name.setText("Night feed");
        EditText hex = (EditText) Screens.find(Screens.dialog(), "#");
        // G is not a hex digit, so Save shows the error and no theme is stored.
        hex.setText("#12345G");
        Screens.tap(Screens.dialog(), "Save custom theme");
        assertEquals("Enter a six-digit hex color.", hex.getError().toString());
        CustomThemes themes = new CustomThemes(context);
        assertTrue(themes.all().isEmpty());

        // Six digits without the # and in mixed case are accepted, and saving also switches the
        // app to the custom theme.
        hex.setText("1a2B3c");
        Screens.tap(Screens.dialog(), "Save custom theme");
        assertEquals(1, themes.all().size());
        assertEquals(Appearance.Theme.CUSTOM, Appearance.load(context).theme);
        AppPalette saved = themes.all().get(0).palette;
        // Names match regardless of case and surrounding spaces, and a name made only of spaces is
        // refused.
        assertEquals(CustomThemes.SaveResult.DUPLICATE_NAME, themes.save(-1, " night feed ", saved));
        assertEquals(CustomThemes.SaveResult.INVALID_NAME, themes.save(-1, "  ", saved));
        // Nine more themes bring the count to ten, after which an eleventh is refused as FULL.
        for (int index = 1; index < 10; index++) {
            assertEquals(CustomThemes.SaveResult.SAVED, themes.save(-1, "Theme " + index, saved));
        }
        assertEquals(CustomThemes.SaveResult.FULL, themes.save(-1, "Eleventh", saved));
    }

    @Test
    public void languagesTranslateFromTheTableAndFallBackToEnglish() throws Exception {
        assertEquals("Settings", UiLanguage.ENGLISH.text(context, "Settings"));
        assertEquals("Ayarlar", UiLanguage.TURKISH.text(context, "Settings"));
        assertEquals("設定", UiLanguage.JAPANESE.text(context, "Settings"));
        assertEquals("Réglages", UiLanguage.FRENCH.text(context, "Settings"));
        // Escaped newlines and numbered placeholders survive the lookup.
        assertEquals("Importés : 2\nDéjà enregistrés : 1\nConflits d’ID ignorés : 0",
                UiLanguage.FRENCH.text(context, "Imported: %1$d\nAlready saved: %2$d\nID conflicts skipped: %3$d", 2, 1, 0));
        // Turkish places the percent sign before the number, and the formatted result holds a
        // single sign.
        assertEquals("Parlaklık: %50", UiLanguage.TURKISH.text(context, "Brightness: %d%%", 50));
        // Texts missing from the table come back as given, and 100% with no arguments is returned
        // untouched.
        assertEquals("Not in the table", UiLanguage.JAPANESE.text(context, "Not in the table"));
        assertEquals("100%", UiLanguage.FRENCH.text(context, "100%"));
        // A row whose Japanese cell is still empty shows the English text, not a blank.
        File table = new File(context.getCacheDir(), "table.zip");
        // A zip holding only the localization table, with one tab-separated row: English, Turkish,
        // an empty Japanese cell, French.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(table))) {
            zip.putNextEntry(new ZipEntry("assets/localization/strings.tsv"));
            zip.write("Settings\tAyarlar\t\tRéglages\n".getBytes(StandardCharsets.UTF_8));
        }
        // Loads the zip as an APK asset set, served by the context wrapper below.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(table.getPath())).build();
        // Clearing Japanese's cached strings by reflection forces the next lookup to read the
        // one-row table instead of a table read earlier.
        Field cache = UiLanguage.class.getDeclaredField("strings");
        cache.setAccessible(true);
        cache.set(UiLanguage.JAPANESE, null);
        assertEquals("Settings", UiLanguage.JAPANESE.text(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        }, "Settings"));
        // Cleared again so later lookups read the app's real table rather than the one-row one.
        cache.set(UiLanguage.JAPANESE, null);
        // The saved choice loads back, while a stored tag with no matching language, de-DE, loads
        // as English.
        UiLanguage.JAPANESE.save(context);
        assertEquals(UiLanguage.JAPANESE, UiLanguage.load(context));
        context.getSharedPreferences("language", 0).edit().putString("choice", "de-DE").commit();
        assertEquals(UiLanguage.ENGLISH, UiLanguage.load(context));
    }
}
