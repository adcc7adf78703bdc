/*
 * One short test for each job the app offers, through its activities as Android starts them, with
 * real databases, preferences and assets.
 */
package com.zendanor.standarddelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric runs the activities, databases and preferences in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Context context;

    /**
     * Runs before each test; removing both databases makes every test start with no records.
     */
    @Before
    public void stayOnTimer() {
        context = RuntimeEnvironment.getApplication();
        // An existing install keeps the last chosen mode, here the timer.
        context.getSharedPreferences("movement", Context.MODE_PRIVATE).edit().putBoolean("selected", false).commit();
        context.deleteDatabase("recordings.db");
        context.deleteDatabase("movements.db");
    }

    /**
     * setup() takes the activity through creation to resumed; Screens.settle is called before the
     * activity is handed back.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screens.settle();
        return activity;
    }

    private Intent intent(Class<?> type) { return new Intent(context, type); }

    /** Saves a finished contraction through the editor's rules and returns the newest id. */
    static long save(Context context, long start, long seconds) {
        // The start is split into the local date and time an editor would show, in the same zone
        // parse then uses, so the stored instant equals start apart from rounding.
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            ManualContraction value = ManualContraction.parse(local.toLocalDate(), local.toLocalTime(),
                    "" + seconds, ZoneId.systemDefault(), null, null);
            // Id 0 asks for a new entry; strength 3 is what the history text below expects.
            assertEquals(RecordingDatabase.SaveResult.SAVED, database.saveManual(0, value, 3));
            return database.history().get(0).id;
        }
    }

    @Test
    public void timerStartsAndStopsAContractionAndSwitchesToMovements() throws Exception {
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        assertTrue(Screens.texts(main).contains("Ready to time"));
        Screens.tap(Screens.root(main), "Start contraction");
        assertTrue(Screens.texts(main).contains("Timing contraction"));
        // Advances the main looper's clock by two seconds and runs the tasks due in that time, so
        // the timer runs before it is stopped.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Screens.tap(Screens.root(main), "Stop and save");
        assertTrue(Screens.texts(main).contains("Contraction saved"));
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            assertEquals(1, database.history().size());
            assertFalse(database.history().get(0).interrupted);
        }
        Screens.tap(Screens.root(main), "Movements");
        // The tap only asks for MovementActivity; the shadow records the intent without starting
        // it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MovementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(context.getSharedPreferences("movement", 0).getBoolean("selected", false));

        // Started from the recorded intent, as Android would start it.
        MovementActivity movements = start(MovementActivity.class, next);
        Screens.tap(Screens.root(movements), "Contractions");
        assertEquals(MainActivity.class.getName(), shadowOf(movements).getNextStartedActivity().getComponent().getClassName());
        // The movement screen finishes itself when handing back to the timer.
        assertTrue(movements.isFinishing());
        // The default here is true, so reading false proves false was stored, not just missing.
        assertFalse(context.getSharedPreferences("movement", 0).getBoolean("selected", true));
    }

    @Test
    public void historyListsEditsAndDeletesSelected() throws Exception {
        long now = System.currentTimeMillis();
        // Two entries half an hour apart; first keeps the older one's id.
        long first = save(context, now - 3_600_000, 40);
        save(context, now - 1_800_000, 50);
        HistoryActivity history = start(HistoryActivity.class, intent(HistoryActivity.class));
        ListView list = Screens.first(Screens.root(history), ListView.class);
        // Header rows are counted by getCount, so they are subtracted to leave the two entries.
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());
        assertTrue(Screens.texts(Screens.root(history)).contains("50 s · Strength: 3/5"));
        // Position 2 is expected to open the older entry, whose id the editor intent carries as
        // record_id.
        shadowOf(list).performItemClick(2);
        Intent edit = shadowOf(history).getNextStartedActivity();
        assertEquals(first, edit.getLongExtra("record_id", -1));

        // A long click on position 1 selects the newer entry, so deleting leaves only first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        Screens.settle();
        Screens.tap(Screens.root(history), "Delete selected");
        // Deletion waits for this confirmation in the dialog.
        Screens.tap(Screens.dialog(), "Delete");
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            assertEquals(1, database.history().size());
            assertEquals(first, database.history().get(0).id);
        }
    }

    @Test
    public void editorAddsRefusesOverlapAndDeletes() throws Exception {
        // Id 0 opens the editor for a new entry.
        ContractionEditorActivity editor = start(ContractionEditorActivity.class,
                ContractionEditorActivity.intent(context, 0, false));
        // With no duration entered, parse refuses and the editor shows its message instead of
        // finishing.
        Screens.tap(Screens.root(editor), "Save contraction");
        assertTrue(Screens.texts(editor).contains("Enter a duration in whole seconds."));
        edit(editor, "45");
        Screens.tap(Screens.root(editor), "Save contraction");
        // Finishing means the save went through; the screen's texts are the message if it did not.
        assertTrue(Screens.texts(editor).toString(), editor.isFinishing());

        ContractionEditorActivity second = start(ContractionEditorActivity.class,
                ContractionEditorActivity.intent(context, 0, false));
        // Only the duration differs from the editor's starting values, so the refusal shows those
        // values collide with the entry just saved.
        edit(second, "30");
        Screens.tap(Screens.root(second), "Save contraction");
        assertTrue(Screens.texts(second).contains("This time overlaps another contraction or has the same start."));

        long id;
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            assertEquals(1, database.history().size());
            id = database.history().get(0).id;
            // The typed 45 is stored as whole seconds, 45,000 ms.
            assertEquals(Long.valueOf(45_000), database.history().get(0).duration);
        }
        ContractionEditorActivity existing = start(ContractionEditorActivity.class,
                ContractionEditorActivity.intent(context, id, true));
        // Delete also asks for confirmation before removing the entry.
        Screens.tap(Screens.root(existing), "Delete contraction");
        Screens.tap(Screens.dialog(), "Delete");
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            assertTrue(database.history().isEmpty());
        }
    }

    private static void edit(Activity activity, String seconds) {
        Screens.first(Screens.root(activity), android.widget.EditText.class).setText(seconds);
    }

    @Test
    public void plotsShowTheFiveOneOneSummaryAndSaveTheHomeChart() throws Exception {
        long now = System.currentTimeMillis();
        // Three minute-long contractions, five minutes apart, the last one just finished.
        for (int back = 2; back >= 0; back--) save(context, now - 61_000 - back * 300_000L, 60);
        PlotsActivity plots = start(PlotsActivity.class, intent(PlotsActivity.class));
        String shown = Screens.texts(Screens.root(plots));
        assertTrue(shown, shown.contains("Latest spacing: 05:00 (5 min or less)"));
        assertTrue(shown, shown.contains("Matching stretch: 10 / 60 min (3 recorded)"));
        // Choosing the home chart stores its metric under "timer_plot", which the assertion
        // checks.
        Screens.tap(Screens.root(plots), "Show on timer");
        assertTrue(Screens.texts(plots).contains("Showing on timer"));
        assertTrue(context.getSharedPreferences("timer_plot", 0).contains("metric"));
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            // The home chart built from the saved completed entries holds all three contractions.
            assertEquals(3, PlotsActivity.HomePlot.load(context, database, database.completed(30)).data.points.size());
        }
    }

    @Test
    public void movementCounterLogsUndoesAndDrawsEveryChart() throws Exception {
        MovementActivity counter = start(MovementActivity.class, intent(MovementActivity.class));
        Screens.tap(Screens.root(counter), "+ Log movement");
        // The counter line counts today's entries, so one log and one undo move it from 1 back to
        // 0.
        assertTrue(Screens.texts(counter).contains("Today · 1 logged"));
        Screens.tap(Screens.root(counter), "Undo");
        assertTrue(Screens.texts(counter).contains("Today · 0 logged"));
        try (MovementDatabase database = new MovementDatabase(context)) {
            // Entries one and two days back, one rated and one unrated, so each chart mode has
            // prior days to show.
            database.save(Movement.at(OffsetDateTime.now().minusDays(1), 4), false);
            database.save(Movement.at(OffsetDateTime.now().minusDays(2), 0), false);
        }
        // One legend per chart mode 0 to 4; two of the prior days have entries, and each slot
        // holds at most one, hence peak 1.
        String[] legends = {"2 of 7 days logged", "Strength", "Strength 1–5", "One dot per movement", "Bolder means more movements · Peak 1"};
        for (int mode = 0; mode < legends.length; mode++) {
            // Committed before each start so the new activity opens in that mode.
            context.getSharedPreferences("movement", 0).edit().putInt("chart", mode).commit();
            MovementActivity shown = start(MovementActivity.class, intent(MovementActivity.class));
            String texts = Screens.texts(Screens.root(shown));
            assertTrue(texts, texts.contains(legends[mode]));
        }
        // The expanded count map's browse list has one cell per day with an entry.
        MovementActivity expanded = start(MovementActivity.class, intent(MovementActivity.class).putExtra("expanded", true));
        Screens.tap(Screens.root(expanded), "Browse values");
        String values = Screens.texts(Screens.dialog());
        // Splitting with -1 keeps a trailing empty part, so the count of parts minus one is the
        // number of matches, even one at the very end.
        assertEquals(values, 2, values.split("Movements · 1", -1).length - 1);
    }

    @Test
    public void backupsExportMovementsAndImportThemIntoAnEmptyDatabase() throws Exception {
        // Two movements with different strengths to export and read back.
        try (MovementDatabase database = new MovementDatabase(context)) {
            database.save(Movement.at(OffsetDateTime.now().minusHours(1), 2), false);
            database.save(Movement.at(OffsetDateTime.now().minusHours(3), 5), false);
        }
        // A made-up document URI that the shadow content resolver serves from memory.
        Uri file = Uri.parse("content://documents/movements");
        for (String kind : new String[] {"Export backup", "Export CSV"}) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStreamSupplier(file, () -> written);
            // The input supplier copies the buffer each time it is opened, so the import reads
            // whatever the export just wrote.
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(written.toByteArray()));
            BackupActivity backup = start(BackupActivity.class, intent(BackupActivity.class).putExtra("movements", true));
            pick(backup, kind, file);
            Screens.waitFor(backup, "Records exported: 2");
            // Only the CSV export begins with the CSV header, so this tells which writer ran.
            assertEquals(kind.contains("CSV"), written.toString("UTF-8").startsWith("id,time,strength"));

            // With the database gone both exported records count as new on import.
            context.deleteDatabase("movements.db");
            pick(backup, "Choose backup to import", file);
            Screens.waitFor(backup, "New records: 2");
            Screens.tap(Screens.root(backup), "Import new movements");
            Screens.waitFor(backup, "Imported: 2");
            try (MovementDatabase database = new MovementDatabase(context)) {
                assertEquals(2, database.all().size());
            }
        }
        Uri invalid = Uri.parse("content://documents/invalid");
        // A JSON object with another format and no version, which the movement reader refuses.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(invalid,
                () -> new ByteArrayInputStream("{\"format\":\"other\"}".getBytes()));
        BackupActivity backup = start(BackupActivity.class, intent(BackupActivity.class).putExtra("movements", true));
        pick(backup, "Choose backup to import", invalid);
        // The import screen shows a read failure instead of offering records.
        Screens.waitFor(backup, "Could not read the backup.");
    }

    /** Taps the button and answers the file picker it opens with the given document. */
    private static void pick(Activity activity, String button, Uri document) throws Exception {
        Screens.tap(Screens.root(activity), button);
        // The button opens a document picker for a result; the shadow returns that request so it
        // can be answered.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering with RESULT_OK and the URI stands in for the user choosing the document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    @Test
    public void settingsChangeLanguageAndLoadTheAssetFonts() throws Exception {
        // Built through the controller without Screens.settle, since only the language popup is
        // needed here.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent(SettingsActivity.class)).setup();
        Screens.tap(Screens.root(controller.get()), "Language");
        Screens.tap(Screens.popup(), "Français");
        // The chosen language is stored, so loading it afterwards gives French.
        assertEquals(UiLanguage.FRENCH, UiLanguage.load(context));
        // A fresh activity is needed to show the French texts.
        SettingsActivity french = start(SettingsActivity.class, intent(SettingsActivity.class));
        assertTrue(Screens.texts(french).contains("Réglages"));

        // "Police" is the French label of the font setting.
        Screens.tap(Screens.root(french), "Police");
        Screens.tap(Screens.popup(), "Inter");
        assertEquals(Appearance.Font.INTER, Appearance.load(context).font);
        for (Appearance.Font font : new Appearance.Font[] {Appearance.Font.INTER, Appearance.Font.OPEN_SANS}) {
            // Each font must build from its asset, so a wrong asset path fails here rather than on
            // a device.
            assertNotNull(new Typeface.Builder(context.getAssets(), font.asset).build());
        }
    }
}
