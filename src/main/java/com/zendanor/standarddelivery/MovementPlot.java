/*
 * Counts movements by day and time-of-day slot for the movement charts. Day age 0 is the clock's
 * date and ages 1 to priorDays are the days before it, all read in the clock's offset; movements
 * outside those days are left out. Slots are bin minutes long, so a day has 1440 / bin of them.
 * Prior days feed the per-slot sums and averages, today feeds today's counts, and every day shown
 * gets dots and calendar cells.
 */
package com.zendanor.standarddelivery;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MovementPlot {
    final OffsetDateTime clock;
    /**
     * Minutes since midnight of clock, with seconds as a fraction.
     */
    final double now;
    final int bin;
    final int[] today;
    final int count;
    /**
     * Per-slot counts of each prior age that has entries; coverage is the number of such days.
     */
    final Map<Integer, int[]> prior = new HashMap<>();
    final int coverage;
    final int[] sums;
    final double priorThroughNow;
    /**
     * Movements of the last two hours, in the order given.
     */
    final List<Movement> recent = new ArrayList<>();
    final List<Point> points = new ArrayList<>();
    final int peakCount;
    private final Map<Integer, Cell[]> cells = new HashMap<>();

    MovementPlot(List<Movement> events, OffsetDateTime clock, int priorDays, int bin) {
        this.clock = clock;
        this.bin = bin;
        now = minuteOfDay(clock);
        int slots = 1440 / bin;
        today = new int[slots];
        sums = new int[slots];
        OffsetDateTime recentStart = clock.minusHours(2);
        int todayCount = 0, before = 0, peak = 0;
        for (Movement event : events) {
            if (event.time.isAfter(recentStart) && !event.time.isAfter(clock)) recent.add(event);
            OffsetDateTime local = event.time.withOffsetSameInstant(clock.getOffset());
            long age = ChronoUnit.DAYS.between(local.toLocalDate(), clock.toLocalDate());
            if (age < 0 || age > priorDays) continue;
            double minute = minuteOfDay(local);
            int slot = (int) (minute / bin);
            points.add(new Point((int) age, minute, event));
            if (age == 0) {
                today[slot]++;
                todayCount++;
            } else {
                prior.computeIfAbsent((int) age, key -> new int[slots])[slot]++;
                sums[slot]++;
                if (minute <= now) before++;
            }
            Cell[] day = cells.computeIfAbsent((int) age, key -> new Cell[slots]);
            if (day[slot] == null) day[slot] = new Cell();
            day[slot].add(event.strength);
            peak = Math.max(peak, day[slot].total);
        }
        count = todayCount;
        coverage = prior.size();
        priorThroughNow = coverage == 0 ? 0 : (double) before / coverage;
        peakCount = peak;
    }

    /** Minutes since midnight, with seconds as a fraction. */
    private static double minuteOfDay(OffsetDateTime time) {
        return time.getHour() * 60 + time.getMinute() + (time.getSecond() + time.getNano() / 1e9) / 60;
    }

    /**
     * The prior daily average of a slot over the covered days, 0 when no prior day has entries.
     */
    double mean(int slot) {
        return coverage == 0 ? 0 : (double) sums[slot] / coverage;
    }

    Cell cell(int age, int slot) {
        Cell[] day = cells.get(age);
        return day == null ? null : day[slot];
    }

    /**
     * The next whole minute, or earlier when the oldest recent movement leaves the two-hour window
     * before it.
     */
    long nextRefreshMillis() {
        long next = clock.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).toInstant().toEpochMilli();
        for (Movement movement : recent) {
            next = Math.min(next, movement.time.plusHours(2).toInstant().toEpochMilli());
        }
        return next;
    }

    static final class Point {
        final int age;
        final double minute;
        final Movement event;

        Point(int age, double minute, Movement event) {
            this.age = age;
            this.minute = minute;
            this.event = event;
        }
    }

    /**
     * One day's slot: total entries and, of those, the rated ones (strength above 0).
     */
    static final class Cell {
        int total, rated;
        private int[] strengths = new int[0];

        private void add(int strength) {
            total++;
            if (strength > 0) {
                strengths = Arrays.copyOf(strengths, rated + 1);
                strengths[rated++] = strength;
            }
        }

        /**
         * 0 gives the median, 1 the mean and 2 the maximum of the rated strengths.
         */
        double value(int method) {
            if (rated == 0) return 0;
            int[] sorted = strengths.clone();
            Arrays.sort(sorted);
            if (method == 2) return sorted[rated - 1];
            if (method == 1) return Arrays.stream(sorted).average().orElse(0);
            return (sorted[(rated - 1) / 2] + sorted[rated / 2]) / 2.0;
        }
    }
}
