/*
 * Runs a player-shop purchase as a journaled series of repository mutations, and lets an operator
 * resolve purchases left in RECOVERY_REQUIRED. purchase takes the shop lock and validates shop,
 * listing, price, stock and tax against one snapshot. It then records the transaction as prepared
 * and economy-in-progress before any balance is touched. Once the buyer withdrawal and seller
 * deposit succeed, the entry moves to ECONOMY_APPLIED, and one repository mutation reduces stock,
 * adds the PendingDelivery and marks the entry committed. Ambiguous economy outcomes or failed
 * writes leave the entry for recovery; the two operator methods re-validate it under the same lock
 * and then either abort it or finish the stock-and-delivery commit.
 */
package com.fenrorel.playershops.transaction;

import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.economy.EconomyBridge;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.recovery.ShopRecoveryGuard;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.shop.ShopLockManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Coordinates a buyer purchase through an explicit, durable journal.
 *
 * Stock is reduced only after buyer withdrawal and seller deposit have both completed.
 * The final stock decrease and {@link PendingDelivery} creation are committed together so
 * inventory delivery is always recovery-addressable.
 */
public final class PurchaseCoordinator {
    /**
     * Tolerance used by sameMoney when a total is re-derived from the live listing and compared
     * with the journaled total. Both totals are double products of price and amount, so an exact
     * equality test would be too strict.
     */
    private static final double MONEY_EPSILON = 0.0000001D;

    /**
     * Outcome of purchase; only COMMITTED_FOR_DELIVERY means stock and delivery were written.
     * ECONOMY_REJECTED means the withdrawal was known not to move money and the entry was aborted.
     * RECOVERY_REQUIRED means money may have moved and the journal entry is left for operator
     * resolution.
     */
    public enum Status {
        COMMITTED_FOR_DELIVERY, INVALID_REQUEST, SHOP_NOT_FOUND, SHOP_CLOSED,
        SELF_PURCHASE_NOT_ALLOWED, RECOVERY_BLOCKED, LISTING_UNAVAILABLE, PRICE_OUT_OF_RANGE,
        INVALID_AMOUNT, INSUFFICIENT_STOCK, INVALID_TAX, ECONOMY_REJECTED, PERSISTENCE_FAILURE,
        RECOVERY_REQUIRED
    }

    /**
     * Whatever calculateTax returns must be finite and between zero and the gross amount
     * inclusive, otherwise purchase fails with INVALID_TAX. A RuntimeException thrown from it
     * gives the same status.
     */
    @FunctionalInterface
    public interface TaxPolicy {
        /** Returns seller tax for a gross purchase amount. */
        double calculateTax(UUID sellerId, String currencyId, double grossAmount);

        /**
         * Returns zero for every input, so the seller's proceeds equal the full purchase total.
         */
        static TaxPolicy noTax() {
            return (sellerId, currencyId, grossAmount) -> 0D;
        }
    }

    /**
     * COMMITTED_FOR_DELIVERY and ABORTED_AFTER_RECONCILIATION are the two successful outcomes.
     * LINKED_DELIVERY_PRESENT and LISTING_CONFLICT refuse to act because the stored shop or
     * delivery state no longer matches what the journal recorded.
     */
    public enum RecoveryResolutionStatus {
        COMMITTED_FOR_DELIVERY,
        ABORTED_AFTER_RECONCILIATION,
        INVALID_REQUEST,
        NOT_FOUND,
        NOT_RECOVERY_REQUIRED,
        LINKED_DELIVERY_PRESENT,
        LISTING_CONFLICT,
        PERSISTENCE_FAILURE
    }

    /**
     * transactionId is null for failures raised before the journal entry exists, and set once
     * persistPrepared has been attempted. The compact constructor turns a null message into an
     * empty string.
     */
    public record PurchaseResult(Status status, UUID transactionId, String message) {
        public PurchaseResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static PurchaseResult success(UUID transactionId) {
            return new PurchaseResult(Status.COMMITTED_FOR_DELIVERY, Objects.requireNonNull(transactionId, "transactionId"), "Purchase committed for durable delivery");
        }

        public static PurchaseResult failure(Status status, UUID transactionId, String message) {
            // Guards the factory split, so the committed status can only come from success, which
            // requires a transaction id.
            if (status == Status.COMMITTED_FOR_DELIVERY) throw new IllegalArgumentException("failure result cannot use committed status");
            return new PurchaseResult(status, transactionId, message);
        }

