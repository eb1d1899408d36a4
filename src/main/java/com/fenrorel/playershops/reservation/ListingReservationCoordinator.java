/*
 * Turns a stack from a seller's inventory into a shop listing, either as a new listing at a free
 * position or as a refill of a sold-out one. Both public entry points find the owner's shop
 * without the lock, then re-check it under a per-shop lock and inspect the chosen inventory slot.
 * They then hand a prepared reservation to reserveAndCommit. That method journals each step before
 * acting on it: prepared, REMOVAL_IN_PROGRESS before the gateway removes the stack, REMOVED before
 * the shop is changed, and LISTING_COMMITTED after. The journal and the shop repository are
 * separate stores, and each journal transition is a compare-and-set on the stored state. Failures
 * after removal are settled by re-reading the shop, queuing a return delivery keyed by the
 * reservation ID, or marking RECOVERY_REQUIRED and reporting to the critical-failure handler.
 */
package com.fenrorel.playershops.reservation;

import com.fenrorel.playershops.config.EconomySettings;
import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.recovery.ShopRecoveryGuard;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.shop.ShopListing;
import com.fenrorel.playershops.shop.ShopLockManager;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Removes seller items before creating or restocking a listing, journaling
 * each reservation step so an interrupted commit can be reconciled.
 */
public final class ListingReservationCoordinator {

    /**
     * Tolerance for price equality in listingIdentityMatches: prices 10.0 and 10.00000005 differ
     * by 5e-8, which is within 1e-7, so they count as the same price.
     */
    private static final double MONEY_EPSILON = 1e-7D;

    private final ShopRepository shopRepository;
    private final ListingReservationRepository reservationRepository;
    private final ShopLockManager lockManager;
    private final SellerInventoryGateway inventoryGateway;
    private final PlayerShopsSettings settings;
    private final EconomySettings economySettings;
    private final ShopRecoveryGuard recoveryGuard;
    private final CriticalFailureHandler criticalFailureHandler;

    public ListingReservationCoordinator(ShopRepository shopRepository,
                                         ListingReservationRepository reservationRepository,
                                         ShopLockManager lockManager,
                                         SellerInventoryGateway inventoryGateway,
                                         PlayerShopsSettings settings,
                                         EconomySettings economySettings,
                                         CriticalFailureHandler criticalFailureHandler) {
        this.shopRepository = Objects.requireNonNull(shopRepository, "shopRepository");
        this.reservationRepository = Objects.requireNonNull(
                reservationRepository, "reservationRepository");
        this.lockManager = Objects.requireNonNull(lockManager, "lockManager");
        this.inventoryGateway = Objects.requireNonNull(
                inventoryGateway, "inventoryGateway");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.economySettings = Objects.requireNonNull(
                economySettings, "economySettings");
        // The guard reads the same shop and reservation repositories this class writes, so a
        // quarantine check sees the journal states left by earlier failed reservations.
        this.recoveryGuard = new ShopRecoveryGuard(shopRepository, reservationRepository);
        // A null handler is replaced with a no-op, so critical() never needs a null check.
        this.criticalFailureHandler = criticalFailureHandler == null
                ? CriticalFailureHandler.noop() : criticalFailureHandler;
    }

    /** Validates, removes, journals, and atomically commits one listing. */
    public ReservationResult createListing(UUID ownerId,
                                           int listingPosition,
                                           int inventorySlot,
                                           double price) {
        // A missing owner or a negative position or slot is rejected before any repository read.
        if (ownerId == null || listingPosition < 0 || inventorySlot < 0) {
            return ReservationResult.failure(Status.INVALID_REQUEST, null,
                    "invalid listing reservation request");
        }
        if (!settings.isPriceAllowed(price)) {
            return ReservationResult.failure(Status.INVALID_PRICE, null,
                    "price must be between " + settings.minPrice()
                            + " and " + settings.maxPrice());
        }

        // The shop ID from this unlocked snapshot only selects which lock to take; the shop is
        // read again under the lock because it can change or vanish between the two reads.
        final UUID shopId;
        try {
            PlayerShop initial = findOwnedShop(shopRepository.snapshot(), ownerId);
            if (initial == null) {
                return ReservationResult.failure(Status.SHOP_NOT_FOUND, null,
                        "shop not found");
            }
            shopId = initial.getShopId();
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    safeMessage(persistence));
        }

