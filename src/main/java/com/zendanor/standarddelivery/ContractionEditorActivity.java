/*
 * Lets the user add a new contraction (id 0) or edit an existing one by choosing a start date,
 * start time, duration in seconds and strength from 1 to 5. For an existing id, loadRecord fills
 * the form on a background executor, and the controls stay disabled until `ready` is true. Save
 * and delete go through mutate and observeWrite: a future completing with null means success and
 * closes the screen, while a non-null string is shown as the message. Form values and any open
 * clock dialog go into the instance state, and an in-flight write is carried to the recreated
 * activity through onRetainNonConfigurationInstance.
 */
package com.zendanor.standarddelivery;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/** Adds or edits one saved contraction referenced by id. */
public final class ContractionEditorActivity extends LocalizedActivity {
  /**
   * Keys for the launch intent extras; the STATE_ keys below name the entries of the saved
   * instance state bundle.
   */
  private static final String EXTRA_ID = "record_id";
  private static final String EXTRA_FROM_TIMER = "from_timer";
  private static final String STATE_READY = "ready";
  private static final String STATE_DATE = "date";
  private static final String STATE_TIME_NANOS = "time_nanos";
  private static final String STATE_DURATION = "duration";
  private static final String STATE_STRENGTH = "strength";
  private static final String STATE_ORIGINAL_START = "original_start";
  private static final String STATE_ORIGINAL_DURATION = "original_duration";
  private static final String STATE_CLOCK_DIALOG = "clock_dialog";
  /**
   * Zero means a new record: there is no delete button, no load, and the form is ready at once.
   */
  private long id;
  private final ZoneId zone = ZoneId.systemDefault();
  private LocalDate date;
  private LocalTime time;
  /**
   * Start and duration as stored, or null when new or not loaded. A null originalDuration with a
   * non-null originalStart marks an open-duration row.
   */
  private Long originalStart;
  private Long originalDuration;
  private int strength = Recorder.DEFAULT_STRENGTH;
  /**
   * False while an existing record is still unloaded or failed to load, so editing stays disabled.
   */
  private boolean ready;
  /**
   * True while a save or delete runs; it blocks a second mutate and disables the controls.
   */
  private boolean busy;
  private ScreenStyle style;
  private EditText duration;
  /**
   * Tracked so onDestroy can dismiss them and onSaveInstanceState can keep an open clock dialog.
   */
  private PopupWindow strengthPicker;
  private TimePickerDialog timePicker;
  private Button dateChoice;
  private Button timeChoice;
  private Button strengthChoice;
  private Button save;
  private Button delete;
  private TextView message;
  private DateTimeFormatter dateFormat;
  private DateTimeFormatter timeFormat;
  private NumberFormat strengthFormat;
  private boolean use24HourClock;
  /**
   * The in-flight write, handed across recreation; it is null when nothing is running.
   */
  private CompletableFuture<String> pending;

  static Intent intent(Context context, long id, boolean fromTimer) {
    return new Intent(context, ContractionEditorActivity.class)
        .putExtra(EXTRA_ID, id)
        .putExtra(EXTRA_FROM_TIMER, fromTimer);
  }

