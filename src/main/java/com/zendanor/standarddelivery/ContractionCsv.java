/*
 * Writes contraction entries as CSV under a fixed six-column header, and reads such CSV back.
 * Timestamps are ISO-8601 UTC instants, and a missing end or duration is an empty cell. The reader
 * skips blank lines and requires the exact header. Each row is split on commas, with cells trimmed
 * and one pair of surrounding quotes removed, and is passed to ContractionBackup.savedRecord for
 * the same checks and duplicate-id tracking as JSON. Parse failures are turned into IOException.
 */
package com.zendanor.standarddelivery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ContractionCsv {
    private static final String HEADER = "id,start_utc,end_utc,duration_ms,strength,interrupted";

    private ContractionCsv() {}

    static void write(OutputStream stream, List<Recorder.Entry> entries) throws IOException {
        if (entries.size() > ContractionBackup.MAX_RECORDS) {
            throw new IOException("Backup exceeds the record limit.");
        }
        // Rows end with CRLF.
        StringBuilder output = new StringBuilder(HEADER).append("\r\n");
        for (Recorder.Entry entry : entries) {
            output.append(entry.id)
                    .append(',')
                    .append(Instant.ofEpochMilli(entry.wallStart))
                    .append(',');
            if (entry.wallEnd != null) output.append(Instant.ofEpochMilli(entry.wallEnd));
            output.append(',');
            if (entry.duration != null) output.append(entry.duration);
            output.append(',')
                    .append(entry.strength)
                    .append(',')
                    .append(entry.interrupted)
                    .append("\r\n");
        }
        stream.write(output.toString().getBytes(StandardCharsets.UTF_8));
    }

    static List<Recorder.Entry> read(String csv) throws IOException {
        List<Recorder.Entry> entries = new ArrayList<>();
        Set<Long> identifiers = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(csv))) {
            String header;
            do {
                header = reader.readLine();
            } while (header != null && header.trim().isEmpty());
            // Cells are trimmed and unquoted before comparing, so quoted or padded header names
            // still match, but the column order must be exact.
            if (header == null || !Arrays.equals(HEADER.split(","), cells(header))) {
                throw new IOException("This CSV header is unsupported.");
            }
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                if (entries.size() >= ContractionBackup.MAX_RECORDS) {
                    throw new IOException("Backup exceeds the record limit.");
                }
                String[] cells = cells(line);
                // The interrupted cell must be exactly lowercase true or false, because
                // Boolean.parseBoolean would silently turn any other text into false.
                if (cells.length != 6 || !("true".equals(cells[5]) || "false".equals(cells[5]))) {
                    throw new IOException("This CSV contains an invalid record.");
                }
                long identifier = Long.parseLong(cells[0]);
                long start = instant(cells[1]);
                Long end = cells[2].isEmpty() ? null : instant(cells[2]);
                Long duration = cells[3].isEmpty() ? null : Long.parseLong(cells[3]);
                entries.add(ContractionBackup.savedRecord(identifiers, identifier, start,
                        end, duration, Boolean.parseBoolean(cells[5]),
                        Long.parseLong(cells[4])));
            }
        } catch (DateTimeParseException | NumberFormatException | ArithmeticException error) {
            throw new IOException("This CSV contains an invalid timestamp or number.", error);
        }
        return entries;
    }

    private static String[] cells(String line) {
        // A limit of -1 keeps trailing empty cells, so a row ending in ",," still yields six
        // cells.
        String[] cells = line.split(",", -1);
        for (int index = 0; index < cells.length; index++) {
            String value = cells[index].trim();
            // The length check leaves a lone quote character unchanged.
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            cells[index] = value;
        }
        return cells;
    }

    private static long instant(String value) throws IOException {
        Instant parsed = Instant.parse(value);
        // Sub-millisecond digits are rejected rather than truncated; for example, .123Z passes but
        // .0005Z has 500000 nanoseconds and fails.
        if (parsed.getNano() % 1_000_000 != 0) {
            throw new IOException("CSV timestamps must use millisecond precision.");
        }
        return parsed.toEpochMilli();
    }
}
