/*
 * Holds an in-memory view of shop state: shops by ID, recovery records, purchase transactions and
 * pending deliveries keyed by their own IDs. Every constructor delegates to the four-argument one,
 * which skips null keys and values, stores each shop as a copy() of the one given, and rejects
 * transaction or delivery entries whose key differs from the value's ID. The map accessors rebuild
 * fresh unmodifiable maps on each call, with shops copied again, while ownerIndex groups shop IDs
 * by owner on demand.
 */
package com.fenrorel.playershops.persistence;

import com.fenrorel.playershops.delivery.PendingDelivery;
import com.fenrorel.playershops.shop.PlayerShop;
import com.fenrorel.playershops.transaction.ShopPurchaseTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Snapshot of shop state; shops are copied on the way in and out, and collections are returned as immutable views. */
public final class ShopSnapshot {
    /**
     * Backed by a LinkedHashMap, so iteration follows the order of the map passed in, and encode
     * writes shops in that order.
     */
    private final Map<UUID, PlayerShop> shops;
    private final List<RecoveryRecord> recovery;
    private final Map<UUID, ShopPurchaseTransaction> transactions;
    private final Map<UUID, PendingDelivery> deliveries;

    public ShopSnapshot(Map<UUID, PlayerShop> shops, List<RecoveryRecord> recovery) {
        this(shops, recovery, Map.of(), Map.of());
    }

    public ShopSnapshot(Map<UUID, PlayerShop> shops, List<RecoveryRecord> recovery,
            Map<UUID, ShopPurchaseTransaction> transactions) {
        this(shops, recovery, transactions, Map.of());
    }

    public ShopSnapshot(Map<UUID, PlayerShop> shops, List<RecoveryRecord> recovery,
            Map<UUID, ShopPurchaseTransaction> transactions, Map<UUID, PendingDelivery> deliveries) {
        this.shops = copyShops(shops);
        // List.copyOf throws NullPointerException on a null element, so a null recovery record
        // fails construction, whereas null map entries are silently skipped.
        this.recovery = recovery == null ? List.of() : List.copyOf(recovery);
        this.transactions = copyTransactions(transactions);
        this.deliveries = copyDeliveries(deliveries);
    }

    public static ShopSnapshot empty() { return new ShopSnapshot(Map.of(), List.of(), Map.of(), Map.of()); }
    public Map<UUID, PlayerShop> shops() { return Collections.unmodifiableMap(copyShops(shops)); }
    /**
     * Already immutable from List.copyOf, so it is returned without another copy.
     */
    public List<RecoveryRecord> recovery() { return recovery; }
    public Map<UUID, ShopPurchaseTransaction> transactions() { return Collections.unmodifiableMap(copyTransactions(transactions)); }
    public Map<UUID, PendingDelivery> deliveries() { return Collections.unmodifiableMap(copyDeliveries(deliveries)); }
    /**
     * Example: shops A and C owned by O1 and B owned by O2, in order A, B, C, give {O1=[A, C],
     * O2=[B]}; owners appear in order of their first shop.
     */
    public Map<UUID, List<UUID>> ownerIndex() {
        Map<UUID, List<UUID>> mutable = new LinkedHashMap<>();
        for (PlayerShop shop : shops.values()) {
            mutable.computeIfAbsent(shop.getOwnerId(), ignored -> new ArrayList<>()).add(shop.getShopId());
        }
        Map<UUID, List<UUID>> result = new LinkedHashMap<>();
        // Each list is frozen with List.copyOf so callers cannot add IDs through the returned
        // index.
        mutable.forEach((ownerId, shopIds) -> result.put(ownerId, List.copyOf(shopIds)));
        return Collections.unmodifiableMap(result);
    }

    private static Map<UUID, PlayerShop> copyShops(Map<UUID, PlayerShop> source) {
        Map<UUID, PlayerShop> copy = new LinkedHashMap<>();
        if (source == null) return copy;
        source.forEach((shopId, shop) -> {
            // Entries with a null ID or null shop are dropped rather than rejected.
            if (shopId != null && shop != null) copy.put(shopId, shop.copy());
        });
        return copy;
    }

    private static Map<UUID, ShopPurchaseTransaction> copyTransactions(Map<UUID, ShopPurchaseTransaction> source) {
        Map<UUID, ShopPurchaseTransaction> copy = new LinkedHashMap<>();
        if (source == null) return copy;
        source.forEach((transactionId, transaction) -> {
            if (transactionId == null || transaction == null) return;
            // Example: key K mapped to a transaction whose transactionId() is J fails the whole
            // construction; only matching pairs are kept.
            if (!transactionId.equals(transaction.transactionId())) {
                throw new IllegalArgumentException("Transaction map key does not match transaction ID");
            }
            copy.put(transactionId, transaction);
        });
        return copy;
    }

    private static Map<UUID, PendingDelivery> copyDeliveries(Map<UUID, PendingDelivery> source) {
        Map<UUID, PendingDelivery> copy = new LinkedHashMap<>();
        if (source == null) return copy;
        source.forEach((deliveryId, delivery) -> {
            if (deliveryId == null || delivery == null) return;
            // Same rule as for transactions: a mismatched key throws, while null entries are
            // skipped.
            if (!deliveryId.equals(delivery.deliveryId())) {
                throw new IllegalArgumentException("Delivery map key does not match delivery ID");
            }
            copy.put(deliveryId, delivery);
        });
        return copy;
    }
}
