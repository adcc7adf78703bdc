/*
 * Validates and holds one movement record. The constructor accepts only a canonical UUID string, a
 * strength from 0 to 5 and a year from 1970 to 9999, and stores the time cut to milliseconds; at()
 * supplies a fresh random id.
 */
package com.zendanor.standarddelivery;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/** One recorded movement with its time and strength. */
final class Movement {
    final String id;
    final OffsetDateTime time;
    final int strength;
    Movement(String id, OffsetDateTime time, int strength) {
        UUID parsed = UUID.fromString(id);
        // The round trip rejects ids that UUID.fromString accepts but prints differently, such as
        // uppercase hex.
        if (!parsed.toString().equals(id) || strength < 0 || strength > 5
                || time.getYear() < 1970 || time.getYear() > 9999) throw new IllegalArgumentException();
        this.id = id;
        this.time = time.truncatedTo(ChronoUnit.MILLIS);
        this.strength = strength;
    }
    static Movement at(OffsetDateTime time, int strength) {
        return new Movement(UUID.randomUUID().toString(), time, strength);
    }
}
