/*
 * Holds one player-owned shop: its id, owner, display name, description, open flag and a map of
 * listings keyed by non-negative position. Every path into or out of the listing map copies
 * ShopListing instances, so callers hold only detached listings and must call setListing to change
 * a stored one. restore rebuilds a shop from stored values with its existing id, while the public
 * constructor assigns a random id and a default description. Equality and hash code depend only on
 * shopId, so two copies of one shop compare equal even after their names or listings diverge.
 */
package com.fenrorel.playershops.shop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Mutable aggregate for a persistent player-owned shop.
 */
public final class PlayerShop {
    private final UUID shopId;
    private final UUID ownerId;
    private String name;
    private String description;
    private boolean open;
    /**
     * Insertion-ordered map that never holds null values: deepCopy drops null entries, and
     * setListing removes the entry when given null.
     */
    private final Map<Integer, ShopListing> listings;

    public PlayerShop(UUID ownerId, String name) {
        // A new shop starts open, with no listings and a freshly generated shopId.
        this(UUID.randomUUID(), ownerId, name, "A player-owned shop", true, Collections.emptyMap());
    }

    private PlayerShop(UUID shopId,
                       UUID ownerId,
                       String name,
                       String description,
                       boolean open,
                       Map<Integer, ShopListing> listings) {
        this.shopId = Objects.requireNonNull(shopId, "shopId");
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        this.name = Objects.requireNonNull(name, "name");
        // A null description becomes an empty string here and in setDescription, so getDescription
        // never returns null.
        this.description = description == null ? "" : description;
        this.open = open;
        this.listings = deepCopy(listings);
    }

    public static PlayerShop restore(UUID shopId,
                                     UUID ownerId,
                                     String name,
                                     String description,
                                     boolean open,
                                     Map<Integer, ShopListing> listings) {
        return new PlayerShop(shopId, ownerId, name, description, open, listings);
    }

    public UUID getShopId() {
        return shopId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public ShopListing getListing(int position) {
        final ShopListing listing = listings.get(position);
        return listing == null ? null : listing.copy();
    }

    public Map<Integer, ShopListing> getListings() {
        // The listings are copied and then wrapped, so the returned map cannot be modified and its
        // values are separate from the stored ones.
        return Collections.unmodifiableMap(deepCopy(listings));
    }

    public void setListing(int position, ShopListing listing) {
        requirePosition(position);
        if (listing == null) {
            listings.remove(position);
        } else {
            // Storing a copy means later edits to the caller's listing object do not alter this
            // shop.
            listings.put(position, listing.copy());
        }
    }

    public ShopListing removeListing(int position) {
        requirePosition(position);
        final ShopListing removed = listings.remove(position);
        return removed == null ? null : removed.copy();
    }

    public int getListingCount() {
        return listings.size();
    }

    public boolean hasListings() {
        return !listings.isEmpty();
    }

    public Map<Integer, ShopListing> getEnabledListings() {
        // Keeps the stored insertion order and includes only listings whose enabled flag is set.
        final Map<Integer, ShopListing> result = new LinkedHashMap<>();
        listings.forEach((position, listing) -> {
            if (listing != null && listing.isEnabled()) {
                result.put(position, listing.copy());
            }
        });
        return Collections.unmodifiableMap(result);
    }

    public PlayerShop copy() {
        // Passing the live map is enough for a deep copy, because the constructor runs deepCopy on
        // it.
        return new PlayerShop(shopId, ownerId, name, description, open, listings);
    }

    private static Map<Integer, ShopListing> deepCopy(Map<Integer, ShopListing> source) {
        final Map<Integer, ShopListing> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        source.forEach((position, listing) -> {
            // A null or negative key throws IllegalArgumentException, so restoring from bad stored
            // data fails during construction.
            if (position == null || position < 0) {
                throw new IllegalArgumentException("Listing position must be non-negative");
            }
            if (listing != null) {
                copy.put(position, listing.copy());
            }
        });
        return copy;
    }

    private static void requirePosition(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Listing position must be non-negative");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PlayerShop other) {
            return shopId.equals(other.shopId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return shopId.hashCode();
    }
}
