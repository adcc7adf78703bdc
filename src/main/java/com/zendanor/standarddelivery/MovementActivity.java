/*
 * Shows and edits a log of fetal movements, which can be logged with one tap and viewed as several
 * kinds of day-by-time chart or as a paged list. Intent extras pick one of three layouts: the
 * default screen with header, chart, log controls and recent list; an "expanded" chart-only
 * screen; or a "history" list screen. Every database change goes through update(), which runs the
 * change and a reload on MovementDatabase.WORK and then redraws on the main thread. Failed changes
 * are queued in a Failures object that survives configuration changes, so a retry dialog can be
 * offered by whichever instance is resumed. A main-thread tick redraws the chart whenever the plot
 * says its time window moves on.
 */
package com.zendanor.standarddelivery;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Only one instance at a time owns the shared Failures object: onResume claims it and onPause
 * releases it, and that ownership also decides whether the refresh tick is scheduled.
 */
public final class MovementActivity extends LocalizedActivity {
  private MovementDatabase db;
  private SharedPreferences prefs;
  private Appearance appearance;
  private ScreenStyle style;
  /**
   * Main-looper handler used both to hand background results back to the UI and to schedule the
   * chart refresh tick.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * These views exist only in some layouts (the chart panel is skipped for history, the list for
   * expanded), so rendering code checks chart and recent for null before using them.
   */
  private LinearLayout content, recent, heatOptions;
  private MovementChart chart;
  private TextView last, count, histogramHint, legend;
  private Button undo, recentCount, log, type, range, interval, aggregation,
      dotSize, newer, older;
  private PopupWindow popup;
  private Dialog dialog, retryDialog;

  private static final String[] TYPES = {
    "Histogram", "Scatter", "Strength map", "Density", "Count map"
  };
  private static final String[] METHODS = {"Median", "Mean", "Maximum"};
  /**
   * Dot radius passed to the chart in density mode; indexed by densitySize in step with SIZES.
   */
  private static final int[] RADII = {3, 4, 6, 8, 10};
  /**
   * Number of day rows the calendar-style charts show per page, and the step of the newer and
   * older buttons.
   */
  private static final int PAGE_SIZE = 14;
  private static final int DEFAULT_STRENGTH = 3;
  private static final String[] SIZES = {"XS", "S", "M", "L", "XL"};

  /**
   * mode indexes TYPES, bin is the interval length in minutes offered as 15, 30 or 60, and method
   * indexes METHODS.
   */
  private int mode, bin, method;
  /**
   * days is the chosen range, firstDay is the age in days of the top row on the current chart
   * page, page is the 40-entry page of the history list, and densitySize indexes SIZES and RADII.
   */
  private int days, firstDay, page, densitySize;
  private boolean expanded, history, timing;

  /**
   * Starts empty so the chart and list can render before the first background load returns.
   */
  private List<Movement> events = Collections.emptyList();
  private MovementPlot plot;
  /**
   * A non-null draft means the add or edit dialog is open; it is saved across recreation and
   * cleared when that dialog is dismissed.
   */
  private LocalDateTime draft;
  private int rating;
  /**
   * The entry being edited, or null when the editor adds a new one.
   */
  private Movement original;
  /**
   * Id the database reports for undo; when it is null the undo button is disabled.
   */
  private String undoId;

  /**
   * Scatter and density modes draw one row per day with individual dots.
   */
  private boolean dayRows() {
    return mode == 1 || mode == 3;
  }

  /**
   * Strength map and count map modes draw a grid of day by time cells.
   */
  private boolean heatmap() {
    return mode == 2 || mode == 4;
  }

  private boolean calendarRows() {
    return dayRows() || heatmap();
  }

