/*
 * Converts the date, time and typed seconds from a manual entry into epoch start, duration and end
 * times in a given zone. Where the user left the original duration or offset unchanged, the
 * original values are kept. Every failure becomes an IllegalArgumentException whose message is
 * meant for display.
 */
package com.zendanor.standarddelivery;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

final class ManualContraction {
    final long startMillis;
    final long durationMillis;
    final long endMillis;

    private ManualContraction(long startMillis, long durationMillis) {
        this.startMillis = startMillis;
        this.durationMillis = durationMillis;
        // addExact throws ArithmeticException on overflow; parse calls this constructor inside its
        // try, so the overflow becomes the "too large" message.
        endMillis = Math.addExact(startMillis, durationMillis);
    }

    static ManualContraction parse(LocalDate startDate, LocalTime startTime,
                                   String durationText, ZoneId zoneId,
                                   Long originalStart, Long originalDuration) {
        String duration = durationText.trim();
        // Only ASCII digits pass: no sign, no decimal point, and no empty text.
        if (!duration.matches("[0-9]+")) {
            throw new IllegalArgumentException("Enter a duration in whole seconds.");
        }
        LocalDateTime selectedStart = LocalDateTime.of(startDate, startTime);
        List<ZoneOffset> offsets =
                zoneId.getRules().getValidOffsets(selectedStart);
        // A local time that falls in a forward clock-change gap has no valid offset.
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException("That local time was skipped when the clocks changed.");
        }
        try {
            long seconds = Long.parseLong(duration);
            // If the original duration rounds to the typed number of seconds, its exact
            // milliseconds are kept, so saving an unchanged value loses no precision. Otherwise
            // the duration is seconds × 1000, for example 62 becomes 62 000.
            long exactMillis = originalDuration != null
                    && DurationText.roundedSeconds(originalDuration) == seconds
                    ? originalDuration : Math.multiplyExact(seconds, 1_000L);
            // During a repeated hour there are two offsets. The original entry's offset is
            // preferred when it is still valid, so an unchanged time keeps the same instant.
            ZoneOffset offset = offsets.get(0);
            if (originalStart != null) {
                Instant original = Instant.ofEpochMilli(originalStart);
                ZoneOffset originalOffset =
                        zoneId.getRules().getOffset(original);
                if (offsets.contains(originalOffset)) offset = originalOffset;
            }
            long start = selectedStart.toInstant(offset).toEpochMilli();
            return new ManualContraction(start, exactMillis);
        } catch (NumberFormatException | ArithmeticException overflow) {
            throw new IllegalArgumentException("That date or duration is too large.");
        }
    }

    static LocalTime chooseTime(LocalTime current, int hour, int minute) {
        // Returning the current time when the hour and minute are unchanged keeps its seconds and
        // nanoseconds.
        if (current.getHour() == hour && current.getMinute() == minute) return current;
        return LocalTime.of(hour, minute);
    }

    static String formatSeconds(long milliseconds) {
        return Long.toString(DurationText.roundedSeconds(milliseconds));
    }
}
