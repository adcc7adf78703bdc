/*
 * Backup files: what each writer writes its reader reads back unchanged, and each reader refuses
 * malformed, repeated and oversized input with an IOException.
 */
package com.zendanor.standarddelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working android.util classes, which MovementFile's JsonReader needs and a
 * plain JVM unit test lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupFilesTest {
    /**
     * A lowercase id reused by the JSON cases; its uppercase form is one of the refused inputs.
     */
    private static final String ID = "0b6e4a52-3c1d-4f5e-9a7b-2c8d1e0f3a4b";

    /**
     * Encodes as UTF-8, the charset both writers use.
     */
    private static InputStream text(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The two differ in offset, fractional seconds and strength (0 and 5), so the round trip
     * checks that offsets and sub-second parts survive each format.
     */
    private static final List<Movement> MOVEMENTS = Arrays.asList(
            new Movement(ID, OffsetDateTime.parse("2026-12-01T08:15:30.125+05:30"), 0),
            new Movement("1b6e4a52-3c1d-4f5e-9a7b-2c8d1e0f3a4b", OffsetDateTime.parse("2026-12-01T02:00Z"), 5));

    @Test
    public void movementFilesRoundTripAsJsonAndCsv() throws IOException {
        // false writes the JSON backup, true the CSV.
        for (boolean csv : new boolean[] {false, true}) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            MovementFile.write(output, MOVEMENTS, csv);
            // A byte-order mark and leading blank space do not change the reading.
            List<Movement> read = MovementFile.read(text("\uFEFF\n " + output.toString("UTF-8")));
            // Count and order must both match, since each reader appends records in file order.
            assertEquals(MOVEMENTS.size(), read.size());
            for (int index = 0; index < read.size(); index++) {
                assertEquals(MOVEMENTS.get(index).id, read.get(index).id);
                // OffsetDateTime.equals compares local time and offset, so the same instant under
                // another offset would fail here.
                assertEquals(MOVEMENTS.get(index).time, read.get(index).time);
                assertEquals(MOVEMENTS.get(index).strength, read.get(index).strength);
            }
        }
    }

    @Test
    public void movementFilesRefuseInvalidInput() throws IOException {
        // Each invalid JSON case below changes one thing in this well-formed record or its
        // wrapper.
        String record = "{\"id\":\"" + ID + "\",\"time\":\"2026-12-01T08:15+01:00\",\"strength\":3}";
        String[] invalid = {
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record + "," + record + "]}",
            "{\"format\":\"other\",\"version\":1,\"records\":[]}",
            "{\"format\":\"labor-of-log\",\"version\":2,\"records\":[]}",
            "{\"format\":\"labor-of-log\",\"version\":1}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[]} {}",
            "{\"format\":\"labor-of-log\",\"format\":\"labor-of-log\",\"version\":1,\"records\":[]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace(",\"strength\":3", "") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace("3}", "6}") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace("3}", "2.5}") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace("3}", "\"3\"}") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace(ID, ID.toUpperCase()) + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":[" + record.replace("+01:00", "") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":1,\"records\":{}}",
            "{\"format\":",
            "id,time\r\n",
            "id,time,strength\r\n" + ID + ",2026-12-01T08:15+01:00\r\n",
            "id,time,strength\r\n" + ID + ",2026-12-01T08:15+01:00,x\r\n",
            "id,time,strength\r\n" + ID + ",1969-12-31T08:15+01:00,1\r\n",
            "id,time,strength\r\n" + ID + ",2026-12-01T08:15+01:00,1\r\n" + ID + ",2026-12-02T08:15+01:00,1\r\n",
            "",
        };
        // The file text is the assertion message, so a failure names the case that was wrongly
        // accepted.
        for (String file : invalid) {
            assertThrows(file, IOException.class, () -> MovementFile.read(text(file)));
        }
        // LF-only line ends, which readCsv accepts as readily as CRLF.
        StringBuilder many = new StringBuilder("id,time,strength\n");
        // <= makes MAX_RECORDS + 1 rows, and UUID(0, index) keeps every id distinct, so the
        // refusal can come only from the record limit.
        for (int index = 0; index <= ContractionBackup.MAX_RECORDS; index++) {
            many.append(new java.util.UUID(0, index)).append(",2026-12-01T08:15Z,1\n");
        }
        assertThrows(IOException.class, () -> MovementFile.read(text(many.toString())));
        // write checks the count before formatting; nCopies repeats one movement, which write
        // allows since it checks no ids.
        assertThrows(IOException.class, () -> MovementFile.write(new ByteArrayOutputStream(),
                Collections.nCopies(ContractionBackup.MAX_RECORDS + 1, MOVEMENTS.get(0)), true));
    }

    /**
     * One entry with every value set and strength 4, and one with two nulls and the true flag.
     */
    private static final List<Recorder.Entry> CONTRACTIONS = Arrays.asList(
            new Recorder.Entry(7, 1_700_000_000_123L, 0, "backup", 1_700_000_045_123L, 45_000L, false, 4),
            new Recorder.Entry(9, 1_700_000_600_000L, 0, "backup", null, null, true, 2));

    /**
     * Compares six fields as one list so a failure prints them all together; the two constructor
     * arguments not listed, 0 and "backup", are not compared.
     */
    private static void assertSame(List<Recorder.Entry> expected, List<Recorder.Entry> read) {
        assertEquals(expected.size(), read.size());
        for (int index = 0; index < read.size(); index++) {
            Recorder.Entry want = expected.get(index), got = read.get(index);
            assertEquals(Arrays.asList(want.id, want.wallStart, want.wallEnd, want.duration, want.interrupted, want.strength),
                    Arrays.asList(got.id, got.wallStart, got.wallEnd, got.duration, got.interrupted, got.strength));
        }
    }

    @Test
    public void contractionBackupsRoundTripAndReadTheOlderVersion() throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        ContractionBackup.write(json, CONTRACTIONS);
        // Leading spaces before the JSON object must not stop readAny from recognising it.
        assertSame(CONTRACTIONS, ContractionBackup.readAny(text("  " + json.toString("UTF-8"))));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        ContractionCsv.write(csv, CONTRACTIONS);
        // readAny also reads ContractionCsv's output, so one reader serves both export kinds.
        assertSame(CONTRACTIONS, ContractionBackup.readAny(text(csv.toString("UTF-8"))));
        // Version 1 has no strength, so records get the default of 3.
        List<Recorder.Entry> old = ContractionBackup.read(text("{\"format\":\"labor-of-log\",\"version\":1,\"records\":"
                + "[{\"id\":1,\"startMillis\":5,\"endMillis\":null,\"durationMillis\":null,\"interrupted\":true}]}"));
        assertEquals(3, old.get(0).strength);
        // The null duration of the version-1 record is kept as null, not defaulted.
        assertNull(old.get(0).duration);
    }

    @Test
    public void contractionBackupsRefuseInvalidRecords() {
        // Every JSON case but the version-3 one starts from this prefix.
        String prefix = "{\"format\":\"labor-of-log\",\"version\":2,\"records\":[";
        // A record with consistent values: end 10 minus start 5 equals the duration 5.
        String good = "{\"id\":1,\"startMillis\":5,\"endMillis\":10,\"durationMillis\":5,\"interrupted\":false,\"strength\":3}";
        // In order: a repeated record, a finished record flagged interrupted, strength 6, no
        // strength, a negative duration, id 0, a fractional start, version 3, then CSV with a
        // short header, an upper-case TRUE, a half-millisecond start and an unreadable time.
        String[] invalid = {
            prefix + good + "," + good + "]}",
            prefix + good.replace("false", "true") + "]}",
            prefix + good.replace("\"strength\":3", "\"strength\":6") + "]}",
            prefix + good.replace(",\"strength\":3", "") + "]}",
            prefix + good.replace("\"durationMillis\":5", "\"durationMillis\":-1") + "]}",
            prefix + good.replace("\"id\":1", "\"id\":0") + "]}",
            prefix + good.replace("\"startMillis\":5", "\"startMillis\":5.5") + "]}",
            "{\"format\":\"labor-of-log\",\"version\":3,\"records\":[]}",
            "id,start_utc,end_utc,duration_ms,strength\r\n",
            "id,start_utc,end_utc,duration_ms,strength,interrupted\r\n1,2026-01-01T00:00:00Z,,,3,TRUE\r\n",
            "id,start_utc,end_utc,duration_ms,strength,interrupted\r\n1,2026-01-01T00:00:00.0005Z,2026-01-01T00:01:00Z,60000,3,false\r\n",
            "id,start_utc,end_utc,duration_ms,strength,interrupted\r\n1,yesterday,,,3,true\r\n",
        };
        // Each must end in an IOException, whatever the underlying cause.
        for (String file : invalid) {
            assertThrows(file, IOException.class, () -> ContractionBackup.readAny(text(file)));
        }
    }
}