  /**
   * Hands the failure queue to the instance created after a configuration change, so actions that
   * failed keep their place for retry.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    return failures;
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Reuses the retained queue if one was handed over; otherwise this is a fresh start with
    // nothing pending.
    Object retained = getLastNonConfigurationInstance();
    failures = retained instanceof Failures ? (Failures) retained : new Failures();
    db = new MovementDatabase(getApplicationContext());
    prefs = getSharedPreferences("movement", MODE_PRIVATE);
    appearance = Appearance.load(this);
    style = new ScreenStyle(this, appearance);
    history = getIntent().getBooleanExtra("history", false);
    expanded = getIntent().getBooleanExtra("expanded", false);
    timing = getIntent().getBooleanExtra("timing", false);
    // The mode-switch animation is applied only to the main screen, not to the expanded or history
    // screens opened from it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !expanded && !history) {
      overrideActivityTransition(
          OVERRIDE_TRANSITION_OPEN, modeAnimation("mode_enter"), modeAnimation("mode_exit"));
      overrideActivityTransition(
          OVERRIDE_TRANSITION_CLOSE, modeAnimation("mode_enter"), modeAnimation("mode_exit"));
    }

    ScrollView scroll = new ScrollView(this);
    content = style.column(scroll);
    style.showScrollPosition(scroll);
    // Sub-screens get a Back button in place of the mode switcher header.
    if (expanded || history) {
      Button back = button("Back", this::finish);
      content.addView(back);
    } else {
      header();
    }
    if (timing) {
      style.append(content, button("Timing contraction", this::returnToTimer), 8);
    }
    // The history screen has no chart, and the expanded screen has the chart but no log controls
    // or list.
    if (!history) plotPanel();
    if (!expanded) {
      if (!history) controls();
      LinearLayout list = row();
      TextView title = style.label(history ? "History" : "Recent movements", 18, style.ink);
      style.setTextStyle(title, 18, Typeface.BOLD);
      list.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      // On the history screen the list heading offers adding an entry; elsewhere it opens the
      // history screen.
      list.addView(
          history
              ? button("Add movement", () -> edit(null))
              : button("History", () -> navigate("history")));
      style.append(content, list, 12);
      recent = new LinearLayout(this);
      recent.setOrientation(LinearLayout.VERTICAL);
      style.append(content, recent, 4);
    }

    style.show(scroll);
    // Restores the list page and, if an editor was open, reopens it with its draft; the edited
    // entry is rebuilt from its saved id and stamp, with the saved rating as its strength.
    if (saved != null) {
      page = saved.getInt("page");
      if (saved.containsKey("draft")) {
        draft = LocalDateTime.parse(saved.getString("draft"));
        rating = saved.getInt("rating");
        if (saved.containsKey("id")) {
          original = new Movement(
              saved.getString("id"),
              OffsetDateTime.parse(saved.getString("stamp")),
              rating);
        }
        editor();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("page", page);
    // Only an open editor has a draft, so the draft keys are written only then and their presence
    // tells onCreate to reopen it.
    if (draft != null) {
      state.putString("draft", draft.toString());
      state.putInt("rating", rating);
      if (original != null) {
        state.putString("id", original.id);
        state.putString("stamp", original.time.toString());
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A changed language or appearance setting means the views were built with stale settings, so
    // the activity is rebuilt and nothing else runs here.
    if (language() != UiLanguage.load(this) || !appearance.sameAs(Appearance.load(this))) {
      recreate();
      return;
    }
    int savedDays = prefs.getInt("days", 7);
    // When no "chart" value is stored, a stored "scatter" flag selects mode 1, otherwise mode 0 is
    // used.
    int savedMode = prefs.getInt("chart", prefs.getBoolean("scatter", false) ? 1 : 0);
    // A different chart type or range makes the old page offset meaningless, so paging returns to
    // the newest rows.
    if (mode != savedMode || days != savedDays) firstDay = 0;
    days = savedDays;
    mode = savedMode;
    method = prefs.getInt("method", 0);
    bin = prefs.getInt("bin", 60);
    densitySize = prefs.getInt("densitySize", 2);
    // Claiming the queue here lets failures reported by background work reach this instance, and
    // lets renderPlot schedule the tick.
    failures.owner = this;
    showFailure();
    // Draws at once with the current data and schedules the next refresh, before the reload below
    // completes.
    tick.run();
    // A no-op action turns update into a plain reload of events and undo id.
    update(database -> {}, false);
  }

  @Override
  protected void onPause() {
    // Releasing ownership stops failure dialogs and tick rescheduling while the screen is not
    // resumed.
    failures.owner = null;
    handler.removeCallbacks(tick);
    if (popup != null) popup.dismiss();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    if (retryDialog != null) retryDialog.dismiss();
    if (dialog != null) dialog.dismiss();
    // Closing is queued on the database executor rather than done on the main thread.
    MovementDatabase.WORK.execute(db::close);
    super.onDestroy();
  }

  /**
   * Runs action on the database executor, then reads all entries and the undo id there; the
   * results are applied on the main thread only if the activity is still alive. With announce set,
   * the log button gives haptic feedback and reads out the updated today count.
   */
  private void update(Consumer<MovementDatabase> action, boolean announce) {
    MovementDatabase.WORK.execute(() -> {
      try {
        action.accept(db);
        List<Movement> latest = db.all();
        String latestUndo = db.undoId();
        handler.post(() -> {
          if (isDestroyed() || isFinishing()) return;
          events = latest;
          undoId = latestUndo;
          if (chart != null) renderPlot();
          if (recent != null) renderHistory();
          if (announce) {
            log.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            log.announceForAccessibility(count.getText());
          }
        });
      } catch (RuntimeException error) {
        handler.post(() -> {
          failures.pending.add(action);
          if (failures.owner != null) failures.owner.showFailure();
        });
      }
    });
  }

