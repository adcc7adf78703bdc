/*
 * Shows the saved contraction history in a list, where a tap opens the editor for an entry and a
 * long press switches to multi-select mode. Loading and deletion run on RecordingDatabase.WORK,
 * each job opening and closing its own database, and post results back to the UI thread. There, a
 * request counter drops stale loads and an isDestroyed check skips a finished screen. The selected
 * id set is the shared state: through updateSelection it drives the row checkboxes, the bottom
 * action panel and the add button, and it survives recreation through the saved instance state. A
 * deleting flag blocks taps, toggles, back presses and repeat confirmations while a deletion is
 * running.
 */
package com.zendanor.standarddelivery;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Reads recorded contractions and only removes a checkbox selection once durable deletion succeeds. */
public final class HistoryActivity extends LocalizedActivity {
    private ScreenStyle style;
    private Button add;
    private Button cancel;
    private Button delete;
    private BaseAdapter rows;
    private TextView status;
    private LinearLayout selectionActions;
    private TextView selectionCount;
    /**
     * Kept so a second confirmation is not opened while one shows, and so onDestroy can dismiss
     * it.
     */
    private Dialog confirmation;
    /**
     * Replaced wholesale by showRecords; the adapter reads it directly.
     */
    private List<Recorder.Entry> records = Collections.emptyList();
    /**
     * Ids of checked rows; selection mode is simply this set being non-empty.
     */
    private final Set<Long> selected = new HashSet<>();
    private boolean deleting;
    /**
     * Incremented by each reload so only the latest load's result is applied.
     */
    private int request;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Built once with the activity locale and captured by the adapter for every row.
        DateFormat when =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale());
        NumberFormat durationSeconds = NumberFormat.getIntegerInstance(locale());
        style = new ScreenStyle(this, Appearance.load(this));
        if (saved != null) {
            long[] persisted = saved.getLongArray("selected");
            // Restored ids may refer to rows deleted elsewhere; showRecords prunes them after the
            // first load.
            if (persisted != null) {
                for (long id : persisted) {
                    selected.add(id);
                }
            }
        }

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(style.canvas);
        ListView list = new ListView(this);
        list.setBackgroundColor(style.canvas);
        // The header is added as non-selectable and shifts list positions by one, which is why the
        // click listeners resolve items through the adapter view and check their type.
        list.addHeaderView(header(), null, false);
        rows =
                new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return records.size();
                    }

                    @Override
                    public Recorder.Entry getItem(int position) {
                        return records.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return getItem(position).id;
                    }

                    @Override
                    public boolean hasStableIds() {
                        // Ids come from record ids, so the list keeps row identity across
                        // notifyDataSetChanged.
                        return true;
                    }

                    @Override
                    public View getView(int position, View recycled, ViewGroup parent) {
                        // Reuses a recycled row only when it is a HistoryRow; any other view is
                        // replaced.
                        HistoryRow row =
                                recycled instanceof HistoryRow
                                        ? (HistoryRow) recycled
                                        : new HistoryRow();
                        Recorder.Entry entry = getItem(position);
                        // Interrupted entries show a label instead of a rounded duration.
                        String detail = entry.interrupted
                                ? text("Interrupted")
                                : text(
                                        "%s s",
                                        durationSeconds.format(
                                                DurationText.roundedSeconds(
                                                        entry.duration)));
                        String date = when.format(new Date(entry.wallStart));
                        row.details.setText(
                                date
                                        + "\n"
                                        + detail
                                        + " · "
                                        + text(
                                                "Strength: %s/5",
                                                durationSeconds.format(entry.strength)));
                        // Checkboxes appear only in selection mode and are disabled while a
                        // deletion runs.
                        row.box.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
                        row.box.setEnabled(!deleting);
                        row.box.setChecked(selected.contains(entry.id));
                        row.box.setContentDescription(
                                text("Select contraction at %s", date));
                        // Rebound on every bind because recycled rows move between entries;
                        // capturing entry here ties the click to the row's current record.
                        row.box.setOnClickListener(checked -> toggle(entry.id));
                        return row;
                    }
                };
        list.setAdapter(rows);
        list.setOnItemClickListener(
                (parent, view, index, id) -> {
                    Object item = parent.getItemAtPosition(index);
                    if (item instanceof Recorder.Entry && !deleting) {
                        long recordId = ((Recorder.Entry) item).id;
                        // Outside selection mode a tap edits; inside it, the tap toggles like the
                        // checkbox.
                        if (selected.isEmpty()) {
                            edit(recordId);
                        } else {
                            toggle(recordId);
                        }
                    }
                });
        list.setOnItemLongClickListener(
                (parent, view, index, id) -> {
                    Object item = parent.getItemAtPosition(index);
                    if (item instanceof Recorder.Entry && !deleting) {
                        selected.add(((Recorder.Entry) item).id);
                        updateSelection();
                        // Returning true consumes the long press, so the normal click handler does
                        // not also fire.
                        return true;
                    }
                    return false;
                });
        // Full width and zero height with weight 1, so the list fills the space above the action
        // panel.
        page.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        page.addView(selectionActions());
        style.show(page);
        // Runs last because it touches the add button, the action panel and the adapter, which
        // exist only after header() and selectionActions() have run.
        updateSelection();
    }

    private View header() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(style.dp(24), style.dp(24), style.dp(24), style.dp(12));
        Button back = style.button("Back to timer", false);
        back.setOnClickListener(ignored -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = style.label("History", 28, style.ink);
        style.setTextStyle(title, 28, Typeface.BOLD);
        style.append(header, title, 20);
        // Disabled while a selection is active.
        add = style.button("Add contraction", true);
        // Adding opens the editor with id 0 rather than an existing record id.
        add.setOnClickListener(button -> edit(0));
        style.append(header, add, 16);
        status = style.label("", 16, style.secondary);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(header, status, 12);
        return header;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up edits made in the editor.
        reload();
    }

    private void reload() {
        status.setText(text("Loading contractions…"));
        // Captured per call; a slower earlier load that finishes after a newer one sees current !=
        // request and is dropped.
        int current = ++request;
        RecordingDatabase.WORK.execute(
                () -> {
                    // try-with-resources closes the database even when a query fails.
                    try (RecordingDatabase database =
                            new RecordingDatabase(getApplicationContext())) {
                        List<Recorder.Entry> loaded = database.history();
                        runOnUiThread(
                                () -> {
                                    // Views are touched only while the activity lives and this is
                                    // still the newest request.
                                    if (!isDestroyed() && current == request) {
                                        showRecords(loaded);
                                    }
                                });
                    } catch (SQLException | IllegalStateException | SecurityException ignored) {
                        // SQLiteException is a SQLException. Show an error instead of an empty
                        // history.
                        runOnUiThread(
                                () -> {
                                    if (!isDestroyed() && current == request) {
                                        status.setVisibility(View.VISIBLE);
                                        status.setText(
                                                text("Could not load saved contractions."));
                                    }
                                });
                    }
                });
    }

    private void showRecords(List<Recorder.Entry> loaded) {
        // The loaded list replaces the adapter's data before updateSelection triggers
        // notifyDataSetChanged.
        records = loaded;
        Set<Long> current = new HashSet<>();
        for (Recorder.Entry entry : loaded) {
            current.add(entry.id);
        }
        // Keep selections only for rows still present after a refresh.
        selected.retainAll(current);
        updateSelection();
        // The status line is shown only for an empty history; otherwise it is cleared and hidden,
        // which also removes the loading message.
        status.setText(loaded.isEmpty() ? text("No saved contractions.") : "");
        status.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private View selectionActions() {
        selectionActions = style.panel();
        selectionCount = style.label("", 16, style.panelInk);
        selectionCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(selectionActions, selectionCount, 0);
        LinearLayout buttons = new LinearLayout(this);
        cancel = style.button("Cancel", false);
        cancel.setOnClickListener(button -> clearSelection());
        delete = style.deleteButton("Delete selected");
        delete.setOnClickListener(button -> confirmDelete());
        LinearLayout.LayoutParams cancelLayout =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        cancelLayout.setMarginEnd(style.dp(8));
        buttons.addView(cancel, cancelLayout);
        buttons.addView(delete, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        style.append(selectionActions, buttons, 8);
        return selectionActions;
    }

    private void updateSelection() {
        boolean visible = !selected.isEmpty();
        // The action panel is visible exactly when something is selected.
        selectionActions.setVisibility(visible ? View.VISIBLE : View.GONE);
        selectionCount.setText(text("Selected: %d", selected.size()));
        add.setEnabled(!visible);
        delete.setEnabled(!deleting);
        cancel.setEnabled(!deleting);
        // Rebinding all rows refreshes checkbox visibility, checked state and enabled state.
        rows.notifyDataSetChanged();
    }

    private void toggle(long id) {
        if (deleting) {
            return;
        }
        // Set.remove reports whether the id was present, so one call both detects and clears a
        // selected id; an absent id is added instead.
        if (!selected.remove(id)) {
            selected.add(id);
        }
        updateSelection();
    }

    private void clearSelection() {
        selected.clear();
        updateSelection();
    }

    /** Asks for confirmation before deleting the current selection. */
    private void confirmDelete() {
        // Ignored when nothing is selected, during a deletion, or while a confirmation already
        // shows, so repeated taps cannot stack dialogs.
        if (selected.isEmpty() || deleting || (confirmation != null && confirmation.isShowing())) {
            return;
        }
        // Copies the selection at request time; the confirm callback deletes exactly these ids.
        List<Long> ids = new ArrayList<>(selected);
        confirmation =
                style.confirmDeletion(
                        "Delete selected contractions?",
                        "This removes the selected entries from the log and plots.",
                        () -> delete(ids));
    }

    private void delete(List<Long> ids) {
        // Set before the work starts, so checkboxes, buttons, taps and back presses stay blocked
        // until a result arrives.
        deleting = true;
        updateSelection();
        RecordingDatabase.WORK.execute(
                () -> {
                    try (RecordingDatabase database =
                            new RecordingDatabase(getApplicationContext())) {
                        database.deleteHistoryEntries(ids);
                        // Reloaded in the same job, so the list reflects the deletion without a
                        // second background task.
                        List<Recorder.Entry> updated = database.history();
                        runOnUiThread(
                                () -> {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    deleting = false;
                                    // The selection is cleared only after success; on failure it
                                    // stays, so the user can retry.
                                    selected.clear();
                                    showRecords(updated);
                                });
                    } catch (SQLException | IllegalStateException | SecurityException ignored) {
                        runOnUiThread(
                                () -> {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // deleting is reset before updateSelection, so buttons and
                                    // checkboxes re-enable.
                                    deleting = false;
                                    updateSelection();
                                    status.setVisibility(View.VISIBLE);
                                    status.setText(
                                            text("Could not delete selected contractions."));
                                });
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The set is flattened into a long array under the key that onCreate reads back.
        long[] ids = new long[selected.size()];
        int index = 0;
        for (long id : selected) {
            ids[index++] = id;
        }
        out.putLongArray("selected", ids);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a deletion, and with a selection it clears the selection instead
        // of leaving.
        if (deleting) {
            return;
        }
        if (selected.isEmpty()) {
            super.onBackPressed();
        } else {
            clearSelection();
        }
    }

    @Override
    protected void onDestroy() {
        if (confirmation != null) {
            // Dismissing the dialog keeps it from outliving the activity's window.
            confirmation.dismiss();
        }
        super.onDestroy();
    }

    private void edit(long id) {
        startActivity(ContractionEditorActivity.intent(this, id, false));
    }

    private final class HistoryRow extends LinearLayout {
        final TextView details;
        final CheckBox box;

        HistoryRow() {
            super(HistoryActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(
                    style.dp(24), style.dp(8), style.dp(16), style.dp(8));
            details = style.label("", 17, style.ink);
            details.setPadding(0, style.dp(6), 0, style.dp(6));
            addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            box = new CheckBox(HistoryActivity.this);
            box.setButtonTintList(ColorStateList.valueOf(style.ink));
            // Not focusable, so the checkbox does not stop the list row from receiving item
            // clicks.
            box.setFocusable(false);
            // A 48 dp square gives the checkbox a usable touch target.
            addView(box, new LinearLayout.LayoutParams(style.dp(48), style.dp(48)));
        }
    }
}
