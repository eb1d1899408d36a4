/*
 * Rewrites the states of interrupted purchase transactions and deliveries so that nothing resumes
 * without a decision. Deliveries are checked first, then each transaction is paired with the
 * delivery stored under its transaction id. Edits go into copies of both maps, which are written
 * back with a single replace only when something changed. A completed or aborted transaction whose
 * delivery contradicts it throws ShopPersistenceException, so nothing is written on that run. The
 * returned summary counts each kind of change.
 */
package com.fenrorel.playershops.recovery;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopPersistenceException;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Converts suspicious in-flight operations into explicit operator recovery work. */
public final class StartupRecoveryService {
    private final ShopRepository repository;

    public StartupRecoveryService(ShopRepository repository) {
        this.repository = repository;
    }

    public RecoverySummary recover() {
        ShopSnapshot snapshot = repository.snapshot();
        // The copies keep snapshot order and allow setValue during iteration without changing the
        // snapshot's own maps.
        Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(snapshot.transactions());
        Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(snapshot.deliveries());
        int autoAborted = 0, transactionRecovery = 0, deliveryRecovery = 0, deliveryPrepared = 0;
        boolean changed = false;

        // This runs first, so a delivery moved to RECOVERY_REQUIRED here is no longer PENDING when
        // the transaction pass checks it.
        for (Map.Entry<UUID, PendingDelivery> entry : deliveries.entrySet()) {
            PendingDelivery delivery = entry.getValue();
            if (delivery.state() == PendingDelivery.State.DELIVERING
                    || delivery.state() == PendingDelivery.State.INSERTED_UNCONFIRMED) {
                entry.setValue(delivery.transitionTo(PendingDelivery.State.RECOVERY_REQUIRED,
                        "startup recovery: restart occurred during or after inventory insertion"));
                deliveryRecovery++;
                changed = true;
            }
        }

        for (Map.Entry<UUID, ShopPurchaseTransaction> entry : transactions.entrySet()) {
            ShopPurchaseTransaction transaction = entry.getValue();
            // Deliveries are keyed by the same UUID as their transaction; null means the
            // transaction has no delivery.
            PendingDelivery delivery = deliveries.get(transaction.transactionId());
            switch (transaction.state()) {
                // No economy step had started, so aborting needs no operator.
                case PREPARED -> {
                    entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.ABORTED,
                            "startup recovery: transaction never entered economy mutation"));
                    autoAborted++;
                    changed = true;
                }
                case ECONOMY_IN_PROGRESS, ECONOMY_APPLIED -> {
                    entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.RECOVERY_REQUIRED,
                            "startup recovery: economy side effects may have occurred"));
                    transactionRecovery++;
                    changed = true;
                }
                // Example: a PENDING delivery moves the transaction to DELIVERY_PREPARED and adds
                // 1 to deliveryPrepared. A missing delivery, or one in any other state, sends it
                // to RECOVERY_REQUIRED instead.
                case SHOP_AND_DELIVERY_COMMITTED -> {
                    if (delivery != null && delivery.state() == PendingDelivery.State.PENDING) {
                        entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.DELIVERY_PREPARED,
                                "startup recovery: durable pending delivery ready to resume"));
                        deliveryPrepared++;
                    } else {
                        entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.RECOVERY_REQUIRED,
                                "startup recovery: committed purchase has no safe pending delivery"));
                        transactionRecovery++;
                    }
                    changed = true;
                }
                // A prepared transaction with a still-pending delivery is left as it is and not
                // counted.
                case DELIVERY_PREPARED -> {
                    if (delivery == null || delivery.state() != PendingDelivery.State.PENDING) {
                        entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.RECOVERY_REQUIRED,
                                "startup recovery: prepared delivery is missing or no longer safely pending"));
                        transactionRecovery++;
                        changed = true;
                    }
                }
                case DELIVERING, DELIVERY_INSERTED_UNCONFIRMED -> {
                    entry.setValue(transaction.transitionTo(ShopPurchaseTransaction.State.RECOVERY_REQUIRED,
                            "startup recovery: restart occurred during or after item insertion"));
                    transactionRecovery++;
                    changed = true;
                }
                // Completed and aborted transactions are never rewritten; an inconsistent pair
                // throws before replace, so the snapshot stays untouched.
                case COMPLETED -> {
                    if (delivery != null && !delivery.isCompleted()) {
                        throw new ShopPersistenceException("Completed purchase transaction "
                                + transaction.transactionId() + " has an incomplete delivery record");
                    }
                }
                case ABORTED -> {
                    if (delivery != null) {
                        throw new ShopPersistenceException("Aborted purchase transaction "
                                + transaction.transactionId() + " still has a delivery record");
                    }
                }
            }
        }

        // Shops and recovery records pass through unchanged; no write happens when nothing moved.
        if (changed) {
            repository.replace(new ShopSnapshot(snapshot.shops(), snapshot.recovery(), transactions, deliveries));
        }
        return new RecoverySummary(autoAborted, transactionRecovery, deliveryRecovery, deliveryPrepared, changed);
    }

    public record RecoverySummary(int autoAbortedTransactions,
                                  int transactionsMarkedRecovery,
                                  int deliveriesMarkedRecovery,
                                  int deliveriesPreparedToResume,
                                  boolean persistedChanges) {
        /**
         * Auto-aborted and resumable counts are excluded; 2 transactions plus 1 delivery marked
         * gives 3.
         */
        public int totalRecoveryRequired() { return transactionsMarkedRecovery + deliveriesMarkedRecovery; }
    }
}