        public boolean committed() { return status == Status.COMMITTED_FOR_DELIVERY; }
    }

    /**
     * Terminal result for an operator reconciliation command.
     *
     * {@code COMMITTED_FOR_DELIVERY} means stock has been removed and the linked
     * pending delivery has also become durable in a single observable mutation.
     */
    public record RecoveryResolutionResult(
            RecoveryResolutionStatus status,
            UUID transactionId,
            UUID deliveryId,
            String message) {
        public RecoveryResolutionResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        /**
         * Accepts only the two terminal statuses. deliveryId is null for an abort, because no
         * delivery is created.
         */
        public static RecoveryResolutionResult success(RecoveryResolutionStatus status, UUID transactionId, UUID deliveryId, String message) {
            if (status != RecoveryResolutionStatus.COMMITTED_FOR_DELIVERY
                    && status != RecoveryResolutionStatus.ABORTED_AFTER_RECONCILIATION) {
                throw new IllegalArgumentException("success status is not a terminal recovery action");
            }
            return new RecoveryResolutionResult(status, Objects.requireNonNull(transactionId, "transactionId"), deliveryId, message);
        }

        /**
         * Failure results never carry a transaction or delivery id, and they may not use either
         * success status.
         */
        public static RecoveryResolutionResult failure(RecoveryResolutionStatus status, String message) {
            if (status == RecoveryResolutionStatus.COMMITTED_FOR_DELIVERY
                    || status == RecoveryResolutionStatus.ABORTED_AFTER_RECONCILIATION) {
                throw new IllegalArgumentException("failure status cannot be a successful recovery action");
            }
            return new RecoveryResolutionResult(status, null, null, message);
        }

        public boolean success() {
            return status == RecoveryResolutionStatus.COMMITTED_FOR_DELIVERY
                    || status == RecoveryResolutionStatus.ABORTED_AFTER_RECONCILIATION;
        }
    }

    private final ShopRepository repository;
    private final ShopLockManager lockManager;
    private final EconomyBridge economy;
    private final PlayerShopsSettings settings;
    private final TaxPolicy taxPolicy;
    private final ShopRecoveryGuard recoveryGuard;

    /**
     * Builds a ShopRecoveryGuard over the same repository, so quarantine checks read the same
     * store the journal writes to.
     */
    public PurchaseCoordinator(ShopRepository repository, ShopLockManager lockManager, EconomyBridge economy, PlayerShopsSettings settings, TaxPolicy taxPolicy) {
        this(repository, lockManager, economy, settings, taxPolicy, new ShopRecoveryGuard(repository));
    }

