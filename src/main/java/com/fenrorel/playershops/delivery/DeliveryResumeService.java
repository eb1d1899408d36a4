/*
 * Replays the pending deliveries addressed to one recipient through the coordinator and tallies
 * how each attempt ended. It reads one repository snapshot and keeps only that recipient's
 * deliveries in the PENDING state, oldest first. It then calls attempt on each ID in turn and
 * sorts the returned status into one of four counters.
 */
package com.fenrorel.playershops.delivery;

import com.fenrorel.playershops.persistence.ShopRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DeliveryResumeService {
    private final ShopRepository repository;
    private final DeliveryCoordinator coordinator;

    public DeliveryResumeService(ShopRepository repository, DeliveryCoordinator coordinator) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    /**
     * The ID list is fixed before any attempt is made, so each selected delivery is attempted
     * once, even if its state changes while the loop runs. Attempted is the list size, not the
     * number of successes.
     */
    public ResumeSummary resume(UUID recipientId) {
        Objects.requireNonNull(recipientId, "recipientId");
        // Oldest pending deliveries first, with the delivery ID as a stable tie-breaker.
        List<UUID> pendingIds = repository.snapshot().deliveries().values().stream()
                .filter(delivery -> recipientId.equals(delivery.recipientId()))
                .filter(delivery -> delivery.state() == PendingDelivery.State.PENDING)
                .sorted(Comparator.comparing(PendingDelivery::createdAt)
                        .thenComparing(PendingDelivery::deliveryId))
                .map(PendingDelivery::deliveryId)
                .toList();
        int completed = 0;
        int deferred = 0;
        int recoveryRequired = 0;
        int failed = 0;
        for (UUID deliveryId : pendingIds) {
            DeliveryCoordinator.DeliveryResult result = coordinator.attempt(deliveryId);
            // ALREADY_COMPLETED is counted with COMPLETED. Every status that is neither a retry
            // nor a recovery case is counted as failed.
            switch (result.status()) {
                case COMPLETED, ALREADY_COMPLETED -> completed++;
                case RETRY_LATER -> deferred++;
                case RECOVERY_REQUIRED -> recoveryRequired++;
                case NOT_RECOVERY_REQUIRED, NOT_FOUND, INVALID_REQUEST, ALREADY_IN_FLIGHT, PERSISTENCE_FAILURE -> failed++;
            }
        }
        return new ResumeSummary(pendingIds.size(), completed, deferred, recoveryRequired, failed);
    }

    /**
     * Counts returned by resume. A caller can read deferred as the deliveries whose attempt
     * returned RETRY_LATER.
     */
    public record ResumeSummary(
            int attempted,
            int completed,
            int deferred,
            int recoveryRequired,
            int failed
    ) {
    }
}
