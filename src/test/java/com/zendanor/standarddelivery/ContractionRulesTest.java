/*
 * The rules the timer, history, editor and plots rest on: manual input and overlap refusal,
 * Recorder's start, stop and interruption, the 5-1-1 pattern and the duration plot's values.
 */
package com.zendanor.standarddelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives RecordingDatabase an application context to open its database in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractionRulesTest {
    /**
     * A fixed zone puts the clock-change cases on known days whatever the machine's zone.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    /**
     * The two nulls mean there is no original start or duration to keep; the helper returns the
     * refusal's message for comparison.
     */
    private static String refusal(String duration, LocalDate date, LocalTime time) {
        return assertThrows(IllegalArgumentException.class,
                () -> ManualContraction.parse(date, time, duration, NEW_YORK, null, null)).getMessage();
    }

    @Test
    public void manualEntriesRefuseBadInputAndKeepOriginalValues() {
        LocalDate day = LocalDate.of(2026, 6, 1);
        // None of these is a whole number of seconds: blank, fractional, negative or in exponent
        // form.
        for (String duration : new String[] {"", "  ", "4.5", "-3", "1e3"}) {
            assertEquals("Enter a duration in whole seconds.", refusal(duration, day, LocalTime.NOON));
        }
        // 02:30 did not exist in New York on 8 March 2026.
        assertEquals("That local time was skipped when the clocks changed.",
                refusal("30", LocalDate.of(2026, 3, 8), LocalTime.of(2, 30)));
        // Twenty digits, more than a long holds.
        assertEquals("That date or duration is too large.", refusal("99999999999999999999", day, LocalTime.NOON));
        // As milliseconds this still fits in a long, 807 short of Long.MAX_VALUE, so this case
        // checks a limit past the plain conversion.
        assertEquals("That date or duration is too large.", refusal("9223372036854775", day, LocalTime.NOON));

        // An unchanged rounded duration keeps its milliseconds; a changed one is whole seconds.
        assertEquals(45_400, ManualContraction.parse(day, LocalTime.NOON, "45", NEW_YORK, null, 45_400L).durationMillis);
        assertEquals(46_000, ManualContraction.parse(day, LocalTime.NOON, "46", NEW_YORK, null, 45_400L).durationMillis);
        // 01:30 on 1 November 2026 happened twice; the original's later offset is kept.
        long second = ZonedDateTime.of(2026, 11, 1, 1, 30, 0, 0, NEW_YORK).withLaterOffsetAtOverlap().toInstant().toEpochMilli();
        ManualContraction kept = ManualContraction.parse(LocalDate.of(2026, 11, 1), LocalTime.of(1, 30), "10", NEW_YORK, second, null);
        assertEquals(second, kept.startMillis);
        // The end is the kept start plus 10 s, so the later offset carries through to the end too.
        assertEquals(second + 10_000, kept.endMillis);
    }

    @Test
    public void savingRefusesOverlapsAndMissingEntries() {
        Context context = RuntimeEnvironment.getApplication();
        LocalDate day = LocalDate.of(2026, 6, 1);
        try (RecordingDatabase database = new RecordingDatabase(context)) {
            ZoneId zone = ZoneId.systemDefault();
            // The reference entry runs 10:00:00 to 10:01:00.
            assertEquals(RecordingDatabase.SaveResult.SAVED, database.saveManual(0,
                    ManualContraction.parse(day, LocalTime.of(10, 0), "60", zone, null, null), 3));
            long id = database.history().get(0).id;
            // Each 30 s entry hits it: the same start, 09:59:31 to 10:00:01 across its start, and
            // 10:00:59 inside it.
            for (LocalTime start : new LocalTime[] {LocalTime.of(10, 0), LocalTime.of(9, 59, 31), LocalTime.of(10, 0, 59)}) {
                assertEquals(start.toString(), RecordingDatabase.SaveResult.OVERLAP, database.saveManual(0,
                        ManualContraction.parse(day, start, "30", zone, null, null), 3));
            }
            // Starting exactly at 10:01:00, when the first ends, is allowed, so touching ends do
            // not count as overlap.
            assertEquals(RecordingDatabase.SaveResult.SAVED, database.saveManual(0,
                    ManualContraction.parse(day, LocalTime.of(10, 1), "30", zone, null, null), 4));
            // An entry may be moved over its own old place, but not onto the other one.
            assertEquals(RecordingDatabase.SaveResult.SAVED, database.saveManual(id,
                    ManualContraction.parse(day, LocalTime.of(9, 59, 50), "60", zone, null, null), 2));
            // After the move the first entry runs 09:59:50 to 10:00:50; moving it to 10:01:10
            // lands inside the second, 10:01:00 to 10:01:30.
            assertEquals(RecordingDatabase.SaveResult.OVERLAP, database.saveManual(id,
                    ManualContraction.parse(day, LocalTime.of(10, 1, 10), "5", zone, null, null), 2));
            // No entry has this id, so nothing is saved.
            assertEquals(RecordingDatabase.SaveResult.MISSING, database.saveManual(id + 100,
                    ManualContraction.parse(day, LocalTime.of(12, 0), "5", zone, null, null), 2));
            // Only the two successful new saves added rows; refused and missing saves left the
            // table alone.
            assertEquals(2, database.history().size());
        }
    }

    /** A clock the test moves by hand. */
    private static final class Clock implements Recorder.Clock {
        /**
         * Wall and elapsed time start apart and can be moved separately, which shows which one the
         * Recorder measures with.
         */
        long wall = 1_000_000, elapsed = 5_000;
        String boot = "boot:1";
        @Override public long wallTime() { return wall; }
        @Override public long elapsedTime() { return elapsed; }
        @Override public String bootId() { return boot; }
    }

    @Test
    public void recorderTimesOneContractionAndInterruptsAfterReboot() {
        Clock clock = new Clock();
        try (RecordingDatabase database = new RecordingDatabase(RuntimeEnvironment.getApplication())) {
            Recorder recorder = new Recorder(database, clock);
            Recorder.Entry started = recorder.start(recorder.capture());
            // Both clocks advance, so the second start happens while the first entry is still
            // running.
            clock.wall += 500;
            clock.elapsed += 500;
            // A second start while timing returns the running entry.
            assertEquals(started.id, recorder.start(recorder.capture()).id);
            // Only elapsed time moves here, so the saved 42,000 ms is 500 + 41,500 of elapsed
            // time; the wall clock moved only 500 ms.
            clock.elapsed += 41_500;
            // A stop for another id leaves the running entry untouched.
            recorder.stop(started.id + 1, recorder.capture());
            assertEquals(started.id, recorder.active().id);
            recorder.stop(started.id, recorder.capture());
            assertNull(recorder.active());
            assertEquals(Long.valueOf(42_000), recorder.recent().get(0).duration);

            Recorder.Entry next = recorder.start(recorder.capture());
            // A changed boot id makes the running entry unrecoverable, so reading active ends it
            // as interrupted with no duration.
            clock.boot = "boot:2";
            assertNull(recorder.active());
            Recorder.Entry interrupted = database.historyEntry(next.id);
            assertTrue(interrupted.interrupted);
            assertNull(interrupted.duration);
            // A clock running backwards also ends the entry.
            clock.boot = "boot:2";
            // The boot id now matches, so only the backwards elapsed time below can end this
            // entry.
            Recorder.Entry third = recorder.start(recorder.capture());
            clock.elapsed -= 1;
            assertNull(recorder.active());
            assertTrue(database.historyEntry(third.id).interrupted);
        }
    }

    /**
     * A finished, uninterrupted manual entry whose end is start plus duration.
     */
    private static Recorder.Entry done(long id, long start, long duration) {
        return new Recorder.Entry(id, start, 0, "manual", start + duration, duration, false);
    }

    @Test
    public void pattern511CountsOnlyTheUnbrokenRecentRun() {
        long now = 10_000_000;
        // Newest first: five minute-long contractions five minutes apart, then a gap of six.
        List<Recorder.Entry> run = Arrays.asList(done(5, now - 90_000, 60_000), done(4, now - 390_000, 60_000),
                done(3, now - 690_000, 60_000), done(2, now - 1_050_000, 60_000));
        // Starts are 90, 390, 690 and 1,050 s before now, gaps of 300, 300 and 360 s. The newest
        // gap gives the 300,000 interval, the run covers entries 5, 4 and 3, and it spans 690 − 90
        // = 600 s; the 360 s gap ends it.
        Pattern511 pattern = Pattern511.from(run, now);
        assertEquals(Long.valueOf(300_000), pattern.intervalMillis);
        assertEquals(600_000, pattern.matchedMillis);
        assertEquals(3, pattern.matchingCount);
        assertFalse(pattern.stale);

        // A short latest contraction matches nothing but still reports its values.
        Pattern511 shortOne = Pattern511.from(Arrays.asList(done(5, now - 90_000, 59_999), run.get(1)), now);
        assertEquals(0, shortOne.matchingCount);
        assertEquals(Long.valueOf(59_999), shortOne.durationMillis);
        // An old latest start is stale, and future entries are skipped.
        assertTrue(Pattern511.from(run, now + 300_000).stale);
        // Entry 5 starts 90 s before now, after this earlier clock, so it is skipped and entry 4
        // supplies the duration.
        assertEquals(Long.valueOf(60_000), Pattern511.from(run, now - 100_000).durationMillis);
        // With its only entry in the future, the pattern has no record at all.
        assertFalse(Pattern511.from(Arrays.asList(done(1, now + 1, 60_000)), now).hasRecord);
        // An interrupted latest entry has no duration and no interval.
        Pattern511 interrupted = Pattern511.from(Arrays.asList(
                new Recorder.Entry(6, now - 10_000, 0, "b", null, null, true), run.get(0)), now);
        assertNull(interrupted.durationMillis);
        assertNull(interrupted.intervalMillis);
    }

    @Test
    public void durationPlotSkipsUnfinishedEntriesAndComputesEachMetric() {
        List<Recorder.Entry> entries = Arrays.asList(
                done(4, 400_000, 14_000),
                new Recorder.Entry(3, 300_000, 0, "b", null, null, true),
                done(2, 200_000, 10_000),
                done(1, 100_000, 20_000));
        // The interrupted entry has no duration, leaving three points, oldest first: 20, 10 and 14
        // s.
        DurationPlot durations = new DurationPlot(entries);
        assertEquals(3, durations.points.size());
        assertEquals(20.0, durations.valueAt(0), 0);
        assertEquals(14.0, durations.valueAt(2), 0);

        // The interrupted entry breaks the chain, so the interval after it is hidden.
        DurationPlot intervals = new DurationPlot(entries, DurationPlot.Metric.INTERVAL, 0);
        assertFalse(intervals.visibleAt(0));
        assertEquals(100.0, intervals.valueAt(1), 0);
        assertFalse(intervals.visibleAt(2));
        assertEquals(1, intervals.firstVisibleIndex());
        // Rest is the time between entry 1's end at 120 s and entry 2's start at 200 s: 80 s.
        assertEquals(80.0, new DurationPlot(entries, DurationPlot.Metric.REST, 0).valueAt(1), 0);
        assertEquals(3.0, new DurationPlot(entries, DurationPlot.Metric.DURATION, 0, true).valueAt(0), 0);

        // The values fit a population deviation over the last two durations: 20 and 10 give 5, 10
        // and 14 give 2, and index 0 has only one.
        DurationPlot deviation = new DurationPlot(entries, 2);
        assertSame(DurationPlot.Metric.STANDARD_DEVIATION, deviation.metric);
        assertFalse(deviation.visibleAt(0));
        assertEquals(5.0, deviation.valueAt(1), 1e-9);
        assertEquals(2.0, deviation.valueAt(2), 1e-9);
        // A standard deviation needs this count above 0, so 0 is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new DurationPlot(entries, DurationPlot.Metric.STANDARD_DEVIATION, 0));
        // The mean of all three durations, 44 / 3 s.
        assertEquals((20 + 10 + 14) / 3.0, durations.averageSecondsAt(0), 1e-9);
    }
}
