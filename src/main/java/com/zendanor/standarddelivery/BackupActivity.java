/*
 * Screen that exports contraction or movement history (chosen by the "movements" intent extra) to
 * a user-picked document as JSON or CSV, and imports a file after a dry-run preview. Picker
 * results arrive in onActivityResult, which starts either an export or a preview. Database reads
 * and merges run on the matching database's WORK executor, and file I/O runs on the shared FILES
 * executor, chained through CompletableFuture. observe disables the action buttons until a stage
 * finishes and applies its outcome on the UI thread. A running export or import survives
 * recreation as the retained Transfer, while a preview survives only through its saved URI and is
 * parsed again.
 */
package com.zendanor.standarddelivery;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Import and export workflow for local contraction or movement history. */
public final class BackupActivity extends LocalizedActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int EXPORT_JSON = 1;
    private static final int IMPORT = 2;
    private static final int EXPORT_CSV = 3;
    /**
     * A static single thread, so file reads and writes from every instance of this screen run one
     * at a time, including after recreation.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();

    private boolean movements;
    private Button export;
    private Button csvExport;
    private Button chooseImport;
    private Button applyImport;
    private TextView status;
    /**
     * The export or import still running. It is handed to the next instance on a configuration
     * change and cleared when observe's callback runs.
     */
    private Transfer transfer;
    /**
     * Saved into the instance state so a preview can be parsed again after the activity is
     * recreated.
     */
    private Uri previewUri;
    /**
     * Parsed records awaiting confirmation. It is set only after a preview succeeds and is the
     * only data importConfirmed writes.
     */
    private Batch pending;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        movements = getIntent().getBooleanExtra("movements", false);
        ScreenStyle style = new ScreenStyle(this, Appearance.load(this));
        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = style.column(scrollView);

        Button back = style.button("Back", false);
        back.setOnClickListener(view -> finish());
        content.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = style.label("Backups", 28, style.ink);
        style.setTextStyle(title, 28, Typeface.BOLD);
        style.append(content, title, 20);
        String intro = movements
                ? "Save or restore movements as JSON or CSV."
                : "Save or restore contraction history as JSON or CSV.";
        style.append(content, style.label(intro, 16, style.secondary), 8);

        export = style.button("Export backup", false);
        export.setOnClickListener(view -> chooseFile(EXPORT_JSON));
        style.append(content, export, 16);
        csvExport = style.button("Export CSV", false);
        csvExport.setOnClickListener(view -> chooseFile(EXPORT_CSV));
        style.append(content, csvExport, 8);
        chooseImport = style.button("Choose backup to import", false);
        chooseImport.setOnClickListener(view -> chooseFile(IMPORT));
        style.append(content, chooseImport, 8);

        status = style.label("", 16, style.ink);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        style.append(content, status, 12);
        // Hidden until a preview finds at least one new record.
        applyImport = style.button(movements
                ? "Import new movements" : "Import new contractions", true);
        applyImport.setVisibility(View.GONE);
        applyImport.setOnClickListener(view -> importConfirmed());
        style.append(content, applyImport, 8);
        style.show(scrollView);

        Object retained = getLastNonConfigurationInstance();
        String savedPreview = state == null ? null : state.getString("preview_uri");
        // A retained Transfer takes priority. A preview never creates one, so a preview cut off by
        // recreation is restarted from the saved URI instead.
        if (retained instanceof Transfer) {
            observeTransfer((Transfer) retained);
        } else if (savedPreview != null) {
            preview(Uri.parse(savedPreview));
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when idle or previewing, so only exports and imports carry over to the next
        // instance.
        return transfer;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (previewUri != null) outState.putString("preview_uri", previewUri.toString());
    }

    private void chooseFile(int request) {
        // Both exports create a document with a JSON or CSV MIME type, while import opens a file
        // of any type.
        boolean create = request != IMPORT;
        boolean csv = request == EXPORT_CSV;
        Intent intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(create ? csv ? "text/csv" : "application/json" : "*/*");
        if (create) {
            String prefix = movements ? "Labor-of-Log-Movements-" : "Labor-of-Log-";
            // The suggested name is the prefix, the ISO local date and the extension.
            intent.putExtra(Intent.EXTRA_TITLE, prefix
                    + LocalDate.now() + (csv ? ".csv" : ".json"));
        }
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException error) {
            status.setText(text("No file picker is available on this device."));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a result without a URI is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == EXPORT_JSON || request == EXPORT_CSV) {
            export(data.getData(), request == EXPORT_CSV);
        }
        if (request == IMPORT) preview(data.getData());
    }

    private ExecutorService workQueue() {
        return movements ? MovementDatabase.WORK : RecordingDatabase.WORK;
    }

    private void export(Uri destination, boolean csv) {
        // Starting an export discards any pending import preview.
        clearPreview();
        // Reads a snapshot on the database queue. Batch holds exactly one non-null list, chosen by
        // the screen's mode.
        CompletableFuture<Batch> work = CompletableFuture.supplyAsync(() -> {
            if (movements) {
                try (MovementDatabase database = new MovementDatabase(getApplicationContext())) {
                    return new Batch(null, database.all());
                }
            }
            try (RecordingDatabase database = new RecordingDatabase(getApplicationContext())) {
                return new Batch(database.history(), null);
            }
        }, workQueue());
        CompletableFuture<String> saving = work.thenApplyAsync(batch -> {
            // Mode "wt" opens for writing with truncation, so a longer earlier file at the same
            // location is not left with trailing bytes.
            try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) {
                    throw new IOException("Could not open backup");
                }
                if (movements) MovementFile.write(output, batch.events, csv);
                else if (csv) ContractionCsv.write(output, batch.contractions);
                else ContractionBackup.write(output, batch.contractions);
                return text(csv ? "CSV saved. Records exported: %d"
                        : "Backup saved. Records exported: %d", batch.size());
            } catch (IOException error) {
                // Wrapping the IOException makes the stage complete exceptionally, so observe
                // shows the failure message.
                throw new CompletionException(error);
            }
        }, FILES);
        observeTransfer(new Transfer(saving, "Exporting backup…",
                "Could not save the backup. Choose a writable location and try again."));
    }

    private void preview(Uri source) {
        clearPreview();
        previewUri = source;
        status.setText(text("Checking backup…"));
        CompletableFuture<Batch> parsing = CompletableFuture.supplyAsync(() -> {
            try (InputStream input = getContentResolver().openInputStream(source)) {
                if (input == null) {
                    throw new IOException("Could not open backup");
                }
                return movements ? new Batch(null, MovementFile.read(input))
                        : new Batch(ContractionBackup.readAny(input), null);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }, FILES);
        // Parses on FILES, then runs a non-committing merge on the database queue only to count
        // outcomes.
        observe(parsing.thenApplyAsync(batch -> merge(batch, false), workQueue()), summary -> {
            // This stage ran only because parsing succeeded, so join returns at once without
            // blocking the UI thread.
            pending = parsing.join();
            status.setText(text("Backup preview\nNew records: %1$d\n"
                            + "Already saved: %2$d\nID conflicts to skip: %3$d",
                    summary.added, summary.duplicates, summary.conflicts));
            applyImport.setVisibility(summary.added > 0 ? View.VISIBLE : View.GONE);
        }, "Could not read the backup. Choose a valid Labor of Log JSON or CSV file.");
    }

    /**
     * Imports exactly the batch shown in the preview. clearPreview hides the button and nulls
     * pending, so a second tap returns early.
     */
    private void importConfirmed() {
        Batch batch = pending;
        if (batch == null) return;
        clearPreview();
        CompletableFuture<String> importing = CompletableFuture.supplyAsync(() -> {
            // The counts come from this committing merge, so they can differ from the preview if
            // saved data changed in between.
            RecordingDatabase.MergeSummary summary = merge(batch, true);
            return text("Imported: %1$d\nAlready saved: %2$d\nID conflicts skipped: %3$d",
                    summary.added, summary.duplicates, summary.conflicts);
        }, workQueue());
        observeTransfer(new Transfer(importing, "Importing backup…",
                "Could not import the backup. Saved records were left unchanged."));
    }

    private void observeTransfer(Transfer running) {
        transfer = running;
        status.setText(text(running.progress));
        observe(running.result, status::setText, running.failure);
    }

    /**
     * The batch's non-null list picks the database; both databases report a
     * RecordingDatabase.MergeSummary.
     */
    private RecordingDatabase.MergeSummary merge(Batch batch, boolean commit) {
        if (batch.events != null) {
            try (MovementDatabase database = new MovementDatabase(getApplicationContext())) {
                return database.merge(batch.events, commit);
            }
        }
        try (RecordingDatabase database = new RecordingDatabase(getApplicationContext())) {
            return database.mergeBackup(batch.contractions, commit);
        }
    }

    private void clearPreview() {
        previewUri = null;
        pending = null;
        applyImport.setVisibility(View.GONE);
    }

    /**
     * Only the three file actions are disabled. whenComplete may run on a worker thread, so all UI
     * work is posted to the UI thread.
     */
    private <T> void observe(CompletableFuture<T> running, Consumer<T>
            onSuccess, String failure) {
        export.setEnabled(false);
        csvExport.setEnabled(false);
        chooseImport.setEnabled(false);
        running.whenComplete((value, error) -> runOnUiThread(() -> {
            // A stage finishing after rotation reaches the destroyed instance, which does nothing;
            // the new instance observes the same future itself.
            if (isDestroyed()) return;
            transfer = null;
            export.setEnabled(true);
            csvExport.setEnabled(true);
            chooseImport.setEnabled(true);
            if (error == null) onSuccess.accept(value);
            else {
                // On failure any preview is dropped, so the import button cannot apply stale data.
                clearPreview();
                status.setText(text(failure));
            }
        }));
    }

    /**
     * Bundles a future with its progress and failure messages, so a recreated screen can show the
     * same texts.
     */
    private static final class Transfer {
        final CompletableFuture<String> result;
        final String progress;
        final String failure;

        Transfer(CompletableFuture<String> result, String progress, String failure) {
            this.result = result;
            this.progress = progress;
            this.failure = failure;
        }
    }

    private static final class Batch {
        final List<Recorder.Entry> contractions;
        final List<Movement> events;

        Batch(List<Recorder.Entry> contractions, List<Movement> events) {
            this.contractions = contractions;
            this.events = events;
        }

        /**
         * Counts whichever list is present; contractions is assumed non-null when events is null.
         */
        int size() { return events == null ? contractions.size() : events.size(); }
    }
}
