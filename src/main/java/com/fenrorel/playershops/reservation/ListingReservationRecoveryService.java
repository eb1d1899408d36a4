package com.fenrorel.playershops.reservation;

import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Settles seller reservations left in flight by a restart, and resolves RECOVERY_REQUIRED
 * reservations once an operator has checked the seller's inventory. It applies the same listing
 * match and seller return rules as ListingReservationCoordinator.
 */
public final class ListingReservationRecoveryService {
    private final ListingReservationRepository reservationRepository;
    private final ShopRepository shopRepository;

    public ListingReservationRecoveryService(ListingReservationRepository reservationRepository,
                                             ShopRepository shopRepository) {
        this.reservationRepository = Objects.requireNonNull(
                reservationRepository, "reservationRepository");
        this.shopRepository = Objects.requireNonNull(shopRepository, "shopRepository");
    }

    /**
     * PREPARED never reached the inventory and is aborted. REMOVAL_IN_PROGRESS may or may not have
     * removed the stack, so it goes to an operator. REMOVED is settled from the shop state as a
     * failed commit is. Terminal and RECOVERY_REQUIRED reservations are left alone, and the journal
     * is written only if something changed.
     */
    public RecoverySummary recover() {
        Map<UUID, ListingReservation> reservations = new LinkedHashMap<>(
                reservationRepository.snapshot());
        int autoAborted = 0, listingsConfirmed = 0, returnsQueued = 0, recoveryRequired = 0;
        for (Map.Entry<UUID, ListingReservation> entry : reservations.entrySet()) {
            ListingReservation reservation = entry.getValue();
            switch (reservation.state()) {
                case PREPARED -> {
                    entry.setValue(reservation.transitionTo(ListingReservation.State.ABORTED,
                            "startup recovery: reservation never entered inventory removal"));
                    autoAborted++;
                }
                case REMOVAL_IN_PROGRESS -> {
                    entry.setValue(reservation.transitionTo(
                            ListingReservation.State.RECOVERY_REQUIRED,
                            "startup recovery: restart occurred during seller inventory removal"));
                    recoveryRequired++;
                }
                case REMOVED -> {
                    ListingReservation.State outcome = removedOutcome(reservation);
                    String note;
                    if (outcome == ListingReservation.State.LISTING_COMMITTED) {
                        note = "startup recovery: listing found committed";
                        listingsConfirmed++;
                    } else if (outcome == ListingReservation.State.RETURN_QUEUED) {
                        note = "startup recovery: listing was not committed after seller stack removal";
                        returnsQueued++;
                    } else {
                        note = "startup recovery: different listing occupies reserved position";
                        recoveryRequired++;
                    }
                    entry.setValue(settle(reservation, outcome, note));
                }
                default -> {
                }
            }
        }
        RecoverySummary summary = new RecoverySummary(
                autoAborted, listingsConfirmed, returnsQueued, recoveryRequired);
        if (summary.totalChanged() + summary.totalRecoveryRequired() > 0) {
            reservationRepository.mutate(current -> reservations);
        }
        return summary;
    }

    /**
     * For an operator who verified the stack never left the seller's inventory. Refused where the
     * exact listing or a return for this reservation exists, since either shows the stack did leave.
     */
    public ResolutionResult resolveConfirmedNotRemoved(UUID reservationId, String note) {
        try {
            ListingReservation reservation = reservationRepository.snapshot().get(reservationId);
            ResolutionResult refused = refusal(reservation);
            if (refused != null) {
                return refused;
            }
            if (removedOutcome(reservation) == ListingReservation.State.LISTING_COMMITTED) {
                return ResolutionResult.failure(ResolutionStatus.EVIDENCE_OF_REMOVAL,
                        "The exact reserved listing exists in the shop, so the stack was removed."
                                + " Use confirm-removed instead.");
            }
            if (shopRepository.snapshot().deliveries().containsKey(reservationId)) {
                return ResolutionResult.failure(ResolutionStatus.EVIDENCE_OF_REMOVAL,
                        "A seller return already exists for this reservation, so the stack was"
                                + " removed. Use confirm-removed instead.");
            }
            ListingReservationCoordinator.persistTransition(reservationRepository, reservation,
                    reservation.transitionTo(ListingReservation.State.ABORTED, note));
            return new ResolutionResult(ResolutionStatus.ABORTED_NOT_REMOVED, null,
                    "reservation aborted after operator confirmation");
        } catch (RuntimeException failure) {
            return ResolutionResult.failure(ResolutionStatus.PERSISTENCE_FAILURE,
                    "could not resolve seller reservation: "
                            + ListingReservationCoordinator.safeMessage(failure));
        }
    }

