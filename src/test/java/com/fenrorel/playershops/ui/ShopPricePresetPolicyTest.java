/*
 * Checks price presets: the range's minimum and maximum plus the common prices inside it, sorted,
 * with a price that is both a bound and common listed once, such as 50 in 50 to 750.
 */
package com.fenrorel.playershops.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrorel.playershops.config.PlayerShopsSettings;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShopPricePresetPolicyTest {
    private final ShopPricePresetPolicy policy = new ShopPricePresetPolicy();

    @Test
    void presetsAreTheBoundsPlusTheAllowedCommonPricesSortedWithoutDuplicates() {
        assertEquals(List.of(1.0, 50.0, 100.0, 500.0, 2000.0, 100000.0), policy.options(range(1.0, 100000.0)));
        assertEquals(List.of(50.0, 100.0, 500.0, 750.0), policy.options(range(50.0, 750.0)));
        assertEquals(List.of(7.0), policy.options(range(7.0, 7.0)));
    }

    private static PlayerShopsSettings range(double minPrice, double maxPrice) {
        // Only the price bounds vary between cases; the other settings stay fixed.
        return new PlayerShopsSettings(1, 36, 32, 100, minPrice, maxPrice, 0);
    }
}
