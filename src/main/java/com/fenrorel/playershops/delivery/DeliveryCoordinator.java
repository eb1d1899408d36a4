/*
 * Moves one stored delivery through persisted states, and advances a purchase's linked transaction
 * in the same commits. A purchase transaction goes SHOP_AND_DELIVERY_COMMITTED, DELIVERY_PREPARED,
 * DELIVERING, DELIVERY_INSERTED_UNCONFIRMED, COMPLETED, while its delivery goes PENDING,
 * DELIVERING, INSERTED_UNCONFIRMED, COMPLETED. Each step is one repository.mutate that copies the
 * maps, checks the current states again and returns a new snapshot through copyWith. The gateway
 * does the live preflight, the insertion and the marker cleanup; an in-memory set stops two
 * attempts on the same id in this process. Once DELIVERING is stored, a failure sets
 * RECOVERY_REQUIRED, which within this class only confirmRecoveredDelivered turns into COMPLETED.
 */
package com.fenrorel.playershops.delivery;

import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Coordinates durable inventory deliveries.
 *
 * <p>The coordinator never imports Bukkit. Live inventory preflight and insertion are supplied by
 * the gateway; the delivery state is persisted before and after each insertion.</p>
 */
public final class DeliveryCoordinator {
    /**
     * Reads go through snapshot(). Every change goes through mutate, which gets the current
     * snapshot and stores the one the lambda returns, so the checks and the writes see the same
     * state.
     */
    private final ShopRepository repository;
    private final MainThreadDeliveryGateway gateway;
    /**
     * Concurrent key set: add returns false when the id is already there, and that is how attempt
     * rejects a second caller. It covers this JVM only and holds nothing durable.
     */
    private final Set<UUID> inFlight = ConcurrentHashMap.newKeySet();

