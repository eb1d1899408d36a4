/*
 * Reads and clears one storage slot of an online seller's inventory for the reservation flow,
 * always on the server's primary thread. inspect reports whether the slot holds a usable stack
 * and, if it does, hands back a copy of it. remove later clears the same slot, but only if it
 * still holds a stack similar to the reserved one with the same amount. Both methods call
 * requirePrimaryThread first, so a call from another thread throws IllegalStateException before
 * any inventory is read.
 */
package com.fenrorel.playershops.reservation;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class PaperSellerInventoryGateway implements SellerInventoryGateway {
    @Override
    public InspectionResult inspect(UUID ownerId, int inventorySlot) {
        requirePrimaryThread();
        if (ownerId == null) {
            return InspectionResult.offline();
        }

        final Player player = Bukkit.getPlayer(ownerId);
        if (player == null || !player.isOnline()) {
            return InspectionResult.offline();
        }

        final PlayerInventory inventory = player.getInventory();
        final ItemStack[] storage = inventory.getStorageContents();
        // Bounds are checked against getStorageContents, so only main storage slots can be
        // reached; with a 36-entry array, for example, slot 36 or slot -1 gives INVALID_SLOT.
        if (inventorySlot < 0 || inventorySlot >= storage.length) {
            return InspectionResult.invalidSlot();
        }

        final ItemStack stack = storage[inventorySlot];
        // A non-null stack may still be air or have a non-positive amount, and both count as
        // empty; this also keeps the READY check in InspectionResult's constructor from throwing.
        if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) {
            return InspectionResult.emptySlot();
        }
        return InspectionResult.ready(stack);
    }

    @Override
    public RemovalResult remove(ListingReservation reservation) {
        requirePrimaryThread();
        Objects.requireNonNull(reservation, "reservation");
        final Player player = Bukkit.getPlayer(reservation.ownerId());
        if (player == null || !player.isOnline()) {
            return RemovalResult.notRemoved("seller went offline before reservation removal");
        }

        final PlayerInventory inventory = player.getInventory();
        final ItemStack[] storage = inventory.getStorageContents();
        final int slot = reservation.inventorySlot();
        if (slot < 0 || slot >= storage.length) {
            return RemovalResult.notRemoved("reserved inventory slot no longer exists");
        }

        final ItemStack current = storage[slot];
        final ItemStack expected = reservation.reservedStack();
        if (current == null || current.getType().isAir()) {
            return RemovalResult.notRemoved("reserved inventory slot is now empty");
        }
        // isSimilar ignores the amount, so the amount is compared separately; a slot that dropped
        // from 16 to 15 items is refused rather than cleared.
        if (!current.isSimilar(expected) || current.getAmount() != expected.getAmount()) {
            return RemovalResult.notRemoved("reserved inventory stack changed before removal");
        }

        try {
            inventory.setItem(slot, null);
            // Re-reading the slot confirms the write took effect; a non-empty slot here is
            // AMBIGUOUS rather than NOT_REMOVED because setItem has already been called.
            final ItemStack after = inventory.getItem(slot);
            if (after != null && !after.getType().isAir()) {
                return RemovalResult.ambiguous("inventory slot was not empty after removal attempt");
            }
            player.updateInventory();
            return RemovalResult.removed();
        } catch (RuntimeException exception) {
            return RemovalResult.ambiguous("inventory removal threw "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    private static void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(
                    "Player Shops seller inventory reservation must run on the Paper primary thread");
        }
    }
}
