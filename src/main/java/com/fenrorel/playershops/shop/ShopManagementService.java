/*
 * Validates and applies shop edits against a repository snapshot and reports each outcome as a
 * ManagementResult rather than throwing: creating, opening or closing, renaming, describing and
 * deleting shops, and toggling, repricing or removing listings. All edits but creation first find
 * the shop in a plain snapshot read, take the per-shop lock from ShopLockManager, and, unless the
 * edit is marked recovery-safe, ask ShopRecoveryGuard whether the shop is quarantined. They then
 * run a repository.mutate callback that re-reads the shop, edits a copy and returns a new snapshot
 * with the shop and delivery maps replaced. Rejections raised inside that callback travel out as
 * RejectedMutation and become their own status; any other runtime exception becomes
 * PERSISTENCE_FAILURE. Removing a listing or deleting a shop also queues seller-return deliveries
 * for finite stock in that same new snapshot.
 */
package com.fenrorel.playershops.shop;

import com.fenrorel.playershops.config.EconomySettings;
import com.fenrorel.playershops.config.PlayerShopsSettings;
import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.persistence.ShopRepository;
import com.fenrorel.playershops.persistence.ShopSnapshot;
import com.fenrorel.playershops.recovery.ShopRecoveryGuard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies shop administration mutations through the authoritative repository.
 *
 * <p>Mutations serialize work per shop via {@link ShopLockManager}, re-check the
 * shop inside the repository mutation, and return copies to callers.
 */
public final class ShopManagementService {
    /**
     * Serves both the snapshot reads used to find a shop before locking and the mutate callbacks
     * that produce the committed snapshot.
     */
    private final ShopRepository repository;
    private final ShopLockManager lockManager;
    private final PlayerShopsSettings settings;
    private final EconomySettings economySettings;
    /**
     * Consulted under the shop lock before each edit that is not recovery-safe; a present block
     * turns the call into a RECOVERY_BLOCKED failure.
     */
    private final ShopRecoveryGuard recoveryGuard;

    public ShopManagementService(
            ShopRepository repository,
            ShopLockManager lockManager,
            PlayerShopsSettings settings,
            EconomySettings economySettings
    ) {
        // Builds the default recovery guard over the same repository, so quarantine checks read
        // the state this service writes.
        this(repository, lockManager, settings, economySettings, new ShopRecoveryGuard(repository));
    }

    public ShopManagementService(
            ShopRepository repository,
            ShopLockManager lockManager,
            PlayerShopsSettings settings,
            EconomySettings economySettings,
            ShopRecoveryGuard recoveryGuard
    ) {
        // Every collaborator is required; a null argument fails construction with a
        // NullPointerException naming that parameter.
        this.repository = Objects.requireNonNull(repository, "repository");
        this.lockManager = Objects.requireNonNull(lockManager, "lockManager");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.economySettings = Objects.requireNonNull(economySettings, "economySettings");
        this.recoveryGuard = Objects.requireNonNull(recoveryGuard, "recoveryGuard");
    }

