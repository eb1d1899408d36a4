/*
 * Decides whether a shop has outstanding recovery work by scanning one repository snapshot for
 * purchase transactions, deliveries and quarantined records, then optionally scanning listing
 * reservations. The first match is returned as a RecoveryBlock holding its domain, record id and
 * reason. isBlocked reduces that result to a boolean. The order of the scans fixes which block is
 * reported when a shop has several.
 */
package com.fenrorel.playershops.recovery;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.RecoveryRecord;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.reservation.ListingReservation;
import com.fenrorel.playershops.reservation.ListingReservationRepository;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Identifies unresolved durable operations attached to a shop identifier.
 */
public final class ShopRecoveryGuard {
    private final ShopRepository shopRepository;
    private final ListingReservationRepository reservationRepository;

    /**
     * Without a reservation repository, the reservation scan is skipped entirely.
     */
    public ShopRecoveryGuard(ShopRepository shopRepository) {
        this(shopRepository, null);
    }

    public ShopRecoveryGuard(ShopRepository shopRepository,
                             ListingReservationRepository reservationRepository) {
        this.shopRepository = Objects.requireNonNull(shopRepository, "shopRepository");
        this.reservationRepository = reservationRepository;
    }

    public Optional<RecoveryBlock> block(UUID shopId) {
        // A null shop id is never blocked.
        if (shopId == null) return Optional.empty();
        // All three shop scans read this one snapshot object rather than fetching from the
        // repository again.
        ShopSnapshot snapshot = shopRepository.snapshot();
        for (ShopPurchaseTransaction transaction : snapshot.transactions().values()) {
            if (shopId.equals(transaction.shopId()) && transaction.requiresRecovery()) {
                return Optional.of(new RecoveryBlock(Domain.PURCHASE_TRANSACTION,
                        transaction.transactionId().toString(), transaction.note()));
            }
        }
        for (PendingDelivery delivery : snapshot.deliveries().values()) {
            if (shopId.equals(delivery.shopId()) && delivery.requiresRecovery()) {
                return Optional.of(new RecoveryBlock(Domain.DELIVERY,
                        delivery.deliveryId().toString(), delivery.note()));
            }
        }
        // Any quarantined record with a matching shop id blocks, with no further state check.
        for (RecoveryRecord recovery : snapshot.recovery()) {
            if (shopId.equals(recovery.shopId())) {
                return Optional.of(new RecoveryBlock(Domain.QUARANTINED_PERSISTENCE,
                        recovery.sourceKey(), recovery.reason()));
            }
        }
        // Reservations come from a separate snapshot, taken only after the shop scans found
        // nothing.
        if (reservationRepository != null) {
            Map<UUID, ListingReservation> reservations = reservationRepository.snapshot();
            for (ListingReservation reservation : reservations.values()) {
                if (shopId.equals(reservation.shopId()) && reservation.requiresRecovery()) {
                    return Optional.of(new RecoveryBlock(Domain.SELLER_RESERVATION,
                            reservation.reservationId().toString(), reservation.note()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Runs the full scan; only the presence of a block is kept.
     */
    public boolean isBlocked(UUID shopId) {
        return block(shopId).isPresent();
    }

    public enum Domain {
        PURCHASE_TRANSACTION,
        DELIVERY,
        SELLER_RESERVATION,
        QUARANTINED_PERSISTENCE
    }

    public record RecoveryBlock(Domain domain, String recordId, String reason) {
        public RecoveryBlock {
            Objects.requireNonNull(domain, "domain");
            // Nulls become "" so summary can call isBlank without a null check.
            recordId = recordId == null ? "" : recordId;
            reason = reason == null ? "" : reason;
        }

        /**
         * For example, DELIVERY with id "abc" and reason "stuck" gives "DELIVERY abc: stuck", and
         * with a blank reason it gives "DELIVERY abc".
         */
        public String summary() {
            String id = recordId.isBlank() ? "" : " " + recordId;
            return domain + id + (reason.isBlank() ? "" : ": " + reason);
        }
    }
}
