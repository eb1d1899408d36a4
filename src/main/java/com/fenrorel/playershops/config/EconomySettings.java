package com.fenrorel.playershops.config;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Validated economy configuration for the currency provider and shop tax.
 *
 * @param currencyId currency provider id; only vault is accepted in the Free edition
 * @param shopTaxEnabled whether shop tax is enabled
 * @param shopTaxPercent tax percentage between 0 and 100 inclusive
 */
public record EconomySettings(String currencyId, boolean shopTaxEnabled, double shopTaxPercent) {
    /**
     * Only this id is accepted: the constructor below rejects every other currency id after
     * normalising it.
     */
    public static final String FREE_CURRENCY_ID = "vault";

    public EconomySettings {
        if (currencyId == null || currencyId.isBlank()) {
            throw new IllegalArgumentException("economy.currency-id is required");
        }
        // Trimmed and lowercased with Locale.ROOT, so " VAULT " is stored as "vault" whatever the
        // server locale.
        currencyId = currencyId.trim().toLowerCase(Locale.ROOT);
        if (!FREE_CURRENCY_ID.equals(currencyId)) {
            throw new IllegalArgumentException("economy.currency-id must be 'vault' in the Free edition");
        }
        // NaN fails every comparison, so it must be excluded explicitly. Both 0 and 100 are
        // accepted.
        if (!Double.isFinite(shopTaxPercent) || shopTaxPercent < 0D || shopTaxPercent > 100D) {
            throw new IllegalArgumentException("economy.shop-tax.percent must be between 0 and 100");
        }
    }

    public static EconomySettings load(ConfigurationSection config) {
        if (config == null) throw new IllegalArgumentException("Player Shops configuration is unavailable");
        String currencyId = config.getString("economy.currency-id");
        if (currencyId == null || currencyId.isBlank()) {
            throw new IllegalArgumentException("Missing or invalid string setting: economy.currency-id");
        }
        if (!config.isBoolean("economy.shop-tax.enabled")) {
            throw new IllegalArgumentException("Missing or invalid boolean setting: economy.shop-tax.enabled");
        }
        Object rawPercent = config.get("economy.shop-tax.percent");
        // Any Number is accepted, so a whole YAML value such as 5 becomes 5.0. A quoted "5" is
        // rejected.
        if (!(rawPercent instanceof Number percent)) {
            throw new IllegalArgumentException("Missing or invalid numeric setting: economy.shop-tax.percent");
        }
        return new EconomySettings(
            currencyId,
            config.getBoolean("economy.shop-tax.enabled"),
            percent.doubleValue()
        );
    }

    /** Calculates the tax for a gross amount; zero when tax is disabled or the amount is not positive. */
    public double calculateShopTax(double grossAmount) {
        if (!shopTaxEnabled || !Double.isFinite(grossAmount) || grossAmount <= 0D) return 0D;
        // Not rounded. For example, 250.0 gross at 4 percent gives 10.0.
        return grossAmount * (shopTaxPercent / 100D);
    }
}
