/*
 * Writes contraction history as a JSON object with "format", "version" and "records" fields, and
 * reads it back with strict validation. Reading makes two passes over the whole text. The first
 * checks that envelope names are unique, the format and a version of 1 or 2 match, "records" is
 * present and nothing follows the object. The second streams straight to "records" and validates
 * each record through savedRecord. Input is capped at 16 MiB and 20,000 records. readAny sends
 * text that does not begin with a brace to ContractionCsv.
 */
package com.zendanor.standarddelivery;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict, human-readable JSON backup for saved contraction history. */
final class ContractionBackup {
    static final String FORMAT = "labor-of-log";
    // Version 1 has no contraction strength; it is still read.
    private static final int VERSION = 2;
    static final int MAX_RECORDS = 20_000;
    /**
     * 16 MiB, or 16,777,216 bytes, checked against both the encoded output and the raw input.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    private ContractionBackup() {}

    static void write(OutputStream output, List<Recorder.Entry> contractions)
            throws IOException {
        // An oversized list is rejected before any JSON is built.
        if (contractions.size() > MAX_RECORDS) throw new IOException("Backup exceeds the record limit.");
        try {
            JSONArray records = new JSONArray();
            for (Recorder.Entry entry : contractions) {
                // Missing end and duration values are written as explicit JSON null, because
                // readRecords requires both keys to be present.
                records.put(new JSONObject()
                        .put("id", entry.id)
                        .put("startMillis", entry.wallStart)
                        .put("endMillis", entry.wallEnd == null ? JSONObject.NULL : entry.wallEnd)
                        .put("durationMillis", entry.duration == null ? JSONObject.NULL : entry.duration)
                        .put("interrupted", entry.interrupted)
                        .put("strength", entry.strength));
            }
            byte[] text = new JSONObject()
                    .put("format", FORMAT).put("version", VERSION).put("records", records)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // The limit applies to the UTF-8 bytes, and nothing reaches the stream if it is
            // exceeded.
            if (text.length > MAX_BYTES) throw new IOException("Backup exceeds the file size limit.");
            output.write(text);
        } catch (JSONException error) {
            throw new IOException("Could not format the backup.", error);
        }
    }

    static List<Recorder.Entry> read(InputStream input) throws IOException {
        return readJson(readText(input));
    }

    /** Detects JSON by its leading brace; anything else is read as CSV. */
    static List<Recorder.Entry> readAny(InputStream input) throws IOException {
        String text = readText(input);
        // Leading whitespace is ignored when sniffing the format, but the untrimmed text is
        // parsed.
        return text.trim().startsWith("{")
                ? readJson(text) : ContractionCsv.read(text);
    }

    static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The check runs before each chunk is appended, so memory stays within the limit;
            // input of exactly MAX_BYTES is accepted.
            if (bytes.size() + read > MAX_BYTES) throw new IOException("Backup exceeds the file size limit.");
            bytes.write(buffer, 0, read);
        }
        // Decoding happens after the whole read, so multi-byte characters split across buffer
        // chunks decode correctly. A leading byte-order mark is removed.
        String text = bytes.toString("UTF-8");
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    private static List<Recorder.Entry> readJson(String text) throws IOException {
        try {
            // Validate the envelope before materializing records. It also
            // rejects duplicate top-level names that streaming would overwrite.
            int version = readVersion(text);
            try (JsonReader reader = new JsonReader(new StringReader(text))) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // readVersion has already ensured this name appears exactly once.
                    if (reader.nextName().equals("records")) {
                        return readRecords(reader, version);
                    }
                    reader.skipValue();
                }
                throw new IOException("This backup format or version is unsupported.");
            }
        } catch (IllegalStateException | NumberFormatException error) {
            throw new IOException("This file is not a valid Labor of Log backup.", error);
        }
    }

    private static int readVersion(String text) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.beginObject();
            Set<String> names = new HashSet<>();
            String format = null;
            // Starts at 0, so a missing version fails the check below.
            long version = 0;
            while (reader.hasNext()) {
                switch (uniqueField(reader, names)) {
                    case "format": format = reader.nextString(); break;
                    case "version": version = integer(reader); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            if (!FORMAT.equals(format) || (version != 1 && version != VERSION)
                    || !names.contains("records") || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("This backup format or version is unsupported.");
            }
            // The cast is exact because only 1 or 2 get here.
            return (int) version;
        }
    }

    private static List<Recorder.Entry> readRecords(JsonReader reader, int version) throws IOException {
        reader.beginArray();
        List<Recorder.Entry> records = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        while (reader.hasNext()) {
            // Checked before each record, so the 20,001st record fails.
            if (records.size() == MAX_RECORDS) {
                throw new IOException("Backup exceeds the record limit.");
            }
            Set<String> names = new HashSet<>();
            Long startMillis = null;
            Long endMillis = null;
            Long durationMillis = null;
            Boolean interrupted = null;
            long id = 0;
            // The default strength is what version 1 records receive.
            long strength = Recorder.DEFAULT_STRENGTH;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (uniqueField(reader, names)) {
                    case "id": id = integer(reader); break;
                    case "startMillis": startMillis = integer(reader); break;
                    case "endMillis": endMillis = nullableInteger(reader); break;
                    case "durationMillis": durationMillis = nullableInteger(reader); break;
                    case "interrupted": interrupted = reader.nextBoolean(); break;
                    case "strength":
                        // Version 1 backups have no strength; any such field is ignored.
                        if (version >= 2) strength = integer(reader);
                        else reader.skipValue();
                        break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            // endMillis and durationMillis must appear even when null; savedRecord then checks
            // their values.
            if (startMillis == null || interrupted == null || !names.contains("endMillis")
                    || !names.contains("durationMillis")
                    || (version >= 2 && !names.contains("strength"))) {
                throw new IOException("This backup contains an invalid or repeated record.");
            }
            records.add(savedRecord(ids, id, startMillis, endMillis, durationMillis, interrupted, strength));
        }
        reader.endArray();
        return records;
    }

    /**
     * Requires a positive id no larger than Long.MAX_VALUE / 2 that is unique within ids, plus a
     * strength Recorder accepts. Interrupted records need both end and duration null, and finished
     * ones need both present with a non-negative duration. For example, interrupted with endMillis
     * 1000 is rejected.
     */
    static Recorder.Entry savedRecord(Set<Long> ids, long id, long startMillis,
            Long endMillis, Long durationMillis, boolean interrupted, long strength) throws IOException {
        if (id <= 0 || id > Long.MAX_VALUE / 2 || !ids.add(id) || !Recorder.validStrength(strength)
                || (interrupted ? endMillis != null || durationMillis != null
                : endMillis == null || durationMillis == null || durationMillis < 0)) {
            throw new IOException("This backup contains an invalid or repeated record.");
        }
        return new Recorder.Entry(id, startMillis, 0L, "backup", endMillis, durationMillis,
                interrupted, (int) strength);
    }

    static String uniqueField(JsonReader reader, Set<String> names) throws IOException {
        String name = reader.nextName();
        // A repeated name inside one object is rejected rather than letting the later value win.
        if (!names.add(name)) throw new IOException("This backup has a repeated field.");
        return name;
    }

    private static Long nullableInteger(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null; }
        return integer(reader);
    }

    static long integer(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.NUMBER) throw new IOException("This backup contains an invalid number.");
        // nextString returns the number's literal text, so fractions and exponents fail parseLong
        // instead of being rounded.
        return Long.parseLong(reader.nextString());
    }
}