    /**
     * Creates the coordinator around an authoritative repository and gateway.
     */
    public DeliveryCoordinator(ShopRepository repository, MainThreadDeliveryGateway gateway) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.gateway = Objects.requireNonNull(gateway, "gateway");
    }

    /**
     * Attempts one delivery; a concurrent attempt for the same delivery is rejected.
     */
    public DeliveryResult attempt(UUID deliveryId) {
        if (deliveryId == null) {
            return DeliveryResult.failure(Status.INVALID_REQUEST, "deliveryId is required");
        }
        // add checks and inserts in one step, so when two threads race on the same id, exactly one
        // goes on and the other gets ALREADY_IN_FLIGHT without the repository being touched.
        if (!inFlight.add(deliveryId)) {
            return DeliveryResult.failure(Status.ALREADY_IN_FLIGHT, "delivery attempt is already in flight");
        }
        try {
            return attemptExclusive(deliveryId);
        } finally {
            // Runs on every return and on a thrown exception; without it the id would stay blocked
            // for the life of the coordinator.
            inFlight.remove(deliveryId);
        }
    }

    /**
     * Returns the number of delivery attempts currently active in this JVM.
     *
     * <p>The in-memory tracking set is never persisted or treated as a replacement for the
     * durable repository.</p>
     */
    public int inFlightCount() {
        return inFlight.size();
    }

    /**
     * Operator-confirmed completion of a {@code RECOVERY_REQUIRED} delivery.
     *
     * <p>An administrator who has verified the player actually received the items confirms that
     * single delivery here. Only the given {@code deliveryId} is touched: for a purchase, its
     * linked transaction, which must also be in {@code RECOVERY_REQUIRED}, is completed in the
     * same commit. A delivery that is not in {@code RECOVERY_REQUIRED} is never modified.</p>
     *
     * @param deliveryId the exact pending delivery to confirm
     * @param operatorNote auditable justification stored on the delivery and transaction; a default
     *        is used when blank
     * @return completed, or a specific rejection
     */
    public DeliveryResult confirmRecoveredDelivered(UUID deliveryId, String operatorNote) {
        if (deliveryId == null) {
            return DeliveryResult.failure(Status.INVALID_REQUEST, "deliveryId is required");
        }
        // A null or blank note gets the default text; any other note is trimmed, so "  checked
        // logs " is stored as "checked logs".
        String note = operatorNote == null || operatorNote.isBlank()
            ? "operator confirmed recovered delivery was received" : operatorNote.trim();
        final PendingDelivery completed;
        try {
            // The delivery check and the transaction check happen inside one mutation, so the
            // delivery and its transaction are completed together or neither changes.
            ShopSnapshot committed = repository.mutate(current -> {
                // Maps are copied instead of changed in place; the new maps go into a fresh
                // snapshot through copyWith.
                Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
                PendingDelivery candidate = deliveries.get(deliveryId);
                if (candidate == null) {
                    // Thrown from inside the lambda, so no snapshot is returned; it is caught
                    // below and its status becomes the result.
                    throw new RecoveryResolutionRejected(Status.NOT_FOUND, "pending delivery not found");
                }
                if (candidate.state() != PendingDelivery.State.RECOVERY_REQUIRED) {
                    throw new RecoveryResolutionRejected(
                        Status.NOT_RECOVERY_REQUIRED, "delivery is not in RECOVERY_REQUIRED");
                }
                deliveries.put(deliveryId,
                    candidate.transitionTo(PendingDelivery.State.COMPLETED, note));
                Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
                // Only a purchase has a linked transaction; for any other type, only the delivery
                // record changes.
                if (candidate.type() == PendingDelivery.Type.PURCHASE) {
                    ShopPurchaseTransaction transaction = transactions.get(candidate.transactionId());
                    // A missing journal entry is reported as RECOVERY_REQUIRED, not NOT_FOUND,
                    // because the delivery itself exists and still needs review.
                    if (transaction == null) {
                        throw new RecoveryResolutionRejected(
                            Status.RECOVERY_REQUIRED, "purchase delivery is missing its transaction journal entry");
                    }
                    if (transaction.state() != ShopPurchaseTransaction.State.RECOVERY_REQUIRED) {
                        throw new RecoveryResolutionRejected(
                            Status.RECOVERY_REQUIRED, "linked purchase transaction is not in RECOVERY_REQUIRED");
                    }
                    transactions.put(transaction.transactionId(),
                        transaction.transitionTo(ShopPurchaseTransaction.State.COMPLETED, note));
                }
                return copyWith(current, transactions, deliveries);
            });
            // Takes the completed record from the snapshot mutate returned, so cleanup sees what
            // was actually stored.
            completed = committed.deliveries().get(deliveryId);
        } catch (RecoveryResolutionRejected rejected) {
            // This catch comes before the RuntimeException catch, so a rejection keeps its own
            // status instead of being reported as a persistence failure.
            return DeliveryResult.failure(rejected.status, rejected.getMessage());
        } catch (RuntimeException exception) {
            return DeliveryResult.failure(Status.PERSISTENCE_FAILURE,
                    "could not persist recovered delivery completion: " + exception.getMessage());
        }
        // Cleanup runs after the commit and outside the mutation, so a gateway failure cannot undo
        // the completion.
        cleanupCompletedMarkers(completed);
        return DeliveryResult.success(Status.COMPLETED, "recovered delivery confirmed completed");
    }

    private DeliveryResult attemptExclusive(UUID deliveryId) {
        final ShopSnapshot snapshot;
        try {
            snapshot = repository.snapshot();
        } catch (RuntimeException exception) {
            // A failed read changes nothing, so the caller may simply try again.
            return DeliveryResult.failure(Status.PERSISTENCE_FAILURE, exception.getMessage());
        }
        PendingDelivery delivery = snapshot.deliveries().get(deliveryId);
        if (delivery == null) {
            return DeliveryResult.failure(Status.NOT_FOUND, "pending delivery not found");
        }
        if (delivery.isCompleted()) {
            // A completed delivery gets its marker cleanup run again, since an earlier cleanup may
            // have failed, and the repeat call reports ALREADY_COMPLETED.
            cleanupCompletedMarkers(delivery);
            return DeliveryResult.success(Status.ALREADY_COMPLETED, "delivery was already completed");
        }
        if (delivery.requiresRecovery()) {
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "delivery is already marked for recovery");
        }
        // A state left by an interrupted attempt, such as DELIVERING or INSERTED_UNCONFIRMED,
        // cannot show whether items were already given, so it goes to review instead of a new
        // insertion.
        if (delivery.state() != PendingDelivery.State.PENDING) {
            markRecoveryRequired(deliveryId, "unexpected persisted delivery state before attempt: " + delivery.state());
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "delivery state requires recovery review");
        }
        if (delivery.type() == PendingDelivery.Type.PURCHASE) {
            DeliveryResult preparation = preparePurchaseTransaction(delivery);
            // A null result means the transaction is DELIVERY_PREPARED and delivery may go on; any
            // other result ends the attempt.
            if (preparation != null) return preparation;
            // Read again so the later steps work from the record as committed after preparation.
            delivery = repository.snapshot().deliveries().get(deliveryId);
        }

        final MainThreadDeliveryGateway.PreflightResult preflight;
        try {
            // A null preflight result becomes an exception here, so it is handled like a throw:
            // RETRY_LATER, since nothing has been inserted or stored yet.
            preflight = Objects.requireNonNull(gateway.preflight(delivery), "delivery preflight returned null");
        } catch (RuntimeException exception) {
            return DeliveryResult.failure(Status.RETRY_LATER,
                "delivery preflight could not run safely: " + exception.getMessage());
        }

        switch (preflight.status()) {
            case RECIPIENT_OFFLINE, NO_CAPACITY -> {
                // These are transient. The delivery stays PENDING and a purchase stays
                // DELIVERY_PREPARED, which preparePurchaseTransaction accepts on the next attempt.
                return DeliveryResult.failure(Status.RETRY_LATER, preflight.message());
            }
            case MARKER_CONFLICT -> {
                // A marker conflict means the inventory may already hold this delivery's items, so
                // it goes to review instead of being retried.
                markRecoveryRequired(deliveryId, "delivery marker conflict before insertion: " + preflight.message());
                return DeliveryResult.failure(Status.RECOVERY_REQUIRED, preflight.message());
            }
            // Any other preflight status goes on to insertion.
            default -> {
            }
        }

        // DELIVERING is persisted before the gateway inserts the items, so an interrupted
        // insertion is left for recovery review instead of being retried blindly.
        try {
            // If this write fails, nothing has been inserted yet, so the failure is reported as
            // persistence trouble and not as recovery.
            markDelivering(deliveryId);
        } catch (RuntimeException exception) {
            return DeliveryResult.failure(Status.PERSISTENCE_FAILURE,
                "could not persist DELIVERING before inventory insertion: " + exception.getMessage());
        }

        // The gateway is given the record that is now in DELIVERING, not the older PENDING copy.
        PendingDelivery delivering = repository.snapshot().deliveries().get(deliveryId);
        final MainThreadDeliveryGateway.InsertionResult insertion;
        try {
            insertion = Objects.requireNonNull(gateway.insert(delivering), "delivery insertion returned null");
        } catch (RuntimeException exception) {
            // An exception from insertion leaves it unknown whether the items arrived, so the
            // delivery is sent to review.
            markRecoveryRequired(deliveryId,
                "inventory insertion threw after DELIVERING was persisted: " + exception.getMessage());
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, 
                "inventory insertion requires recovery review");
        }
        // Any status other than INSERTED is treated as unconfirmed and sent to review.
        if (insertion.status() != MainThreadDeliveryGateway.InsertionStatus.INSERTED) {
            markRecoveryRequired(deliveryId,
                "inventory insertion was not confirmed after DELIVERING was persisted: " + insertion.message());
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, insertion.message());
        }

        try {
            // The items are already in the inventory. If this write fails, the stored state stays
            // DELIVERING, and the next attempt sends it to review through the state check above
            // instead of inserting twice.
            markInsertedUnconfirmed(deliveryId);
        } catch (RuntimeException exception) {
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED,
                "items were inserted but insertion state could not be persisted");
        }
        try {
            // Same rule: a failure here leaves INSERTED_UNCONFIRMED stored, which a later attempt
            // also sends to review.
            complete(deliveryId);
        } catch (RuntimeException exception) {
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED,
                "items were inserted but completion could not be persisted");
        }

        // Re-read so cleanup receives the COMPLETED record.
        PendingDelivery completed = repository.snapshot().deliveries().get(deliveryId);
        cleanupCompletedMarkers(completed);
        return DeliveryResult.success(Status.COMPLETED, "delivery completed");
    }

    /**
     * Returns null when the purchase may go on to preflight; otherwise it returns the failure to
     * report and has marked recovery where needed.
     */
    private DeliveryResult preparePurchaseTransaction(PendingDelivery delivery) {
        UUID transactionId = delivery.transactionId();
        ShopPurchaseTransaction transaction = repository.snapshot().transactions().get(transactionId);
        if (transaction == null) {
            markRecoveryRequired(delivery.deliveryId(), "purchase delivery is missing its transaction journal entry");
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "purchase transaction is missing");
        }
        if (transaction.state() == ShopPurchaseTransaction.State.RECOVERY_REQUIRED) {
            // The transaction is already under review, so the delivery is left as it is and no new
            // mark is written.
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "purchase transaction requires recovery");
        }
        if (transaction.state() == ShopPurchaseTransaction.State.COMPLETED) {
            // A completed sale with a delivery still pending breaks the journal order, so both go
            // to review.
            markRecoveryRequired(delivery.deliveryId(), "transaction is completed while delivery remains pending");
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "completed transaction has pending delivery");
        }
        // Already prepared by an earlier attempt that stopped at preflight, so it goes on without
        // writing again.
        if (transaction.state() == ShopPurchaseTransaction.State.DELIVERY_PREPARED) return null;
        if (transaction.state() != ShopPurchaseTransaction.State.SHOP_AND_DELIVERY_COMMITTED) {
            markRecoveryRequired(delivery.deliveryId(),
                "purchase delivery cannot prepare from transaction state " + transaction.state());
            return DeliveryResult.failure(Status.RECOVERY_REQUIRED, "purchase transaction state is inconsistent");
        }

        // The states are checked again against the current snapshot because the read above may be
        // stale; if they changed, the mutation throws and nothing is prepared.
        repository.mutate(current -> {
            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            ShopPurchaseTransaction authoritative = transactions.get(transactionId);
            PendingDelivery authoritativeDelivery = current.deliveries().get(delivery.deliveryId());
            if (authoritative == null
                    || authoritative.state() != ShopPurchaseTransaction.State.SHOP_AND_DELIVERY_COMMITTED
                    || authoritativeDelivery == null
                    || authoritativeDelivery.state() != PendingDelivery.State.PENDING) {
                throw new IllegalStateException("purchase delivery state changed during preparation");
            }
            transactions.put(transactionId, authoritative.transitionTo(
                ShopPurchaseTransaction.State.DELIVERY_PREPARED, "delivery preflight may begin"));
            return copyWith(current, transactions, current.deliveries());
        });
        return null;
    }

    /**
     * Moves the delivery to DELIVERING; a purchase also needs its transaction in
     * DELIVERY_PREPARED, and both move in one commit or the mutation throws.
     */
    private void markDelivering(UUID deliveryId) {
        repository.mutate(current -> {
            Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
            PendingDelivery delivery = deliveries.get(deliveryId);
            if (delivery == null || delivery.state() != PendingDelivery.State.PENDING) {
                throw new IllegalStateException("delivery is not pending");
            }
            deliveries.put(deliveryId, delivery.transitionTo(
                PendingDelivery.State.DELIVERING, "inventory insertion starting"));

            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            if (delivery.type() == PendingDelivery.Type.PURCHASE) {
                ShopPurchaseTransaction transaction = transactions.get(delivery.transactionId());
                if (transaction == null
                        || transaction.state() != ShopPurchaseTransaction.State.DELIVERY_PREPARED) {
                    throw new IllegalStateException("purchase transaction is not prepared for delivery");
                }
                transactions.put(transaction.transactionId(), transaction.transitionTo(
                    ShopPurchaseTransaction.State.DELIVERING, "inventory insertion starting"));
            }
            return copyWith(current, transactions, deliveries);
        });
    }

    /**
     * Records that the insertion succeeded but completion is not stored yet; it needs DELIVERING
     * on both records and moves them together.
     */
    private void markInsertedUnconfirmed(UUID deliveryId) {
        repository.mutate(current -> {
            Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
            PendingDelivery delivery = deliveries.get(deliveryId);
            if (delivery == null || delivery.state() != PendingDelivery.State.DELIVERING) {
                throw new IllegalStateException("delivery is not in DELIVERING state");
            }
            deliveries.put(deliveryId, delivery.transitionTo(PendingDelivery.State.INSERTED_UNCONFIRMED,
                "inventory insertion returned success; completion not yet persisted"));

            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            if (delivery.type() == PendingDelivery.Type.PURCHASE) {
                ShopPurchaseTransaction transaction = transactions.get(delivery.transactionId());
                if (transaction == null || transaction.state() != ShopPurchaseTransaction.State.DELIVERING) {
                    throw new IllegalStateException("purchase transaction is not in DELIVERING state");
                }
                transactions.put(transaction.transactionId(), transaction.transitionTo(
                    ShopPurchaseTransaction.State.DELIVERY_INSERTED_UNCONFIRMED,
                    "inventory insertion returned success; completion not yet persisted"));
            }
            return copyWith(current, transactions, deliveries);
        });
    }

    /**
     * The final step: it needs INSERTED_UNCONFIRMED (for a purchase also
     * DELIVERY_INSERTED_UNCONFIRMED) and moves both records to COMPLETED in one commit.
     */
    private void complete(UUID deliveryId) {
        repository.mutate(current -> {
            Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
            PendingDelivery delivery = deliveries.get(deliveryId);
            if (delivery == null || delivery.state() != PendingDelivery.State.INSERTED_UNCONFIRMED) {
                throw new IllegalStateException("delivery is not ready for completion");
            }
            deliveries.put(deliveryId,
                delivery.transitionTo(PendingDelivery.State.COMPLETED, "delivery durably completed"));

            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            if (delivery.type() == PendingDelivery.Type.PURCHASE) {
                ShopPurchaseTransaction transaction = transactions.get(delivery.transactionId());
                if (transaction == null
                        || transaction.state() != ShopPurchaseTransaction.State.DELIVERY_INSERTED_UNCONFIRMED) {
                    throw new IllegalStateException("purchase transaction is not ready for completion");
                }
                transactions.put(transaction.transactionId(), transaction.transitionTo(
                    ShopPurchaseTransaction.State.COMPLETED, "delivery durably completed"));
            }
            return copyWith(current, transactions, deliveries);
        });
    }

    /**
     * Marks recovery on a best-effort basis; a persistence failure is swallowed because the caller
     * already returns a recovery result.
     */
    private void markRecoveryRequired(UUID deliveryId, String reason) {
        try {
            repository.mutate(current -> {
                Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
                PendingDelivery delivery = deliveries.get(deliveryId);
                if (delivery == null || delivery.isCompleted() || delivery.requiresRecovery()) {
                    // A missing, completed or already flagged delivery returns the snapshot
                    // unchanged, so calling this twice does no harm.
                    return current;
                }
                deliveries.put(deliveryId, delivery.transitionTo(PendingDelivery.State.RECOVERY_REQUIRED, reason));
                Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
                if (delivery.type() == PendingDelivery.Type.PURCHASE) {
                    ShopPurchaseTransaction transaction = transactions.get(delivery.transactionId());
                    // The transaction is flagged only if it exists, is not flagged already and is
                    // not terminal, so a finished transaction is never reopened.
                    if (transaction != null
                            && transaction.state() != ShopPurchaseTransaction.State.RECOVERY_REQUIRED
                            && !transaction.isTerminal()) {
                        transactions.put(transaction.transactionId(), transaction.transitionTo(
                            ShopPurchaseTransaction.State.RECOVERY_REQUIRED, reason));
                    }
                }
                return copyWith(current, transactions, deliveries);
            });
        } catch (RuntimeException ignored) {
            // Best-effort; the caller still reports the recovery-required result.
        }
    }

    private void cleanupCompletedMarkers(PendingDelivery delivery) {
        // Cleanup runs for completed deliveries only; a null or unfinished one is skipped.
        if (delivery == null || !delivery.isCompleted()) return;
        try {
            gateway.cleanupMarkers(delivery);
        } catch (RuntimeException ignored) {
            // Cleanup is best-effort; the delivery is already completed.
        }
    }

    private static ShopSnapshot copyWith(ShopSnapshot current,
                                         Map<UUID, ShopPurchaseTransaction> transactions,
                                         Map<UUID, PendingDelivery> deliveries) {
        // Shops and the recovery data are passed through unchanged; only the transaction and
        // delivery maps are replaced.
        return new ShopSnapshot(current.shops(), current.recovery(), transactions, deliveries);
    }

    /** Delivery-coordinator result classes. */
    public enum Status {
        COMPLETED,
        ALREADY_COMPLETED,
        RETRY_LATER,
        /**
         * Returned when a delivery or its transaction needs an operator; an attempt never retries
         * it.
         */
        RECOVERY_REQUIRED,
        /**
         * Returned only by confirmRecoveredDelivered, when the delivery exists but is in some
         * other state.
         */
        NOT_RECOVERY_REQUIRED,
        NOT_FOUND,
        INVALID_REQUEST,
        ALREADY_IN_FLIGHT,
        PERSISTENCE_FAILURE
    }

    /**
     * Internal rejection used to abort a recovery-resolution commit with a specific outcome; it
     * never escapes {@link #confirmRecoveredDelivered(UUID, String)}.
     */
    private static final class RecoveryResolutionRejected extends RuntimeException {
        /**
         * Carried out of the mutation so the caught rejection becomes a DeliveryResult with this
         * status.
         */
        private final Status status;

        private RecoveryResolutionRejected(Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Outcome of a delivery operation. */
    public record DeliveryResult(Status status, String message) {
        public DeliveryResult {
            Objects.requireNonNull(status, "status");
            // A null message is stored as an empty string, so callers never need a null check.
            message = message == null ? "" : message;
        }

        public static DeliveryResult success(Status status, String message) {
            // Only COMPLETED and ALREADY_COMPLETED count as success; failure enforces the
            // opposite, so completed() always matches the factory used.
            if (status != Status.COMPLETED && status != Status.ALREADY_COMPLETED) {
                throw new IllegalArgumentException("success status must be completed");
            }
            return new DeliveryResult(status, message);
        }

        public static DeliveryResult failure(Status status, String message) {
            if (status == Status.COMPLETED || status == Status.ALREADY_COMPLETED) {
                throw new IllegalArgumentException("failure status cannot be completed");
            }
            return new DeliveryResult(status, message);
        }

        public boolean completed() {
            // True for both a new completion and a repeat call on an already completed delivery.
            return status == Status.COMPLETED || status == Status.ALREADY_COMPLETED;
        }
    }
}
