package com.fenrorel.playershops.config;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Validated settings consumed by the shop domain use cases.
 */
public record PlayerShopsSettings(
        int maxShopsPerPlayer,
        int maxListingsPerShop,
        int maxNameLength,
        int maxDescriptionLength,
        double minPrice,
        double maxPrice,
        int backupRetention) {

    /** Free edition limit for player-owned shops. */
    public static final int FREE_MAX_SHOPS_PER_PLAYER = 1;

    /** Free edition limit for listings per shop. */
    public static final int FREE_MAX_LISTINGS_PER_SHOP = 36;

    /**
     * Loads and validates all shop limits from one configuration view.
     *
     * @param config configuration section containing the shop and persistence settings
     * @return validated domain limits
     * @throws IllegalArgumentException when any value is missing, non-finite, or outside Free limits
     */
    public static PlayerShopsSettings load(ConfigurationSection config) {
        if (config == null) throw new IllegalArgumentException("Player Shops configuration is unavailable");

        int maxShopsPerPlayer = requiredInt(config, "shops.max-per-player");
        // With the Free limit of 1, the only value that passes is exactly 1.
        if (maxShopsPerPlayer < 1 || maxShopsPerPlayer > FREE_MAX_SHOPS_PER_PLAYER) {
            throw new IllegalArgumentException("shops.max-per-player must be between 1 and " 
                + FREE_MAX_SHOPS_PER_PLAYER + " in the Free edition");
        }

        int maxListingsPerShop = requiredInt(config, "shops.max-listings-per-shop");
        // The accepted range is 1 to 36 inclusive.
        if (maxListingsPerShop < 1 || maxListingsPerShop > FREE_MAX_LISTINGS_PER_SHOP) {
            throw new IllegalArgumentException("shops.max-listings-per-shop must be between 1 and "
                + FREE_MAX_LISTINGS_PER_SHOP + " in the Free edition");
        }

        int maxNameLength = requiredInt(config, "shops.max-name-length");
        if (maxNameLength < 1) {
            throw new IllegalArgumentException("shops.max-name-length must be at least 1");
        }

        int maxDescriptionLength = requiredInt(config, "shops.max-description-length");
        // Zero is allowed here, unlike the name length, which must be at least 1.
        if (maxDescriptionLength < 0) {
            throw new IllegalArgumentException("shops.max-description-length cannot be negative");
        }

        // Both prices are read before either is checked, so a missing or non-numeric max-price is
        // reported ahead of an out-of-range min-price.
        double minPrice = requiredDouble(config, "pricing.min-price");
        double maxPrice = requiredDouble(config, "pricing.max-price");
        // Zero is rejected, so every allowed price is strictly positive.
        if (!Double.isFinite(minPrice) || minPrice <= 0) {
            throw new IllegalArgumentException("pricing.min-price must be a finite positive value");
        }
        // Equal bounds are allowed and permit exactly one price.
        if (!Double.isFinite(maxPrice) || maxPrice < minPrice) {
            throw new IllegalArgumentException("pricing.max-price must be finite and at least pricing.min-price");
        }

        int backupRetention = requiredInt(config, "persistence.backup-retention");
        // Zero is accepted and is passed through unchanged.
        if (backupRetention < 0) {
            throw new IllegalArgumentException("persistence.backup-retention cannot be negative");
        }

        return new PlayerShopsSettings(
                maxShopsPerPlayer,
                maxListingsPerShop,
                maxNameLength,
                maxDescriptionLength,
                minPrice,
                maxPrice,
                backupRetention
        );
    }

    /**
     * Checks whether a listing price is finite and satisfies both configured bounds.
     *
     * @param price candidate price
     * @return {@code true} when the price is within the configured inclusive range
     */
    public boolean isPriceAllowed(double price) {
        // The bounds are inclusive and NaN fails. With min 1 and max 100, both 1 and 100 pass but
        // 0.5 does not.
        return Double.isFinite(price) && price >= minPrice && price <= maxPrice;
    }

    private static int requiredInt(ConfigurationSection config, String path) {
        // The Bukkit check passes only values stored as integers, so a decimal such as 5.0 is
        // rejected rather than truncated.
        if (!config.isInt(path)) {
            throw new IllegalArgumentException("Missing or invalid integer setting: " + path);
        }
        return config.getInt(path);
    }

    private static double requiredDouble(ConfigurationSection config, String path) {
        // Unlike requiredInt, this accepts both integers and decimals. Finiteness and range are
        // left to the caller.
        Object raw = config.get(path);
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException("Missing or invalid numeric setting: " + path);
        }
        return number.doubleValue();
    }
}
