/*
 * Shows recorded contractions as a configurable chart and keeps a live summary of recent spacing
 * and duration. onCreate reads the saved choices from the "plots" preferences, resetting
 * out-of-range values, and builds every view once. onResume and each picker choice call load,
 * which updates the labels at once, queries the database on RecordingDatabase.WORK and posts the
 * result back to show and showPattern. The request counter, also bumped in onStop, makes late
 * results from older queries get dropped. saveHomePlot writes a separate "timer_plot" file that
 * HomePlot.load reads to rebuild the same chart for the timer screen.
 */
package com.zendanor.standarddelivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public final class PlotsActivity extends LocalizedActivity {

    /**
     * Each constant is either a count of newest completed entries (minutes 0) or a time window in
     * minutes (recordCount 0). A value of -1 marks the part supplied by the user at load time.
     * Saved preferences store ordinals, so reordering constants changes what saved settings
     * select.
     */
    private enum Range {
        LAST_10("Last 10", 10, 0),
        LAST_30("Last 30", 30, 0),
        LAST_100("Last 100", 100, 0),
        HALF_HOUR("Last 30 minutes", 0, 30L),
        HOUR("Last hour", 0, 60L),
        SIX_HOURS("Last 6 hours", 0, 360L),
        DAY("Last 24 hours", 0, 24L * 60L),
        CUSTOM_COUNT("Custom count", -1, 0),
        CUSTOM_HOURS("Custom hours", 0, -1L);

        private final String label;
        private final int recordCount;
        private final long minutes;

        Range(String label, int recordCount, long minutes) {
            this.label = label;
            this.recordCount = recordCount;
            this.minutes = minutes;
        }

        boolean custom() {
            return this == CUSTOM_COUNT || this == CUSTOM_HOURS;
        }

        /**
         * For time windows, the span is measured back from now. For example, HOUR gives 60
         * minutes, a 3,600,000 ms span, and CUSTOM_HOURS with customValue 2 gives 7,200,000 ms.
         * For counts, includeSaved widens the result to the saved rows that fall within the span
         * the counted rows cover.
         */
        List<Recorder.Entry> load(
                RecordingDatabase database, long now, int customValue, boolean includeSaved) {
            // CUSTOM_HOURS carries -1 minutes, which is non-zero, so it takes this branch, and its
            // span comes from customValue instead.
            if (minutes != 0) {
                long duration = this == CUSTOM_HOURS
                        ? TimeUnit.HOURS.toMillis(customValue) : TimeUnit.MINUTES.toMillis(minutes);
                return includeSaved ? database.savedBetween(now - duration, now)
                        : database.completedBetween(now - duration, now);
            }

            // The list is treated as newest first: the last element is used as the oldest start
            // and the first as the newest.
            List<Recorder.Entry> entries = database.completed(this == CUSTOM_COUNT ? customValue : recordCount);
            // Returning early on an empty list also avoids reading index -1 below.
            if (!includeSaved || entries.isEmpty()) {
                return entries;
            }

            Recorder.Entry oldest = entries.get(entries.size() - 1);
            // The span is re-queried with savedBetween so the saved rows match the time covered by
            // the counted rows.
            List<Recorder.Entry> saved = database.savedBetween(oldest.wallStart, entries.get(0).wallStart);
            List<Recorder.Entry> combined = new ArrayList<>(saved.size());
            for (Recorder.Entry entry : saved) {
                // Skip rows sharing the oldest start that were saved before it.
                if (entry.wallStart > oldest.wallStart || entry.id >= oldest.id) {
                    combined.add(entry);
                }
            }
            return combined;
        }
    }

    /**
     * Chart settings saved for the timer screen, together with the data they select.
     */
    static final class HomePlot {
        final String title;
        final DurationPlot data;
        final boolean step;
        final boolean average;

        private HomePlot(String title, DurationPlot data, boolean step, boolean average) {
            this.title = title;
            this.data = data;
            this.step = step;
            this.average = average;
        }

        /**
         * Without a saved "metric" key, it falls back to a plain duration chart of the caller's
         * completed list. Otherwise every setting comes from the keys saveHomePlot writes.
         * "window" holds the window size itself, not an index, and "amount" is only read by the
         * custom ranges.
         */
        static HomePlot load(Context context, RecordingDatabase database, List<Recorder.Entry> completed) {
            SharedPreferences state = context.getSharedPreferences("timer_plot", MODE_PRIVATE);
            if (!state.contains("metric")) {
                return new HomePlot("Recent durations (seconds)",
                        new DurationPlot(completed), false, false);
            }
            DurationPlot.Metric metric = METRICS[state.getInt("metric", 0)];
            Range range = RANGES[state.getInt("range", Range.LAST_30.ordinal())];
            boolean step = state.getBoolean("step", false);
            int customValue = state.getInt("amount", 30);
            // Same rule as in load: the interval and rest metrics read savedBetween rows instead
            // of completed ones.
            boolean includeSaved = metric == DurationPlot.Metric.INTERVAL
                    || metric == DurationPlot.Metric.REST;
            DurationPlot plot = new DurationPlot(
                    range.load(database, System.currentTimeMillis(), customValue, includeSaved),
                    metric,
                    state.getInt("window", 5),
                    step,
                    state.getBoolean("number_axis", false));
            return new HomePlot(chartTitle(state.getInt("metric", 0), step), plot,
                    step, state.getBoolean("average", false));
        }
    }

    /**
     * These upper bounds are shared by applyCustomRange, which rejects input above them, and
     * onCreate, which discards saved values above them.
     */
    private static final int MAX_CUSTOM_COUNT = 2_000;
    private static final int MAX_CUSTOM_HOURS = 168;
    /**
     * Range.values() is copied once here, and rangeIndex indexes this copy.
     */
    private static final Range[] RANGES = Range.values();
    private static final String[] RANGE_LABELS = Arrays.stream(RANGES)
            .map(range -> range.label)
            .toArray(String[]::new);
    /**
     * METRICS, PLOT_LABELS and TITLES are parallel arrays indexed by metricIndex, so they must
     * keep the same order and length. chartTitle also relies on index 0 being DURATION.
     */
    private static final DurationPlot.Metric[] METRICS = {
            DurationPlot.Metric.DURATION,
            DurationPlot.Metric.STANDARD_DEVIATION,
            DurationPlot.Metric.STRENGTH,
            DurationPlot.Metric.INTERVAL,
            DurationPlot.Metric.REST
    };
    private static final String[] PLOT_LABELS = {
            "Duration", "Standard deviation", "Strength", "Start-to-start interval", "Rest gap"
    };
    private static final String[] TITLES = {
            "Duration (seconds)", "Standard deviation (seconds)", "Strength (1–5)",
            "Start-to-start interval (seconds)", "Rest gap (seconds)"
    };
    private static final String[] STYLES = {"Scatter", "Step"};
    private static final String[] AXES = {"Elapsed time", "Contraction number"};
    /**
     * DEVIATION_WINDOWS and WINDOW_LABELS are parallel and indexed by deviationIndex.
     */
    private static final int[] DEVIATION_WINDOWS = {5, 10, 20, 30};
    private static final String[] WINDOW_LABELS = {"Last 5", "Last 10", "Last 20", "Last 30"};

    /**
     * A step chart of metric 0 gets the timeline title. Any other combination uses TITLES at the
     * metric index.
     */
    private static String chartTitle(int metric, boolean step) {
        return metric == 0 && step ? "Contraction timeline (strength 1–5)" : TITLES[metric];
    }

    private ScreenStyle style;
    private DateFormat dates;
    private DateFormat times;
    private NumberFormat seconds;
    private NumberFormat deviation;
    /**
     * Captured once when the activity is created, so day() and the today check in show use the
     * same zone for the whole screen.
     */
    private final ZoneId zone = ZoneId.systemDefault();
    private int metricIndex;
    private int rangeIndex;
    private int customCount;
    private int customHours;
    private int deviationIndex;
    private boolean step;
    private boolean numberAxis;
    private boolean showAverage;
    private Button plotChoice;
    private Button styleChoice;
    private Button range;
    private Button axisChoice;
    private Button deviationChoice;
    private Button homeChoice;
    private TextView status;
    private LinearLayout results;
    private LinearLayout customRange;
    private EditText customAmount;
    private TextView plotTitle;
    private TextView axisTitle;
    private TextView measureHint;
    private Button averageToggle;
    private TextView averageLegend;
    private TextView sample;
    private TextView patternSummary;
    private DurationChartView chart;
    private DurationPlot plot;
    /**
     * Index into plot.points of the inspected point, with -1 before anything is selected.
     * selectedId holds that point's id so the selection survives reloads and recreation.
     */
    private int selected = -1;
    private long selectedId;
    /**
     * Incremented for every load and in onStop. A background result is applied only if the counter
     * still equals the value its load took.
     */
    private int request;
    private Button previous;
    private Button next;
    private PopupWindow picker;
    private boolean showSelectedDate;
    private List<Recorder.Entry> patternRecords;
    /**
     * A single Runnable instance, so removeCallbacks in load and onStop cancels exactly what
     * showPattern posted.
     */
    private final Runnable refreshPattern = this::showPattern;

    /**
     * Formatters are created with locale() before any view uses them. Each saved setting is
     * checked against its valid range and replaced by its default when outside it. Only selectedId
     * is restored from the saved state; the index is found again in show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dates = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale());
        times = DateFormat.getTimeInstance(DateFormat.SHORT, locale());
        seconds = NumberFormat.getNumberInstance(locale());
        deviation = NumberFormat.getNumberInstance(locale());
        int savedRange = preferences().getInt("range_index", Range.LAST_30.ordinal());
        rangeIndex = savedRange >= 0 && savedRange < RANGES.length ? savedRange : Range.LAST_30.ordinal();
        showAverage = preferences().getBoolean("show_average", true);
        // When "metric_index" is absent, the boolean "show_deviation" decides the default: true
        // selects metric 1, false selects metric 0.
        metricIndex = boundedPreference("metric_index", preferences().getBoolean("show_deviation", false) ? 1 : 0,
                0, METRICS.length - 1);
        step = preferences().getBoolean("step", false);
        numberAxis = preferences().getBoolean("number_axis", false);
        customCount = boundedPreference("custom_count", 30, 1, MAX_CUSTOM_COUNT);
        customHours = boundedPreference("custom_hours", 2, 1, MAX_CUSTOM_HOURS);
        int savedDeviation = preferences().getInt("deviation_index", 0);
        deviationIndex = savedDeviation >= 0 && savedDeviation < DEVIATION_WINDOWS.length ? savedDeviation : 0;
        deviation.setMaximumFractionDigits(2);
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getLong("selected_id");
        }
        style = new ScreenStyle(this, Appearance.load(this));
        buildScreen();
    }

    /**
     * Reloads every time the screen comes back, so recordings made elsewhere appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("selected_id", selectedId);
    }

    /**
     * Bumping request drops any query still running, and cancelling refreshPattern stops the
     * 15-second updates until the next load.
     */
    @Override
    protected void onStop() {
        if (picker != null) {
            picker.dismiss();
        }
        patternSummary.removeCallbacks(refreshPattern);
        request++;
        super.onStop();
    }

    /**
     * Builds the whole view tree once. Buttons created with empty text get their labels from load,
     * and results stays hidden until show has a visible point.
     */
    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout screen = style.column(scroll);

        Button back = style.button("Back to timer", false);
        back.setOnClickListener(view -> finish());
        screen.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = style.label("Plots", 28, style.ink);
        style.setTextStyle(title, 28, Typeface.BOLD);
        // setAccessibilityHeading exists from API level 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        style.append(screen, title, 20);

        LinearLayout plotRow = new LinearLayout(this);
        plotChoice = style.button("", false);
        // Changing the metric keeps selectedId, so the same contraction stays selected if it is
        // visible in the new plot.
        plotChoice.setOnClickListener(view -> choose(plotChoice,
                "What to plot", PLOT_LABELS, metricIndex, metric -> {
                    metricIndex = metric;
                    preferences().edit()
                            .putInt("metric_index", metricIndex).apply();
                    load();
                }));
        LinearLayout.LayoutParams plotLeft = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        plotLeft.setMarginEnd(style.dp(8));
        plotRow.addView(plotChoice, plotLeft);

        styleChoice = style.button("", false);
        styleChoice.setOnClickListener(view -> choose(styleChoice,
                "How to plot", STYLES, step ? 1 : 0, selected -> {
                    step = selected == 1;
                    preferences().edit().putBoolean("step", step).apply();
                    load();
                }));
        plotRow.addView(styleChoice, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        style.append(screen, plotRow, 16);

        LinearLayout rangeRow = new LinearLayout(this);
        range = style.button("", false);
        range.setOnClickListener(view -> chooseRange());
        LinearLayout.LayoutParams rangeLeft = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        rangeLeft.setMarginEnd(style.dp(8));
        rangeRow.addView(range, rangeLeft);
        axisChoice = style.button("", false);
        axisChoice.setOnClickListener(view -> choose(axisChoice,
                "X-axis", AXES, numberAxis ? 1 : 0, selected -> {
                    numberAxis = selected == 1;
                    preferences().edit().putBoolean("number_axis", numberAxis).apply();
                    load();
                }));
        rangeRow.addView(axisChoice, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        style.append(screen, rangeRow, 8);

        buildCustomRange(screen);

        deviationChoice = style.button("", false);
        deviationChoice.setOnClickListener(view -> choose(deviationChoice,
                "Standard deviation window", WINDOW_LABELS, deviationIndex, selected -> {
                    deviationIndex = selected;
                    preferences().edit().putInt("deviation_index", deviationIndex).apply();
                    load();
                }));
        style.append(screen, deviationChoice, 8);

        homeChoice = style.button("Show on timer", false);
        homeChoice.setOnClickListener(view -> saveHomePlot());
        style.append(screen, homeChoice, 8);

        status = style.label("", 16, style.secondary);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(screen, status, 12);

        results = style.panel();
        plotTitle = style.label("", 19, style.panelInk);
        style.setTextStyle(plotTitle, 19, Typeface.BOLD);
        style.append(results, plotTitle, 0);

        // The chart reports tapped indices through select, which checks them the same way as
        // button navigation.
        chart = new DurationChartView(this, style, this::select);
        results.addView(chart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, style.dp(215)));

        axisTitle = style.label("", 14, style.panelInk);
        axisTitle.setGravity(Gravity.CENTER);
        style.append(results, axisTitle, 0);

        measureHint = style.label("", 14, style.panelSecondary);
        style.append(results, measureHint, 4);

        averageToggle = style.button("", false);
        // Toggling the average redraws the current selection without querying again. The timer
        // button label is reset because the saved timer settings may now differ.
        averageToggle.setOnClickListener(view -> {
            showAverage = !showAverage;
            preferences().edit().putBoolean("show_average", showAverage).apply();
            updateAverageControls();
            select(selected);
            homeChoice.setText(text("Show on timer"));
        });
        style.append(results, averageToggle, 12);
        averageLegend = style.label("", 14, style.panelSecondary);
        style.append(results, averageLegend, 4);

        sample = style.label("", 17, style.panelInk);
        sample.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(results, sample, 16);

        LinearLayout navigation = new LinearLayout(this);
        previous = style.button("Previous", false);
        previous.setOnClickListener(view -> inspectAdjacent(-1));
        next = style.button("Next", false);
        next.setOnClickListener(view -> inspectAdjacent(1));
        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        previousParams.setMarginEnd(style.dp(8));
        navigation.addView(previous, previousParams);
        navigation.addView(next, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        style.append(results, navigation, 12);

        Button reset = style.button("Reset zoom", false);
        reset.setOnClickListener(view -> chart.resetViewport());
        style.append(results, reset, 8);
        style.append(results, style.label(
                "Pinch to zoom. Drag sideways to explore.", 13, style.panelSecondary), 4);
        style.append(screen, results, 14);

        LinearLayout recent = style.panel();
        TextView recentTitle = style.label("5-1-1 tracking", 19, style.panelInk);
        style.setTextStyle(recentTitle, 19, Typeface.BOLD);
        style.append(recent, recentTitle, 0);
        style.append(recent, style.label("Recorded timing only", 14, style.panelSecondary), 4);
        patternSummary = style.label("", 16, style.panelInk);
        style.append(recent, patternSummary, 8);
        style.append(screen, recent, 14);

        style.show(scroll);
    }

    /**
     * All settings for this screen live in "plots"; the timer chart's copy lives separately in
     * "timer_plot".
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("plots", MODE_PRIVATE);
    }

    /**
     * An absent or out-of-range value yields the fallback. For example, a saved custom_count of
     * 5000 exceeds 2000 and becomes 30.
     */
    private int boundedPreference(String key, int fallback, int minimum, int maximum) {
        int value = preferences().getInt(key, fallback);
        return value >= minimum && value <= maximum ? value : fallback;
    }

    /**
     * The field and its Apply button sit in one container so load can show or hide both together
     * for the custom ranges.
     */
    private void buildCustomRange(LinearLayout screen) {
        customRange = new LinearLayout(this);
        customRange.setOrientation(LinearLayout.VERTICAL);
        customAmount = new EditText(this);
        customAmount.setSingleLine();
        customAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        customAmount.setTextColor(style.ink);
        customAmount.setHintTextColor(style.secondary);
        style.setTextStyle(customAmount, 16, Typeface.NORMAL);
        style.append(customRange, customAmount, 0);
        Button apply = style.button("Apply range", false);
        apply.setOnClickListener(view -> applyCustomRange());
        style.append(customRange, apply, 4);
        style.append(screen, customRange, 8);
    }

    /**
     * The entered number updates customCount or customHours, depending on which custom range is
     * active. Blank, non-numeric or overflowing text parses to 0 and is rejected like any value
     * outside 1 to maximum. For example, 2500 under CUSTOM_COUNT shows the error for 1 to 2000 and
     * leaves the plot unchanged.
     */
    private void applyCustomRange() {
        boolean count = RANGES[rangeIndex] == Range.CUSTOM_COUNT;
        int maximum = count ? MAX_CUSTOM_COUNT : MAX_CUSTOM_HOURS;
        int entered;
        try {
            entered = Integer.parseInt(customAmount.getText().toString().trim());
        } catch (NumberFormatException invalid) {
            entered = 0;
        }
        if (entered < 1 || entered > maximum) {
            customAmount.setError(text("Enter a number from 1 to %d.", maximum));
            return;
        }
        if (count) {
            customCount = entered;
        } else {
            customHours = entered;
        }
        preferences().edit().putInt(count ? "custom_count" : "custom_hours", entered).apply();
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null) {
            input.hideSoftInputFromWindow(customAmount.getWindowToken(), 0);
        }
        customAmount.clearFocus();
        // The previously inspected event may not be in the new range. Show the newest instead.
        selectedId = 0;
        load();
    }

    /**
     * Selection and the saved index change only when a different range is picked, but the plot
     * reloads either way.
     */
    private void chooseRange() {
        choose(range, "Plot range", RANGE_LABELS, rangeIndex, selected -> {
            if (rangeIndex != selected) {
                rangeIndex = selected;
                selectedId = 0;
                preferences().edit().putInt("range_index", rangeIndex).apply();
            }
            load();
        });
    }

    /**
     * Opens a scrolling dropdown below anchor with one button per option and calls onSelected with
     * the chosen index. Any open picker is closed first, and picker is cleared by the dismiss
     * listener. current must be a valid index into options, since its button is focused and
     * scrolled to.
     */
    private void choose(Button anchor, String title, String[] options,
                        int current, IntConsumer onSelected) {
        if (picker != null) {
            picker.dismiss();
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = style.dp(8);
        column.setPadding(padding, padding, padding, padding);
        scroll.addView(column);
        PopupWindow popup = style.dropdown(anchor, scroll, title);
        picker = popup;
        // Clearing picker on dismiss lets onStop and the next call skip a popup that is already
        // gone.
        popup.setOnDismissListener(() -> picker = null);
        for (int option = 0; option < options.length; option++) {
            boolean selected = option == current;
            Button choice = style.button(text(options[option])
                    + (selected ? "\n" + text("In use") : ""), false);
            choice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            choice.setSelected(selected);
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int chosen = option;
            choice.setOnClickListener(view -> {
                // The popup is dismissed before the callback, so a reload started by onSelected
                // runs with picker already cleared.
                popup.dismiss();
                onSelected.accept(chosen);
            });
            style.append(column, choice, option == 0 ? 0 : 6);
        }
        // Keep the menu on screen; its list scrolls when it is taller than the space available.
        int availableHeight = popup.getMaxAvailableHeight(anchor, padding);
        // The list is measured at the anchor's width, capped at the space below it, and the popup
        // takes that height. When no space is reported, the popup keeps its default height.
        if (availableHeight > 0) {
            scroll.measure(
                    View.MeasureSpec.makeMeasureSpec(anchor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            availableHeight, View.MeasureSpec.AT_MOST));
            popup.setHeight(scroll.getMeasuredHeight());
        }
        popup.showAsDropDown(anchor, 0, padding, Gravity.START);
        View currentChoice = column.getChildAt(current);
        // In touch mode focus would change the look of the list, so the current choice is focused
        // only for key or D-pad navigation.
        if (!anchor.isInTouchMode()) {
            currentChoice.requestFocus();
        }
        // Posted so it runs after layout. It scrolls just far enough to show the current choice's
        // bottom plus padding. For example, a bottom of 900, padding of 16 and a height of 600
        // scroll by 316, and a choice that already fits gives 0.
        scroll.post(() -> scroll.scrollTo(0,
                Math.max(0, currentChoice.getBottom() + padding - scroll.getHeight())));
    }

    /**
     * Copies every setting into locals before starting background work, so later taps cannot
     * change a query in flight. Labels, hints and visibility update immediately. The chart panel
     * stays hidden and the status reads loading until the result arrives.
     */
    private void load() {
        Range selectedRange = RANGES[rangeIndex];
        int customValue = selectedRange == Range.CUSTOM_COUNT ? customCount : customHours;
        DurationPlot.Metric metric = METRICS[metricIndex];
        boolean needsDeviation = metric == DurationPlot.Metric.STANDARD_DEVIATION;
        boolean includeSaved = metric == DurationPlot.Metric.INTERVAL
                || metric == DurationPlot.Metric.REST;
        // Only the standard deviation metric gets a window; every other metric passes 0.
        int window = needsDeviation ? DEVIATION_WINDOWS[deviationIndex] : 0;
        boolean step = this.step;
        boolean number = numberAxis;
        homeChoice.setText(text("Show on timer"));
        plotChoice.setText(text("What to plot") + "\n" + text(PLOT_LABELS[metricIndex]));
        styleChoice.setText(text("How to plot") + "\n" + text(STYLES[this.step ? 1 : 0]));
        range.setText(text("Range") + "\n" + rangeLabel(selectedRange));
        axisChoice.setText(text("X-axis") + "\n" + text(AXES[number ? 1 : 0]));
        axisTitle.setText(text(number
                ? "Contraction number" : "Elapsed time from first contraction"));
        customRange.setVisibility(selectedRange.custom() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        if (selectedRange.custom()) {
            customAmount.setHint(text(selectedRange == Range.CUSTOM_COUNT
                    ? "Number of contractions" : "Number of hours"));
            customAmount.setText(String.valueOf(customValue));
        }
        deviationChoice.setVisibility(needsDeviation ? View.VISIBLE : View.GONE);
        deviationChoice.setText(text("Standard deviation window")
                + "\n" + text("Last %d contractions", DEVIATION_WINDOWS[deviationIndex]));
        plotTitle.setText(text(chartTitle(metricIndex, step)));
        String hint;
        // The branch order sets priority: interval and rest hints win, then the zero-strength note
        // for step charts on the time axis, then the general step note. An empty hint hides the
        // label.
        if (metric == DurationPlot.Metric.INTERVAL) {
            hint = "From one recorded start to the next.";
        } else if (metric == DurationPlot.Metric.REST) {
            hint = "From the end of one contraction to the next start.";
        } else if (step && !number
                && (metric == DurationPlot.Metric.STRENGTH || metric == DurationPlot.Metric.DURATION)) {
            hint = "Strength is zero between contractions.";
        } else if (this.step) {
            hint = "Each step holds its value until the next measurement.";
        } else {
            hint = "";
        }
        measureHint.setText(text(hint));
        measureHint.setVisibility(hint.isEmpty() ? View.GONE : View.VISIBLE);
        status.setText(text("Loading contractions…"));
        patternSummary.removeCallbacks(refreshPattern);
        patternSummary.setText(text("Loading contractions…"));
        results.setVisibility(View.GONE);
        chart.resetViewport();

        // Both queries use the same requestedAt, so the plot and the pattern refer to the same
        // moment. The database is opened for this load only and closed by try-with-resources.
        int id = ++request;
        long requestedAt = System.currentTimeMillis();
        RecordingDatabase.WORK.execute(() -> {
            try (RecordingDatabase database = new RecordingDatabase(getApplicationContext())) {
                DurationPlot loaded = new DurationPlot(selectedRange.load(
                        database, requestedAt, customValue, includeSaved),
                        metric, window, step, number);
                // The pattern summary reads the last 65 minutes of saved rows, whatever range the
                // plot uses.
                List<Recorder.Entry> recent = database.savedBetween(
                        requestedAt - TimeUnit.MINUTES.toMillis(65), requestedAt);
                runOnUiThread(() -> {
                    // Results are applied only if the activity is still alive and no newer load or
                    // onStop has changed request since.
                    if (!isDestroyed() && request == id) {
                        show(loaded);
                        patternRecords = recent;
                        showPattern();
                    }
                });
            } catch (SQLException | IllegalStateException | SecurityException failed) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && request == id) {
                        status.setText(text("Could not load saved contractions."));
                        patternSummary.setText(text("Unavailable"));
                    }
                });
            }
        });
    }

    /**
     * Writes the keys HomePlot.load reads. "window" stores the size rather than the index.
     * "amount" stores customHours for every range except CUSTOM_COUNT, and HomePlot only uses it
     * for the custom ranges. The button keeps its "Showing" label until the next load or average
     * toggle resets it.
     */
    private void saveHomePlot() {
        Range selectedRange = RANGES[rangeIndex];
        getSharedPreferences("timer_plot", MODE_PRIVATE).edit()
                .putInt("metric", metricIndex)
                .putInt("range", rangeIndex)
                .putInt("amount", selectedRange == Range.CUSTOM_COUNT
                        ? customCount : customHours)
                .putInt("window", DEVIATION_WINDOWS[deviationIndex])
                .putBoolean("step", step)
                .putBoolean("average", showAverage)
                .putBoolean("number_axis", numberAxis)
                .apply();
        homeChoice.setText(text("Showing on timer"));
    }

    /**
     * Custom ranges use the current custom values with singular forms for 1; fixed ranges use
     * their enum label.
     */
    private String rangeLabel(Range selected) {
        if (selected == Range.CUSTOM_COUNT) {
            return customCount == 1 ? text("Last contraction")
                    : text("Last %d contractions", customCount);
        }
        if (selected == Range.CUSTOM_HOURS) {
            return customHours == 1 ? text("Last hour") : text("Last %d hours", customHours);
        }
        return text(selected.label);
    }

    /**
     * Empty data leaves results hidden, as load left them. Otherwise it searches back from the
     * newest point for a visible one, which becomes the default selection. If none is visible, the
     * status explains why: for example, a 10-contraction window over 7 points reports that 10 are
     * needed and 7 exist.
     */
    private void show(DurationPlot loaded) {
        plot = loaded;
        List<DurationPlot.Point> points = plot.points;
        if (points.isEmpty()) {
            status.setText(text("No completed contractions to plot."));
            return;
        }

        int newest = points.size() - 1;
        int currentIndex = visibleFrom(newest, -1);
        if (currentIndex < 0) {
            if (plot.deviationWindow > 0) {
                status.setText(text("Standard deviation needs %1$s completed contractions. This range has %2$s.",
                        seconds.format(plot.deviationWindow), seconds.format(points.size())));
            } else {
                status.setText(text("No recorded gaps in this range."));
            }
            return;
        }

        results.setVisibility(View.VISIBLE);
        status.setText(points.size() == 1
                ? text("1 completed contraction")
                : text("%s completed contractions", seconds.format(points.size())));

        LocalDate today = LocalDate.now(zone);
        // Dates are shown with each selection when either end of the data falls on a day other
        // than today; otherwise the time alone is enough.
        showSelectedDate = !today.equals(day(points.get(0).wallStart))
                || !today.equals(day(points.get(newest).wallStart));

        // Keep the previously selected contraction selected while it is still visible.
        for (int index = plot.firstVisibleIndex(); index < points.size(); index++) {
            if (plot.visibleAt(index) && points.get(index).id == selectedId) {
                currentIndex = index;
                break;
            }
        }
        updateAverageControls();
        select(currentIndex);
    }

    /**
     * The toggle appears only for duration plots. Its label and the legend depend on whether there
     * are at least 5 points, which decides between the 5-point average and the average of the
     * whole range. plot must already be set.
     */
    private void updateAverageControls() {
        boolean durationPlot = plot.metric == DurationPlot.Metric.DURATION;
        averageToggle.setVisibility(durationPlot ? View.VISIBLE : View.GONE);
        boolean five = plot.points.size() >= 5;
        averageToggle.setText(text(showAverage
                ? (five ? "Hide 5-contraction average" : "Hide rolling average")
                : (five ? "Show 5-contraction average" : "Show rolling average")));
        averageLegend.setVisibility(showAverage && durationPlot ? View.VISIBLE : View.GONE);
        averageLegend.setText(text(five
                ? "Line: average of 5 nearby durations."
                : "Line: average of all durations in this range."));
    }

    /**
     * Walks from first in steps of direction and returns the first index where plot.visibleAt is
     * true, or -1 when it leaves the list. For example, selected 0 with direction -1 starts at -1
     * and returns -1 at once.
     */
    private int visibleFrom(int first, int direction) {
        for (int index = first; index >= 0 && index < plot.points.size(); index += direction) {
            if (plot.visibleAt(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Scrolls the chart to the target before selecting it, so the highlighted point is on screen.
     */
    private void inspectAdjacent(int direction) {
        int index = visibleFrom(selected + direction, direction);
        if (index >= 0) {
            chart.ensureVisible(index);
            select(index);
        }
    }

    /**
     * Ignores missing data, out-of-range indices and hidden points, so any caller may pass raw
     * indices. It records both the index and the id, then redraws the chart and rebuilds the
     * detail line and the enabled state of Previous and Next.
     */
    private void select(int index) {
        if (plot == null || index < 0 || index >= plot.points.size() || !plot.visibleAt(index)) {
            return;
        }
        selected = index;
        DurationPlot.Point point = plot.points.get(index);
        selectedId = point.id;
        DurationPlot.Metric metric = plot.metric;
        chart.show(plot, index,
                showAverage && metric == DurationPlot.Metric.DURATION, step);
        String durationSeconds = seconds.format(
                DurationText.roundedSeconds(point.durationMillis));
        String value = text("%s s", durationSeconds);
        DateFormat clockFormat = showSelectedDate ? dates : times;
        String clock = clockFormat.format(new Date(point.wallStart));
        String details = value + " · " + clock;
        double average = plot.averageSecondsAt(index);
        // Strength puts the score before duration and time. Other non-duration metrics replace the
        // duration with the plotted value at two decimals. Duration adds the average only when it
        // is shown and finite.
        if (metric == DurationPlot.Metric.STRENGTH) {
            details = text("Strength: %s/5", seconds.format(plot.valueAt(index))) + " · " + details;
        } else if (metric != DurationPlot.Metric.DURATION) {
            details = text("%s s", deviation.format(plot.valueAt(index))) + " · " + clock;
        } else if (showAverage && Double.isFinite(average)) {
            details += "\n" + text(plot.points.size() >= 5
                            ? "5-contraction average: %s" : "Average duration: %s",
                    text("%s s", seconds.format(Math.round(average))));
        }
        sample.setText(details);
        previous.setEnabled(visibleFrom(index - 1, -1) >= 0);
        next.setEnabled(visibleFrom(index + 1, 1) >= 0);
    }

    /**
     * Builds the summary from patternRecords at the current time and reschedules itself every 15
     * seconds while the latest start is not stale. load and onStop cancel the pending run.
     */
    private void showPattern() {
        Pattern511 pattern = Pattern511.from(patternRecords, System.currentTimeMillis());
        if (!pattern.hasRecord) {
            patternSummary.setText(text("No recent contractions to compare."));
            return;
        }
        // The interval is rounded up to whole seconds. For example, 272,400 ms gains 600 and shows
        // 273,000. An exact multiple gains 0, because the outer modulo turns 1,000 into 0.
        String spacing = pattern.intervalMillis == null
                ? text("Unavailable")
                : DurationText.savedClock(pattern.intervalMillis
                        + (1_000 - pattern.intervalMillis % 1_000) % 1_000, locale());
        String duration = pattern.durationMillis == null
                ? text("Unavailable")
                : text("%s s", seconds.format(pattern.durationMillis / 1_000));
        String text = text("Latest spacing: %s (5 min or less)", spacing) + "\n"
                + text("Latest duration: %s (60 s or more)", duration) + "\n"
                + text("Matching stretch: %1$d / 60 min (%2$d recorded)",
                TimeUnit.MILLISECONDS.toMinutes(pattern.matchedMillis), pattern.matchingCount);
        if (pattern.stale) {
            text += "\n" + text("Last start was over 5 minutes ago.");
        }
        // The text is set only when it has changed, so unchanged refreshes leave the view alone.
        if (!text.contentEquals(patternSummary.getText())) {
            patternSummary.setText(text);
        }
        if (!pattern.stale) {
            patternSummary.postDelayed(refreshPattern, 15_000);
        }
    }

    /**
     * Converts a start time to its calendar day in the zone captured at creation, for the today
     * check in show.
     */
    private LocalDate day(long wallStart) {
        return Instant.ofEpochMilli(wallStart).atZone(zone).toLocalDate();
    }
}
