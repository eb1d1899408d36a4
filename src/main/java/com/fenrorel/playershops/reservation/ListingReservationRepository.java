package com.fenrorel.playershops.reservation;

import com.fenrorel.playershops.persistence.ReservationJournalCodec;
import com.fenrorel.playershops.persistence.StateFile;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * reservations.yml holds the seller listing-reservation journal. Every write replaces the file
 * atomically and keeps the newest backupRetention copies of the previous file beside it as
 * reservations.yml.&lt;millis&gt;.bak.
 */
public final class ListingReservationRepository {
    private final StateFile file;
    private final ReservationJournalCodec codec = new ReservationJournalCodec();
    /** One repository-wide lock serializes load and mutate. */
    private final Object lock = new Object();
    private volatile Map<UUID, ListingReservation> current;

    public ListingReservationRepository(Path file, int backupRetention) {
        this.file = new StateFile(file, backupRetention);
    }

    /** A missing file is an empty journal; an unreadable or invalid one throws. */
    public Map<UUID, ListingReservation> load() {
        synchronized (lock) {
            String content = file.read();
            current = content == null ? Map.of() : codec.decode(content);
            return current;
        }
    }

    /** Loads first if nothing was loaded yet, so a write never replaces a file unread. */
    public Map<UUID, ListingReservation> snapshot() {
        Map<UUID, ListingReservation> snapshot = current;
        return snapshot != null ? snapshot : load();
    }

    /** An exception from the mutation passes out unchanged and nothing is written. */
    public Map<UUID, ListingReservation> mutate(
            UnaryOperator<Map<UUID, ListingReservation>> mutation) {
        synchronized (lock) {
            Map<UUID, ListingReservation> result = Collections.unmodifiableMap(
                    new LinkedHashMap<>(mutation.apply(snapshot())));
            file.write(codec.append("", result));
            current = result;
            return result;
        }
    }
}
