/*
 * Runs a supplied operation while holding a fair ReentrantLock tied to one shop id. The lock is
 * created on demand and dropped once nothing holds it or waits for it. retain and release change a
 * per-shop reference count inside ConcurrentHashMap compute calls, so counting and removal for one
 * id cannot interleave. withLock raises the count before blocking on the lock and lowers it in
 * finally after unlocking, so the entry stays in the map while any caller is between those two
 * points.
 */
package com.fenrorel.playershops.shop;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Coordinates short shop-scoped critical sections.
 *
 * <p>Two shops never contend with each other, while every operation touching the same shop is
 * serialized.</p>
 */
public final class ShopLockManager {
    private final ConcurrentHashMap<UUID, LockRef> locks = new ConcurrentHashMap<>();

    public <T> T withLock(UUID shopId, Supplier<T> operation) {
        if (shopId == null) {
            throw new IllegalArgumentException("shopId is required");
        }
        if (operation == null) {
            throw new IllegalArgumentException("operation is required");
        }
        // Retaining before locking keeps the entry alive while this thread waits, since a release
        // by the current holder then sees a count above zero and leaves the entry in place.
        LockRef ref = retain(shopId);
        ref.lock.lock();
        try {
            return operation.get();
        } finally {
            ref.lock.unlock();
            release(shopId, ref);
        }
    }

    public void withLock(UUID shopId, Runnable operation) {
        if (operation == null) {
            throw new IllegalArgumentException("operation is required");
        }
        withLock(shopId, () -> {
            operation.run();
            return null;
        });
    }

    int trackedLockCount() {
        return locks.size();
    }

    private LockRef retain(UUID shopId) {
        return locks.compute(shopId, (ignored, existing) -> {
            LockRef ref = existing == null ? new LockRef() : existing;
            ref.references++;
            return ref;
        });
    }

    private void release(UUID shopId, LockRef expected) {
        locks.computeIfPresent(shopId, (ignored, current) -> {
            // If the entry was replaced by a newer LockRef, this caller's reference is not counted
            // in it, so the newer entry is left untouched.
            if (current != expected) {
                return current;
            }
            current.references--;
            if (current.references < 0) {
                throw new IllegalStateException("Shop lock reference count underflow");
            }
            // Returning null from computeIfPresent removes the entry; that happens only when no
            // caller holds a reference and the lock is free with no queued threads.
            if (current.references == 0 && !current.lock.isLocked() && !current.lock.hasQueuedThreads()) {
                return null;
            }
            return current;
        });
    }

    private static final class LockRef {
        /**
         * Fair mode hands the lock to the longest-waiting thread, so callers on the same shop are
         * served roughly in arrival order.
         */
        private final ReentrantLock lock = new ReentrantLock(true);
        private int references;
    }
}