    /** Creates a shop unless the owner has reached the per-player shop limit. */
    public ManagementResult createShop(UUID ownerId, String name) {
        // Cheap argument checks run before the repository is touched, so bad input never reaches a
        // mutation.
        if (ownerId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "owner is required");
        }
        String normalizedName = normalizeName(name);
        if (normalizedName == null) {
            return ManagementResult.failure(Status.INVALID_NAME,
                    "shop name must be between 1 and " + settings.maxNameLength() + " characters");
        }
        // The new shop is handed out of the mutate callback through this reference; it holds a
        // copy taken before the new snapshot is returned.
        AtomicReference<PlayerShop> created = new AtomicReference<>();
        try {
            ShopSnapshot committed = repository.mutate(current -> {
                // The limit is counted against the snapshot given to the callback rather than an
                // earlier read; with a limit of 1 and one shop already owned, 1 >= 1 rejects the
                // request.
                long ownedShops = current.shops().values().stream()
                        .filter(owned -> ownerId.equals(owned.getOwnerId()))
                        .count();
                if (ownedShops >= settings.maxShopsPerPlayer()) {
                    throw new RejectedMutation(Status.SHOP_LIMIT_REACHED,
                            "player already owns the Free edition shop limit");
                }
                PlayerShop newShop = new PlayerShop(ownerId, normalizedName);
                // The current map is copied rather than edited, so the callback returns a new
                // snapshot and leaves the one it was given unchanged.
                Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
                shops.put(newShop.getShopId(), newShop);
                created.set(newShop.copy());
                return copyWith(current, shops, current.deliveries());
            });
            PlayerShop shop = created.get();
            // Success is reported only when the new shop's id is present in the committed
            // snapshot; a null reference or a missing id reports PERSISTENCE_FAILURE.
            if (shop == null || !committed.shops().containsKey(shop.getShopId())) {
                return ManagementResult.failure(Status.PERSISTENCE_FAILURE, "created shop was not committed");
            }
            return ManagementResult.success("shop created", shop, null, List.of());
        } catch (RejectedMutation rejected) {
            return ManagementResult.failure(rejected.status, rejected.getMessage());
        } catch (RuntimeException exception) {
            return ManagementResult.failure(Status.PERSISTENCE_FAILURE, safeMessage(exception));
        }
    }

    /**
     * The recovery-safe flag is !open, so only opening runs the quarantine check. When the shop is
     * already in the requested state, the unchanged copy is still written back and the call
     * succeeds with an "unchanged" message.
     */
    public ManagementResult setShopOpen(UUID ownerId, boolean open) {
        // Closing stays allowed while the shop is blocked by recovery state.
        return mutateOwnedShop(ownerId, !open, candidate -> {
            if (candidate.isOpen() == open) {
                return PreparedEdit.success("shop open state unchanged", null);
            }
            candidate.setOpen(open);
            return PreparedEdit.success("shop open state updated", null);
        });
    }

    /** Sets the open state of the shop with the given id. */
    public ManagementResult setShopOpenById(UUID shopId, boolean open) {
        // Same edit as setShopOpen but the shop is found by id with no owner check; opening still
        // requires the shop to be free of a recovery block.
        return mutateShopById(shopId, !open, candidate -> {
            if (candidate.isOpen() == open) {
                return PreparedEdit.success("shop open state unchanged", null);
            }
            candidate.setOpen(open);
            return PreparedEdit.success("shop open state updated", null);
        });
    }

    public ManagementResult renameShop(UUID ownerId, String name) {
        // The name is validated before locking; the edit is passed as recovery-safe, so renaming
        // proceeds even while the shop is quarantined.
        String normalizedName = normalizeName(name);
        if (normalizedName == null) {
            return ManagementResult.failure(Status.INVALID_NAME,
                    "shop name must be between 1 and " + settings.maxNameLength() + " characters");
        }
        return mutateOwnedShop(ownerId, true, candidate -> {
            candidate.setName(normalizedName);
            return PreparedEdit.success("shop renamed", null);
        });
    }

    public ManagementResult updateDescription(UUID ownerId, String description) {
        // A null description becomes the empty string, which clears it; length is checked after
        // trimming, so with a limit of 100, a 105-character text ending in five spaces passes as
        // 100 characters.
        String normalized = description == null ? "" : description.trim();
        if (normalized.length() > settings.maxDescriptionLength()) {
            return ManagementResult.failure(Status.INVALID_DESCRIPTION,
                    "shop description exceeds " + settings.maxDescriptionLength() + " characters");
        }
        return mutateOwnedShop(ownerId, true, candidate -> {
            candidate.setDescription(normalized);
            return PreparedEdit.success("shop description updated", null);
        });
    }

    public ManagementResult toggleListingEnabled(UUID ownerId, int position) {
        // Only the lower bound is checked here; a position past the last listing is caught when
        // getListing returns null and becomes LISTING_NOT_FOUND.
        if (position < 0) {
            return ManagementResult.failure(Status.INVALID_POSITION, "listing position must be non-negative");
        }
        return mutateOwnedShop(ownerId, candidate -> {
            ShopListing listing = candidate.getListing(position);
            if (listing == null) {
                return PreparedEdit.failure(Status.LISTING_NOT_FOUND, "listing not found");
            }
            // The flag is flipped before validation; if the listing then fails validate(), the
            // edit is rejected and the candidate never reaches the new snapshot.
            listing.setEnabled(!listing.isEnabled());
            String validation = listing.validate();
            if (validation != null) {
                return PreparedEdit.failure(Status.INVALID_LISTING, validation);
            }
            candidate.setListing(position, listing);
            return PreparedEdit.success("listing status updated", listing.copy());
        });
    }

    public ManagementResult updateListingPrice(UUID ownerId, int position, double price) {
        if (position < 0) {
            return ManagementResult.failure(Status.INVALID_POSITION, "listing position must be non-negative");
        }
        // The price range comes from settings and is checked before locking, so an out-of-range
        // price never takes the shop lock.
        if (!settings.isPriceAllowed(price)) {
            return ManagementResult.failure(Status.INVALID_PRICE,
                    "price must be between " + settings.minPrice() + " and " + settings.maxPrice());
        }
        return mutateOwnedShop(ownerId, candidate -> {
            ShopListing listing = candidate.getListing(position);
            if (listing == null) {
                return PreparedEdit.failure(Status.LISTING_NOT_FOUND, "listing not found");
            }
            listing.setPrice(price);
            // Repricing also stamps the currency configured in the economy settings onto the
            // listing, replacing whatever currency it had.
            listing.setCurrencyId(economySettings.currencyId());
            String validation = listing.validate();
            if (validation != null) {
                return PreparedEdit.failure(Status.INVALID_LISTING, validation);
            }
            candidate.setListing(position, listing);
            return PreparedEdit.success("listing price updated", listing.copy());
        });
    }

    public ManagementResult removeListing(UUID ownerId, int position) {
        if (ownerId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "owner is required");
        }
        if (position < 0) {
            return ManagementResult.failure(Status.INVALID_POSITION, "listing position must be non-negative");
        }
        // This lookup only chooses the lock key; ownership and the listing are checked again
        // inside the mutation. removeListing has its own mutation because it must also write
        // deliveries.
        PlayerShop initial = findOwnedShop(repository.snapshot(), ownerId).orElse(null);
        if (initial == null) {
            return ManagementResult.failure(Status.SHOP_NOT_FOUND, "shop not found");
        }
        return lockManager.withLock(initial.getShopId(), () -> {
            ManagementResult recoveryBlock = recoveryBlockFailure(initial.getShopId());
            if (recoveryBlock != null) {
                return recoveryBlock;
            }
            AtomicReference<ShopListing> removedRef = new AtomicReference<>();
            AtomicReference<List<UUID>> deliveryIdsRef = new AtomicReference<>(List.of());
            try {
                ShopSnapshot committed = repository.mutate(current -> {
                    PlayerShop authoritative = current.shops().get(initial.getShopId());
                    // Re-checks ownership against the snapshot given to mutate, so a shop deleted
                    // or owned by someone else by then yields SHOP_NOT_FOUND.
                    requireOwnedShop(authoritative, ownerId);
                    ShopListing existing = authoritative.getListing(position);
                    if (existing == null) {
                        throw new RejectedMutation(Status.LISTING_NOT_FOUND, "listing not found");
                    }
                    // The listing is removed from a copy, so the authoritative shop in the current
                    // snapshot stays unchanged if the callback later throws.
                    PlayerShop updated = authoritative.copy();
                    ShopListing removed = updated.removeListing(position);
                    Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
                    shops.put(updated.getShopId(), updated);
                    Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
                    // The returned stock is queued in the same new snapshot as the removal, so
                    // both are part of one mutation.
                    List<UUID> deliveryIds = queueFiniteStockReturn(
                            deliveries,
                            ownerId,
                            updated.getShopId(),
                            position,
                            removed,
                            "listing removed; returning remaining finite stock");
                    // The removed listing and the new delivery ids are copied out through
                    // references because the callback's result is only the snapshot.
                    removedRef.set(removed == null ? null : removed.copy());
                    deliveryIdsRef.set(List.copyOf(deliveryIds));
                    return copyWith(current, shops, deliveries);
                });
                // The result carries the shop as read from the committed snapshot, not the
                // callback's local copy.
                PlayerShop saved = committed.shops().get(initial.getShopId());
                return ManagementResult.success("listing removed", saved, removedRef.get(), deliveryIdsRef.get());
            } catch (RejectedMutation rejected) {
                return ManagementResult.failure(rejected.status, rejected.getMessage());
            } catch (RuntimeException exception) {
                return ManagementResult.failure(Status.PERSISTENCE_FAILURE, safeMessage(exception));
            }
        });
    }

    /** Deletes the owner's shop and queues remaining finite stock for return to the seller. */
    public ManagementResult deleteShop(UUID ownerId) {
        if (ownerId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "owner is required");
        }
        // The owner's shop is found here, and the owner id is passed on so the delete re-checks
        // ownership under the lock.
        PlayerShop initial = findOwnedShop(repository.snapshot(), ownerId).orElse(null);
        if (initial == null) {
            return ManagementResult.failure(Status.SHOP_NOT_FOUND, "shop not found");
        }
        return deleteShopByIdInternal(initial.getShopId(), ownerId);
    }

    /** Deletes a shop by id without checking its owner. */
    public ManagementResult deleteShopById(UUID shopId) {
        if (shopId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "shop is required");
        }
        // A null owner tells the shared delete path to skip every ownership check.
        return deleteShopByIdInternal(shopId, null);
    }

    private ManagementResult deleteShopByIdInternal(UUID shopId, UUID requiredOwnerId) {
        // This read only rejects early; the same null and owner checks are repeated inside the
        // mutation against the snapshot given to mutate.
        PlayerShop initial = repository.snapshot().shops().get(shopId);
        if (initial == null || requiredOwnerId != null && !requiredOwnerId.equals(initial.getOwnerId())) {
            return ManagementResult.failure(Status.SHOP_NOT_FOUND, "shop not found");
        }
        return lockManager.withLock(shopId, () -> {
            ManagementResult recoveryBlock = recoveryBlockFailure(shopId);
            if (recoveryBlock != null) {
                return recoveryBlock;
            }
            AtomicReference<List<UUID>> deliveryIdsRef = new AtomicReference<>(List.of());
            try {
                repository.mutate(current -> {
                    PlayerShop authoritative = current.shops().get(shopId);
                    if (authoritative == null
                            || requiredOwnerId != null && !requiredOwnerId.equals(authoritative.getOwnerId())) {
                        throw new RejectedMutation(Status.SHOP_NOT_FOUND, "shop not found");
                    }
                    UUID ownerId = authoritative.getOwnerId();
                    Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
                    shops.remove(authoritative.getShopId());
                    Map<UUID, PendingDelivery> deliveries = new LinkedHashMap<>(current.deliveries());
                    List<UUID> deliveryIds = new ArrayList<>();
                    // Each listing is queued by its position key; for example, listings holding 5
                    // finite items and infinite stock produce one delivery id, for the 5 items.
                    authoritative.getListings().forEach((position, listing) -> deliveryIds.addAll(
                            queueFiniteStockReturn(
                                    deliveries,
                                    ownerId,
                                    authoritative.getShopId(),
                                    position,
                                    listing,
                                    "shop deleted; returning remaining finite stock")));
                    deliveryIdsRef.set(List.copyOf(deliveryIds));
                    return copyWith(current, shops, deliveries);
                });
                // The result has no shop, since the shop is no longer in the committed snapshot,
                // and lists every queued return delivery.
                return ManagementResult.success("shop deleted", null, null, deliveryIdsRef.get());
            } catch (RejectedMutation rejected) {
                return ManagementResult.failure(rejected.status, rejected.getMessage());
            } catch (RuntimeException exception) {
                return ManagementResult.failure(Status.PERSISTENCE_FAILURE, safeMessage(exception));
            }
        });
    }

    public Optional<PlayerShop> findShopByOwner(UUID ownerId) {
        if (ownerId == null) {
            return Optional.empty();
        }
        // Both lookups return copies of the snapshot's shop, and a null id returns empty without
        // reading the repository.
        return findOwnedShop(repository.snapshot(), ownerId).map(PlayerShop::copy);
    }

    public Optional<PlayerShop> findShop(UUID shopId) {
        if (shopId == null) {
            return Optional.empty();
        }
        PlayerShop shop = repository.snapshot().shops().get(shopId);
        return shop == null ? Optional.empty() : Optional.of(shop.copy());
    }

    /**
     * Shared by id-based edits: the same lock, recovery check and copy-edit-commit path as
     * mutateOwnedShop, but only the shop's existence is checked, never its owner.
     */
    private ManagementResult mutateShopById(
            UUID shopId,
            boolean recoverySafe,
            OwnerEdit mutation
    ) {
        if (shopId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "shop is required");
        }
        PlayerShop initial = repository.snapshot().shops().get(shopId);
        if (initial == null) {
            return ManagementResult.failure(Status.SHOP_NOT_FOUND, "shop not found");
        }
        return lockManager.withLock(shopId, () -> {
            if (!recoverySafe) {
                ManagementResult recoveryBlock = recoveryBlockFailure(shopId);
                if (recoveryBlock != null) {
                    return recoveryBlock;
                }
            }
            AtomicReference<PreparedEdit> preparedRef = new AtomicReference<>();
            try {
                ShopSnapshot committed = repository.mutate(current -> {
                    PlayerShop authoritative = current.shops().get(shopId);
                    if (authoritative == null) {
                        throw new RejectedMutation(Status.SHOP_NOT_FOUND, "shop not found");
                    }
                    PlayerShop candidate = authoritative.copy();
                    // A null edit throws NullPointerException and so reports PERSISTENCE_FAILURE;
                    // an edit reporting failure is rethrown as RejectedMutation so the callback
                    // returns no snapshot.
                    PreparedEdit edit = Objects.requireNonNull(mutation.apply(candidate), "shop edit returned null");
                    if (!edit.success) {
                        throw new RejectedMutation(edit.status, edit.message);
                    }
                    // Recorded only after the edit succeeds; if nothing was recorded, the result
                    // falls back to the generic "shop updated" message.
                    preparedRef.set(edit);
                    Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
                    shops.put(candidate.getShopId(), candidate);
                    return copyWith(current, shops, current.deliveries());
                });
                PreparedEdit prepared = preparedRef.get();
                PlayerShop saved = committed.shops().get(shopId);
                return ManagementResult.success(
                        prepared == null ? "shop updated" : prepared.message,
                        saved,
                        prepared == null ? null : prepared.listing,
                        List.of());
            } catch (RejectedMutation rejected) {
                return ManagementResult.failure(rejected.status, rejected.getMessage());
            } catch (RuntimeException exception) {
                return ManagementResult.failure(Status.PERSISTENCE_FAILURE, safeMessage(exception));
            }
        });
    }

    /**
     * Owner edits default to not recovery-safe, so a quarantined shop rejects them.
     */
    private ManagementResult mutateOwnedShop(UUID ownerId, OwnerEdit mutation) {
        return mutateOwnedShop(ownerId, false, mutation);
    }

    private ManagementResult mutateOwnedShop(
            UUID ownerId,
            boolean recoverySafe,
            OwnerEdit mutation
    ) {
        if (ownerId == null) {
            return ManagementResult.failure(Status.INVALID_REQUEST, "owner is required");
        }
        PlayerShop initial = findOwnedShop(repository.snapshot(), ownerId).orElse(null);
        if (initial == null) {
            return ManagementResult.failure(Status.SHOP_NOT_FOUND, "shop not found");
        }
        // The lock is keyed by the shop id from the pre-lock snapshot; requireOwnedShop below
        // guards against the shop changing hands before the lock is held.
        return lockManager.withLock(initial.getShopId(), () -> {
            if (!recoverySafe) {
                ManagementResult recoveryBlock = recoveryBlockFailure(initial.getShopId());
                if (recoveryBlock != null) {
                    return recoveryBlock;
                }
            }
            AtomicReference<PreparedEdit> preparedRef = new AtomicReference<>();
            try {
                ShopSnapshot committed = repository.mutate(current -> {
                    PlayerShop authoritative = current.shops().get(initial.getShopId());
                    // Throws SHOP_NOT_FOUND both when the shop is gone and when it now has another
                    // owner.
                    requireOwnedShop(authoritative, ownerId);
                    PlayerShop candidate = authoritative.copy();
                    PreparedEdit edit = Objects.requireNonNull(mutation.apply(candidate), "owner edit returned null");
                    if (!edit.success) {
                        throw new RejectedMutation(edit.status, edit.message);
                    }
                    preparedRef.set(edit);
                    Map<UUID, PlayerShop> shops = new LinkedHashMap<>(current.shops());
                    shops.put(candidate.getShopId(), candidate);
                    return copyWith(current, shops, current.deliveries());
                });
                PreparedEdit prepared = preparedRef.get();
                PlayerShop saved = committed.shops().get(initial.getShopId());
                return ManagementResult.success(
                        prepared == null ? "shop updated" : prepared.message,
                        saved,
                        prepared == null ? null : prepared.listing,
                        List.of());
            } catch (RejectedMutation rejected) {
                return ManagementResult.failure(rejected.status, rejected.getMessage());
            } catch (RuntimeException exception) {
                return ManagementResult.failure(Status.PERSISTENCE_FAILURE, safeMessage(exception));
            }
        });
    }

    /**
     * Returns null when no block exists and a failure result otherwise; a guard that throws is
     * reported as PERSISTENCE_FAILURE, which callers return just like a block, so an unreadable
     * recovery state also stops the edit.
     */
    private ManagementResult recoveryBlockFailure(UUID shopId) {
        try {
            return recoveryGuard.block(shopId)
                    .map(block -> ManagementResult.failure(
                            Status.RECOVERY_BLOCKED,
                            "shop is quarantined by unresolved recovery state: " + block.summary()))
                    .orElse(null);
        } catch (RuntimeException exception) {
            return ManagementResult.failure(
                    Status.PERSISTENCE_FAILURE,
                    "could not inspect shop recovery state: " + safeMessage(exception));
        }
    }

    private List<UUID> queueFiniteStockReturn(
            Map<UUID, PendingDelivery> deliveries,
            UUID ownerId,
            UUID shopId,
            int position,
            ShopListing listing,
            String note
    ) {
        // Only finite, positive stock is returned: a null listing, infinite stock or stock of 0 or
        // below yields no delivery, while stock of 12 yields one seller return for 12 items.
        if (listing == null || listing.isInfiniteStock() || listing.getStock() <= 0) {
            return List.of();
        }
        PendingDelivery delivery = PendingDelivery.sellerReturn(
                ownerId,
                shopId,
                position,
                listing.getItem(),
                listing.getStock(),
                note);
        // A duplicate delivery id throws IllegalStateException inside the mutation callback, which
        // the caller reports as PERSISTENCE_FAILURE.
        if (deliveries.putIfAbsent(delivery.deliveryId(), delivery) != null) {
            throw new IllegalStateException("seller return delivery ID collision: " + delivery.deliveryId());
        }
        return List.of(delivery.deliveryId());
    }

    /**
     * Returns null for invalid names; with a limit of 20, "  My Shop  " becomes "My Shop" (7
     * characters) and is accepted, while "   " trims to empty and is rejected.
     */
    private String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        return trimmed.isEmpty() || trimmed.length() > settings.maxNameLength() ? null : trimmed;
    }

    /**
     * Returns the first shop in the map's iteration order whose owner matches, so every
     * owner-based method acts on that single shop.
     */
    private static Optional<PlayerShop> findOwnedShop(ShopSnapshot snapshot, UUID ownerId) {
        return snapshot.shops().values().stream()
                .filter(shop -> ownerId.equals(shop.getOwnerId()))
                .findFirst();
    }

    /**
     * Missing and foreign shops produce the same SHOP_NOT_FOUND rejection, so a caller cannot tell
     * the two apart.
     */
    private static void requireOwnedShop(PlayerShop shop, UUID ownerId) {
        if (shop == null || !ownerId.equals(shop.getOwnerId())) {
            throw new RejectedMutation(Status.SHOP_NOT_FOUND, "shop not found");
        }
    }

    /**
     * Only the shop and delivery maps are replaced; recovery and transaction state carry over from
     * the current snapshot.
     */
    private static ShopSnapshot copyWith(
            ShopSnapshot current,
            Map<UUID, PlayerShop> shops,
            Map<UUID, PendingDelivery> deliveries
    ) {
        return new ShopSnapshot(shops, current.recovery(), current.transactions(), deliveries);
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, e.g. a
     * NullPointerException with no message yields "NullPointerException".
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * SUCCESS is produced only by ManagementResult.success; every other value marks a failure.
     */
    public enum Status {
        SUCCESS,
        INVALID_REQUEST,
        SHOP_NOT_FOUND,
        SHOP_LIMIT_REACHED,
        INVALID_NAME,
        INVALID_DESCRIPTION,
        INVALID_POSITION,
        LISTING_NOT_FOUND,
        INVALID_LISTING,
        INVALID_PRICE,
        RECOVERY_BLOCKED,
        PERSISTENCE_FAILURE
    }

    public record ManagementResult(
            Status status,
            String message,
            PlayerShop shop,
            ShopListing listing,
            List<UUID> deliveryIds
    ) {
        /**
         * Normalizes every result: status is required, a null message becomes empty, shop and
         * listing are stored as copies, and delivery ids become an unmodifiable list, empty when
         * null.
         */
        public ManagementResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
            shop = shop == null ? null : shop.copy();
            listing = listing == null ? null : listing.copy();
            deliveryIds = deliveryIds == null ? List.of() : List.copyOf(deliveryIds);
        }

        public static ManagementResult success(String message, PlayerShop shop, ShopListing listing, List<UUID> deliveryIds) {
            return new ManagementResult(Status.SUCCESS, message, shop, listing, deliveryIds);
        }

        /**
         * Rejects SUCCESS so that a failure result can never read as success, and always carries
         * no shop, listing or delivery ids.
         */
        public static ManagementResult failure(Status status, String message) {
            if (status == Status.SUCCESS) {
                throw new IllegalArgumentException("failure result cannot use SUCCESS status");
            }
            return new ManagementResult(status, message, null, null, List.of());
        }

        public boolean success() {
            return status == Status.SUCCESS;
        }
    }

    /**
     * Receives a copy of the authoritative shop, changes it in place and reports the outcome; on
     * success the mutated copy is what gets stored.
     */
    @FunctionalInterface
    private interface OwnerEdit {
        PreparedEdit apply(PlayerShop candidate);
    }

    /**
     * An edit's outcome; a success keeps a copy of the listing so later changes to the candidate's
     * listing are not reflected in the reported one.
     */
    private record PreparedEdit(boolean success, Status status, String message, ShopListing listing) {
        private static PreparedEdit success(String message, ShopListing listing) {
            return new PreparedEdit(true, Status.SUCCESS, message, listing == null ? null : listing.copy());
        }

        private static PreparedEdit failure(Status status, String message) {
            return new PreparedEdit(false, status, message, null);
        }
    }

    /**
     * Carries a failure status out of a mutate callback, whose only return value is the new
     * snapshot; each caller catches it before the general RuntimeException handler.
     */
    private static final class RejectedMutation extends RuntimeException {
        private final Status status;

        private RejectedMutation(Status status, String message) {
            super(message);
            this.status = status;
        }
    }
}
