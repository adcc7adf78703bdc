/*
 * Summarises the newest recordings. It reports the latest completed duration and the interval back
 * to the entry before it. It also reports how long a run of consecutive contractions has lasted,
 * where each is at least one minute long and starts at most five minutes after the previous one;
 * that length is capped at one hour. Input is ordered newest first, and entries that start after
 * nowMillis are skipped.
 */
package com.zendanor.standarddelivery;

import java.util.Iterator;
import java.util.List;

final class Pattern511 {
    private static final long MIN_DURATION_MILLIS = 60_000L;
    private static final long MAX_INTERVAL_MILLIS = 300_000L;
    private static final long MAX_DISPLAY_MILLIS = 60 * 60_000L;

    /**
     * Null when the latest entry was interrupted or has no non-negative duration.
     */
    final Long durationMillis;
    final Long intervalMillis;
    /**
     * The sum of intervals in the matching run, capped at MAX_DISPLAY_MILLIS; matchingCount
     * includes the latest entry and is 0 when it doesn't qualify.
     */
    final long matchedMillis;
    final int matchingCount;
    final boolean hasRecord;
    /**
     * True when the latest entry started more than five minutes before nowMillis.
     */
    final boolean stale;

    private Pattern511(Long durationMillis, Long intervalMillis, long matchedMillis,
                       int matchingCount, boolean hasRecord, boolean stale) {
        this.durationMillis = durationMillis;
        this.intervalMillis = intervalMillis;
        this.matchedMillis = matchedMillis;
        this.matchingCount = matchingCount;
        this.hasRecord = hasRecord;
        this.stale = stale;
    }

    static Pattern511 from(List<Recorder.Entry> youngestFirst, long nowMillis) {
        Iterator<Recorder.Entry> iterator = youngestFirst.iterator();
        while (iterator.hasNext()) {
            Recorder.Entry entry = iterator.next();
            if (entry.wallStart > nowMillis) continue;
            return fromLatest(entry, iterator, nowMillis);
        }
        // No entry starts at or before nowMillis, so there is nothing to report.
        return new Pattern511(null, null, 0, 0, false, false);
    }

    private static Pattern511 fromLatest(Recorder.Entry latest,
                                         Iterator<Recorder.Entry> olderEntries,
                                         long nowMillis) {
        Long duration = completedDuration(latest);
        Recorder.Entry previous = olderEntries.hasNext() ? olderEntries.next() : null;
        Long interval = duration == null ? null : precedingInterval(latest, previous);
        long age = nowMillis - latest.wallStart;
        boolean stale = age < 0 || age > MAX_INTERVAL_MILLIS;
        boolean eligible = !stale && duration != null && duration >= MIN_DURATION_MILLIS;
        // A stale, incomplete or shorter-than-a-minute latest entry reports only its own values,
        // with no run.
        if (!eligible) {
            return new Pattern511(duration, interval, 0, 0, true, stale);
        }

        long matched = 0;
        int count = 1;
        Long nextInterval = interval;
        Recorder.Entry next = previous;
        Recorder.Entry older = olderEntries.hasNext() ? olderEntries.next() : null;
        // A non-null interval means precedingInterval saw `next` with a completed duration, so
        // unboxing next.duration is safe. Example: the latest entry starts at 12:10, a 70 s entry
        // at 12:06 and another at 12:00. The first interval of 4 min gives matched 240 000 and
        // count 2; the next interval of 6 min ends the run.
        while (nextInterval != null
                && nextInterval <= MAX_INTERVAL_MILLIS
                && next.duration >= MIN_DURATION_MILLIS) {
            matched = Math.min(MAX_DISPLAY_MILLIS,
                    matched + nextInterval);
            count++;
            nextInterval = precedingInterval(next, older);
            next = older;
            older = olderEntries.hasNext() ? olderEntries.next() : null;
        }
        return new Pattern511(duration, interval, matched, count, true, false);
    }

    private static Long precedingInterval(Recorder.Entry newer, Recorder.Entry older) {
        // Null when there is no older entry, when it isn't completed, or when the newer entry
        // doesn't start strictly later.
        if (older == null || completedDuration(older) == null
                || newer.wallStart <= older.wallStart) return null;
        long interval = newer.wallStart - older.wallStart;
        return interval > 0 ? interval : null;
    }

    private static Long completedDuration(Recorder.Entry entry) {
        return !entry.interrupted && entry.duration != null && entry.duration >= 0
                ? entry.duration : null;
    }

}
