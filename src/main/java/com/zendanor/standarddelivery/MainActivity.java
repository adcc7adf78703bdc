/*
 * Home screen for timing contractions. The action button takes a Recorder tap, and loadAfter runs
 * the start, stop, delete or retry work on RecordingDatabase.WORK. It then reloads the active
 * entry, the recent entries and the home chart there, and posts them back to the main thread for
 * rendering. busy and storageFailed gate the controls while work is pending or after a storage
 * error, and pendingUpdate keeps the failed work so Retry replays it. A 100 ms tick redraws the
 * timer while resumed and timing. restoreMode forwards a fresh launch to MovementActivity after
 * the first completed load.
 */
package com.zendanor.standarddelivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class MainActivity extends LocalizedActivity {
    /**
     * Fallback boot id used when the global boot count cannot be read; being random per class
     * load, it stays the same within one process and differs in the next.
     */
    private static final String PROCESS_ID = "process:" + UUID.randomUUID();

    /**
     * Background results and the timer tick are posted through this main-looper handler, so view
     * fields and state are changed on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingDatabase database;
    private Recorder recorder;
    private Recorder.Entry active;
    /**
     * Starts as an empty list so renderControls and renderHistory can call isEmpty before the
     * first load finishes.
     */
    private List<Recorder.Entry> recent = Collections.emptyList();

    private PlotsActivity.HomePlot homePlot;
    private TextView status;
    private Button action;
    private Button movementMode;
    private TextView timer;
    private LinearLayout history;
    private TextView previewTitle;
    private DurationChartView previewChart;
    private TextView previewEmpty;
    private TextView previewSample;
    private Appearance appearance;
    private ScreenStyle style;
    private LinearLayout recordingPanel;
    /**
     * True from the moment loadAfter submits work until its result is posted back; while set,
     * further taps and deletions are ignored.
     */
    private boolean busy;
    /**
     * Set when background work throws one of the caught storage exceptions, and cleared by the
     * next successful load.
     */
    private boolean storageFailed;
    private boolean resumed;
    private boolean restoreMode;
    /**
     * Work passed to the latest loadAfter, cleared on success; after a failure it stays so Retry
     * can run the same work again.
     */
    private Runnable pendingUpdate;
    /**
     * Elapsed-time instant before which further taps are dropped.
     */
    private long nextActionAt;
    private PopupWindow menuWindow;
    private Dialog deleteConfirmation;
    /**
     * Redraws the timer and reschedules itself every 100 ms while resumed with an active entry;
     * once timing stops, a last run shows zero and the chain ends.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            showTime();
            if (resumed && active != null) handler.postDelayed(this, 100);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Context context = getApplicationContext();
        database = new RecordingDatabase(context);
        recorder = new Recorder(database, new Recorder.Clock() {
            @Override public long wallTime() { return System.currentTimeMillis(); }
            @Override public long elapsedTime() { return SystemClock.elapsedRealtime(); }
            @Override public String bootId() {
                // BOOT_COUNT reads as -1 when the setting is absent, which selects PROCESS_ID
                // instead of a "boot:" id.
                int count = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
                return count >= 0 ? "boot:" + count : PROCESS_ID;
            }
        });
        SharedPreferences preferences = getSharedPreferences("movement", MODE_PRIVATE);
        // On first run, if either database file already exists, "selected" is stored as false;
        // otherwise it is stored as true, so a device with no stored recordings starts in movement
        // mode through restoreMode.
        if (!preferences.contains("selected")) {
            boolean existingInstall = getDatabasePath("recordings.db").exists() || getDatabasePath("movements.db").exists();
            preferences.edit().putBoolean("selected", !existingInstall).apply();
        }
        // Only a fresh creation arms restoreMode; recreation with a saved bundle stays on this
        // screen.
        restoreMode = saved == null && preferences.getBoolean("selected", false);
        appearance = Appearance.load(this);
        buildScreen();
        // Empty work: this load only fetches the current state for the first render.
        loadAfter(() -> {});
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with ACTION_MAIN re-arms restoreMode from the stored choice; any other intent
        // clears it.
        restoreMode = Intent.ACTION_MAIN.equals(intent.getAction())
                && getSharedPreferences("movement", MODE_PRIVATE).getBoolean("selected", false);
    }

    private void onAction() {
        if (busy) return;
        // The tap is captured before any database work, so start and stop use the moment of the
        // press rather than when the work runs.
        Recorder.Tap tap = recorder.capture();
        // For example, with a 300 ms double-tap timeout, a tap at elapsed 10 000 ms sets
        // nextActionAt to 10 300; a tap at 10 200 is dropped and one at 10 300 goes through.
        if (tap.elapsed < nextActionAt) return;
        nextActionAt = tap.elapsed + ViewConfiguration.getDoubleTapTimeout();
        // Copied to a local so the lambda stops the entry shown at tap time, even if active
        // changes before the work runs.
        Recorder.Entry current = active;
        // In the failed state the tap means Retry: the stored work is replayed and this tap's time
        // is not used.
        if (storageFailed) loadAfter(pendingUpdate);
        else if (current == null) loadAfter(() -> recorder.start(tap));
        else loadAfter(() -> recorder.stop(current.id, tap));
    }

    private void loadAfter(Runnable action) {
        pendingUpdate = action;
        busy = true;
        renderControls();
        // The work and every reload run in one task, so the posted state reflects the result of
        // this action.
        RecordingDatabase.WORK.execute(() -> {
            try {
                action.run();
                Recorder.Entry nextActive = recorder.active();
                List<Recorder.Entry> nextRecent = recorder.recent();
                PlotsActivity.HomePlot nextPlot = PlotsActivity.HomePlot.load(this, database, nextRecent);
                handler.post(() -> {
                    // The activity may be destroyed before the posted result runs; its views are
                    // then left alone.
                    if (isDestroyed()) return;
                    busy = false;
                    storageFailed = false;
                    pendingUpdate = null;
                    active = nextActive;
                    // Waiting for resumed keeps the switch to MovementActivity from firing while
                    // this activity is not in front; a load that finishes earlier leaves
                    // restoreMode set for the load started in onResume.
                    if (restoreMode && resumed) {
                        restoreMode = false;
                        if (active == null) openMovement();
                    }
                    recent = nextRecent;
                    homePlot = nextPlot;
                    renderControls();
                    renderHistory();
                    restartTick();
                });
            } catch (SQLException | IllegalStateException | SecurityException error) {
                handler.post(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    storageFailed = true;
                    renderControls();
                });
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // If the stored language no longer matches the one attached at creation, the activity is
        // recreated so attachBaseContext applies it, and the rest of the resume is skipped.
        if (language() != UiLanguage.load(this)) { recreate(); return; }
        Appearance loaded = Appearance.load(this);
        // buildScreen replaces every view field, so the controls and history are rendered again
        // from the data already loaded.
        if (!appearance.sameAs(loaded)) {
            appearance = loaded;
            buildScreen();
            renderControls();
            renderHistory();
        }
        resumed = true;
        restartTick();
        // Reloads on each resume to pick up changes made in other screens. It is skipped while
        // work is pending, and after a failure so that only Retry replays the failed work.
        if (!busy && !storageFailed) loadAfter(() -> {});
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(tick);
        // The popup and dialog are dismissed on pause, and their dismiss listeners clear these
        // fields.
        if (menuWindow != null) menuWindow.dismiss();
        if (deleteConfirmation != null) deleteConfirmation.dismiss();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Closing goes through WORK like every load, keeping the database call off the main
        // thread.
        RecordingDatabase.WORK.execute(database::close);
        super.onDestroy();
    }

    /**
     * Removing first keeps a second callback chain from starting, which would double the refresh
     * rate.
     */
    private void restartTick() { handler.removeCallbacks(tick); tick.run(); }

    private void openMovement() {
        SharedPreferences movement = getSharedPreferences("movement", MODE_PRIVATE);
        // Persisting the choice makes later launches restore movement mode; the "timing" extra
        // tells the next screen whether a contraction is being timed.
        movement.edit().putBoolean("selected", true).apply();
        switchMode(new Intent(this, MovementActivity.class).putExtra("timing", active != null));
    }

    private void renderControls() {
        // The mode switch is disabled while busy or failed, but the action button stays enabled
        // after a failure so it can serve as Retry.
        movementMode.setEnabled(!busy && !storageFailed); style.styleRecordingPanel(recordingPanel, active != null); status.setTextColor(active == null ? style.panelSecondary : style.panelInk); action.setEnabled(!busy);
        // Status priority is busy, then failure, then active timing, then the first recent entry's
        // outcome, then the idle text.
        if (busy) status.setText(text("Updating recordings…"));
        else if (storageFailed) status.setText(text("Recordings could not be updated."));
        else if (active != null) status.setText(text("Timing contraction"));
        else if (!recent.isEmpty()) status.setText(text(recent.get(0).interrupted ? "Previous timer was interrupted" : "Contraction saved"));
        else status.setText(text("Ready to time"));
        action.setText(text(storageFailed ? "Retry" : active == null ? "Start contraction" : "Stop and save"));
    }

    private void showTime() {
        // Clamped at zero so a negative reading from recorder.elapsed never shows.
        long elapsed = active == null ? 0 : Math.max(0, recorder.elapsed(active));
        timer.setText(DurationText.runningClock(elapsed, locale()));
    }

    private void renderHistory() {
        if (homePlot != null) {
            DurationPlot plot = homePlot.data;
            // For example, with 5 points and a first visible index of 5, nothing is visible: the
            // chart is hidden and the empty label shown.
            boolean visible = plot.firstVisibleIndex() < plot.points.size();
            previewTitle.setText(text(homePlot.title));
            // -1 draws with no point selected; any sample text from an earlier pick is hidden
            // along with it.
            previewChart.show(plot, -1, homePlot.average, homePlot.step);
            previewChart.setVisibility(visible ? View.VISIBLE : View.GONE);
            previewEmpty.setVisibility(visible ? View.GONE : View.VISIBLE);
            // The empty label tells apart having no points at all from having points that are all
            // outside the shown range.
            previewEmpty.setText(text(plot.points.isEmpty() ? "No completed contractions yet." : "No chart values in this range."));
            previewSample.setVisibility(View.GONE);
        }
        // The list is rebuilt from scratch on each render, so click listeners always hold current
        // entry ids.
        history.removeAllViews();
        if (recent.isEmpty()) {
            style.append(history, style.label("Saved contractions will appear here.", 16, style.secondary), 8);
            return;
        }
        // Formatters are created once per render in the activity's locale and reused for every
        // row.
        DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM, locale());
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT, locale());
        for (Recorder.Entry entry : recent) {
            Date started = new Date(entry.wallStart);
            String day = date.format(started), clock = time.format(started), when = day + " " + clock,
                    duration = entry.interrupted ? text("Interrupted · No duration") : DurationText.savedClock(entry.duration, locale());
            LinearLayout row = style.panel();
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPaddingRelative(style.dp(10), style.dp(4), style.dp(4), style.dp(4));
            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            style.append(labels, style.label(clock + " · " + duration, 14, style.panelInk), 0);
            style.append(labels, style.label(day, 12, style.panelSecondary), 2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMarginEnd(style.dp(6)); row.addView(labels, params);
            int size = style.dp(48);
            // Both row buttons are labelled with the entry's date and time; returning from the
            // editor triggers the reload in onResume.
            ImageButton edit = style.recordAction(when, false); edit.setOnClickListener(view -> startActivity(ContractionEditorActivity.intent(this, entry.id, true))); row.addView(edit, new LinearLayout.LayoutParams(size, size));
            ImageButton delete = style.recordAction(when, true); delete.setOnClickListener(view -> confirmRecentDeletion(entry.id));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(size, size); gap.setMarginStart(style.dp(4)); row.addView(delete, gap);
            style.append(history, row, 6);
        }
    }

    private void confirmRecentDeletion(long id) {
        // Refused while work is pending or failed, so a deletion cannot overlap other work or
        // replace the stored retry.
        if (busy || storageFailed) return;
        deleteConfirmation = style.confirmContractionDeletion(() -> loadAfter(() -> database.deleteHistoryEntry(id)));
        // The field is cleared only if the dismissed dialog is the current one, so an older dialog
        // closing does not drop a newer reference.
        deleteConfirmation.setOnDismissListener(dialog -> { if (deleteConfirmation == dialog) deleteConfirmation = null; });
    }

    private void inspectPreview(int pick) {
        // pick is the point index reported by the chart; indexes outside the visible range are
        // ignored.
        if (homePlot == null || !homePlot.data.visibleAt(pick)) return;
        DurationPlot.Point point = homePlot.data.points.get(pick);
        NumberFormat numbers = NumberFormat.getIntegerInstance(locale());
        // The strength metric shows the strength and the rounded duration, for example "Strength:
        // 3/5 · 42 s"; other metrics show only seconds.
        String value = homePlot.data.metric == DurationPlot.Metric.STRENGTH
                ? text("Strength: %s/5", numbers.format(homePlot.data.valueAt(pick)))
                + " · " + text("%s s", numbers.format(DurationText.roundedSeconds(point.durationMillis)))
                : text("%s s", numbers.format(homePlot.data.valueAt(pick)));
        DateFormat detailedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale());
        previewSample.setText(detailedDate.format(new Date(point.wallStart)) + " · " + value);
        previewSample.setVisibility(View.VISIBLE);
        // Redraws with the picked index so the chart marks the chosen point.
        previewChart.show(homePlot.data, pick, homePlot.average, homePlot.step);
    }

    private void buildScreen() {
        style = new ScreenStyle(this, appearance);
        Configuration configuration = getResources().getConfiguration();
        // For example, on an 800 dp tall screen with font scale 1.1, a text-size setting giving
        // 1.2 for 1 yields 1.32 and fits, but 1.3 yields 1.43, so the whole screen scrolls
        // instead.
        boolean fitted = configuration.screenHeightDp >= 730 && configuration.fontScale * appearance.textSize.apply(1) <= 1.35f;
        // The fitted layout has no outer scroller: the chart panel takes the leftover height and
        // history scrolls in its own 212 dp box. Otherwise everything scrolls together, with a 144
        // dp chart.
        ScrollView scroller = fitted ? null : new ScrollView(this);
        LinearLayout root = fitted ? style.column() : style.column(scroller);

        LinearLayout title = new LinearLayout(this); title.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(style.dp(40), style.dp(40));
        iconParams.setMarginEnd(style.dp(12));
        // The app icon is added only on screens at least 450 dp wide, leaving room for the title
        // controls on narrow ones.
        if (configuration.screenWidthDp >= 450) title.addView(icon, iconParams);
        movementMode = style.modeSelector(title, false, this::openMovement);
        ImageButton plots = style.plotsButton();
        plots.setOnClickListener(view -> startActivity(new Intent(this, PlotsActivity.class)));
        LinearLayout.LayoutParams plotParams = new LinearLayout.LayoutParams(style.dp(48), style.dp(48));
        plotParams.setMarginEnd(style.dp(8)); title.addView(plots, plotParams);
        ImageButton menu = style.menuButton(); menu.setOnClickListener(view -> openMenu(title));
        title.addView(menu, new LinearLayout.LayoutParams(style.dp(48), style.dp(48)));
        style.append(root, title, 0);

        LinearLayout preview = style.panel(); preview.setPadding(style.dp(14), style.dp(10), style.dp(14), style.dp(8));
        previewTitle = style.label("Recent durations (seconds)", 15, style.panelInk); style.setTextStyle(previewTitle, 15, Typeface.BOLD); style.append(preview, previewTitle, 0);
        FrameLayout chartFrame = new FrameLayout(this);
        preview.addView(chartFrame, fitted ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, style.dp(144)));
        // Touches on the chart call inspectPreview with the picked index.
        previewChart = new DurationChartView(this, style, this::inspectPreview, true); chartFrame.addView(previewChart, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        previewEmpty = style.label("No completed contractions yet.", 14, style.panelSecondary); previewEmpty.setGravity(Gravity.CENTER);
        chartFrame.addView(previewEmpty, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A polite live region lets screen readers announce the picked sample without
        // interrupting.
        previewSample = style.label("", 12, style.panelInk); previewSample.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); previewSample.setVisibility(View.GONE);
        style.append(preview, previewSample, 2);
        if (fitted) {
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            previewParams.topMargin = style.dp(14);
            root.addView(preview, previewParams);
        } else {
            style.append(root, preview, 14);
        }

        recordingPanel = style.panel();
        style.append(root, recordingPanel, 14);
        status = style.label("", 17, style.panelSecondary);
        status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(recordingPanel, status, 0);
        timer = style.timer(DurationText.runningClock(0, locale()));
        style.append(recordingPanel, timer, 2);

        action = style.button("", true);
        action.setOnClickListener(view -> onAction());
        style.append(recordingPanel, action, 16);

        TextView recordsHeading = style.label("Recent contractions", 20, style.ink); style.setTextStyle(recordsHeading, 20, Typeface.BOLD);
        // Heading semantics exist only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) recordsHeading.setAccessibilityHeading(true);
        style.append(root, recordsHeading, 16);
        history = new LinearLayout(this); history.setOrientation(LinearLayout.VERTICAL);
        if (fitted) {
            ScrollView recordsScroller = new ScrollView(this); recordsScroller.addView(history); style.showScrollPosition(recordsScroller);
            root.addView(recordsScroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, style.dp(212)));
        } else {
            style.append(root, history, 0);
            style.showScrollPosition(scroller);
        }
        style.show(fitted ? root : scroller);
    }

    private void openMenu(View anchor) {
        LinearLayout menu = style.panel(); int padding = style.dp(8); menu.setPadding(padding, padding, padding, padding);
        menu.setBackground(null);
        // The dismiss listener clears menuWindow, so onPause only dismisses a popup that is still
        // open.
        PopupWindow popup = style.dropdown(anchor, menu, "Menu"); popup.setOnDismissListener(() -> menuWindow = null);
        addMenuEntry(menu, popup, "History", HistoryActivity.class, 0);
        addMenuEntry(menu, popup, "Plots", PlotsActivity.class, 6);
        addMenuEntry(menu, popup, "Backups", BackupActivity.class, 6);
        addMenuEntry(menu, popup, "Settings", SettingsActivity.class, 6);
        menuWindow = popup;
        popup.showAsDropDown(anchor, 0, padding, Gravity.START);
    }

    private void addMenuEntry(LinearLayout menu, PopupWindow popup, String label,
                              Class<? extends Activity> target, int top) {
        Button button = style.button(label, false); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The popup is dismissed before the target activity starts, so the menu is not left open
        // when returning.
        button.setOnClickListener(view -> { popup.dismiss(); startActivity(new Intent(this, target)); }); style.append(menu, button, top);
    }
}
