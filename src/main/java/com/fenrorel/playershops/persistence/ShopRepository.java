/*
 * Declares synchronous operations to load, read, replace, or transform through a UnaryOperator a
 * whole ShopSnapshot.
 */
package com.fenrorel.playershops.persistence;

import java.util.function.UnaryOperator;

/** Synchronous repository boundary for shop snapshots. */
public interface ShopRepository {

    ShopSnapshot load();

    ShopSnapshot snapshot();

    void replace(ShopSnapshot snapshot);

    ShopSnapshot mutate(UnaryOperator<ShopSnapshot> mutation);
}
