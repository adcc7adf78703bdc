/*
 * Formats millisecond durations as minute:second clocks, either rounded to whole seconds or
 * truncated to tenths with the locale's decimal separator.
 */
package com.zendanor.standarddelivery;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Duration formatting helpers. */
final class DurationText {
    private DurationText() {
    }

    /** Rounds milliseconds half-up to whole seconds: 14.500 s becomes 15 s. */
    static long roundedSeconds(long durationMillis) {
        return durationMillis / 1_000 + (durationMillis % 1_000 >= 500 ? 1 : 0);
    }

    static String savedClock(long durationMillis, Locale locale) {
        long seconds = roundedSeconds(durationMillis);
        // Minutes are not wrapped into hours: 125,400 ms rounds to 125 s and shows as 02:05.
        return String.format(locale, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Minutes, seconds and tenths, using the locale's decimal separator. */
    static String runningClock(long durationMillis, Locale locale) {
        // Truncates rather than rounds: 65,432 ms gives 654 tenths, shown as 01:05, the separator,
        // then 4.
        long tenths = durationMillis / 100;
        char separator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
        return String.format(
                locale,
                "%02d:%02d%c%d",
                tenths / 600,
                (tenths / 10) % 60,
                separator,
                tenths % 10);
    }
}
