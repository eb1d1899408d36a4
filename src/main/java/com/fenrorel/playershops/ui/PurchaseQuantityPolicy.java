/*
 * Returns the common stack sizes up to maximum, followed by maximum itself, in ascending order;
 * maximum 20 yields 1, 8, 16, 20.
 */
package com.fenrorel.playershops.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Builds deterministic quantity options for the purchase UI. */
public final class PurchaseQuantityPolicy {

    private static final int[] COMMON = {1, 8, 16, 32, 64};

    public List<Integer> options(final int maximum) {
        if (maximum <= 0) {
            return List.of();
        }
        // Keeps insertion order and drops duplicates, so maximum 16 yields 1, 8, 16.
        final LinkedHashSet<Integer> values = new LinkedHashSet<>();
        for (final int amount : COMMON) {
            if (amount <= maximum) {
                values.add(amount);
            }
        }
        values.add(maximum);
        return new ArrayList<>(values);
    }
}
