/*
 * Turns saved contraction entries into plot data for one chosen metric. The constructor sorts
 * entries by start time and then by id. It keeps only non-interrupted rows with a non-negative
 * duration as points and fills a parallel value array, where NaN marks a point that is not drawn.
 * It also derives the time spans, the first visible index, the tick step and, for the time-based
 * strength view, a list of constant-strength segments. Callers then map indices to horizontal
 * fractions through pointFraction, stepEdge and xFraction, read heights through valueAt and
 * topSeconds, and zoom or pan with the separate mutable Viewport.
 */
package com.zendanor.standarddelivery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Immutable, chronologically ordered view model for the dashboard plot.
 *
 * <p>Every x value is measured from the first <em>plotted</em> sample rather than the raw persisted
 * list, so filtered, missing, or negative-duration rows cannot create a disconnected initial gap.
 * Standard deviation is computed only once a complete rolling window exists; earlier contractions
 * have no deviation value and draw no point. A non-finite y value is the single representation of
 * "not plotted" and is used by both scaling and path generation.
 */
final class DurationPlot {
    enum Metric {
        DURATION,
        STANDARD_DEVIATION,
        STRENGTH,
        INTERVAL,
        REST;

        /**
         * True for metrics drawn over a contraction's full length, so interval-axis spans run to
         * the last contraction's end rather than its start.
         */
        boolean extendsThroughLastDuration() {
            return this == DURATION || this == STRENGTH;
        }
    }

    /**
     * Number of points averaged by averageSecondsAt.
     */
    static final int AVERAGE_WINDOW = 5;
    /**
     * Number of y ticks above zero for every metric except strength.
     */
    static final int TICK_COUNT = 4;

    static final class Point {
        final long id;
        final long wallStart;
        final long durationMillis;

        Point(long id, long wallStart, long durationMillis) {
            this.id = id;
            this.wallStart = wallStart;
            this.durationMillis = durationMillis;
        }

        /**
         * Converts to fractional seconds, e.g. 14,500 ms gives 14.5.
         */
        double seconds() {
            return durationMillis / 1_000.0;
        }
    }

    final List<Point> points;
    final Metric metric;
    /** Zero outside standard-deviation mode; otherwise the requested complete-window length. */
    final int deviationWindow;
    /** Plots by contraction index instead of by time when set. */
    final boolean numberAxis;
    /**
     * Spacing between y ticks in seconds; fixed at 1.0 for strength so each tick is one level.
     */
    final double tickSeconds;
    /** Constant-strength segments built from each contraction's start and end events. */
    final List<StrengthStep> strengthSteps;

    /**
     * Per-point y values indexed like points; sized to the raw entry count, so slots past
     * points.size() stay unused and visibleAt excludes them.
     */
    private final double[] values;
    /**
     * Wall-clock start of the first plotted point; every x offset is measured from it.
     */
    private final long startTime;
    /**
     * Offset of the last point's start, the span used when positions count starts only.
     */
    private final long startSpan;
    /**
     * Largest offset of any point's end, used when spans include durations.
     */
    private final long endSpan;
    /**
     * Index of the first point with a finite value, or points.size() when none is plotted.
     */
    private final int firstVisible;

    DurationPlot(List<Recorder.Entry> entries) {
        this(entries, 0);
    }

    DurationPlot(List<Recorder.Entry> entries, int window) {
        // A window of zero selects plain durations; any other window selects standard deviation
        // and is validated below.
        this(entries, window == 0 ? Metric.DURATION : Metric.STANDARD_DEVIATION, window);
    }

    DurationPlot(List<Recorder.Entry> entries, Metric metric, int window) {
        this(entries, metric, window, false);
    }

    DurationPlot(List<Recorder.Entry> entries, Metric metric, int window, boolean forceStrength) {
        this(entries, metric, window, forceStrength, false);
    }

