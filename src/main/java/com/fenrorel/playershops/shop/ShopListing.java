package com.fenrorel.playershops.shop;

import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * A single item listing in a shop.
 */
public final class ShopListing {
    /**
     * Infinite stock constant.
     */
    public static final int INFINITE_STOCK = -1;

    private ItemStack item;
    private String currencyId;
    private double price;
    private int stock; // -1 for infinite
    private boolean enabled;

    /**
     * Creates an enabled listing.
     */
    public ShopListing(ItemStack item, String currencyId, double price, int stock) {
        this(item, currencyId, price, stock, true);
    }

    private ShopListing(ItemStack item, String currencyId, double price, int stock, boolean enabled) {
        // The item is cloned on the way in and on the way out, so a held reference cannot change
        // the template.
        this.item = cloneItem(item);
        this.currencyId = currencyId;
        this.price = price;
        this.stock = stock;
        this.enabled = enabled;
    }

    /**
     * Returns the listing item template.
     */
    public ItemStack getItem() {
        return cloneItem(item);
    }

    /**
     * Updates the listing item template.
     */
    public void setItem(ItemStack item) {
        this.item = cloneItem(item);
    }

    /**
     * Returns the currency registry ID.
     */
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * Updates the currency registry ID.
     */
    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns the price per item.
     */
    public double getPrice() {
        return price;
    }

    /**
     * Updates the price per item.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Returns the stock.
     */
    public int getStock() {
        return stock;
    }

    /**
     * Updates the stock.
     */
    public void setStock(int stock) {
        this.stock = stock;
    }

    /**
     * Returns whether the listing is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Updates whether the listing is enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true if stock is infinite.
     */
    public boolean isInfiniteStock() {
        return stock == INFINITE_STOCK;
    }

    /**
     * Returns true if stock is sold out.
     */
    public boolean isSoldOut() {
        // Only zero counts as sold out, so an infinite listing is never sold out.
        return stock == 0;
    }

    /**
     * Returns true if this listing has enough stock for the requested amount.
     */
    public boolean hasStock(int amount) {
        // Non-positive amounts never count as available.
        if (amount <= 0) return false;
        return isInfiniteStock() || stock >= amount;
    }

    /**
     * Attempts to reduce stock by the requested amount.
     *
     * @return true if the stock was successfully reduced (or was infinite)
     */
    public boolean reduceStock(int amount) {
        // Infinite stock returns true without changing. A shortfall returns false and leaves stock
        // as it was, with no partial reduction.
        if (amount <= 0) return false;
        if (isInfiniteStock()) return true;
        if (stock < amount) return false;

        stock -= amount;
        return true;
    }

    /**
     * Increases the stock by the requested amount.
     *
     * @param amount The amount to add
     * @return true if the stock was successfully increased
     */
    public boolean increaseStock(int amount) {
        // Infinite stock cannot be increased.
        if (amount <= 0 || isInfiniteStock()) return false;
        // The sum is done in long so 2147483000 + 1000 is rejected instead of wrapping to a
        // negative.
        long next = (long) stock + amount;
        if (next > Integer.MAX_VALUE) return false;
        stock = (int) next;
        return true;
    }

    /**
     * Calculates the maximum amount that can be purchased.
     *
     * @param maxStackSize The maximum stack size
     * @return The maximum purchasable amount
     */
    public int getMaxPurchaseAmount(int maxStackSize) {
        // Stock 10 with stack 64 gives 10. Infinite stock gives 64. Stock below -1 gives 0 through
        // the max.
        if (maxStackSize <= 0) return 0;
        if (isInfiniteStock()) return maxStackSize;
        return Math.max(0, Math.min(stock, maxStackSize));
    }

    /**
     * Validates this listing.
     *
     * @return null if valid, error message otherwise
     */
    public String validate() {
        if (item == null || item.getType().isAir()) {
            return "Invalid item";
        }
        if (currencyId == null || currencyId.isBlank()) {
            return "Invalid currency ID";
        }
        // NaN and infinities are rejected, and so is a zero price.
        if (!Double.isFinite(price) || price <= 0.0D) {
            return "Price must be a finite positive value";
        }
        // -1 means infinite, so only values below it are invalid.
        if (stock < ShopListing.INFINITE_STOCK) {
            return "Invalid stock value";
        }
        return null;
    }

    /**
     * Returns a deep copy of this listing.
     */
    public ShopListing copy() {
        return new ShopListing(item, currencyId, price, stock, enabled);
    }

    private static ItemStack cloneItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ShopListing other) {
            // Double.compare treats NaN as equal to itself, which keeps equals consistent with
            // hashCode.
            return Double.compare(price, other.price) == 0
                    && stock == other.stock
                    && enabled == other.enabled
                    && Objects.equals(item, other.item)
                    && Objects.equals(currencyId, other.currencyId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, currencyId, price, stock, enabled);
    }
}