  /**
   * Defaults to now, truncated to the minute, then overrides with saved state only when the form
   * had been ready. A saved form from an unloaded record is ignored so the record is fetched
   * again.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    id = getIntent().getLongExtra(EXTRA_ID, 0L);
    style = new ScreenStyle(this, Appearance.load(this));
    var locale = getResources().getConfiguration().getLocales().get(0);
    dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale);
    use24HourClock = DateFormat.is24HourFormat(this);
    timeFormat = DateTimeFormatter.ofPattern(
        DateFormat.getBestDateTimePattern(locale, use24HourClock ? "Hm" : "hm"), locale);
    strengthFormat = NumberFormat.getIntegerInstance(locale);
    buildScreen();
    var now = LocalDateTime.now(zone);
    date = now.toLocalDate();
    time = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
    ready = id == 0L;
    if (saved != null && saved.getBoolean(STATE_READY) && saved.containsKey(STATE_TIME_NANOS)) {
      // Restores the edit form together with the original values of the record.
      date = LocalDate.ofEpochDay(saved.getLong(STATE_DATE));
      time = LocalTime.ofNanoOfDay(saved.getLong(STATE_TIME_NANOS));
      duration.setText(saved.getString(STATE_DURATION));
      strength = saved.getInt(STATE_STRENGTH, Recorder.DEFAULT_STRENGTH);
      if (saved.containsKey(STATE_ORIGINAL_START)) originalStart = saved.getLong(STATE_ORIGINAL_START);
      if (saved.containsKey(STATE_ORIGINAL_DURATION))
        originalDuration = saved.getLong(STATE_ORIGINAL_DURATION);
      ready = true;
    }
    updateControls();
    // A retained write is observed again first, so the new instance keeps the screen busy and
    // finishes when the earlier write completes. The restored clock dialog is only reopened when
    // no write is pending.
    var retained = getLastNonConfigurationInstance();
    if (retained instanceof PendingWrite write) observeWrite(write.result);
    else if (!ready) loadRecord();
    else if (saved != null && saved.containsKey(STATE_CLOCK_DIALOG)) {
      chooseTime(saved.getBundle(STATE_CLOCK_DIALOG));
    }
  }

  /**
   * Date goes in as an epoch day and time as nano-of-day, so seconds from a loaded record survive.
   * The original values are written only when non-null, so a null comes back as an absent key.
   */
  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean(STATE_READY, ready);
    out.putLong(STATE_DATE, date.toEpochDay());
    out.putLong(STATE_TIME_NANOS, time.toNanoOfDay());
    out.putString(STATE_DURATION, duration.getText().toString());
    out.putInt(STATE_STRENGTH, strength);
    if (originalStart != null) out.putLong(STATE_ORIGINAL_START, originalStart);
    if (originalDuration != null) out.putLong(STATE_ORIGINAL_DURATION, originalDuration);
    if (timePicker != null && timePicker.isShowing()) {
      out.putBundle(STATE_CLOCK_DIALOG, timePicker.onSaveInstanceState());
    }
  }

  /**
   * Dismisses the open pickers before the activity goes away.
   */
  @Override protected void onDestroy() {
    if (timePicker != null) timePicker.dismiss();
    if (strengthPicker != null) strengthPicker.dismiss();
    super.onDestroy();
  }

  /**
   * Wraps the future so onCreate can recognize it with an instanceof check.
   */
  @Override public Object onRetainNonConfigurationInstance() {
    return pending == null ? null : new PendingWrite(pending);
  }

  /**
   * Builds the whole form in code. The back label depends on the from-timer extra, and the delete
   * button exists only when editing.
   */
  private void buildScreen() {
    var scroller = new ScrollView(this);
    var root = style.column(scroller);
    root.setFocusableInTouchMode(true);
    var back = style.button(getIntent().getBooleanExtra(EXTRA_FROM_TIMER, false)
        ? "Back to timer" : "Back to history", false);
    back.setOnClickListener(view -> finish());
    root.addView(back, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    var title = style.label(id == 0L ? "Add contraction" : "Edit contraction", 28, style.ink);
    style.setTextStyle(title, 28, Typeface.BOLD);
    style.append(root, title, 20);
    dateChoice = style.button("", false);
    dateChoice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    dateChoice.setOnClickListener(view -> chooseDate());
    style.append(root, dateChoice, 16);
    timeChoice = style.button("", false);
    timeChoice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    timeChoice.setOnClickListener(view -> chooseTime(null));
    style.append(root, timeChoice, 16);
    duration = field(root, "Duration (seconds)", "e.g. 45", InputType.TYPE_CLASS_NUMBER);
    strengthChoice = style.button("", false);
    strengthChoice.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    strengthChoice.setOnClickListener(view -> chooseStrength());
    style.append(root, strengthChoice, 16);
    message = style.label("", 16, style.ink);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    style.append(root, message, 12);
    save = style.button("Save contraction", true);
    save.setOnClickListener(view -> saveEntry());
    style.append(root, save, 10);
    if (id != 0) {
      delete = style.deleteButton("Delete contraction");
      delete.setOnClickListener(view -> confirmDelete());
      style.append(root, delete, 12);
    }
    style.show(scroller);
    // Focus on the focusable root keeps the duration field from taking focus and opening the
    // keyboard on entry.
    root.requestFocus();
  }

  /**
   * Adds a label tied to a new input through a generated view id, so accessibility services read
   * the label for the field.
   */
  private EditText field(LinearLayout root, String label, String hint, int input) {
    var edit = new EditText(this);
    edit.setId(View.generateViewId());
    edit.setSingleLine(true);
    edit.setInputType(input);
    edit.setHint(text(hint));
    edit.setTextColor(style.ink);
    edit.setHintTextColor(style.secondary);
    edit.setBackgroundTintList(ColorStateList.valueOf(style.secondary));
    style.setTextStyle(edit, 18, Typeface.NORMAL);
    var text = style.label(label, 16, style.ink);
    text.setLabelFor(edit.getId());
    style.append(root, text, 16);
    style.append(root, edit, 4);
    return edit;
  }

  private int dialogTheme() {
    return style.dark ? android.R.style.Theme_Material_Dialog_Alert :
        android.R.style.Theme_Material_Light_Dialog_Alert;
  }

  /**
   * The picker's month is zero-based. March arrives as 2, and adding 1 gives LocalDate month 3.
   */
  private void chooseDate() {
    show(new DatePickerDialog(this, dialogTheme(), (view, year, month, day) -> {
      date = LocalDate.of(year, month + 1, day);
      updateControls();
    }, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()));
  }

  /**
   * Opens the clock with the current hour and minute. The listener sets timePicker back to null on
   * dismissal, so only a showing dialog is saved and restored.
   */
  private void chooseTime(Bundle restoredDialog) {
    timePicker = new TimePickerDialog(this, dialogTheme(), (view, hour24, minute) -> {
      time = ManualContraction.chooseTime(time, hour24, minute);
      updateControls();
    }, time.getHour(), time.getMinute(), use24HourClock);
    timePicker.setOnDismissListener(ignored -> timePicker = null);
    show(timePicker);
    // The picker must exist before its hierarchy can be restored.
    if (restoredDialog != null) timePicker.onRestoreInstanceState(restoredDialog);
  }

  /**
   * Builds a scrollable dropdown of buttons for strengths 1 to 5 under the strength button and
   * marks the one in use.
   */
  private void chooseStrength() {
    var scroller = new ScrollView(this);
    var root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int padding = style.dp(8);
    root.setPadding(padding, padding, padding, padding);
    scroller.addView(root);
    var popup = style.dropdown(strengthChoice, scroller, "Strength");
    popup.setOnDismissListener(() -> strengthPicker = null);
    for (int value = Recorder.MIN_STRENGTH; value <= Recorder.MAX_STRENGTH; value++) {
      int finalValue = value;
      boolean current = value == strength;
      var button = style.button(strengthFormat.format(value)
              + (current ? "\n" + text("In use") : ""), false);
      button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      button.setSelected(current);
      button.setOnClickListener(view -> {
        strength = finalValue;
        updateControls();
        popup.dismiss();
      });
      style.append(root, button, value == Recorder.MIN_STRENGTH ? 0 : 6);
    }
    // Limits the menu height to the space available on screen.
    int available = popup.getMaxAvailableHeight(strengthChoice, padding);
    // Measures at the button's exact width with height capped at the space available; a
    // non-positive space leaves the popup height unchanged.
    if (available > 0) {
      scroller.measure(
          View.MeasureSpec.makeMeasureSpec(strengthChoice.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST));
      popup.setHeight(scroller.getMeasuredHeight());
    }
    strengthPicker = popup;
    popup.showAsDropDown(strengthChoice, 0, padding, Gravity.START);
    // Child index is strength minus one, so strength 3 is the third button at index 2.
    var current = root.getChildAt(strength - 1);
    // Keyboard or D-pad users get focus on the current value; touch users do not.
    if (!strengthChoice.isInTouchMode()) current.requestFocus();
    // Scrolls so that the strength in use is visible.
    scroller.post(() -> scroller.scrollTo(
        0, Math.max(0, current.getBottom() + padding - scroller.getHeight())));
  }

  private void confirmDelete() {
    style.confirmContractionDeletion(this::deleteEntry);
  }

  /**
   * Shows the dialog and, on Android 10 and later, turns off force-dark for its window.
   */
  private void show(AlertDialog dialog) {
    dialog.show();
    // Keeps the system from force-darkening the dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dialog.getWindow() != null) {
      dialog.getWindow().getDecorView().setForceDarkAllowed(false);
    }
  }

  /**
   * Reads the record off the main thread, then applies it on the UI thread unless the activity is
   * already destroyed. The stored millisecond start is converted to local date and time in the
   * device zone without truncation.
   */
  private void loadRecord() {
    RecordingDatabase.WORK.execute(() -> {
      Recorder.Entry entry;
      try (var database = new RecordingDatabase(getApplicationContext())) {
        entry = database.historyEntry(id);
      } catch (SQLException | IllegalStateException | SecurityException e) {
        runOnUiThread(() -> {
          if (!isDestroyed()) message.setText(text(
              "Could not load this contraction. Go back and try again."));
        });
        return;
      }
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        if (entry == null) {
          message.setText(text("This contraction is unavailable."));
          return;
        }
        originalStart = entry.wallStart;
        originalDuration = entry.duration;
        strength = entry.strength;
        var local = LocalDateTime.ofInstant(Instant.ofEpochMilli(entry.wallStart), zone);
        date = local.toLocalDate();
        time = local.toLocalTime();
        // An open-duration entry shows an empty duration field.
        duration.setText(entry.duration == null
            ? "" : ManualContraction.formatSeconds(entry.duration));
        ready = true;
        updateControls();
      });
    });
  }

  /**
   * Reads the id, strength and duration text on the UI thread before any background work.
   */
  private void saveEntry() {
    var editedId = id;
    var editedStrength = strength;
    var enteredDuration = duration.getText().toString();
    // An untouched open-duration row: only its strength is saved.
    if (originalStart != null && originalDuration == null
        && enteredDuration.trim().isEmpty()
        && LocalDateTime.of(date, time)
            .equals(LocalDateTime.ofInstant(Instant.ofEpochMilli(originalStart), zone))) {
      long baselineStart = originalStart;
      mutate(database -> database.saveInterruptedStrength(
          editedId, baselineStart, editedStrength)
          ? null : "This contraction is unavailable.");
      return;
    }
    // Parse errors are shown as the message and no write starts.
    ManualContraction value;
    try {
      value = ManualContraction.parse(date, time, enteredDuration, zone,
          originalStart, originalDuration);
    } catch (IllegalArgumentException e) {
      message.setText(text(e.getMessage()));
      return;
    }
    // Maps the save result to a message; SAVED maps to null, which observeWrite treats as success.
    mutate(database -> {
      var result = database.saveManual(editedId, value, editedStrength);
      return result == RecordingDatabase.SaveResult.SAVED ? null :
          (result == RecordingDatabase.SaveResult.OVERLAP
              ? "This time overlaps another contraction or has the same start."
              : "This contraction is unavailable.");
    });
  }

  private void deleteEntry() {
    var targetId = id;
    mutate(database -> database.deleteHistoryEntry(targetId)
        ? null : "This contraction is unavailable.");
  }

  /**
   * Ignores the call while another write is busy. The work runs on the shared executor with the
   * application context, and the database is closed when the operation returns. An exception
   * completes the future exceptionally.
   */
  private void mutate(Function<RecordingDatabase, String> operation) {
    if (busy) return;
    var application = getApplicationContext();
    observeWrite(CompletableFuture.supplyAsync(() -> {
      try (var database = new RecordingDatabase(application)) {
        return operation.apply(database);
      }
    }, RecordingDatabase.WORK));
  }

  /**
   * A completed future with null and no error finishes the activity. A thrown error shows a
   * generic access message, a returned string is shown as is, and both re-enable the controls.
   */
  private void observeWrite(CompletableFuture<String> request) {
    pending = request;
    busy = true;
    message.setText("");
    updateControls();
    request.whenComplete((failure, error) -> runOnUiThread(() -> {
      // A completion after destruction is skipped here, since the recreated instance observes the
      // same future.
      if (isDestroyed()) return;
      pending = null;
      busy = false;
      if (error == null && failure == null) finish();
      else {
        message.setText(text(error != null
            ? "Could not access saved contractions. Try again."
            : failure));
        updateControls();
      }
    }));
  }

  /**
   * Refreshes the button labels from the current fields, then enables input only when the record
   * is ready and no write is running.
   */
  private void updateControls() {
    dateChoice.setText(text("Start date") + "\n" + dateFormat.format(date));
    timeChoice.setText(text("Start time") + "\n" + timeFormat.format(time));
    strengthChoice.setText(text("Strength: %s/5",
        strengthFormat.format(strength)));
    boolean enabled = ready && !busy;
    dateChoice.setEnabled(enabled);
    timeChoice.setEnabled(enabled);
    duration.setEnabled(enabled);
    strengthChoice.setEnabled(enabled);
    save.setEnabled(enabled);
    if (delete != null) delete.setEnabled(enabled);
  }

  /**
   * Holds the pending future across a configuration change, where onCreate picks it up again.
   */
  private static final class PendingWrite {
    final CompletableFuture<String> result;
    PendingWrite(CompletableFuture<String> result) {
      this.result = result;
    }
  }
}
