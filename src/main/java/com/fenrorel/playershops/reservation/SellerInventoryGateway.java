/*
 * Defines the contract for inspecting and removing a seller's reserved stack, along with the
 * status enums and immutable result records those calls return. Results are built through static
 * factories, and a null message becomes an empty string. InspectionResult clones its ItemStack on
 * the way in and on the way out, so no caller can change the stored stack. RemovalStatus separates
 * NOT_REMOVED, a refusal, from AMBIGUOUS, where the slot may already have been altered.
 */
package com.fenrorel.playershops.reservation;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface SellerInventoryGateway {
    InspectionResult inspect(UUID ownerId, int inventorySlot);

    RemovalResult remove(ListingReservation reservation);

    enum InspectionStatus {
        READY,
        RECIPIENT_OFFLINE,
        INVALID_SLOT,
        EMPTY_SLOT
    }

    enum RemovalStatus {
        REMOVED,
        NOT_REMOVED,
        AMBIGUOUS
    }

    record InspectionResult(InspectionStatus status,
                            ItemStack stack,
                            String message) {
        public InspectionResult {
            Objects.requireNonNull(status, "status");
            // Cloning in the compact constructor means the record keeps its own stack, independent
            // of the one the caller passed.
            stack = stack == null ? null : stack.clone();
            message = message == null ? "" : message;
            // Only READY requires a stack; the other factories pass null, which every non-READY
            // status accepts.
            if (status == InspectionStatus.READY
                    && (stack == null || stack.getType().isAir() || stack.getAmount() <= 0)) {
                throw new IllegalArgumentException("READY inspection requires a positive non-air stack");
            }
        }

        public static InspectionResult ready(ItemStack stack) {
            return new InspectionResult(InspectionStatus.READY, stack, "seller stack is ready for reservation");
        }

        public static InspectionResult offline() {
            return new InspectionResult(InspectionStatus.RECIPIENT_OFFLINE, null, "seller is offline");
        }

        public static InspectionResult invalidSlot() {
            return new InspectionResult(InspectionStatus.INVALID_SLOT, null,
                    "inventory slot is outside storage contents");
        }

        public static InspectionResult emptySlot() {
            return new InspectionResult(InspectionStatus.EMPTY_SLOT, null, "inventory slot is empty");
        }

        /**
         * Each call returns a fresh clone, so edits to the returned stack never reach the record.
         */
        public ItemStack stack() {
            return stack == null ? null : stack.clone();
        }
    }

    record RemovalResult(RemovalStatus status, String message) {
        public RemovalResult {
            Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
        }

        public static RemovalResult removed() {
            return new RemovalResult(RemovalStatus.REMOVED, "seller stack removed");
        }

        public static RemovalResult notRemoved(String message) {
            return new RemovalResult(RemovalStatus.NOT_REMOVED, message);
        }

        public static RemovalResult ambiguous(String message) {
            return new RemovalResult(RemovalStatus.AMBIGUOUS, message);
        }
    }
}