    public PurchaseCoordinator(ShopRepository repository, ShopLockManager lockManager, EconomyBridge economy, PlayerShopsSettings settings, TaxPolicy taxPolicy, ShopRecoveryGuard recoveryGuard) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.lockManager = Objects.requireNonNull(lockManager, "lockManager");
        this.economy = Objects.requireNonNull(economy, "economy");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.taxPolicy = Objects.requireNonNull(taxPolicy, "taxPolicy");
        this.recoveryGuard = Objects.requireNonNull(recoveryGuard, "recoveryGuard");
    }

    /**
     * Executes a buyer purchase while holding the shop's lock.
     */
    public PurchaseResult purchase(UUID buyerId, UUID shopId, int listingPosition, int amount) {
        // Position zero is allowed, but a zero or negative amount is rejected. No journal entry
        // exists yet, so the failure has no transaction id.
        if (buyerId == null || shopId == null || listingPosition < 0 || amount <= 0) {
            return PurchaseResult.failure(Status.INVALID_REQUEST, null, "Invalid purchase request");
        }
        // The whole check, prepare, pay and commit sequence runs inside withLock for this shop id.
        // purchaseLocked's snapshot read and all of its later mutations therefore happen while
        // that lock is held.
        return lockManager.withLock(shopId, () -> purchaseLocked(buyerId, shopId, listingPosition, amount));
    }


    /**
     * Aborts one quarantined purchase only after an operator has inspected economy
     * state and confirmed buyer/seller balances are fully reconciled. No stock is
     * returned because the recovery state proves stock was never reduced.
     */
    public RecoveryResolutionResult abortRecoveredPurchaseAfterEconomyReconciliation(UUID transactionId, String operatorNote) {
        if (transactionId == null) {
            return RecoveryResolutionResult.failure(RecoveryResolutionStatus.INVALID_REQUEST, "transactionId is required");
        }
        final ShopPurchaseTransaction initial;
        try {
            // This read happens outside any lock and only serves to learn which shop lock to take.
            // The entry is read again and fully checked under the lock by recoveryContext, because
            // it may change in between.
            initial = repository.snapshot().transactions().get(transactionId);
        } catch (RuntimeException exception) {
            return RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "could not inspect purchase journal: " + safeMessage(exception));
        }
        if (initial == null) {
            return RecoveryResolutionResult.failure(RecoveryResolutionStatus.NOT_FOUND, "purchase transaction not found");
        }
        return lockManager.withLock(initial.shopId(),
                () -> abortRecoveredPurchaseLocked(transactionId, operatorNote));
    }

    /**
     * Commits an operator-confirmed purchase whose economy had potentially settled
     * but whose stock/delivery writes never became durable together.
     *
     * The operator must have inspected both balances first. Once accepted as
     * {@code ECONOMY_APPLIED} the coordinator still uses the normal atomic
     * stock-plus-pending-delivery commit; it does not trust the recorded amounts
     * as permission to withdraw money a second time.
     */
    public RecoveryResolutionResult commitRecoveredPurchaseAfterEconomySettlement(UUID transactionId, String operatorNote) {
        if (transactionId == null) {
            return RecoveryResolutionResult.failure(RecoveryResolutionStatus.INVALID_REQUEST, "transactionId is required");
        }
        final ShopPurchaseTransaction initial;
        try {
            initial = repository.snapshot().transactions().get(transactionId);
        } catch (RuntimeException exception) {
            return RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "could not inspect purchase journal: " + safeMessage(exception));
        }
        if (initial == null) {
            return RecoveryResolutionResult.failure(RecoveryResolutionStatus.NOT_FOUND, "purchase transaction not found");
        }
        // Follows the same pattern as the abort command: an unlocked lookup for the shop id, then
        // every real check under that shop's lock.
        return lockManager.withLock(initial.shopId(),
                () -> commitRecoveredPurchaseLocked(transactionId, operatorNote));
    }

    /**
     * Moves a RECOVERY_REQUIRED entry straight to ABORTED without touching stock. Before that,
     * recoveryContext has confirmed that listing stock still equals the journaled stockBefore and
     * that no linked delivery exists.
     */
    private RecoveryResolutionResult abortRecoveredPurchaseLocked(UUID transactionId, String operatorNote) {
        RecoveryContext context = recoveryContext(transactionId);
        if (!context.ready()) {
            return context.failure();
        }
        ShopPurchaseTransaction recovery = context.transaction();
        ShopPurchaseTransaction aborted = recovery.transitionTo(
                ShopPurchaseTransaction.State.ABORTED,
                recoveryNote(operatorNote,
                        "operator confirmed economy reconciled and purchase should be aborted"));
        try {
            // persistTransition refuses the write if the stored entry has left RECOVERY_REQUIRED
            // since recoveryContext read it.
            persistTransition(recovery, aborted);
        } catch (RuntimeException exception) {
            return RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "could not persist recovered purchase abort: " + safeMessage(exception));
        }
        return RecoveryResolutionResult.success(
                RecoveryResolutionStatus.ABORTED_AFTER_RECONCILIATION,
                transactionId,
                null,
                "purchase aborted after operator economy reconciliation");
    }

    /**
     * Finishes a recovered purchase in two writes: first RECOVERY_REQUIRED to ECONOMY_APPLIED,
     * then the same stock-and-delivery commit used by purchase. The second write only accepts an
     * entry in ECONOMY_APPLIED, so the first one must succeed before it.
     */
    private RecoveryResolutionResult commitRecoveredPurchaseLocked(UUID transactionId, String operatorNote) {
        RecoveryContext context = recoveryContext(transactionId);
        if (!context.ready()) {
            return context.failure();
        }
        ShopPurchaseTransaction recovery = context.transaction();
        ShopPurchaseTransaction economyApplied = recovery.transitionTo(
                ShopPurchaseTransaction.State.ECONOMY_APPLIED,
                recoveryNote(operatorNote,
                        "operator confirmed recorded economy amounts are fully settled"));
        try {
            persistTransition(recovery, economyApplied);
        } catch (RuntimeException exception) {
            return RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "could not persist operator-confirmed economy state: " + safeMessage(exception));
        }

        // The delivery is built from the journaled item, amount and position rather than from the
        // live listing. recoveryContext has already checked that the listing still matches these
        // values.
        PendingDelivery delivery = PendingDelivery.purchase(
                economyApplied.transactionId(),
                economyApplied.buyerId(),
                economyApplied.shopId(),
                economyApplied.listingPosition(),
                economyApplied.item(),
                economyApplied.amount());
        ShopPurchaseTransaction committed = economyApplied.transitionTo(
                ShopPurchaseTransaction.State.SHOP_AND_DELIVERY_COMMITTED,
                "operator recovery: stock and pending delivery committed after economy settlement");
        try {
            commitStockAndDelivery(economyApplied, committed, delivery);
        } catch (RuntimeException exception) {
            // Tries to put the entry back into RECOVERY_REQUIRED, so the operator command can be
            // retried. If that write also fails, the entry stays in ECONOMY_APPLIED.
            markRecoveryRequired(economyApplied,
                    "operator-confirmed economy was settled but stock/delivery commit failed: " + safeMessage(exception));
            return RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "economy was confirmed settled, but stock/delivery commit failed safely: " + safeMessage(exception));
        }
        return RecoveryResolutionResult.success(
                RecoveryResolutionStatus.COMMITTED_FOR_DELIVERY,
                transactionId,
                delivery.deliveryId(),
                "purchase stock and durable pending delivery committed");
    }

    /**
     * Checks in this order: the entry exists, it reports requiresRecovery, no delivery is linked
     * to it, the shop still exists, the shop's owner is still the recorded seller, and the listing
     * still matches the journal. The first failing check becomes the returned
     * RecoveryResolutionResult.
     */
    private RecoveryContext recoveryContext(UUID transactionId) {
        final ShopSnapshot snapshot;
        try {
            snapshot = repository.snapshot();
        } catch (RuntimeException exception) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.PERSISTENCE_FAILURE,
                    "could not inspect purchase recovery state: " + safeMessage(exception)));
        }
        ShopPurchaseTransaction recovery = snapshot.transactions().get(transactionId);
        if (recovery == null) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.NOT_FOUND, "purchase transaction not found"));
        }
        if (!recovery.requiresRecovery()) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.NOT_RECOVERY_REQUIRED,
                    "purchase transaction is not in RECOVERY_REQUIRED"));
        }
        // Looks up the transaction id as a delivery key first. If that misses, it scans all
        // deliveries for one whose transactionId field matches.
        PendingDelivery linkedDelivery = snapshot.deliveries().get(transactionId);
        if (linkedDelivery == null) {
            linkedDelivery = snapshot.deliveries().values().stream()
                    .filter(delivery -> transactionId.equals(delivery.transactionId()))
                    .findFirst()
                    .orElse(null);
        }
        // A linked delivery means the stock-and-delivery commit may already have happened. In that
        // case neither abort nor commit is allowed to act on the purchase entry.
        if (linkedDelivery != null) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.LINKED_DELIVERY_PRESENT,
                    "a linked delivery already exists (" + linkedDelivery.deliveryId()
                            + "); resolve the delivery record instead"));
        }
        PlayerShop shop = snapshot.shops().get(recovery.shopId());
        if (shop == null) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.LISTING_CONFLICT,
                    "the original shop no longer exists"));
        }
        if (!recovery.sellerId().equals(shop.getOwnerId())) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.LISTING_CONFLICT,
                    "the shop owner no longer matches the recorded seller"));
        }
        ShopListing listing = shop.getListing(recovery.listingPosition());
        try {
            // validateCommitListing also requires the current stock to equal stockBefore. This
            // shows that stock was never reduced for this entry, which both the abort and the
            // commit rely on.
            validateCommitListing(listing, recovery);
        } catch (RuntimeException exception) {
            return RecoveryContext.failure(RecoveryResolutionResult.failure(
                    RecoveryResolutionStatus.LISTING_CONFLICT,
                    safeMessage(exception)));
        }
        return RecoveryContext.ready(recovery);
    }

    /**
     * Uses the trimmed operator note when it has any non-blank text, and otherwise the caller's
     * fallback wording.
     */
    private static String recoveryNote(String operatorNote, String fallback) {
        return operatorNote == null || operatorNote.isBlank() ? fallback : operatorNote.trim();
    }
    /**
     * Validation runs against a single snapshot, in this order: shop exists, recovery guard, owner
     * is not the buyer, shop open, listing enabled and valid, price allowed, amount within
     * maximum, stock, total, tax. Each check returns before anything is persisted.
     */
    private PurchaseResult purchaseLocked(UUID buyerId, UUID shopId, int listingPosition, int amount) {
        final ShopSnapshot initial;
        try {
            initial = repository.snapshot();
        } catch (RuntimeException exception) {
            // getMessage may be null here, and PurchaseResult then stores an empty message.
            return PurchaseResult.failure(Status.PERSISTENCE_FAILURE, null, exception.getMessage());
        }
        PlayerShop shop = initial.shops().get(shopId);
        if (shop == null) return PurchaseResult.failure(Status.SHOP_NOT_FOUND, null, "Shop not found");
        try {
            // Any unresolved recovery block on this shop stops new purchases, so they cannot
            // change stock that a pending recovery still expects to find unchanged.
            ShopRecoveryGuard.RecoveryBlock recoveryBlock = recoveryGuard.block(shopId).orElse(null);
            if (recoveryBlock != null) {
                return PurchaseResult.failure(Status.RECOVERY_BLOCKED, null,
                        "Shop is quarantined by unresolved recovery state: " + recoveryBlock.summary());
            }
        } catch (RuntimeException exception) {
            return PurchaseResult.failure(Status.PERSISTENCE_FAILURE, null,
                    "Could not inspect shop recovery state: " + exception.getMessage());
        }
        if (buyerId.equals(shop.getOwnerId())) return PurchaseResult.failure(Status.SELF_PURCHASE_NOT_ALLOWED, null, "Shop owners cannot purchase their own listings");
        if (!shop.isOpen()) return PurchaseResult.failure(Status.SHOP_CLOSED, null, "Shop is closed");

        ShopListing listing = shop.getListing(listingPosition);
        if (listing == null || !listing.isEnabled()) return PurchaseResult.failure(Status.LISTING_UNAVAILABLE, null, "Listing is unavailable");
        String validationError = listing.validate();
        if (validationError != null) return PurchaseResult.failure(Status.LISTING_UNAVAILABLE, null, validationError);
        if (!settings.isPriceAllowed(listing.getPrice())) return PurchaseResult.failure(Status.PRICE_OUT_OF_RANGE, null, "Listing price is outside configured limits");

        // Example with a maximum of 64 and a request for 100: stock of 200 gives INVALID_AMOUNT,
        // since the stock could cover it; stock of 50 gives INSUFFICIENT_STOCK.
        int maximum = listing.getMaxPurchaseAmount(listing.getItem().getMaxStackSize());
        if (amount > maximum) return PurchaseResult.failure(listing.hasStock(amount) ? Status.INVALID_AMOUNT : Status.INSUFFICIENT_STOCK, null, "Requested amount is unavailable");
        if (!listing.hasStock(amount)) return PurchaseResult.failure(Status.INSUFFICIENT_STOCK, null, "Insufficient listing stock");

        // Example: price 2.5 times amount 4 gives a total of 10.0. A product that overflows to
        // infinity, or a total of zero or less, is rejected before tax is computed.
        double totalCost = listing.getPrice() * amount;
        if (!Double.isFinite(totalCost) || totalCost <= 0D) return PurchaseResult.failure(Status.PRICE_OUT_OF_RANGE, null, "Purchase total is invalid");
        final double taxAmount;
        try {
            taxAmount = taxPolicy.calculateTax(shop.getOwnerId(), listing.getCurrencyId(), totalCost);
        } catch (RuntimeException exception) {
            return PurchaseResult.failure(Status.INVALID_TAX, null, "Tax calculation failed: " + exception.getMessage());
        }
        // Example: a total of 100 and tax of 5 give proceeds of 95. Tax of 100 is allowed and
        // leaves proceeds of 0. Tax of 101, a negative value or NaN is rejected.
        if (!Double.isFinite(taxAmount) || taxAmount < 0D || taxAmount > totalCost) return PurchaseResult.failure(Status.INVALID_TAX, null, "Tax calculation produced an invalid amount");
        double sellerProceeds = totalCost - taxAmount;

        // Only a copy is reduced here, in order to record stockAfter in the journal. The stored
        // listing changes later, in commitStockAndDelivery, which reduces stock again and compares
        // the result with this value.
        ShopListing reducedListing = listing.copy();
        if (!reducedListing.reduceStock(amount)) return PurchaseResult.failure(Status.INSUFFICIENT_STOCK, null, "Stock changed before purchase preparation");

        // The prepared entry holds every value the later commit and recovery checks compare
        // against: seller, item, currency, total, tax, proceeds, and stock before and after.
        ShopPurchaseTransaction prepared = ShopPurchaseTransaction.prepared(buyerId, shop.getOwnerId(), shopId, listingPosition,
                listing.getItem(), amount, listing.getCurrencyId(), totalCost, taxAmount, sellerProceeds,
                listing.getStock(), reducedListing.getStock());
        try {
            persistPrepared(prepared);
        } catch (RuntimeException exception) {
            return PurchaseResult.failure(Status.PERSISTENCE_FAILURE, prepared.transactionId(), "Could not persist prepared purchase: " + exception.getMessage());
        }

        ShopPurchaseTransaction economyInProgress = prepared.transitionTo(ShopPurchaseTransaction.State.ECONOMY_IN_PROGRESS,
                "buyer withdrawal starting");
        try {
            // ECONOMY_IN_PROGRESS is made durable before any money moves. If the process stops
            // during the withdrawal, the stored entry still shows that balances may have changed.
            persistTransition(prepared, economyInProgress);
        } catch (RuntimeException exception) {
            return PurchaseResult.failure(Status.PERSISTENCE_FAILURE, prepared.transactionId(), "Could not persist economy-in-progress state: " + exception.getMessage());
        }

        EconomyBridge.MutationResult withdrawal = safeWithdraw(buyerId, prepared.totalCost(), prepared.currencyId());
        // Only a result that reports no balance change lets the entry be aborted outright. If
        // writing that abort fails, the caller sees PERSISTENCE_FAILURE instead of
        // ECONOMY_REJECTED.
        if (withdrawal.isKnownNoMutation()) {
            ShopPurchaseTransaction aborted = economyInProgress.transitionTo(ShopPurchaseTransaction.State.ABORTED,
                    "buyer withdrawal rejected without balance mutation: " + withdrawal.message());
            try {
                persistTransition(economyInProgress, aborted);
            } catch (RuntimeException exception) {
                return PurchaseResult.failure(Status.PERSISTENCE_FAILURE, prepared.transactionId(), "Withdrawal was rejected but abort state could not be persisted");
            }
            return PurchaseResult.failure(Status.ECONOMY_REJECTED, prepared.transactionId(), withdrawal.message());
        }
        // Any other non-success result is treated as possibly applied. The entry goes to
        // RECOVERY_REQUIRED rather than ABORTED, so no refund or retry is guessed.
        if (!withdrawal.succeeded()) {
            markRecoveryRequired(economyInProgress, "buyer withdrawal result is ambiguous: " + withdrawal.message());
            return PurchaseResult.failure(Status.RECOVERY_REQUIRED, prepared.transactionId(), "Buyer withdrawal requires recovery review");
        }

        // Proceeds are zero only when tax took the whole total, and then the deposit is skipped.
        EconomyBridge.MutationResult sellerDeposit = sellerProceeds <= 0D
                ? EconomyBridge.MutationResult.success("no seller deposit required")
                : safeDeposit(shop.getOwnerId(), sellerProceeds, prepared.currencyId());
        // The buyer has already been charged at this point, so any deposit failure leads to
        // recovery, even one that reports no mutation.
        if (!sellerDeposit.succeeded()) {
            markRecoveryRequired(economyInProgress, "seller deposit did not complete after buyer withdrawal: " + sellerDeposit.message());
            return PurchaseResult.failure(Status.RECOVERY_REQUIRED, prepared.transactionId(), "Seller payment requires recovery review");
        }

        ShopPurchaseTransaction economyApplied = economyInProgress.transitionTo(ShopPurchaseTransaction.State.ECONOMY_APPLIED,
                "buyer withdrawal and seller deposit completed");
        try {
            persistTransition(economyInProgress, economyApplied);
        } catch (RuntimeException exception) {
            // No markRecoveryRequired call is made here, so the stored entry stays in
            // ECONOMY_IN_PROGRESS.
            return PurchaseResult.failure(Status.RECOVERY_REQUIRED, prepared.transactionId(), "Economy completed but journal update failed; restart recovery is required");
        }

        PendingDelivery delivery = PendingDelivery.purchase(economyApplied.transactionId(), economyApplied.buyerId(),
                economyApplied.shopId(), economyApplied.listingPosition(), economyApplied.item(), economyApplied.amount());
        ShopPurchaseTransaction committed = economyApplied.transitionTo(ShopPurchaseTransaction.State.SHOP_AND_DELIVERY_COMMITTED,
                "stock and pending delivery committed together");
        try {
            // Stock reduction, the new pending delivery and the committed journal state are built
            // into one new snapshot passed to a single mutate call.
            commitStockAndDelivery(economyApplied, committed, delivery);
        } catch (RuntimeException exception) {
            // The entry is only marked for recovery, and stock is left as it was before the
            // purchase.
            markRecoveryRequired(economyApplied, "economy applied but stock/delivery commit failed: " + exception.getMessage());
            return PurchaseResult.failure(Status.RECOVERY_REQUIRED, prepared.transactionId(), "Economy completed but stock/delivery commit requires recovery");
        }
        return PurchaseResult.success(committed.transactionId());
    }

    /**
     * Converts a null result or a thrown RuntimeException into an ambiguous result. purchase then
     * routes it to recovery instead of treating it as a clean rejection.
     */
    private EconomyBridge.MutationResult safeWithdraw(UUID accountId, double amount, String currencyId) {
        try {
            EconomyBridge.MutationResult result = economy.withdraw(accountId, amount, currencyId);
            return result == null
                    ? EconomyBridge.MutationResult.ambiguous("economy provider returned no withdrawal result")
                    : result;
        } catch (RuntimeException exception) {
            return EconomyBridge.MutationResult.ambiguous("withdrawal threw " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Applies the same null and exception handling as safeWithdraw to the seller deposit.
     */
    private EconomyBridge.MutationResult safeDeposit(UUID accountId, double amount, String currencyId) {
        try {
            EconomyBridge.MutationResult result = economy.deposit(accountId, amount, currencyId);
            return result == null
                    ? EconomyBridge.MutationResult.ambiguous("economy provider returned no deposit result")
                    : result;
        } catch (RuntimeException exception) {
            return EconomyBridge.MutationResult.ambiguous("deposit threw " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Adds the new entry to a copied transaction map. It throws instead of overwriting when the id
     * is already present.
     */
    private void persistPrepared(ShopPurchaseTransaction prepared) {
        repository.mutate(current -> {
            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            if (transactions.putIfAbsent(prepared.transactionId(), prepared) != null) throw new IllegalStateException("Purchase transaction ID already exists: " + prepared.transactionId());
            return copyWith(current, current.shops(), transactions, current.deliveries());
        });
    }

    /**
     * Replaces an entry only if the stored copy still has the state the caller started from; only
     * the state is compared, not the other fields. Example: if the stored entry is already
     * RECOVERY_REQUIRED, a move from ECONOMY_IN_PROGRESS throws.
     */
    private void persistTransition(ShopPurchaseTransaction previous, ShopPurchaseTransaction next) {
        repository.mutate(current -> {
            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            ShopPurchaseTransaction authoritative = transactions.get(previous.transactionId());
            if (authoritative == null || authoritative.state() != previous.state()) {
                throw new IllegalStateException("Purchase transaction state changed unexpectedly: " + previous.transactionId());
            }
            transactions.put(next.transactionId(), next);
            return copyWith(current, current.shops(), transactions, current.deliveries());
        });
    }

    /**
     * Re-checks inside the mutation that the entry is ECONOMY_APPLIED, that the shop exists and
     * that the listing matches the journal. It then returns one snapshot with reduced stock, the
     * added delivery and the committed entry, or throws IllegalStateException without returning
     * one.
     */
    private void commitStockAndDelivery(ShopPurchaseTransaction economyApplied, ShopPurchaseTransaction committed, PendingDelivery delivery) {
        repository.mutate(current -> {
            Map<UUID, ShopPurchaseTransaction> transactions = new LinkedHashMap<>(current.transactions());
            ShopPurchaseTransaction authoritative = transactions.get(economyApplied.transactionId());
            if (authoritative == null || authoritative.state() != ShopPurchaseTransaction.State.ECONOMY_APPLIED) {
                throw new IllegalStateException("Purchase transaction is not ready for stock commit");
            }

            Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
            PlayerShop shop = shops.get(economyApplied.shopId());
            if (shop == null) throw new IllegalStateException("Shop disappeared before stock commit");
            ShopListing listing = shop.getListing(economyApplied.listingPosition());
            validateCommitListing(listing, economyApplied);
            ShopListing reduced = listing.copy();
            // Example: with stockBefore 64 and an amount of 16, the reduced copy must report 48,
            // matching the journaled stockAfter, or the commit is refused.
            if (!reduced.reduceStock(economyApplied.amount()) || reduced.getStock() != economyApplied.stockAfter()) {
                throw new IllegalStateException("Listing stock no longer matches prepared purchase");
            }

            // The shop is copied before the listing is replaced, so the PlayerShop held by the
            // current snapshot is not modified.
            PlayerShop updatedShop = shop.copy();
            updatedShop.setListing(economyApplied.listingPosition(), reduced);
            shops.put(updatedShop.getShopId(), updatedShop);
            Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
            if (deliveries.putIfAbsent(delivery.deliveryId(), delivery) != null) {
                throw new IllegalStateException("Pending delivery already exists: " + delivery.deliveryId());
            }
            transactions.put(committed.transactionId(), committed);
            return copyWith(current, shops, transactions, deliveries);
        });
    }

    /**
     * Throws on the first mismatch between the live listing and the journaled purchase. Example:
     * price 2.5 times amount 4 gives 10.0 and matches a recorded 10.0; a later price of 2.6 gives
     * 10.4, which differs by more than MONEY_EPSILON and is refused.
     */
    private void validateCommitListing(ShopListing listing, ShopPurchaseTransaction transaction) {
        if (listing == null || !listing.isEnabled() || listing.validate() != null) {
            throw new IllegalStateException("Listing became unavailable before stock commit");
        }
        if (!listing.getItem().isSimilar(transaction.item())) {
            throw new IllegalStateException("Listing item changed before stock commit");
        }
        if (!Objects.equals(listing.getCurrencyId(), transaction.currencyId())) {
            throw new IllegalStateException("Listing currency changed before stock commit");
        }
        double expectedTotal = listing.getPrice() * transaction.amount();
        if (!Double.isFinite(expectedTotal) || !sameMoney(expectedTotal, transaction.totalCost())) {
            throw new IllegalStateException("Listing price changed before stock commit");
        }
        if (listing.getStock() != transaction.stockBefore()) {
            throw new IllegalStateException("Listing stock changed before stock commit");
        }
    }

    /**
     * Never throws, so callers can always return their own failure result after calling it.
     */
    private void markRecoveryRequired(ShopPurchaseTransaction transaction, String note) {
        try {
            ShopPurchaseTransaction recovery = transaction.transitionTo(ShopPurchaseTransaction.State.RECOVERY_REQUIRED, note);
            persistTransition(transaction, recovery);
        } catch (RuntimeException ignored) {
            // The original unresolved journal entry remains durable for startup recovery.
        }
    }

    /**
     * Carries the current recovery data over unchanged; only shops, transactions and deliveries
     * are replaced.
     */
    private static ShopSnapshot copyWith(
            ShopSnapshot current,
            Map<UUID, PlayerShop> shops,
            Map<UUID, ShopPurchaseTransaction> transactions,
            Map<UUID, PendingDelivery> deliveries) {
        return new ShopSnapshot(shops, current.recovery(), transactions, deliveries);
    }

    private static boolean sameMoney(double first, double second) {
        return Math.abs(first - second) <= MONEY_EPSILON;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so
     * recovery results always give some reason.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }


    /**
     * Exactly one of the two components is set, through the ready or failure factory; ready()
     * reports whether the transaction is the one present.
     */
    private record RecoveryContext(
            ShopPurchaseTransaction transaction,
            RecoveryResolutionResult failure) {
        private static RecoveryContext ready(ShopPurchaseTransaction transaction) {
            return new RecoveryContext(Objects.requireNonNull(transaction, "transaction"), null);
        }

        private static RecoveryContext failure(RecoveryResolutionResult failure) {
            return new RecoveryContext(null, Objects.requireNonNull(failure, "failure"));
        }

        private boolean ready() {
            return transaction != null;
        }
    }
}
