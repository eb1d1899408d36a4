package com.fenrorel.playershops.ui;

import com.fenrorel.playershops.config.PlayerShopsSettings;

import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Selects exact price buttons: the configured minimum and maximum plus every common price the
 * settings allow, sorted ascending without duplicates.
 */
public final class ShopPricePresetPolicy {
    /**
     * Each of these is offered only when the settings allow that price.
     */
    private static final double[] COMMON_PRICES = {50.0, 100.0, 500.0, 2000.0};

    public List<Double> options(PlayerShopsSettings settings) {
        Objects.requireNonNull(settings, "settings");
        // The TreeSet sorts the prices and merges duplicates. For example, a minimum of 50 and the
        // common 50 give one button.
        TreeSet<Double> values = new TreeSet<>();
        values.add(settings.minPrice());

        for (double price : COMMON_PRICES) {
            if (settings.isPriceAllowed(price)) {
                values.add(price);
            }
        }
        values.add(settings.maxPrice());
        return List.copyOf(values);
    }
}