        return lockManager.withLock(shopId,
                () -> createListingLocked(ownerId, shopId, listingPosition,
                        inventorySlot, price));
    }

    /**
     * Runs while holding the shop's lock. It re-checks ownership, recovery quarantine, the free
     * position and the listing limit, then inspects the seller slot and builds a prepared CREATE
     * reservation.
     */
    private ReservationResult createListingLocked(UUID ownerId,
                                                  UUID shopId,
                                                  int listingPosition,
                                                  int inventorySlot,
                                                  double price) {
        final PlayerShop shop;
        try {
            shop = shopRepository.snapshot().shops().get(shopId);
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    safeMessage(persistence));
        }
        // A shop that was deleted, or whose owner changed since the unlocked lookup, is reported
        // as SHOP_NOT_FOUND.
        if (shop == null || !ownerId.equals(shop.getOwnerId())) {
            return ReservationResult.failure(Status.SHOP_NOT_FOUND, null,
                    "shop not found");
        }
        try {
            // Any unresolved recovery block stops new reservations here, so a new removal cannot
            // start while an earlier stack for this shop is still unsettled.
            ShopRecoveryGuard.RecoveryBlock block = recoveryGuard.block(shopId)
                    .orElse(null);
            if (block != null) {
                return ReservationResult.failure(Status.RECOVERY_BLOCKED, null,
                        "shop is quarantined by unresolved recovery state: "
                                + block.summary());
            }
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    "could not inspect shop recovery state: "
                            + safeMessage(persistence));
        }
        if (shop.getListing(listingPosition) != null) {
            return ReservationResult.failure(Status.SLOT_OCCUPIED, null,
                    "listing position is already occupied");
        }
        // The check uses >=, so with a limit of 10 a shop already holding 10 listings is refused.
        // commitReservation repeats both this check and the occupancy check inside the write.
        if (shop.getListingCount() >= settings.maxListingsPerShop()) {
            return ReservationResult.failure(Status.LISTING_LIMIT_REACHED, null,
                    "shop reached the Free edition listing limit");
        }

        final SellerInventoryGateway.InspectionResult inspection;
        try {
            // A null inspection is turned into an exception, so it is reported the same way as a
            // thrown one, as INVENTORY_UNAVAILABLE.
            inspection = Objects.requireNonNull(
                    inventoryGateway.inspect(ownerId, inventorySlot),
                    "seller inventory inspection returned null");
        } catch (RuntimeException inventoryUnavailable) {
            return ReservationResult.failure(Status.INVENTORY_UNAVAILABLE, null,
                    safeMessage(inventoryUnavailable));
        }
        // Every non-READY status ends here, before the journal is written, so nothing has been
        // removed from the seller.
        if (inspection.status() != SellerInventoryGateway.InspectionStatus.READY) {
            return ReservationResult.failure(Status.INVENTORY_UNAVAILABLE, null,
                    inspection.message());
        }

        ItemStack selected = inspection.stack();
        // The price and the configured currency ID are fixed into the reservation at this point;
        // listingFrom later reads them back from the reservation, not from the request.
        ListingReservation prepared = ListingReservation.prepared(
                ownerId, shopId, listingPosition, inventorySlot, selected, price,
                economySettings.currencyId());
        return reserveAndCommit(prepared);
    }

    /** Restocks only an existing sold-out listing after the same seller item leaves inventory. */
    public ReservationResult restockSoldOutListing(UUID ownerId,
                                                   int listingPosition,
                                                   int inventorySlot) {
        // Same request checks as createListing except price, because a restock keeps the existing
        // listing's price and currency.
        if (ownerId == null || listingPosition < 0 || inventorySlot < 0) {
            return ReservationResult.failure(Status.INVALID_REQUEST, null,
                    "invalid restock reservation request");
        }

        final UUID shopId;
        try {
            PlayerShop initial = findOwnedShop(shopRepository.snapshot(), ownerId);
            if (initial == null) {
                return ReservationResult.failure(Status.SHOP_NOT_FOUND, null,
                        "shop not found");
            }
            shopId = initial.getShopId();
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    safeMessage(persistence));
        }

        return lockManager.withLock(shopId,
                () -> restockSoldOutListingLocked(ownerId, shopId, listingPosition,
                        inventorySlot));
    }

    /**
     * Runs under the shop lock. It uses the same ownership and quarantine checks as
     * createListingLocked, but needs an existing, finite, sold-out listing and a seller stack that
     * matches its item.
     */
    private ReservationResult restockSoldOutListingLocked(UUID ownerId,
                                                          UUID shopId,
                                                          int listingPosition,
                                                          int inventorySlot) {
        final PlayerShop shop;
        try {
            shop = shopRepository.snapshot().shops().get(shopId);
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    safeMessage(persistence));
        }
        if (shop == null || !ownerId.equals(shop.getOwnerId())) {
            return ReservationResult.failure(Status.SHOP_NOT_FOUND, null,
                    "shop not found");
        }
        try {
            ShopRecoveryGuard.RecoveryBlock block = recoveryGuard.block(shopId)
                    .orElse(null);
            if (block != null) {
                return ReservationResult.failure(Status.RECOVERY_BLOCKED, null,
                        "shop is quarantined by unresolved recovery state: "
                                + block.summary());
            }
        } catch (RuntimeException persistence) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE, null,
                    "could not inspect shop recovery state: "
                            + safeMessage(persistence));
        }

        ShopListing existing = shop.getListing(listingPosition);
        if (existing == null) {
            return ReservationResult.failure(Status.LISTING_NOT_FOUND, null,
                    "listing not found");
        }
        // Infinite-stock listings and listings with stock left are both refused, so a restock only
        // ever refills a listing that is sold out.
        if (existing.isInfiniteStock() || !existing.isSoldOut()) {
            return ReservationResult.failure(Status.LISTING_NOT_SOLD_OUT, null,
                    "Free edition restocking is available after a listing sells out");
        }

        final SellerInventoryGateway.InspectionResult inspection;
        try {
            inspection = Objects.requireNonNull(
                    inventoryGateway.inspect(ownerId, inventorySlot),
                    "seller inventory inspection returned null");
        } catch (RuntimeException inventoryUnavailable) {
            return ReservationResult.failure(Status.INVENTORY_UNAVAILABLE, null,
                    safeMessage(inventoryUnavailable));
        }
        if (inspection.status() != SellerInventoryGateway.InspectionStatus.READY) {
            return ReservationResult.failure(Status.INVENTORY_UNAVAILABLE, null,
                    inspection.message());
        }

        ItemStack selected = inspection.stack();
        // isSimilar compares item type and metadata but ignores the amount, so a stack of 5 can
        // match the listing's one-item template.
        if (!selected.isSimilar(existing.getItem())) {
            return ReservationResult.failure(Status.ITEM_MISMATCH, null,
                    "restock item must exactly match the sold-out listing item");
        }
        // The stock cap is the item's max stack size, but at least 1. An item whose max is 16
        // allows a restock of 16, and a selected amount of 20 is refused.
        int maxStock = Math.max(1, existing.getItem().getMaxStackSize());
        if (selected.getAmount() > maxStock) {
            return ReservationResult.failure(Status.STOCK_LIMIT_REACHED, null,
                    "Free edition stock is limited to one normal item stack ("
                            + maxStock + ")");
        }

        // The reservation takes its price and currency from the existing listing, so a restock
        // cannot change the listing's terms.
        ListingReservation prepared = ListingReservation.preparedRestock(
                ownerId, shopId, listingPosition, inventorySlot, selected,
                existing.getPrice(), existing.getCurrencyId());
        return reserveAndCommit(prepared);
    }

    /**
     * The order of steps is fixed. The reservation is journaled before the inventory is touched,
     * REMOVAL_IN_PROGRESS is journaled before the gateway call, and REMOVED is journaled before
     * the shop commit. After a crash, the last stored state tells recovery whether the stack may
     * have left the seller's inventory.
     */
    private ReservationResult reserveAndCommit(ListingReservation prepared) {
        try {
            // A failure here happens before any removal, so a plain PERSISTENCE_FAILURE carrying
            // the reservation ID is enough.
            persistNew(prepared);
        } catch (RuntimeException journalFailure) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE,
                    prepared.reservationId(), safeMessage(journalFailure));
        }

        ListingReservation removalInProgress = prepared.transitionTo(
                ListingReservation.State.REMOVAL_IN_PROGRESS,
                "seller inventory removal starting");
        try {
            // If this boundary cannot be stored the gateway is never called, and the reservation
            // stays in its prepared state with the seller's inventory untouched.
            persistTransition(prepared, removalInProgress);
        } catch (RuntimeException journalFailure) {
            return ReservationResult.failure(Status.PERSISTENCE_FAILURE,
                    prepared.reservationId(),
                    "could not persist removal boundary: "
                            + safeMessage(journalFailure));
        }

        SellerInventoryGateway.RemovalResult removal;
        try {
            removal = Objects.requireNonNull(
                    inventoryGateway.remove(removalInProgress),
                    "seller inventory removal returned null");
        } catch (RuntimeException ambiguous) {
            // The call reached the seller-inventory boundary, so a transport
            // failure may have happened after a partial external mutation.
            removal = SellerInventoryGateway.RemovalResult.ambiguous(
                    safeMessage(ambiguous));
        }

        if (removal.status() == SellerInventoryGateway.RemovalStatus.NOT_REMOVED) {
            // A confirmed no-mutation result leaves the seller's inventory
            // untouched, so the reservation is aborted without forcing
            // operator work.
            try {
                persistTransition(removalInProgress,
                        removalInProgress.transitionTo(
                                ListingReservation.State.ABORTED,
                                "inventory removal rejected without mutation: "
                                        + removal.message()));
            } catch (RuntimeException criticalJournal) {
                critical("Seller reservation journal failed after a confirmed"
                        + " no-removal result for " + prepared.reservationId(),
                        criticalJournal);
                return ReservationResult.failure(Status.CRITICAL_FAILURE,
                        prepared.reservationId(),
                        safeMessage(criticalJournal));
            }
            // The caller gets INVENTORY_CHANGED with the gateway's message, and the journal now
            // holds ABORTED for this reservation.
            return ReservationResult.failure(Status.INVENTORY_CHANGED,
                    prepared.reservationId(), removal.message());
        }
        // An ambiguous removal can be neither confirmed nor undone here, so the reservation goes
        // to RECOVERY_REQUIRED. markRecoveryRequired reports its own journal failure instead of
        // throwing, so RECOVERY_REQUIRED is returned either way.
        if (removal.status() == SellerInventoryGateway.RemovalStatus.AMBIGUOUS) {
            markRecoveryRequired(removalInProgress,
                    "seller inventory removal is ambiguous: "
                            + removal.message());
            return ReservationResult.failure(Status.RECOVERY_REQUIRED,
                    prepared.reservationId(), removal.message());
        }

        ListingReservation removed = removalInProgress.transitionTo(
                ListingReservation.State.REMOVED, "seller stack removal confirmed");
        try {
            persistTransition(removalInProgress, removed);
        } catch (RuntimeException criticalJournal) {
            // The journal still says REMOVAL_IN_PROGRESS although the gateway confirmed removal,
            // so only the critical report and this status record that the stack is gone.
            critical("Seller stack was removed but REMOVED could not be persisted for reservation "
                    + prepared.reservationId(), criticalJournal);
            return ReservationResult.failure(Status.CRITICAL_FAILURE,
                    prepared.reservationId(),
                    "seller stack was removed; reservation recovery is required");
        }

        // The listing uses a one-item template of the reserved stack, with the reserved amount as
        // its stock.
        ShopListing listing = listingFrom(removed);
        try {
            // A thrown commit does not prove that the write failed, so the shop is re-read before
            // the method decides between success, a return and a conflict.
            commitReservation(removed, listing);
        } catch (RuntimeException criticalCommit) {
            return reconcileRemovedAfterCommitFailure(removed, listing,
                    criticalCommit);
        }

        ListingReservation committed = removed.transitionTo(
                ListingReservation.State.LISTING_COMMITTED, "shop listing committed");
        try {
            // If this last step fails, the listing exists while the journal still says REMOVED.
            // The method returns CRITICAL_FAILURE instead of success so startup reconciliation can
            // settle it.
            persistTransition(removed, committed);
        } catch (RuntimeException recoveryRequired) {
            critical("Shop listing committed but reservation completion could not be persisted for "
                    + removed.reservationId(), recoveryRequired);
            return ReservationResult.failure(Status.CRITICAL_FAILURE,
                    removed.reservationId(),
                    "listing exists but reservation journal requires startup reconciliation");
        }
        // The record constructor stores listing.copy(), so the caller does not get the same
        // instance that was committed.
        return ReservationResult.success(committed.reservationId(), listing);
    }

    /**
     * Applies the reservation inside a single shopRepository.mutate call. Every precondition is
     * checked again against the snapshot passed to the mutation, and any mismatch throws, so a
     * check made before the lock or before the removal cannot lead to a stale commit.
     */
    private void commitReservation(ListingReservation reservation, ShopListing listing) {
        shopRepository.mutate(current -> {
            PlayerShop authoritative = current.shops().get(reservation.shopId());
            if (authoritative == null || !reservation.ownerId().equals(authoritative.getOwnerId())) {
                throw new IllegalStateException("shop disappeared before listing commit");
            }
            // The shop is copied and a new shops map is built, so the current snapshot is not
            // changed in place; recovery, transactions and deliveries are carried over as they
            // are.
            PlayerShop updated = authoritative.copy();
            switch (reservation.purpose()) {
                case CREATE -> {
                    if (authoritative.getListing(reservation.listingPosition()) != null) {
                        throw new IllegalStateException("listing position became occupied before commit");
                    }
                    if (authoritative.getListingCount() >= settings.maxListingsPerShop()) {
                        throw new IllegalStateException("shop reached listing limit before commit");
                    }
                    updated.setListing(reservation.listingPosition(), listing);
                }
                // For a restock only the stock changes: the stored listing is copied and its stock
                // set to the reserved amount, so it keeps its stored item, price and currency.
                case RESTOCK_SOLD_OUT -> {
                    ShopListing existing = authoritative.getListing(
                            reservation.listingPosition());
                    if (existing == null) {
                        throw new IllegalStateException("sold-out listing disappeared before restock commit");
                    }
                    if (existing.isInfiniteStock() || !existing.isSoldOut()) {
                        throw new IllegalStateException("listing is no longer sold out before restock commit");
                    }
                    if (!listingIdentityMatches(existing, listing)) {
                        throw new IllegalStateException("listing identity changed before restock commit");
                    }
                    // Same stack-size cap as restockSoldOutListingLocked, applied again to the
                    // stored listing's item.
                    int maxStock = Math.max(1, existing.getItem().getMaxStackSize());
                    if (reservation.amount() > maxStock) {
                        throw new IllegalStateException("restock exceeds Free edition normal stack limit");
                    }
                    ShopListing restocked = existing.copy();
                    restocked.setStock(reservation.amount());
                    // validate returns null for a valid listing and a message otherwise, the same
                    // way listingFrom uses it.
                    String validation = restocked.validate();
                    if (validation != null) {
                        throw new IllegalStateException("restocked listing became invalid: " + validation);
                    }
                    updated.setListing(reservation.listingPosition(), restocked);
                }
            }
            Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
            shops.put(updated.getShopId(), updated);
            return new ShopSnapshot(shops, current.recovery(), current.transactions(),
                    current.deliveries());
        });
    }

    /**
     * Decides what the failed commit left behind by reading the reserved position. An exact match
     * means the write landed, so LISTING_COMMITTED is journaled and success is returned. An empty
     * position, or for a restock the same listing still sold out, means the write did not land, so
     * the stack is queued for return. Anything else is a conflict left for operators.
     */
    private ReservationResult reconcileRemovedAfterCommitFailure(
            ListingReservation reservation,
            ShopListing expectedListing,
            RuntimeException commitFailure) {
        try {
            ShopSnapshot snapshot = shopRepository.snapshot();
            PlayerShop shop = snapshot.shops().get(reservation.shopId());
            ShopListing currentListing = shop == null
                    ? null : shop.getListing(reservation.listingPosition());
            // For example, a restock of 12 items finds the same item, currency and price at the
            // position with stock 12; this is treated as committed even though the mutate call
            // threw.
            if (listingMatches(currentListing, expectedListing,
                    reservation.amount())) {
                ListingReservation committed = reservation.transitionTo(
                        ListingReservation.State.LISTING_COMMITTED,
                        "listing found committed after reported persistence failure");
                persistTransition(reservation, committed);
                return ReservationResult.success(reservation.reservationId(),
                        currentListing);
            }
            // For CREATE, a listing at the position that is not an exact match counts as a
            // conflict. For RESTOCK_SOLD_OUT, finding the original sold-out listing means the
            // refill was not applied.
            if (currentListing == null
                    || (reservation.purpose()
                    == ListingReservation.Purpose.RESTOCK_SOLD_OUT
                    && currentListing.isSoldOut()
                    && listingIdentityMatches(currentListing, expectedListing))) {
                // The delivery ID is the reservation ID, so a repeated reconciliation finds the
                // delivery already queued instead of adding a second one.
                UUID deliveryId = queueDeterministicRecoveryReturn(shopRepository, reservation,
                        "listing commit failed after seller stack removal: "
                                + safeMessage(commitFailure));
                ListingReservation returned = reservation.transitionTo(
                        ListingReservation.State.RETURN_QUEUED,
                        "seller recovery return queued as " + deliveryId);
                persistTransition(reservation, returned);
                return ReservationResult.returnQueued(reservation.reservationId(),
                        deliveryId);
            }
            // The journal is marked and the conflict is reported separately; if
            // markRecoveryRequired cannot write, it raises its own critical report.
            markRecoveryRequired(reservation,
                    "different listing occupies reserved position after commit failure");
            critical("Conflicting listing state after seller reservation "
                    + reservation.reservationId(), commitFailure);
            return ReservationResult.failure(Status.CRITICAL_FAILURE,
                    reservation.reservationId(),
                    "conflicting listing state requires operator recovery");
        } catch (RuntimeException recoveryFailure) {
            // Any failure during reconciliation, whether the re-read, the delivery queue or a
            // journal transition, ends in CRITICAL_FAILURE, and the journal may still say REMOVED.
            critical("Could not reconcile removed seller stack for reservation "
                    + reservation.reservationId(), recoveryFailure);
            return ReservationResult.failure(Status.CRITICAL_FAILURE,
                    reservation.reservationId(),
                    "seller stack is reserved but recovery persistence failed");
        }
    }

    /**
     * Static, with the repository passed in, so it uses no coordinator state.
     */
    static UUID queueDeterministicRecoveryReturn(ShopRepository shopRepository,
                                                 ListingReservation reservation,
                                                 String note) {
        // Reuse the durable reservation ID as the delivery identity. A retry
        // after an ambiguous snapshot-write boundary can then target only this
        // recovery stack instead of risking a duplicate return.
        UUID deliveryId = reservation.reservationId();
        shopRepository.mutate(current -> {
            Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(
                    current.deliveries());
            PendingDelivery existing = deliveries.get(deliveryId);
            // An existing delivery with this ID must describe the same stack.
            // validateRecoveryDelivery throws on any difference; otherwise the unchanged snapshot
            // is returned, so a repeated call adds nothing.
            if (existing != null) {
                validateRecoveryDelivery(existing, reservation);
                return current;
            }
            Instant now = Instant.now();
            // The same instant is passed to both time fields, and the delivery starts as PENDING
            // with type RESERVATION_RECOVERY, carrying the reserved stack and amount for the
            // owner.
            PendingDelivery recovery = new PendingDelivery(deliveryId, null,
                    reservation.ownerId(), PendingDelivery.Type.RESERVATION_RECOVERY,
                    reservation.shopId(), reservation.listingPosition(),
                    reservation.reservedStack(), reservation.amount(),
                    PendingDelivery.State.PENDING, now, now, note);
            deliveries.put(deliveryId, recovery);
            return new ShopSnapshot(current.shops(), current.recovery(),
                    current.transactions(), deliveries);
        });
        return deliveryId;
    }

    /**
     * putIfAbsent refuses an ID that is already stored, so a reservation is journaled as new only
     * once; a collision throws, and reserveAndCommit reports it as PERSISTENCE_FAILURE.
     */
    private void persistNew(ListingReservation reservation) {
        reservationRepository.mutate(current -> {
            Map<UUID, ListingReservation> updated = new LinkedHashMap<>(current);
            if (updated.putIfAbsent(reservation.reservationId(), reservation) != null) {
                throw new IllegalStateException("reservation ID already exists: "
                        + reservation.reservationId());
            }
            return updated;
        });
    }

    private void persistTransition(ListingReservation previous, ListingReservation next) {
        persistTransition(reservationRepository, previous, next);
    }

    /**
     * Compare-and-set on the stored state: next is written only if the stored reservation is still
     * in previous's state. For example, once a reservation is RECOVERY_REQUIRED, a transition
     * written from REMOVAL_IN_PROGRESS throws instead of overwriting it.
     */
    static void persistTransition(ListingReservationRepository reservationRepository,
                                  ListingReservation previous, ListingReservation next) {
        reservationRepository.mutate(current -> {
            Map<UUID, ListingReservation> updated = new LinkedHashMap<>(current);
            ListingReservation authoritative = updated.get(previous.reservationId());
            if (authoritative == null || authoritative.state() != previous.state()) {
                throw new IllegalStateException("reservation state changed unexpectedly: "
                        + previous.reservationId());
            }
            // The map is copied before next replaces the entry under its ID, so the mutation
            // returns a new map and leaves current as it was.
            updated.put(next.reservationId(), next);
            return updated;
        });
    }

    /**
     * A journal failure here is reported to the critical handler but not rethrown, so the status
     * chosen by the caller stands.
     */
    private void markRecoveryRequired(ListingReservation reservation, String note) {
        try {
            persistTransition(reservation, reservation.transitionTo(
                    ListingReservation.State.RECOVERY_REQUIRED, note));
        } catch (RuntimeException journalFailure) {
            critical("Could not persist RECOVERY_REQUIRED for seller reservation "
                    + reservation.reservationId(), journalFailure);
        }
    }

    /**
     * The reserved amount becomes the listing's stock, and the stack is cut to one item to serve
     * as the template: a reserved stack of 32 gives a one-item template with stock 32.
     */
    static ShopListing listingFrom(ListingReservation reservation) {
        ItemStack template = reservation.reservedStack();
        template.setAmount(1);
        ShopListing listing = new ShopListing(template, reservation.currencyId(),
                reservation.price(), reservation.amount());
        String validation = listing.validate();
        if (validation != null) {
            throw new IllegalStateException("reserved listing became invalid: "
                    + validation);
        }
        return listing;
    }

    /**
     * If several shops have the same owner, the first one in the snapshot's iteration order is
     * chosen.
     */
    private static PlayerShop findOwnedShop(ShopSnapshot snapshot, UUID ownerId) {
        return snapshot.shops().values().stream()
                .filter(shop -> ownerId.equals(shop.getOwnerId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * An exact match needs, besides the same identity, stock equal to the reserved amount; a
     * listing with stock 11 does not match a reservation of 12.
     */
    static boolean listingMatches(ShopListing actual,
                                          ShopListing expected,
                                          int expectedStock) {
        return actual != null
                && actual.getStock() == expectedStock
                && listingIdentityMatches(actual, expected);
    }

    /**
     * Identity means a similar item, an equal currency ID (two nulls count as equal) and a price
     * within MONEY_EPSILON; stock plays no part.
     */
    static boolean listingIdentityMatches(ShopListing actual,
                                                  ShopListing expected) {
        return actual != null && expected != null
                && actual.getItem().isSimilar(expected.getItem())
                && Objects.equals(actual.getCurrencyId(), expected.getCurrencyId())
                && Math.abs(actual.getPrice() - expected.getPrice())
                <= MONEY_EPSILON;
    }

    private static void validateRecoveryDelivery(PendingDelivery delivery,
                                                 ListingReservation reservation) {
        // Every identifying field must agree: type, ID, recipient, shop, position, amount and item
        // similarity. Otherwise the ID is treated as a collision and the queue write throws.
        if (delivery.type() != PendingDelivery.Type.RESERVATION_RECOVERY
                || !reservation.reservationId().equals(delivery.deliveryId())
                || !reservation.ownerId().equals(delivery.recipientId())
                || !Objects.equals(reservation.shopId(), delivery.shopId())
                || !Objects.equals(reservation.listingPosition(), delivery.listingPosition())
                || reservation.amount() != delivery.amount()
                || !reservation.reservedStack().isSimilar(delivery.item())) {
            throw new IllegalStateException("reservation recovery delivery ID collision for "
                    + reservation.reservationId());
        }
    }

    private void critical(String message, Throwable cause) {
        try {
            criticalFailureHandler.onCriticalFailure(message, cause);
        } catch (RuntimeException ignored) {
            // Failure enrichment must not replace the original recovery status.
        }
    }

    /**
     * Falls back to the simple class name when the message is null or blank, so a
     * NullPointerException without a message gives "NullPointerException".
     */
    static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName() : message;
    }

    @FunctionalInterface
    public interface CriticalFailureHandler {
        void onCriticalFailure(String message, Throwable cause);
        static CriticalFailureHandler noop() {
            return (message, cause) -> { };
        }
    }

    /**
     * The success factories are the only way to get LISTING_COMMITTED and RETURN_QUEUED, because
     * failure() rejects both.
     */
    public enum Status {
        LISTING_COMMITTED,
        RETURN_QUEUED,
        INVALID_REQUEST,
        SHOP_NOT_FOUND,
        LISTING_NOT_FOUND,
        LISTING_NOT_SOLD_OUT,
        ITEM_MISMATCH,
        STOCK_LIMIT_REACHED,
        SLOT_OCCUPIED,
        LISTING_LIMIT_REACHED,
        INVALID_PRICE,
        RECOVERY_BLOCKED,
        INVENTORY_UNAVAILABLE,
        INVENTORY_CHANGED,
        PERSISTENCE_FAILURE,
        RECOVERY_REQUIRED,
        CRITICAL_FAILURE
    }

    /**
     * The factories set at most one of listing and deliveryId: success sets the listing,
     * returnQueued sets the delivery ID, and failure sets neither.
     */
    public record ReservationResult(Status status,
                                    UUID reservationId,
                                    UUID deliveryId,
                                    ShopListing listing,
                                    String message) {

        /**
         * Status must not be null, a null message becomes an empty string, and a non-null listing
         * is stored as a copy.
         */
        public ReservationResult {
            Objects.requireNonNull(status, "status");
            listing = listing == null ? null : listing.copy();
            message = message == null ? "" : message;
        }

        public static ReservationResult success(UUID reservationId,
                                                ShopListing listing) {
            return new ReservationResult(Status.LISTING_COMMITTED, reservationId,
                    null, listing,
                    "listing committed from reserved seller inventory");
        }

        public static ReservationResult returnQueued(UUID reservationId,
                                                     UUID deliveryId) {
            return new ReservationResult(Status.RETURN_QUEUED, reservationId,
                    deliveryId, null, "seller stack return queued");
        }

        public static ReservationResult failure(Status status,
                                                UUID reservationId,
                                                String message) {
            if (status == Status.LISTING_COMMITTED
                    || status == Status.RETURN_QUEUED) {
                throw new IllegalArgumentException("failure result cannot use a success status");
            }
            return new ReservationResult(status, reservationId, null, null, message);
        }

        /**
         * Only LISTING_COMMITTED counts as committed; RETURN_QUEUED returns false even though it
         * comes from a success factory.
         */
        public boolean committed() {
            return status == Status.LISTING_COMMITTED;
        }
    }
}