  private void showFailure() {
    // Only one retry dialog is shown at a time, and only while something is pending; the rest wait
    // in the queue.
    if (isFinishing() || failures.pending.isEmpty() || retryDialog != null) return;
    LinearLayout panel = style.panel();
    style.append(
        panel, style.label("Could not update movements.", 16, style.panelInk), 0);
    style.append(
        panel,
        button(
            "Retry",
            () -> {
              // Retry takes the oldest pending action and runs it again through update, so a
              // second failure queues it again.
              Consumer<MovementDatabase> action = failures.pending.remove();
              retryDialog.dismiss();
              update(action, false);
            }),
        8);
    style.append(
        panel,
        button(
            "Cancel",
            () -> {
              failures.pending.remove();
              retryDialog.dismiss();
            }),
        8);
    // The dialog cannot be cancelled, so the pending head is only removed by Retry or Cancel.
    retryDialog = panelDialog(panel);
    retryDialog.setCancelable(false);
    // After each dismissal the next pending failure, if any, gets its own dialog, but only while
    // this instance still owns the queue.
    retryDialog.setOnDismissListener(
        shown -> {
          retryDialog = null;
          if (failures.owner == this) showFailure();
        });
  }

  private void returnToTimer() {
    // Clears the "selected" preference before switching back to MainActivity, clearing activities
    // above it, and closing this screen.
    prefs.edit().putBoolean("selected", false).apply();
    switchMode(
        new Intent(this, MainActivity.class)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
  }

  /**
   * Opens another instance of this activity with the named flag ("history" or "expanded") set,
   * carrying the timing flag over.
   */
  private void navigate(String surface) {
    startActivity(
        new Intent(this, MovementActivity.class).putExtra(surface, true).putExtra("timing", timing));
  }

  private LinearLayout row() {
    LinearLayout layout = new LinearLayout(this);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private Button button(String label, Runnable action) {
    Button button = style.button(label, false);
    button.setOnClickListener(v -> action.run());
    return button;
  }

  private void header() {
    LinearLayout switcher = row();
    style.modeSelector(switcher, true, this::returnToTimer);
    ImageButton plots = style.plotsButton();
    plots.setOnClickListener(v -> navigate("expanded"));
    switcher.addView(plots, style.dp(48), style.dp(48));
    ImageButton more = style.menuButton();
    // Menu items 0 and 1 open this activity's history and expanded screens; 2 and 3 open backups
    // and settings with the movements flag.
    more.setOnClickListener(v -> choose(
        switcher,
        new String[] {"History", "Plots", "Backups", "Settings"},
        item -> {
          if (item < 2) navigate(item == 0 ? "history" : "expanded");
          else startActivity(new Intent(this, item == 2 ? BackupActivity.class : SettingsActivity.class)
              .putExtra("movements", true));
        }));
    LinearLayout.LayoutParams menuParams =
        new LinearLayout.LayoutParams(style.dp(48), style.dp(48));
    menuParams.setMarginStart(style.dp(8));
    switcher.addView(more, menuParams);
    style.append(content, switcher, 0);
  }

  private void controls() {
    log = style.button("+ Log movement", true);
    log.setOnClickListener(
        v -> {
          // Created once per tap so a retried save keeps the same entry.
          Movement movement = Movement.at(OffsetDateTime.now(), DEFAULT_STRENGTH);
          // The save runs with announce set, so the result is spoken and felt once the reload
          // finishes.
          update(database -> database.save(movement, true), true);
        });
    style.append(content, log, 12);

    LinearLayout undoRow = row();
    last = style.label("", 14, style.secondary);
    undoRow.addView(last, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    undo =
        button(
            "Undo",
            () -> {
              // Disabled at once to stop repeat taps; renderHistory re-enables it from the
              // reloaded undo id.
              undo.setEnabled(false);
              update(
                  database -> {
                    // The undo id is read inside the background action, so it reflects the
                    // database when the removal runs rather than when the button was tapped.
                    String id = database.undoId();
                    if (id != null) database.remove(id);
                  },
                  false);
            });
    undoRow.addView(undo);
    style.append(content, undoRow, 6);
    style.append(
        content,
        style.label(
            "If movement slows, stops or changes from usual, contact your maternity care team "
                + "immediately. Don\u2019t wait to log more.",
            13,
            style.secondary),
        8);
  }

  private void plotPanel() {
    LinearLayout panel = style.panel();
    int pad = style.dp(12);
    panel.setPadding(pad, pad, pad, pad);

    count = style.label("", 20, style.panelInk);
    style.setTextStyle(count, 20, Typeface.BOLD);
    LinearLayout summary = row();
    summary.addView(count, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    recentCount =
        button(
            "",
            () -> {
              // Rebuilds the plot first so the listed recent entries match the current time.
              renderPlot();
              StringBuilder values = new StringBuilder(recentCount.getText());
              for (Movement movement : plot.recent) {
                values
                    .append("\n")
                    .append(timestamp(movement))
                    .append(movement.strength == 0 ? "" : "  \u00b7  " + movement.strength + "/5");
              }
              showValues(values.toString());
            });
    style.setTextStyle(recentCount, 14, Typeface.BOLD);
    recentCount.setPadding(style.dp(8), 4, style.dp(8), 4);
    summary.addView(recentCount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    style.append(panel, summary, 0);

    LinearLayout choices = row();
    type =
        button(
            "",
            () ->
                choose(
                    type,
                    TYPES,
                    item -> {
                      // Changing the chart type resets paging and saves the choice so onResume
                      // restores it.
                      mode = item;
                      firstDay = 0;
                      prefs.edit().putInt("chart", mode).apply();
                      renderPlot();
                    }));
    range =
        button(
            "",
            () ->
                choose(
                    range,
                    new String[] {"3", "7", "14", "30", "Custom"},
                    item -> {
                      // The fifth choice opens a number dialog; the others map straight to 3, 7,
                      // 14 or 30 days.
                      if (item == 4) customDays();
                      else setDays(new int[] {3, 7, 14, 30}[item]);
                    }));
    interval =
        button(
            "",
            () ->
                choose(
                    interval,
                    new String[] {"15", "30", "60"},
                    item -> {
                      bin = new int[] {15, 30, 60}[item];
                      prefs.edit().putInt("bin", bin).apply();
                      renderPlot();
                    }));
    Button[] selectors = {type, range, interval};
    for (Button selector : selectors) {
      style.setTextStyle(selector, 13, Typeface.NORMAL);
      selector.setPadding(4, 4, 4, 4);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              selector == type ? 1.35f : 1);
      params.setMarginEnd(style.dp(3));
      choices.addView(
          selector,
          params);
    }
    style.append(panel, choices, 8);

    heatOptions = row();
    aggregation =
        button(
            "",
            () ->
                choose(
                    aggregation,
                    METHODS,
                    item -> {
                      method = item;
                      prefs.edit().putInt("method", method).apply();
                      renderPlot();
                    }));
    dotSize =
        button(
            "",
            () ->
                choose(
                    dotSize,
                    SIZES,
                    item -> {
                      densitySize = item;
                      prefs.edit().putInt("densitySize", densitySize).apply();
                      renderPlot();
                    }));
    heatOptions.addView(
        dotSize,
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    newer =
        button(
            "\u2039",
            () -> {
              // Paging moves by whole pages; renderPlot clamps the offset into range.
              firstDay -= PAGE_SIZE;
              renderPlot();
            });
    older =
        button(
            "\u203a",
            () -> {
              firstDay += PAGE_SIZE;
              renderPlot();
            });
    newer.setContentDescription(text("Newer"));
    older.setContentDescription(text("Older"));
    heatOptions.addView(
        aggregation,
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    heatOptions.addView(newer, style.dp(52), LinearLayout.LayoutParams.WRAP_CONTENT);
    heatOptions.addView(older, style.dp(52), LinearLayout.LayoutParams.WRAP_CONTENT);
    style.append(panel, heatOptions, 4);

    // Taps on the chart are passed to inspect with the tapped time slot and point.
    chart = new MovementChart(this, style, this::inspect);
    panel.addView(chart, LinearLayout.LayoutParams.MATCH_PARENT, style.dp(expanded ? 300 : 154));
    legend = style.label("", 13, style.panelSecondary);
    style.append(panel, legend, 4);
    style.append(content, panel, 12);

    if (expanded) {
      histogramHint =
          style.label(
              "The dashed line marks now. Empty periods mean no logs. Only days with entries "
                  + "contribute to the average.",
              14,
              style.secondary);
      style.append(content, histogramHint, 12);
      style.append(content, button("Browse values", this::browse), 12);
    }
  }

  /**
   * Stores a new range, returns to the first page and redraws.
   */
  private void setDays(int count) {
    firstDay = 0;
    days = count;
    prefs.edit().putInt("days", days).apply();
    renderPlot();
  }

  private void customDays() {
    LinearLayout panel = style.panel();
    String title;
    // Calendar charts count today as one of the days, while the others count only previous days,
    // so the prompt wording differs.
    if (calendarRows()) title = "Days including today (1\u20133650)";
    else title = "Previous days (1\u20133650)";
    style.append(panel, style.label(title, 17, style.panelInk), 0);
    EditText value = new EditText(this);
    value.setTextColor(style.panelInk);
    value.setInputType(InputType.TYPE_CLASS_NUMBER);
    value.setText("" + days);
    value.selectAll();
    style.append(panel, value, 8);
    style.append(
        panel,
        button(
            "Save",
            () -> {
              try {
                int selected = Integer.parseInt(value.getText().toString());
                // Values outside 1 to 3650, or text that does not parse, leave the dialog open and
                // show the prompt as an error on the field.
                if (selected >= 1 && selected <= 3650) {
                  setDays(selected);
                  dialog.dismiss();
                  return;
                }
              } catch (NumberFormatException ignored) {
              }
              value.setError(text(title));
            }),
        8);
    showDialogPanel(panel);
  }

  /**
   * Rebuilds the plot from events and the current time and updates every control, the chart size
   * and the legend from it. While this instance owns the failure queue it also schedules the next
   * tick at the plot's refresh time.
   */
  private void renderPlot() {
    // Calendar rows include today, so one fewer prior day is asked for: a 7-day range gives 6
    // prior days and 7 rows in all.
    int visibleDays = calendarRows() ? days - 1 : days;
    plot = new MovementPlot(events, OffsetDateTime.now(), visibleDays, bin);
    handler.removeCallbacks(tick);
    if (failures.owner == this) {
      long delay = plot.nextRefreshMillis() - System.currentTimeMillis();
      // At least 1 ms, so a refresh time already passed still schedules a prompt redraw instead of
      // a negative delay.
      handler.postDelayed(tick, Math.max(1, delay));
    }

    count.setText(text("Today \u00b7 %d logged", plot.count));
    recentCount.setText(text("Last 2 hours \u00b7 %d", plot.recent.size()));
    type.setText(text(TYPES[mode]) + " \u25be");
    // Paging controls appear once rows exceed one page: a 14-day calendar range gives visibleDays
    // 13, so all 14 rows fit without paging.
    boolean multiple = visibleDays >= PAGE_SIZE;
    heatOptions.setVisibility(
        mode == 2 || mode == 3 || (calendarRows() && multiple) ? View.VISIBLE : View.GONE);
    dotSize.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    dotSize.setText(text("Dot size") + " \u00b7 " + SIZES[densitySize] + " \u25be");
    aggregation.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    aggregation.setText(text(METHODS[method]) + " \u25be");

    // Clamps the offset to 0 up to the last page start: with visibleDays 29 the limit is 29 / 14 *
    // 14 = 28.
    firstDay = Math.max(0, Math.min(firstDay, visibleDays / PAGE_SIZE * PAGE_SIZE));
    older.setVisibility(multiple ? View.VISIBLE : View.GONE);
    newer.setVisibility(multiple ? View.VISIBLE : View.GONE);
    // Older stays enabled while a next page start exists: with visibleDays 29, firstDay 14 gives
    // 28 <= 29, so one more page opens.
    older.setEnabled(firstDay + PAGE_SIZE <= visibleDays);
    newer.setEnabled(firstDay > 0);
    older.setAlpha(older.isEnabled() ? 1 : 0.35f);
    newer.setAlpha(newer.isEnabled() ? 1 : 0.35f);

    range.setText(text("%d days", days) + " \u25be");
    interval.setVisibility(dayRows() ? View.GONE : View.VISIBLE);
    interval.setText(text("%d min", bin) + " \u25be");

    // Rows on this page, counting the extra today row: with visibleDays 29 and firstDay 28 that is
    // min(14, 30 - 28) = 2.
    int shown = Math.min(PAGE_SIZE, visibleDays + 1 - firstDay);
    // Calendar charts grow with their row count up to one page: a 7-day range on the main screen
    // needs 7 * 22 + 40 = 194 dp, above the 154 dp minimum.
    int height = Math.max(
        expanded ? 300 : 154,
        calendarRows() ? Math.min(PAGE_SIZE, days) * (expanded ? 30 : 22) + 40 : 0);
    height = style.dp(height);
    // The layout is requested only when the height changes, avoiding a relayout on every tick.
    if (chart.getLayoutParams().height != height) {
      chart.getLayoutParams().height = height;
      chart.requestLayout();
    }
    chart.show(
        plot,
        dayRows(),
        mode == 3 ? RADII[densitySize] : 0,
        heatmap(),
        firstDay,
        shown,
        mode == 4 ? 3 : method,
        (day, slot) -> showValues(cellLabel(day, slot)));
    String coverageText;
    // Coverage counts prior days with entries; with none, no average is shown.
    if (plot.coverage == 0) coverageText = text("No prior logs");
    else coverageText = text("%1$d of %2$d days logged", plot.coverage, days);
    String averageText =
        plot.coverage
            > 0
                ? coverageText
                    + " \u00b7 "
                    + text(
                        "Avg. by now: %s",
                        String.format(locale(), "%.1f", plot.priorThroughNow))
                : coverageText;
    legend.setText(
        text("\u25ae Today   \u2591 Prior daily average")
            + "\n"
            + averageText);
    // Modes after the default histogram legend replace it: scatter builds a coloured strength key
    // with its page span, and the others set their own text.
    if (mode == 1) {
      SpannableStringBuilder legendText = new SpannableStringBuilder(text("Strength"));
      for (int strength = 1; strength <= 5; ++strength) {
        legendText.append("  ");
        int mark = legendText.length();
        legendText
            .append("\u25cf ")
            .append(String.valueOf(strength));
        // Only the dot character takes the strength colour; the number after it keeps the legend
        // colour.
        legendText.setSpan(
            new ForegroundColorSpan(MovementChart.strengthColor(style, strength)),
            mark,
            mark + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      legendText.append("  \u25cb ").append(text("Unrated"));
      if (multiple) {
        legendText
            .append("\n")
            .append((firstDay + 1) + "\u2013" + (firstDay + shown) + " / " + days);
      }
      legend.setText(legendText);
    }
    if (mode == 2) {
      legend.setText(text("Strength 1\u20135 \u00b7 Bolder means stronger \u00b7 / Unrated"));
    }
    if (mode == 3)
      legend.setText(
          text("One dot per movement \u00b7 Overlap shows clusters")
              + (multiple ? "\n" + (firstDay + 1) + "\u2013" + (firstDay + shown) + " / " + days : ""));
    if (mode == 4)
      legend.setText(
          plot.peakCount == 0
              ? text("No entries logged")
              : text("Bolder means more movements \u00b7 Peak %d", plot.peakCount));
    // Heatmap legends get the visible page span appended, such as "15–28 / 30".
    if (heatmap() && multiple)
      legend.append("\n" + (firstDay + 1) + "\u2013" + (firstDay + shown) + " / " + days);
    if (histogramHint != null) histogramHint.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
    // Screen readers get the today count and the legend, since the chart draws its values rather
    // than showing text.
    chart.setContentDescription(count.getText() + ". " + legend.getText());
  }

  private String timestamp(Movement movement) {
    return movement.time.format(
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale()));
  }

  /**
   * Density dots carry no strength, so their label is just the time.
   */
  private String pointLabel(MovementPlot.Point point) {
    if (mode == 3) return timestamp(point.event);
    return timestamp(point.event)
        + " \u00b7 "
        + (point.event.strength == 0
            ? text("Unrated")
            : text("Strength: %s/5", Integer.toString(point.event.strength)));
  }

  /**
   * Labels a calendar cell with its date (age days back from the plot's date), its time span and
   * either a movement count for count map or the chosen aggregate of rated entries.
   */
  private String cellLabel(int age, int slot) {
    MovementPlot.Cell cell = plot.cell(age, slot);
    String prefix =
        plot.clock.toLocalDate().minusDays(age)
            + "  "
            + MovementChart.clock(bin * slot)
            + "\u2013"
            + MovementChart.clock((slot + 1) * bin)
            + "  ";
    // An empty cell in today's row that starts after now is a future slot, not a gap in logging.
    if (cell == null)
      return prefix + text(age == 0 && slot * bin > plot.now ? "Later today" : "No entries logged");
    if (mode == 4) return prefix + text("Movements \u00b7 %d", cell.total);
    return prefix
        + (cell.rated == 0
            ? text("Unset")
            : text(METHODS[method])
                + " "
                + String.format(locale(), "%.1f/5", cell.value(method)))
        + " \u00b7 "
        + text("%1$d of %2$d rated", cell.rated, cell.total);
  }

  /**
   * Labels a histogram bin with its time span, today's count and the prior average. For the bin
   * containing now the span ends at now: with bin 60 and plot.now 615, index 10 gives a 600 to 615
   * span.
   */
  private String binLabel(int index) {
    int start = bin * index;
    int end = (int) plot.now / bin == index ? (int) plot.now : start + bin;
    // Bins starting after now have no today value yet, so a dash is shown instead of zero.
    String today = start > plot.now ? "\u2014" : "" + plot.today[index];
    String average = plot.coverage == 0 ? "\u2014" : String.format(locale(), "%.1f", plot.mean(index));
    return MovementChart.clock(start) + "\u2013" + MovementChart.clock(end) + "   " + today + " / " + average;
  }

  /**
   * A tapped point shows its own label; a tap on empty space shows the bin summary followed by
   * each prior day's count for that slot.
   */
  private void inspect(int slot, MovementPlot.Point point) {
    if (point != null) showValues(pointLabel(point));
    else {
      StringBuilder text = new StringBuilder(binLabel(slot));
      // The TreeSet sorts the ages so prior days are listed newest first.
      for (int age : new TreeSet<>(plot.prior.keySet())) {
        text.append("\n")
            .append(plot.clock.toLocalDate().minusDays(age))
            .append("   ")
            .append(plot.prior.get(age)[slot]);
      }
      showValues(text.toString());
    }
  }

  /**
   * Lists every value behind the current chart page as text: non-empty heatmap cells, dots whose
   * age falls on the page, or all histogram bins.
   */
  private void browse() {
    StringBuilder values = new StringBuilder(legend.getText());
    if (heatmap()) {
      for (int day = firstDay, end = Math.min(days, day + PAGE_SIZE); day < end; ++day)
        for (int slot = 0; slot < plot.today.length; ++slot)
          if (plot.cell(day, slot) != null) values.append("\n").append(cellLabel(day, slot));
    } else if (dayRows()) {
      for (MovementPlot.Point point : plot.points)
        if (point.age >= firstDay && point.age < firstDay + PAGE_SIZE)
          values.append("\n").append(pointLabel(point));
    } else for (int index = 0; index < plot.today.length; ++index) values.append("\n").append(binLabel(index));
    showValues(values.toString());
  }

  private void showValues(String label) {
    LinearLayout panel = style.panel();
    TextView value = style.label(label, 16, style.panelInk);
    style.append(panel, value, 0);
    showDialogPanel(panel);
  }

  /**
   * Rebuilds the list and undo row from events; the history screen pages 40 entries at a time
   * while the main screen shows the first 5. The first entry is labelled as the last logged.
   */
  private void renderHistory() {
    recent.removeAllViews();
    if (last != null) {
      last.setText(
          events.isEmpty()
              ? text("No entries logged")
              : text("Last logged \u00b7 %s", timestamp(events.get(0))));
      undo.setEnabled(undoId != null);
      undo.setAlpha(undoId == null ? 0.45f : 1);
    }
    if (events.isEmpty()) {
      if (history)
        style.append(recent, style.label("No entries logged", 16, style.secondary), 8);
      return;
    }
    // Clamps the page to the last one that has entries: 85 entries give a last page of 84 / 40 =
    // 2, which starts at 80.
    page = Math.min(page, (events.size() - 1) / 40);
    int start = history ? page * 40 : 0;
    if (start > 0) style.append(recent, button("Newer", () -> { --page; renderHistory(); }), 8);
    for (int index = start; index < Math.min(events.size(), start + (history ? 40 : 5)); ++index) {
      Movement movement = events.get(index);
      LinearLayout line = row();
      String timestamp = timestamp(movement);
      TextView entry = style.label(
          timestamp + (movement.strength == 0 ? "" : "  \u00b7  " + movement.strength + "/5"),
          15,
          style.ink);
      line.addView(entry, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      // Each row gets an edit icon and then a delete icon; the loop variable picks which one each
      // listener serves.
      for (boolean delete : new boolean[] {false, true}) {
        ImageButton icon = style.recordAction(timestamp, delete);
        icon.setContentDescription(
            text(delete ? "Delete movement at %s" : "Edit movement at %s", timestamp));
        icon.setOnClickListener(
            v -> {
              // Deletion asks first, and only confirming runs the remove through update.
              if (delete)
                dialog =
                    style.confirmDeletion(
                        "Delete this movement?",
                        "This removes the entry from the log and plots.",
                        () -> update(database -> database.remove(movement.id), false));
              else edit(movement);
            });
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(style.dp(48), style.dp(48));
        params.setMarginStart(style.dp(6));
        line.addView(icon, params);
      }
      style.append(recent, line, 6);
    }
    if (history && events.size() > start + 40) {
      style.append(
          recent,
          button(
              "Older",
              () -> {
                ++page;
                // Casts content's parent to the ScrollView built in onCreate so the new page
                // starts at the top.
                renderHistory();
                ((ScrollView) content.getParent()).scrollTo(0, 0);
              }),
          8);
    }
  }

  /**
   * Sets up the editor state: a new entry starts at the current minute with the default strength,
   * an edit starts from the entry's local time and strength.
   */
  private void edit(Movement existing) {
    original = existing;
    draft =
        existing == null
            ? LocalDateTime.now().withSecond(0).withNano(0)
            : existing.time.toLocalDateTime();
    rating = existing == null ? DEFAULT_STRENGTH : existing.strength;
    editor();
  }

  /**
   * Builds the add or edit dialog around the draft and rating fields; the pickers change those
   * fields and redraw the button labels, and Save turns the local draft into an offset time.
   */
  private void editor() {
    LinearLayout panel = style.panel();
    style.append(panel, style.label(original == null ? "Add movement" : "Edit movement", 21, style.panelInk), 0);
    Button date = style.button("", false);
    Button time = style.button("", false);
    Button strength = style.button("", false);
    Runnable render =
        () -> {
          date.setText(draft.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale())));
          time.setText(draft.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale())));
          strength.setText(
              text("Strength")
                  + " \u00b7 "
                  + (rating == 0 ? text("Unset") : rating + "/5")
                  + " \u25be");
        };
    render.run();
    int pickerTheme =
        style.dark
            ? android.R.style.Theme_Material_Dialog_Alert
            : android.R.style.Theme_Material_Light_Dialog_Alert;

    date.setOnClickListener(
        v -> {
          DatePickerDialog picker =
              new DatePickerDialog(
                  this,
                  pickerTheme,
                  (view, year, month, day) -> {
                    // DatePickerDialog months are zero-based, hence +1 here and -1 when seeding
                    // the picker; the time of day is kept.
                    draft = LocalDate.of(year, month + 1, day).atTime(draft.toLocalTime());
                    render.run();
                  },
                  draft.getYear(),
                  draft.getMonthValue() - 1,
                  draft.getDayOfMonth());
          // Dates are limited to between one day after the epoch (86,400,000 ms) and the current
          // moment.
          picker.getDatePicker().setMinDate(86_400_000L);
          picker.getDatePicker().setMaxDate(System.currentTimeMillis());
          picker.show();
        });
    time.setOnClickListener(
        v ->
            new TimePickerDialog(
                    this,
                    pickerTheme,
                    (view, hour, minute) -> {
                      draft = draft.toLocalDate().atTime(hour, minute);
                      render.run();
                    },
                    draft.getHour(),
                    draft.getMinute(),
                    DateFormat.is24HourFormat(this))
                .show());
    strength.setOnClickListener(
        v ->
            choose(
                strength,
                new String[] {"Unset", "1", "2", "3", "4", "5"},
                item -> {
                  rating = item;
                  render.run();
                }));
    style.append(panel, date, 12);
    style.append(panel, time, 8);
    style.append(panel, strength, 8);
    TextView error = style.label("", 14, style.panelSecondary);
    style.append(panel, error, 4);
    style.append(
        panel,
        button(
            "Save",
            () -> {
              ZoneId zone = ZoneId.systemDefault();
              OffsetDateTime saved;
              // An unchanged draft keeps the entry's original offset, so a time inside a repeated
              // clock hour is not moved to the other offset.
              if (original != null && draft.equals(original.time.toLocalDateTime())) {
                saved = original.time;
              } else if (zone.getRules().getValidOffsets(draft).isEmpty()) {
                error.setText(text("That local time was skipped when the clocks changed."));
                return;
              } else {
                saved = draft.atZone(zone).toOffsetDateTime();
              }
              // Future times are refused even when the chosen date is today.
              if (saved.toInstant().isAfter(Instant.now())) {
                error.setText(text("Choose a time that has already passed."));
                return;
              }
              Movement movement =
                  original == null ? Movement.at(saved, rating) : new Movement(original.id, saved, rating);
              dialog.dismiss();
              update(database -> database.save(movement, false), false);
            }),
        8);
    style.append(panel, button("Cancel", () -> dialog.dismiss()), 8);
    showDialogPanel(panel);
    // Set after showDialogPanel assigns dialog; clearing draft on any dismissal stops a later
    // recreation from reopening the editor.
    dialog.setOnDismissListener(gone -> draft = null);
  }

  /**
   * Keeps the newest panel dialog in dialog so Save, Cancel and onDestroy can dismiss it.
   */
  private void showDialogPanel(LinearLayout panel) {
    dialog = panelDialog(panel);
  }

  private Dialog panelDialog(LinearLayout panel) {
    Dialog current = new Dialog(this);
    current.requestWindowFeature(Window.FEATURE_NO_TITLE);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(panel);
    current.setContentView(scroll);
    // The window is sized after show(), capped at 480 dp and kept 40 dp narrower than the screen.
    current.show();
    Window window = current.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(
          Math.min(style.dp(480), getResources().getDisplayMetrics().widthPixels - style.dp(40)),
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    return current;
  }

  /**
   * Shows labels as a dropdown under anchor; tapping one closes it and passes the chosen index to
   * action.
   */
  private void choose(View anchor, String[] labels, IntConsumer action) {
    ScrollView scroll = new ScrollView(this);
    LinearLayout list = style.panel();
    list.setPadding(8, 8, 8, 8);
    scroll.addView(list);
    PopupWindow menu = style.dropdown(anchor, scroll, "Menu");
    // Kept so onPause can close an open menu.
    popup = menu;
    // At least 132 dp wide, or as wide as the anchor if that is wider.
    menu.setWidth(Math.max(style.dp(132), anchor.getWidth()));
    for (int index = 0; index < labels.length; ++index) {
      int selected = index;
      style.append(
          list,
          button(
              labels[index],
              () -> {
                menu.dismiss();
                action.accept(selected);
              }),
          index == 0 ? 0 : 4);
    }
    menu.showAsDropDown(anchor, 0, style.dp(4), Gravity.START);
  }

  /**
   * Runs on the main looper; renderPlot both redraws and schedules the following tick, so the
   * chain stops when the screen pauses.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (chart != null) renderPlot();
    }
  };

  private Failures failures;

  /**
   * Queue of failed database actions and the resumed instance that shows them; one object passes
   * between instances through the retained configuration.
   */
  private static final class Failures {
    MovementActivity owner;
    final Deque<Consumer<MovementDatabase>> pending = new ArrayDeque<>();
  }
}