    /**
     * For an operator who verified the stack did leave the seller's inventory: the exact listing
     * is confirmed, an empty position gets the seller return, and a conflict stays quarantined.
     */
    public ResolutionResult resolveConfirmedRemoved(UUID reservationId, String note) {
        try {
            ListingReservation reservation = reservationRepository.snapshot().get(reservationId);
            ResolutionResult refused = refusal(reservation);
            if (refused != null) {
                return refused;
            }
            ListingReservation.State outcome = removedOutcome(reservation);
            if (outcome == ListingReservation.State.RECOVERY_REQUIRED) {
                return ResolutionResult.failure(ResolutionStatus.LISTING_CONFLICT,
                        "A different listing occupies shop slot "
                                + (reservation.listingPosition() + 1)
                                + "; the reservation stays quarantined.");
            }
            ListingReservationCoordinator.persistTransition(reservationRepository, reservation,
                    settle(reservation, outcome, note));
            return outcome == ListingReservation.State.LISTING_COMMITTED
                    ? new ResolutionResult(ResolutionStatus.LISTING_CONFIRMED, null,
                    "exact listing confirmed")
                    : new ResolutionResult(ResolutionStatus.RETURN_QUEUED, reservationId,
                    "seller return queued");
        } catch (RuntimeException failure) {
            return ResolutionResult.failure(ResolutionStatus.PERSISTENCE_FAILURE,
                    "could not resolve seller reservation: "
                            + ListingReservationCoordinator.safeMessage(failure));
        }
    }

    private static ResolutionResult refusal(ListingReservation reservation) {
        if (reservation == null) {
            return ResolutionResult.failure(ResolutionStatus.NOT_FOUND, "reservation not found");
        }
        if (!reservation.requiresRecovery()) {
            return ResolutionResult.failure(ResolutionStatus.NOT_RECOVERY_REQUIRED,
                    "Only RECOVERY_REQUIRED reservations can be operator-resolved.");
        }
        return null;
    }

    /**
     * The coordinator's rule after a failed commit: the exact listing means it was committed; an
     * empty position, a missing shop or a restock target still sold out means it was not, and the
     * stack goes back; anything else is a conflict for an operator.
     */
    private ListingReservation.State removedOutcome(ListingReservation reservation) {
        PlayerShop shop = shopRepository.snapshot().shops().get(reservation.shopId());
        ShopListing current = shop == null ? null : shop.getListing(reservation.listingPosition());
        ShopListing expected = ListingReservationCoordinator.listingFrom(reservation);
        if (ListingReservationCoordinator.listingMatches(current, expected, reservation.amount())) {
            return ListingReservation.State.LISTING_COMMITTED;
        }
        if (current == null
                || (reservation.purpose() == ListingReservation.Purpose.RESTOCK_SOLD_OUT
                && current.isSoldOut()
                && ListingReservationCoordinator.listingIdentityMatches(current, expected))) {
            return ListingReservation.State.RETURN_QUEUED;
        }
        return ListingReservation.State.RECOVERY_REQUIRED;
    }

    /** Queues the seller return first when the outcome is RETURN_QUEUED, as the coordinator does. */
    private ListingReservation settle(ListingReservation reservation,
                                      ListingReservation.State outcome,
                                      String note) {
        if (outcome == ListingReservation.State.RETURN_QUEUED) {
            UUID deliveryId = ListingReservationCoordinator.queueDeterministicRecoveryReturn(
                    shopRepository, reservation, note);
            return reservation.transitionTo(outcome, note + "; seller return queued as " + deliveryId);
        }
        return reservation.transitionTo(outcome, note);
    }

    /**
     * totalChanged counts the reservations settled without an operator; totalRecoveryRequired
     * those newly handed to one.
     */
    public record RecoverySummary(int autoAborted,
                                  int listingsConfirmed,
                                  int returnsQueued,
                                  int totalRecoveryRequired) {
        public int totalChanged() {
            return autoAborted + listingsConfirmed + returnsQueued;
        }
    }

    public enum ResolutionStatus {
        ABORTED_NOT_REMOVED,
        LISTING_CONFIRMED,
        RETURN_QUEUED,
        NOT_FOUND,
        NOT_RECOVERY_REQUIRED,
        EVIDENCE_OF_REMOVAL,
        LISTING_CONFLICT,
        PERSISTENCE_FAILURE
    }

    /** deliveryId is set only for RETURN_QUEUED, where it is the reservation ID. */
    public record ResolutionResult(ResolutionStatus status, UUID deliveryId, String message) {
        static ResolutionResult failure(ResolutionStatus status, String message) {
            return new ResolutionResult(status, null, message);
        }

        public boolean success() {
            return status == ResolutionStatus.ABORTED_NOT_REMOVED
                    || status == ResolutionStatus.LISTING_CONFIRMED
                    || status == ResolutionStatus.RETURN_QUEUED;
        }
    }
}
