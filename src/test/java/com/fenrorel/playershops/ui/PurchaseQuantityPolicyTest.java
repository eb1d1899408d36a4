/*
 * Checks that purchase presets are 1, 8, 16, 32 and 64 kept at or below the maximum, with the
 * maximum added once: 10 gives 1, 8, 10, while 16 is not doubled.
 */
package com.fenrorel.playershops.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PurchaseQuantityPolicyTest {
    @Test
    void presetsStayAtOrBelowTheMaximumWhichIsAddedOnce() {
        PurchaseQuantityPolicy policy = new PurchaseQuantityPolicy();
        assertEquals(List.of(), policy.options(0));
        assertEquals(List.of(1), policy.options(1));
        assertEquals(List.of(1, 8, 10), policy.options(10));
        assertEquals(List.of(1, 8, 16), policy.options(16));
        assertEquals(List.of(1, 8, 16, 32, 64), policy.options(64));
    }
}
