/*
 * Manages timing between a Store and a Clock. start inserts an entry stamped with wall time,
 * elapsed time and the boot id, and stop records the difference in elapsed time as the duration.
 * active() closes an open entry as interrupted when it comes from another boot id or shows a
 * negative elapsed time. Both start and stop go through active() first, so they never act on such
 * an entry.
 */
package com.zendanor.standarddelivery;

import java.util.List;

final class Recorder {
    static final int DEFAULT_STRENGTH = 3;
    static final int MIN_STRENGTH = 1;
    static final int MAX_STRENGTH = 5;

    /**
     * The valid range is 1 to 5 inclusive.
     */
    static boolean validStrength(long strength) {
        return strength >= MIN_STRENGTH && strength <= MAX_STRENGTH;
    }

    interface Clock {
        long wallTime();

        long elapsedTime();

        String bootId();
    }

    interface Store {
        Entry active();

        Entry insert(long wallStart, long elapsedStart, String bootId);

        void finish(long id, long wallEnd, long duration);

        void interrupt(long id);

        List<Entry> recent();
    }

    static final class Entry {
        final long id;
        final long wallStart;
        final long elapsedStart;
        final String bootId;
        final Long wallEnd;
        /**
         * wallEnd and duration are nullable; readers treat a null duration as not completed.
         */
        final Long duration;
        final boolean interrupted;
        final int strength;

        Entry(long id, long wallStart, long elapsedStart, String bootId,
              Long wallEnd, Long duration, boolean interrupted) {
            this(id, wallStart, elapsedStart, bootId, wallEnd, duration, interrupted,
                    DEFAULT_STRENGTH);
        }

        Entry(long id, long wallStart, long elapsedStart, String bootId,
              Long wallEnd, Long duration, boolean interrupted, int strength) {
            // Out-of-range strengths are rejected at construction, so every Entry carries a valid
            // strength.
            if (!validStrength(strength)) {
                throw new IllegalArgumentException("Invalid contraction strength.");
            }
            this.id = id;
            this.wallStart = wallStart;
            this.elapsedStart = elapsedStart;
            this.bootId = bootId;
            this.wallEnd = wallEnd;
            this.duration = duration;
            this.interrupted = interrupted;
            this.strength = strength;
        }
    }

    /**
     * Both clocks are read together for one user action.
     */
    static final class Tap {
        final long wall;
        final long elapsed;

        Tap(long wall, long elapsed) {
            this.wall = wall;
            this.elapsed = elapsed;
        }
    }

    private final Store store;
    private final Clock clock;

    Recorder(Store store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    Entry active() {
        Entry entry = store.active();
        if (entry == null) return null;
        // The elapsed clock is only comparable within one boot. A different boot id, or a clock
        // now behind elapsedStart, marks the entry as interrupted in the store.
        if (!entry.bootId.equals(clock.bootId()) || elapsed(entry) < 0) {
            store.interrupt(entry.id);
            return null;
        }
        return entry;
    }

    Tap capture() {
        return new Tap(clock.wallTime(), clock.elapsedTime());
    }

    Entry start(Tap tap) {
        Entry current = active();
        // Starting while a recording runs returns that recording and ignores the tap.
        if (current != null) return current;
        return store.insert(tap.wall, tap.elapsed, clock.bootId());
    }

    void stop(long id, Tap tap) {
        Entry current = active();
        // Nothing is written when the id no longer matches the active entry, for example after the
        // entry was interrupted.
        if (current != null && current.id == id) {
            // Example: a tap at elapsed 95 000 against elapsedStart 30 000 stores a duration of 65
            // 000 ms.
            store.finish(id, tap.wall, tap.elapsed - current.elapsedStart);
        }
    }

    long elapsed(Entry entry) {
        return clock.elapsedTime() - entry.elapsedStart;
    }

    List<Entry> recent() {
        return store.recent();
    }
}
