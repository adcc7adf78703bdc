/*
 * Writes movements as a JSON backup, with the contraction backup's format name, a version and
 * "records" holding each movement's id, time with offset and strength, or as CSV under a fixed
 * three-column header. read tells the two apart by a leading brace, as ContractionBackup.readAny
 * does, applies the same size and record limits, builds every record through the Movement
 * constructor and refuses repeated ids, fields and malformed input with an IOException.
 */
package com.zendanor.standarddelivery;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MovementFile {
    /**
     * Written into every JSON backup, and readJson refuses any other value, so a file of another
     * version is rejected rather than half read.
     */
    private static final int VERSION = 1;
    /**
     * The CSV writer puts this first; readCsv compares it with the first non-blank line after
     * trimming, so trailing spaces still match.
     */
    private static final String HEADER = "id,time,strength";

    private MovementFile() {}

    /**
     * The whole text is built in memory and written in one call at the end, so a record-limit or
     * formatting failure leaves the stream untouched. Ids are not checked here; duplicates are
     * refused only on reading.
     */
    static void write(OutputStream output, List<Movement> events, boolean csv) throws IOException {
        if (events.size() > ContractionBackup.MAX_RECORDS) throw new IOException("Backup exceeds the record limit.");
        String text;
        if (csv) {
            // Rows end with CRLF, as in ContractionCsv.
            StringBuilder rows = new StringBuilder(HEADER).append("\r\n");
            for (Movement event : events) {
                // Cells are not quoted, and readCsv splits each row on every comma and wants
                // exactly three cells. OffsetDateTime.toString gives ISO-8601 with the offset,
                // which OffsetDateTime.parse reads back to an equal value.
                rows.append(event.id).append(',').append(event.time).append(',').append(event.strength).append("\r\n");
            }
            text = rows.toString();
        } else {
            try {
                JSONArray records = new JSONArray();
                for (Movement event : events) {
                    // Strength stays a JSON number because readRecords reads it through
                    // ContractionBackup.integer, while id and time go through nextString.
                    records.put(new JSONObject().put("id", event.id)
                            .put("time", event.time.toString()).put("strength", event.strength));
                }
                // readJson accepts these fields in any order and skips others, so the key order
                // JSONObject produces does not matter.
                text = new JSONObject().put("format", ContractionBackup.FORMAT)
                        .put("version", VERSION).put("records", records).toString();
            } catch (JSONException error) {
                throw new IOException("Could not format the backup.", error);
            }
        }
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    static List<Movement> read(InputStream input) throws IOException {
        String text = ContractionBackup.readText(input);
        List<Movement> events = new ArrayList<>();
        // Shared by both paths, so add refuses a second record with an id already seen, whichever
        // format carried it.
        Set<String> ids = new HashSet<>();
        try {
            // Only the first non-blank character decides: "  {" goes to readJson, and anything
            // else must pass the CSV header check.
            if (text.trim().startsWith("{")) readJson(text, events, ids);
            else readCsv(text, events, ids);
        } catch (IllegalArgumentException | IllegalStateException | DateTimeException error) {
            // Covers bad numbers, ids, times and strengths, and JSON of the wrong shape.
            throw new IOException("This file is not a valid movement backup.", error);
        }
        return events;
    }

    private static void readJson(String text, List<Movement> events, Set<String> ids) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.beginObject();
            Set<String> names = new HashSet<>();
            // Null until a "format" field is read, so a missing field fails the FORMAT.equals
            // check below.
            String format = null;
            // 0 is never VERSION, so a missing version field is refused just as a wrong one is.
            long version = 0;
            while (reader.hasNext()) {
                // names is passed only here, so it holds the field names uniqueField has returned
                // at this level; the "records" check below relies on that.
                switch (ContractionBackup.uniqueField(reader, names)) {
                    case "format": format = reader.nextString(); break;
                    case "version": version = ContractionBackup.integer(reader); break;
                    // Records are parsed and checked as they stream by, possibly before format or
                    // version is seen; a wrong format is still refused once the object ends.
                    case "records": readRecords(reader, events, ids); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            // Refuses a wrong or missing format, another version, no records field, or any content
            // after the closing brace, such as a second object.
            if (!ContractionBackup.FORMAT.equals(format) || version != VERSION
                    || !names.contains("records") || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("This backup format or version is unsupported.");
            }
        }
    }

    private static void readRecords(JsonReader reader, List<Movement> events, Set<String> ids) throws IOException {
        // A records value that is not an array makes beginArray throw IllegalStateException, which
        // read reports as an IOException.
        reader.beginArray();
        while (reader.hasNext()) {
            // Fresh for each record, so one record's fields never count as present in the next.
            Set<String> names = new HashSet<>();
            String id = null, time = null;
            // Presence is judged by names, not by this starting value, so a missing strength is
            // refused here before reaching Movement.
            long strength = -1;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (ContractionBackup.uniqueField(reader, names)) {
                    case "id": id = reader.nextString(); break;
                    case "time": time = reader.nextString(); break;
                    case "strength": strength = ContractionBackup.integer(reader); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            if (id == null || time == null || !names.contains("strength")) {
                throw new IOException("This backup contains an invalid or repeated record.");
            }
            add(events, ids, id, time, strength);
        }
        reader.endArray();
    }

    private static void readCsv(String text, List<Movement> events, Set<String> ids) throws IOException {
        // readLine ends lines at \n, \r or \r\n, so CRLF rows from write and LF-only rows read
        // alike.
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            String line;
            // A file of only blank lines leaves line null and is refused below.
            do {
                line = reader.readLine();
            } while (line != null && line.trim().isEmpty());
            if (line == null || !HEADER.equals(line.trim())) throw new IOException("This CSV header is unsupported.");
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                // The -1 limit keeps trailing empty cells: "a,b," gives three cells, the last
                // empty, which parseLong refuses, where without it the row would have two.
                String[] cells = line.split(",", -1);
                if (cells.length != 3) throw new IOException("This CSV contains an invalid record.");
                // A strength such as "x" throws NumberFormatException, an IllegalArgumentException
                // that read reports as an invalid backup.
                add(events, ids, cells[0].trim(), cells[1].trim(), Long.parseLong(cells[2].trim()));
            }
        }
    }

    /**
     * The Movement constructor checks the id, strength and year; the record limit is checked
     * before each record, so the 20,001st fails.
     */
    private static void add(List<Movement> events, Set<String> ids, String id, String time, long strength)
            throws IOException {
        if (events.size() == ContractionBackup.MAX_RECORDS) throw new IOException("Backup exceeds the record limit.");
        // The cast test refuses values that would wrap: 4294967297 casts to 1, so it cannot pass
        // as strength 1. ids.add runs first, so the id is recorded even when the strength is
        // refused; the read fails anyway.
        if (!ids.add(id) || strength != (int) strength) {
            throw new IOException("This backup contains an invalid or repeated record.");
        }
        // OffsetDateTime.parse needs an offset; a time without one throws DateTimeParseException,
        // a DateTimeException caught in read.
        events.add(new Movement(id, OffsetDateTime.parse(time), (int) strength));
    }
}
