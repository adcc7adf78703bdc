/*
 * Stores contraction recordings in SQLite for the recorder, keeping each row in one of three
 * states: active (started, no duration, not interrupted), interrupted, or completed with an end
 * and a duration. The live recording path is insert, then finish or interrupt, and the last two
 * only ever change a row while it is still active. Every list query goes through latest and read,
 * so results come back newest first with one fixed column layout. Manual edits, backup merges and
 * bulk deletes each run inside a single transaction, so a failure leaves the table unchanged.
 */
package com.zendanor.standarddelivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RecordingDatabase extends SQLiteOpenHelper implements Recorder.Store {
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final int SCHEMA_VERSION = 2;
    private static final String TABLE = "contractions";
    /**
     * Newest start first; id breaks ties between rows with the same start, so the order stays
     * stable.
     */
    private static final String BY_START = "start_wall_ms DESC, id DESC";
    private static final String ACTIVE = "duration_ms IS NULL AND interrupted = 0";
    /**
     * Saved rows are all non-active ones, so both interrupted and completed rows count.
     */
    private static final String SAVED = "NOT (" + ACTIVE + ")";
    /**
     * Interrupted rows never qualify, because the table check forbids a duration on an interrupted
     * row.
     */
    private static final String COMPLETED = "duration_ms >= 0 AND interrupted = 0";
    /**
     * Shared by onCreate and onUpgrade, so fresh and upgraded databases get the same definition;
     * DEFAULT 3 fills rows that existed before the ALTER, and the typeof check rejects text or
     * real values.
     */
    private static final String STRENGTH_COLUMN =
            "strength INTEGER NOT NULL DEFAULT 3 CHECK (typeof(strength) = 'integer' AND strength BETWEEN 1 AND 5)";
    /**
     * The order here fixes the cursor indexes that read and mergeBackup use.
     */
    private static final String[] COLUMNS = {
            "id", "start_wall_ms", "start_elapsed_ms", "boot_id",
            "end_wall_ms", "duration_ms", "interrupted", "strength"
    };

    enum SaveResult { SAVED, OVERLAP, MISSING }
    /**
     * Counts from mergeBackup; added also counts entries that would be added when the merge only
     * checks.
     */
    static final class MergeSummary {
        int added;
        int duplicates;
        int conflicts;
    }

    RecordingDatabase(Context context) {
        super(context, "recordings.db", null, SCHEMA_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "start_wall_ms INTEGER NOT NULL,"
                + "start_elapsed_ms INTEGER NOT NULL,"
                + "boot_id TEXT NOT NULL,"
                + "end_wall_ms INTEGER,"
                + "duration_ms INTEGER,"
                + "interrupted INTEGER NOT NULL DEFAULT 0 CHECK (interrupted IN (0, 1)),"
                + STRENGTH_COLUMN + ","
                + "CHECK ((end_wall_ms IS NULL) = (duration_ms IS NULL)),"
                + "CHECK (duration_ms IS NULL OR (duration_ms >= 0 AND interrupted = 0)))");
        // Every active row has interrupted = 0, so this partial unique index allows at most one
        // active row, and inserting a second one fails.
        db.execSQL("CREATE UNIQUE INDEX one_active_contraction ON " + TABLE + "(interrupted)"
                + " WHERE " + ACTIVE);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 exists; any other pair throws, so raising
        // SCHEMA_VERSION needs a new branch here.
        if (oldVersion != 1 || newVersion != 2) {
            throw new IllegalStateException("No migration from schema "
                    + oldVersion + " to " + newVersion);
        }
        db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + STRENGTH_COLUMN);
    }

    @Override public Recorder.Entry active() {
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS,
                ACTIVE, null, null, null, null, "1")) {
            // The unique index means there is at most one match; null means nothing is being
            // recorded.
            return c.moveToFirst() ? read(c) : null;
        }
    }

    @Override public Recorder.Entry insert(long wall, long elapsed, String boot) {
        ContentValues values = new ContentValues();
        values.put("start_wall_ms", wall);
        values.put("start_elapsed_ms", elapsed);
        values.put("boot_id", boot);
        // Throws if another active row already exists, because the partial unique index rejects
        // the insert.
        long id = getWritableDatabase().insertOrThrow(TABLE, null, values);
        return new Recorder.Entry(id, wall, elapsed, boot, null, null, false);
    }

    @Override public void finish(long id, long wallEnd, long duration) {
        ContentValues values = new ContentValues();
        values.put("end_wall_ms", wallEnd);
        values.put("duration_ms", duration);
        updateActive(id, values);
    }

    @Override public void interrupt(long id) {
        ContentValues values = new ContentValues();
        values.put("interrupted", 1);
        updateActive(id, values);
    }

    /**
     * The update count is ignored, so finishing or interrupting a row that is no longer active
     * changes nothing and reports nothing.
     */
    private void updateActive(long id, ContentValues values) {
        getWritableDatabase().update(TABLE, values,
                "id = ? AND " + ACTIVE, new String[]{Long.toString(id)});
    }

    @Override public List<Recorder.Entry> recent() {
        return latest(SAVED, null, "5");
    }
    /**
     * count becomes the SQL LIMIT on the newest completed rows.
     */
    List<Recorder.Entry> completed(int count) {
        return latest(COMPLETED, null, Integer.toString(count));
    }

    /**
     * BETWEEN includes both bounds, and the times are compared against the start only.
     */
    List<Recorder.Entry> completedBetween(long from, long to) {
        return latest(COMPLETED + " AND start_wall_ms BETWEEN ? AND ?",
                new String[]{Long.toString(from), Long.toString(to)}, null);
    }

    List<Recorder.Entry> savedBetween(long from, long to) {
        return latest(SAVED + " AND start_wall_ms BETWEEN ? AND ?",
                new String[]{Long.toString(from), Long.toString(to)}, null);
    }

    List<Recorder.Entry> history() {
        return latest(SAVED, null, null);
    }

    /**
     * The active row is excluded, so asking for it returns null just like a missing id.
     */
    Recorder.Entry historyEntry(long id) {
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS,
                "id = ? AND " + SAVED, new String[]{Long.toString(id)},
                null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    /**
     * Backup entries are keyed by id, so a later entry replaces an earlier one with the same id.
     * Stored rows whose id matches are counted as duplicates when start, end, duration,
     * interrupted and strength all agree, and as conflicts otherwise; boot and elapsed fields are
     * not compared. Example: ids 1, 2, 3 where the table holds 1 identical and 2 different gives
     * duplicates 1, conflicts 1, added 1.
     */
    MergeSummary mergeBackup(List<Recorder.Entry> entries, boolean add) {
        SQLiteDatabase db = getWritableDatabase();
        MergeSummary summary = new MergeSummary();
        Map<Long, Recorder.Entry> pending = new LinkedHashMap<>();
        for (Recorder.Entry entry : entries) pending.put(entry.id, entry);
        db.beginTransaction();
        try {
            try (Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, null)) {
                // The scan stops as soon as every incoming id has been matched.
                while (c.moveToNext() && !pending.isEmpty()) {
                    Recorder.Entry incoming = pending.remove(c.getLong(0));
                    if (incoming == null) continue;
                    Recorder.Entry stored = read(c);
                    if (stored.wallStart == incoming.wallStart
                            && stored.interrupted == incoming.interrupted
                            && Objects.equals(stored.wallEnd, incoming.wallEnd)
                            && Objects.equals(stored.duration, incoming.duration)
                            && stored.strength == incoming.strength) {
                        summary.duplicates++;
                    } else {
                        summary.conflicts++;
                    }
                }
            }
            if (add) {
                for (Recorder.Entry entry : pending.values()) {
                    ContentValues values = new ContentValues();
                    values.put("id", entry.id);
                    values.put("start_wall_ms", entry.wallStart);
                    // Imported rows are given 0 here rather than an elapsed value from the backup.
                    values.put("start_elapsed_ms", 0);
                    values.put("boot_id", entry.bootId);
                    values.put("end_wall_ms", entry.wallEnd);
                    values.put("duration_ms", entry.duration);
                    values.put("interrupted", entry.interrupted ? 1 : 0);
                    values.put("strength", entry.strength);
                    // An imported active row throws if one is already active; the transaction then
                    // rolls back and nothing is merged.
                    db.insertOrThrow(TABLE, null, values);
                }
            }
            // Only unmatched ids remain in pending, so this count holds even when add is false and
            // nothing is inserted.
            summary.added = pending.size();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return summary;
    }

    /**
     * id 0 means a new row. If start and duration are unchanged, only strength is written and the
     * overlap check is skipped, so changing only the strength is never refused. Early returns skip
     * setTransactionSuccessful, so any partial work rolls back.
     */
    SaveResult saveManual(long id, ManualContraction value, int strength) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            boolean unchanged = false;
            if (id != 0) {
                Recorder.Entry current = historyEntry(id);
                if (current == null) return SaveResult.MISSING;
                // The null check comes first, because comparing a null duration with a long would
                // throw on unboxing.
                unchanged = current.wallStart == value.startMillis
                        && current.duration != null
                        && current.duration == value.durationMillis;
                if (unchanged && current.strength == strength) return SaveResult.SAVED;
            }
            ContentValues values = new ContentValues();
            values.put("strength", strength);
            if (!unchanged) {
                // A rewritten row becomes a completed manual entry, so editing an interrupted
                // entry clears its interrupted flag.
                if (overlaps(db, id, value)) return SaveResult.OVERLAP;
                values.put("start_wall_ms", value.startMillis);
                values.put("end_wall_ms", value.endMillis);
                values.put("duration_ms", value.durationMillis);
                values.put("interrupted", 0);
                values.put("start_elapsed_ms", 0);
                values.put("boot_id", "manual");
            }
            if (id == 0) {
                db.insertOrThrow(TABLE, null, values);
            } else {
                // Limited to saved rows, so an id that has become active or been deleted reports
                // MISSING.
                if (db.update(TABLE, values,
                        "id = ? AND " + SAVED, new String[]{Long.toString(id)}) == 0) {
                    return SaveResult.MISSING;
                }
            }
            db.setTransactionSuccessful();
            return SaveResult.SAVED;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Requiring the stored start to match keeps a reused or wrong id from changing another row;
     * true only when exactly one row changed.
     */
    boolean saveInterruptedStrength(long id, long started, int strength) {
        ContentValues values = new ContentValues();
        values.put("strength", strength);
        return getWritableDatabase().update(
                TABLE, values,
                "id = ? AND start_wall_ms = ? AND interrupted = 1",
                new String[]{Long.toString(id), Long.toString(started)}) == 1;
    }

    boolean deleteHistoryEntry(long id) {
        return getWritableDatabase().delete(
                TABLE, "id = ? AND " + SAVED,
                new String[]{Long.toString(id)}) == 1;
    }

    /**
     * Ids that are absent or active are skipped without error, and all the deletions commit
     * together.
     */
    void deleteHistoryEntries(Collection<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (long id : ids) {
                db.delete(TABLE, "id = ? AND " + SAVED,
                        new String[]{Long.toString(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Another row with the same start, or (for a positive duration) a saved
    // contraction or the active one that intersects the new time range.
    private boolean overlaps(
            SQLiteDatabase db, long excludedId, ManualContraction value) {
        String start = Long.toString(value.startMillis);
        String end = Long.toString(value.endMillis);
        // Arguments are bound as text; the CASTs make the comparisons numeric where no column
        // affinity applies, that is against a bare parameter or a computed sum.
        String hasDuration = "CAST(? AS INTEGER) > 0";
        // Example: a new 1000 to 61000 range overlaps a saved row starting at 50000 lasting 30000
        // (50000 < 61000 and 80000 > 1000). An excluded id of 0 matches no row, since
        // AUTOINCREMENT ids start at 1.
        String sql = "id <> ? AND (start_wall_ms = ?"
                + " OR (" + hasDuration + " AND ((duration_ms > 0 AND start_wall_ms < ?"
                + " AND start_wall_ms + duration_ms > CAST(? AS INTEGER))"
                + " OR (duration_ms IS NULL AND interrupted = 0 AND start_wall_ms < ?))))";
        try (Cursor c = db.query(TABLE, new String[]{"id"}, sql,
                new String[]{Long.toString(excludedId), start,
                        Long.toString(value.durationMillis), end, start, end},
                null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    /**
     * A null limit returns every matching row.
     */
    private List<Recorder.Entry> latest(
            String where, String[] values, String limit) {
        List<Recorder.Entry> entries = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where,
                values, null, null, BY_START, limit)) {
            while (c.moveToNext()) entries.add(read(c));
        }
        return entries;
    }

    private static Recorder.Entry read(Cursor c) {
        return new Recorder.Entry(c.getLong(0), c.getLong(1),
                c.getLong(2), c.getString(3),
                nullableLong(c, 4), nullableLong(c, 5),
                c.getInt(6) == 1, c.getInt(7));
    }

    private static Long nullableLong(Cursor c, int index) {
        // Checked first because getLong returns 0 for a null column, which would look like a real
        // value.
        return c.isNull(index) ? null : c.getLong(index);
    }
}