    DurationPlot(
            List<Recorder.Entry> entries,
            Metric metric,
            int window,
            boolean forceStrength,
            boolean numberAxis) {
        // Forcing strength only replaces the duration metric.
        Metric selectedMetric = forceStrength && metric == Metric.DURATION ? Metric.STRENGTH : metric;
        this.numberAxis = numberAxis;
        if (selectedMetric == Metric.STANDARD_DEVIATION && window < 1) {
            throw new IllegalArgumentException(
                    "A deviation window is required for standard deviation.");
        }
        this.metric = selectedMetric;
        // Non-deviation metrics store a window of zero even when one was passed.
        this.deviationWindow = this.metric == Metric.STANDARD_DEVIATION ? window : 0;
        List<Recorder.Entry> ordered = new ArrayList<>(entries);
        // Sorting a copy leaves the caller's list untouched; the id tie-break gives equal start
        // times a fixed order.
        ordered.sort(
                Comparator.comparingLong((Recorder.Entry entry) -> entry.wallStart)
                        .thenComparingLong(entry -> entry.id));
        List<Point> chronological = new ArrayList<>(entries.size());
        values = new double[entries.size()];
        Recorder.Entry previousContraction = null;
        for (Recorder.Entry entry : ordered) {
            // Rows with no duration, a negative duration, or the interrupted flag are skipped and
            // get no index.
            if (entry.duration != null && entry.duration >= 0 && !entry.interrupted) {
                Point point =
                        new Point(entry.id, entry.wallStart, entry.duration);
                // Computed before the point is added, so chronological.size() is this point's
                // index; standard deviation gets NaN here and is filled in later.
                values[chronological.size()] =
                        valueFor(this.metric, point, entry, previousContraction);
                chronological.add(point);
                previousContraction = entry;
            } else {
                // A missing or filtered-out contraction is not a historical plot point; the next
                // interval and rest datum must start from the next valid recorded contraction.
                previousContraction = null;
            }
        }
        points = Collections.unmodifiableList(chronological);
        // Starts at points.size() so it stays there when no value is finite.
        int firstPlotted = points.size();
        startTime = points.isEmpty() ? 0 : points.get(0).wallStart;
        startSpan = points.isEmpty() ? 0 : Math.round(startOffset(points.get(points.size() - 1)));
        double rawLastEnd = 0;
        double rawMaximum = 0;
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            double end = startOffset(point) + point.durationMillis;
            rawLastEnd = Math.max(rawLastEnd, end);
            // Runs only after points is assigned, because deviationAt reads the earlier points;
            // indices below window - 1 keep NaN, e.g. with window 5 the first deviation sits at
            // index 4.
            if (this.metric == Metric.STANDARD_DEVIATION && i >= window - 1) {
                // The complete-window deviation is anchored at its newest contraction.
                values[i] = deviationAt(i);
            }
            if (visibleAt(i)) {
                firstPlotted = Math.min(firstPlotted, i);
                // Only finite values feed the maximum, which starts at zero.
                rawMaximum = Math.max(rawMaximum, values[i]);
            }
        }
        endSpan = Math.round(rawLastEnd);
        strengthSteps = usesStrengthTimeline() ? buildStrengthSteps() : Collections.emptyList();
        firstVisible = firstPlotted;
        tickSeconds =
                this.metric == Metric.STRENGTH ? 1.0 : tickSize(rawMaximum / TICK_COUNT);
    }

    boolean usesStrengthTimeline() {
        return !numberAxis && metric == Metric.STRENGTH;
    }

    private List<StrengthStep> buildStrengthSteps() {
        // Each non-zero contraction contributes a start event and an end event at its millisecond
        // offsets.
        List<StrengthEvent> events = new ArrayList<>(points.size() * 2);
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            // Zero-length contractions add no segment.
            if (point.durationMillis == 0) {
                continue;
            }
            double start = startOffset(point);
            events.add(new StrengthEvent(start, i, true));
            events.add(new StrengthEvent(start + point.durationMillis, i, false));
        }
        // List.sort is stable, so events at equal offsets keep the order in which they were added.
        events.sort(Comparator.comparingDouble(event -> event.offset));
        // Indices of contractions open at the current offset; when several overlap, the highest
        // index, the latest started, sets the strength.
        TreeSet<Integer> active = new TreeSet<>();
        List<StrengthStep> steps = new ArrayList<>();
        double previous = 0;
        for (StrengthEvent event : events) {
            // A segment is emitted only when time advances, so events at one offset change the
            // active set without creating empty steps. Example: A at 0–60,000 ms with strength 3
            // and B at 90,000–120,000 ms with strength 4 give steps 0–60,000 (index 0, strength
            // 3), 60,000–90,000 (index -1, strength 0) and 90,000–120,000 (index 1, strength 4).
            if (event.offset > previous) {
                int index = active.isEmpty() ? -1 : active.last();
                steps.add(
                        new StrengthStep(
                                previous,
                                event.offset,
                                index,
                                index < 0 ? 0 : (int) values[index]));
                previous = event.offset;
            }
            if (event.start) {
                active.add(event.index);
            } else {
                active.remove(event.index);
            }
        }
        // Reached when trailing zero-length contractions start after the last non-zero end, or
        // when every contraction has zero length.
        if (endSpan > previous) {
            // Close the timeline at zero strength up to the last contraction end.
            steps.add(new StrengthStep(previous, endSpan, -1, 0));
        }
        return Collections.unmodifiableList(steps);
    }

    int firstVisibleIndex() {
        return firstVisible;
    }

    double valueAt(int index) {
        return values[index];
    }

    /**
     * A NaN from valueFor or a missing deviation hides the point.
     */
    boolean visibleAt(int index) {
        return index >= 0 && index < points.size() && Double.isFinite(values[index]);
    }

    private static double valueFor(
            Metric metric,
            Point point,
            Recorder.Entry entry,
            Recorder.Entry previous) {
        switch (metric) {
            case DURATION:
                return point.seconds();
            case STRENGTH:
                return entry.strength;
            case INTERVAL:
                // Seconds from the previous valid contraction's start to this start; NaN for the
                // first point after a gap or when both starts are equal.
                return previous != null && point.wallStart > previous.wallStart
                        ? ((double) point.wallStart - previous.wallStart) / 1_000.0
                        : Double.NaN;
            case REST:
                // Seconds from the previous contraction's end to this start; NaN when that end is
                // missing, precedes its own start, or lies after this start.
                return previous != null
                        && previous.wallEnd != null
                        && point.wallStart > previous.wallStart
                        && previous.wallEnd >= previous.wallStart
                        && point.wallStart >= previous.wallEnd
                        ? ((double) point.wallStart - previous.wallEnd) / 1_000.0
                        : Double.NaN;
            default:
                // Standard deviation is filled in by the constructor, so it arrives here and gets
                // NaN.
                return Double.NaN;
        }
    }

    private double deviationAt(int end) {
        // Covers the deviationWindow points ending at end; the caller only passes end >= window -
        // 1, so start is never negative.
        int start = end - deviationWindow + 1;
        double mean = 0;
        double aggregateVariance = 0;
        for (int i = start; i <= end; i++) {
            double value = points.get(i).seconds();
            double delta = value - mean;
            // A running mean and sum of squared deviations (Welford's method) avoid a second pass
            // over the window.
            mean += delta / (i - start + 1);
            aggregateVariance += delta * (value - mean);
        }
        // Divides by the window length, giving a population deviation: durations of 10 s and 14 s
        // with window 2 give mean 12, sum 8, and sqrt(8 / 2) = 2.
        return Math.sqrt(aggregateVariance / deviationWindow);
    }

    /** A centered mean over up to AVERAGE_WINDOW points; edge windows shift instead of shrinking. */
    double averageSecondsAt(int index) {
        int requested = Math.min(AVERAGE_WINDOW, points.size());
        if (requested == 0) {
            return Double.NaN;
        }
        // With seven points, index 0 averages points 0–4, index 3 averages 1–5 and index 6
        // averages 2–6; with three points every index averages all three.
        int start = Math.max(0, Math.min(index - requested / 2, points.size() - requested));
        double total = 0;
        for (int i = start; i < start + requested; i++) {
            total += points.get(i).seconds();
        }
        return total / requested;
    }

    /** On the number axis, interval positions are centered in equal slots. */
    double pointFraction(int index, boolean intervalAxis) {
        if (!numberAxis) {
            return xFraction(points.get(index), intervalAxis, false);
        }
        if (points.size() == 1) {
            // A single row is centered.
            return 0.5;
        }
        // With four points the interval axis yields 0.125, 0.375, 0.625 and 0.875, and the point
        // axis yields 0, 1/3, 2/3 and 1.
        return intervalAxis ? (index + 0.5) / points.size() : (double) index / (points.size() - 1);
    }

    double stepEdge(int index, boolean end) {
        if (numberAxis) {
            // Each index owns one equal slot, e.g. index 1 of four spans 0.25 to 0.5.
            return (index + (end ? 1.0 : 0.0)) / points.size();
        }
        // Time-based step edges use the interval-axis span, so for duration and strength they
        // reach the last contraction's end.
        return xFraction(points.get(index), true, end);
    }

    int nextVisibleIndex(int index) {
        int next = index + 1;
        // Returns points.size() when no later point is visible, which intervalEndFraction treats
        // as having no successor.
        while (next < points.size() && !visibleAt(next)) {
            next++;
        }
        return next;
    }

    double intervalEndFraction(int hovered, int successor) {
        // The interval ends where the following contraction starts.
        if (successor < points.size()) {
            return stepEdge(successor, false);
        }
        // Without a follower, time-based non-duration metrics end at the hovered point; otherwise
        // the span runs to the end of the last contraction.
        return !numberAxis && !metric.extendsThroughLastDuration()
                ? stepEdge(hovered, false)
                : stepEdge(points.size() - 1, true);
    }

    double xFraction(Point point) {
        return xFraction(point, false, false);
    }

    double xFraction(Point point, boolean intervalAxis, boolean end) {
        long span = timelineSpan(intervalAxis);
        double offset = startOffset(point) + (end ? point.durationMillis : 0L);
        // A zero span, such as a single point, centers the point at 0.5.
        return span == 0 ? 0.5 : offset / span;
    }

    long timelineSpan(boolean intervalAxis) {
        // Only the interval axis of duration and strength includes durations; every other mapping
        // ends at the last start, which places that point at 1.0.
        return intervalAxis && metric.extendsThroughLastDuration() ? endSpan : startSpan;
    }

    private double startOffset(Point point) {
        return (double) point.wallStart - startTime;
    }

    /** Start, middle and end offsets for the time axis. */
    long[] timeMarkerOffsets() {
        if (points.isEmpty()) {
            return new long[0];
        }
        // Markers follow the start-only span and use integer halving, e.g. 3,600,001 ms gives 0,
        // 1,800,000 and 3,600,001.
        long span = timelineSpan(false);
        if (span == 0) {
            return new long[] {0};
        }
        // A one-millisecond span has no distinct middle.
        if (span == 1) {
            return new long[] {0, span};
        }
        return new long[] {0, span / 2, span};
    }

    /** The displayed positive endpoint; tick values are derived only from this same contract. */
    double topSeconds() {
        // A 20 s tick gives a top of 80 s; strength gives 1.0 × 5 = 5.
        return tickSeconds * yTickCount();
    }

    int yTickCount() {
        // Strength uses one tick per level.
        return metric == Metric.STRENGTH ? 5 : TICK_COUNT;
    }

    /** Rounds upward to a clean 1/2/5×10ⁿ step, at least 0.25. */
    private static double tickSize(double minimumStep) {
        // Any step up to a quarter second becomes 0.25, which also covers a zero maximum.
        if (minimumStep <= 0.25) {
            return 0.25;
        }
        // Power is the decade at or below the step: 17.5 gives 10 and a relative value of 1.75,
        // which rounds up to 20; 600 gives 100 and 6, which becomes 1,000.
        double power = Math.pow(10, Math.floor(Math.log10(minimumStep)));
        double relative = minimumStep / power;
        if (relative <= 1.0) {
            return power;
        }
        if (relative <= 2.0) {
            return 2.0 * power;
        }
        if (relative <= 5.0) {
            return 5.0 * power;
        }
        return 10.0 * power;
    }

    /** One constant strength segment of the timeline. */
    static final class StrengthStep {
        final double startMillis;
        final double endMillis;
        /** The active contraction's index, or -1 when none is active. */
        final int index;
        final int strength;

        StrengthStep(double startMillis, double endMillis, int index, int strength) {
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.index = index;
            this.strength = strength;
        }
    }

    private static final class StrengthEvent {
        final double offset;
        final int index;
        final boolean start;

        StrengthEvent(double offset, int index, boolean start) {
            this.offset = offset;
            this.index = index;
            this.start = start;
        }
    }

    /** Current visible x range as a start and width fraction. */
    static final class Viewport {
        private double start;
        /**
         * Start and width are fractions of the full x range, and start stays between 0 and 1 -
         * width.
         */
        private double width = 1.0;

        double start() {
            return start;
        }

        double width() {
            return width;
        }

        boolean zoomed() {
            return width < 1.0;
        }

        void reset() {
            start = 0.0;
            width = 1.0;
        }

        void zoom(double factor, double anchor) {
            // Non-positive or non-finite factors are ignored; factors above 1 zoom in.
            if (!Double.isFinite(factor) || factor <= 0) {
                return;
            }
            double cursor = clamp(anchor, 0.0, 1.0);
            // The content position under the anchor stays fixed: from full width, factor 2 at
            // anchor 0.5 gives width 0.5 and start 0.25.
            double anchorX = start + cursor * width;
            // Width stays between MIN_WIDTH and the full range, which limits zoom to twenty times.
            double nextWidth = clamp(width / factor, MIN_WIDTH, 1.0);
            start = clamp(anchorX - cursor * nextWidth, 0.0, 1.0 - nextWidth);
            width = nextWidth;
        }

        void pan(double fraction) {
            // Moves by a fraction of the visible width, so panning speed scales with zoom.
            start = clamp(start + fraction * width, 0.0, 1.0 - width);
        }

        void ensureVisible(double x) {
            if (x < start || x > start + width) {
                // Recenters on x only when it lies outside the current window.
                start = clamp(x - width / 2.0, 0.0, 1.0 - width);
            }
        }

        double project(double x) {
            // Maps a full-range fraction into the viewport; results outside 0 to 1 are off-screen.
            return (x - start) / width;
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }

        /** Narrowest visible width when zoomed in. */
        private static final double MIN_WIDTH = 0.05;
    }
}
