package com.fenrorel.playershops.persistence;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A quarantined shop or listing entry, kept with its raw data so an operator can repair it.
 * shopId, ownerId and position may be null; the rest must be present, because ShopSnapshotCodec
 * rejects a stored entry without them on the next load.
 */
public record RecoveryRecord(
        Kind kind,
        String sourceKey,
        UUID shopId,
        UUID ownerId,
        Integer position,
        String reason,
        Instant timestamp,
        Map<String, Object> rawData) {

    public enum Kind {
        SHOP,
        LISTING
    }

    public RecoveryRecord {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(timestamp, "timestamp");
        if (sourceKey == null || sourceKey.isBlank()) {
            throw new IllegalArgumentException("sourceKey is required");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("reason is required");
        }
        if (position != null && position < 0) {
            throw new IllegalArgumentException("position must be non-negative");
        }
        // Raw YAML maps may hold null values, which Map.copyOf would reject.
        rawData = Collections.unmodifiableMap(rawData == null ? new LinkedHashMap<>() : new LinkedHashMap<>(rawData));
    }

    public static RecoveryRecord shop(String sourceKey, String reason, Map<String, Object> raw) {
        return new RecoveryRecord(Kind.SHOP, sourceKey, null, null, null, reason, Instant.now(), raw);
    }

    public static RecoveryRecord listing(String sourceKey, UUID shopId, UUID ownerId, Integer position,
                                         String reason, Map<String, Object> raw) {
        return new RecoveryRecord(Kind.LISTING, sourceKey, shopId, ownerId, position, reason, Instant.now(), raw);
    }
}
