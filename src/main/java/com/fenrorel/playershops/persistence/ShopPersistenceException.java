/*
 * Unchecked exception that the journal codecs throw for invalid YAML or malformed entries,
 * optionally carrying the underlying cause.
 */
package com.fenrorel.playershops.persistence;

/** Signals invalid persisted Player Shops state. */
public final class ShopPersistenceException extends RuntimeException {

    public ShopPersistenceException(String message) {
        super(message);
    }

    public ShopPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
