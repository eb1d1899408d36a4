/*
 * Answers shop browser queries by reading a fresh repository snapshot on each call and returning
 * PlayerShop copies, so callers never edit the snapshot's objects. publicShops lists open shops
 * that the viewer does not own, sorted by name ignoring case, with the shop id string as
 * tie-break. When an owner has several shops, the owner lookups pick the one with the lowest id
 * string. viewableShop adds one rule: a closed shop is returned only to its owner.
 */
package com.fenrorel.playershops.shop;

import com.fenrorel.playershops.persistence.ShopRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Presentation queries for the shop browser. Every returned object is a detached aggregate copy.
 */
public final class ShopBrowseService {
    private final ShopRepository repository;

    public ShopBrowseService(ShopRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    public List<PlayerShop> publicShops(UUID viewerId) {
        // With a null viewerId no owner is excluded, so every open shop is listed.
        return repository.snapshot().shops().values().stream()
                .filter(PlayerShop::isOpen)
                .filter(shop -> viewerId == null || !viewerId.equals(shop.getOwnerId()))
                .sorted(Comparator.comparing(PlayerShop::getName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(shop -> shop.getShopId().toString()))
                .map(PlayerShop::copy)
                .toList();
    }

    public Optional<PlayerShop> shopByOwner(UUID ownerId) {
        if (ownerId == null) {
            return Optional.empty();
        }
        // Sorting by the id string makes the choice the same on every call when an owner has more
        // than one shop.
        return repository.snapshot().shops().values().stream()
                .filter(shop -> ownerId.equals(shop.getOwnerId()))
                .sorted(Comparator.comparing(shop -> shop.getShopId().toString()))
                .findFirst()
                .map(PlayerShop::copy);
    }

    public Optional<PlayerShop> shopById(UUID shopId) {
        if (shopId == null) {
            return Optional.empty();
        }
        final PlayerShop shop = repository.snapshot().shops().get(shopId);
        return shop == null ? Optional.empty() : Optional.of(shop.copy());
    }

    public Optional<PlayerShop> viewableShop(UUID ownerId, UUID viewerId) {
        return shopByOwner(ownerId)
                .filter(shop -> shop.isOpen() || shop.getOwnerId().equals(viewerId))
                .map(PlayerShop::copy);
    }
}
