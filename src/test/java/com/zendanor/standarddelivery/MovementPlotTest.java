/*
 * MovementPlot's counts, averages and cells, which every movement chart, legend and tapped value
 * reads.
 */
package com.zendanor.standarddelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class MovementPlotTest {
    /**
     * 10:30:30 at +01:00 is 630.5 minutes after midnight, the value expected for now.
     */
    private static final OffsetDateTime CLOCK = OffsetDateTime.parse("2026-03-10T10:30:30+01:00");

    /**
     * Strength 0 entries add to a cell's total but, as the expected values below show, not to its
     * rated count or its values.
     */
    private static Movement at(String time, int strength) {
        return Movement.at(OffsetDateTime.parse(time), strength);
    }

    @Test
    public void countsTodayPriorDaysRecentEntriesAndCells() {
        List<Movement> events = new ArrayList<>(Arrays.asList(
                at("2026-03-10T09:10+01:00", 3),
                at("2026-03-10T08:30:45+01:00", 0),
                // The same day in another offset: 08:40 at the clock's offset.
                at("2026-03-10T07:40Z", 5),
                at("2026-03-09T09:20+01:00", 2),
                at("2026-03-09T09:50+01:00", 4),
                at("2026-03-09T09:55+01:00", 5),
                at("2026-03-09T12:00+01:00", 1),
                at("2026-03-07T09:05+01:00", 0),
                // Outside the six prior days, and in the future: left out.
                at("2026-03-03T09:00+01:00", 3),
                at("2026-03-11T09:00+01:00", 3)));
        // Six prior days and 60-minute buckets give 24 cells a day; day 1 is yesterday, 9 March,
        // and day 3 is 7 March.
        MovementPlot plot = new MovementPlot(events, CLOCK, 6, 60);

        assertEquals(630.5, plot.now, 1e-9);
        assertEquals(24, plot.today.length);
        // Three entries fall on the clock's day, and 07:40Z counts as 08:40 in hour 8.
        assertEquals(3, plot.count);
        assertEquals(2, plot.today[8]);
        assertEquals(1, plot.today[9]);
        assertEquals(new TreeSet<>(Arrays.asList(1, 3)), new TreeSet<>(plot.prior.keySet()));
        assertEquals(3, plot.prior.get(1)[9]);
        assertEquals(2, plot.coverage);
        // Yesterday's three hour-9 entries plus the one on 7 March give 4; over two covered days
        // the mean is 2.0, and the lone 12:00 entry gives 0.5.
        assertEquals(4, plot.sums[9]);
        assertEquals(2.0, plot.mean(9), 1e-9);
        assertEquals(0.5, plot.mean(12), 1e-9);
        // Four prior entries lie before 10:30 on their days: two per covered day.
        assertEquals(2.0, plot.priorThroughNow, 1e-9);
        // Two hours before 10:30:30 is 08:30:30, so the three entries today from 08:30:45 on are
        // recent; points keep the eight entries not left out.
        assertEquals(3, plot.recent.size());
        assertEquals(8, plot.points.size());

        // Strengths 2, 4 and 5 give 4.0, 11/3 and 5.0, their median, mean and maximum.
        MovementPlot.Cell yesterday = plot.cell(1, 9);
        assertEquals(3, yesterday.total);
        assertEquals(3, yesterday.rated);
        assertEquals(4.0, yesterday.value(0), 1e-9);
        assertEquals(11 / 3.0, yesterday.value(1), 1e-9);
        assertEquals(5.0, yesterday.value(2), 1e-9);
        // The 7 March entry has strength 0, so it is counted but not rated; today's hour 8 holds
        // strengths 0 and 5, so only the 5 is rated.
        assertEquals(0, plot.cell(3, 9).rated);
        assertEquals(5.0, plot.cell(0, 8).value(0), 1e-9);
        // Hours or days with no entries have no cell at all, and the fullest cell holds 3 entries.
        assertNull(plot.cell(2, 9));
        assertNull(plot.cell(0, 20));
        assertEquals(3, plot.peakCount);
        // The oldest recent entry leaves the two hours at 10:30:45, before the next minute.
        assertEquals(OffsetDateTime.parse("2026-03-10T10:30:45+01:00").toInstant().toEpochMilli(), plot.nextRefreshMillis());
    }

    @Test
    public void emptyHistoryHasNoAveragesAndRefreshesAtTheNextMinute() {
        // Three prior days with 15-minute buckets give 96 cells a day; with no covered days every
        // mean comes out 0 instead of dividing by zero.
        MovementPlot plot = new MovementPlot(new ArrayList<>(), CLOCK, 3, 15);
        assertEquals(96, plot.today.length);
        assertEquals(0, plot.coverage);
        assertEquals(0, plot.mean(40), 0);
        assertEquals(0, plot.priorThroughNow, 0);
        assertEquals(0, plot.peakCount);
        // With no recent entries to expire, the refresh falls on the next whole minute, 10:31.
        assertEquals(OffsetDateTime.parse("2026-03-10T10:31+01:00").toInstant().toEpochMilli(), plot.nextRefreshMillis());
        MovementPlot even = new MovementPlot(Arrays.asList(at("2026-03-10T10:01+01:00", 2),
                at("2026-03-10T10:02+01:00", 5), at("2026-03-10T10:03+01:00", 0)), CLOCK, 3, 15);
        // 10:01 is minute 601, and 601 / 15 truncates to bucket 40.
        assertEquals(40, (int) (even.points.get(0).minute / 15));
        // The 0 entry is unrated, so ratings 2 and 5 leave an even count whose median is 3.5.
        assertEquals(3.5, even.cell(0, 40).value(0), 1e-9);
    }
}
