/*
 * Puts a pending delivery's items into an online player's inventory on the server primary thread.
 * Every stack is tagged with the delivery ID in its persistent data, so the inserted amount can be
 * counted afterwards. preflight and insert both check that the player is online, that no items are
 * already marked, that the stacks can be built and that enough slots are empty, because the
 * inventory can change between the two calls. insert then adds the stacks and confirms the result
 * by recounting the marked items. cleanupMarkers strips the tag from matching items in storage,
 * armor and off-hand.
 */
package com.fenrorel.playershops.delivery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class PaperInventoryDeliveryGateway implements MainThreadDeliveryGateway {
    /**
     * Combined with the plugin's namespace to form the persistent-data key for the marker.
     */
    static final String DELIVERY_MARKER_KEY = "delivery-id";

    private final NamespacedKey markerKey;

    public PaperInventoryDeliveryGateway(Plugin plugin) {
        this(new NamespacedKey(Objects.requireNonNull(plugin, "plugin"), DELIVERY_MARKER_KEY));
    }

    /**
     * Lets code in the same package supply the key directly instead of deriving it from a plugin.
     */
    PaperInventoryDeliveryGateway(NamespacedKey markerKey) {
        this.markerKey = Objects.requireNonNull(markerKey, "markerKey");
    }

    @Override
    public PreflightResult preflight(PendingDelivery delivery) {
        requirePrimaryThread();
        Objects.requireNonNull(delivery, "delivery");
        Player player = Bukkit.getPlayer(delivery.recipientId());
        if (player == null || !player.isOnline()) {
            return PreflightResult.offline();
        }
        // Items already marked with this ID mean the delivery may have been inserted before, so it
        // is reported as a conflict instead of being delivered a second time.
        int existingMarkedAmount = countMarkedAmount(player.getInventory(), delivery.deliveryId());
        if (existingMarkedAmount > 0) {
            return PreflightResult.markerConflict(
                    "found " + existingMarkedAmount + " item(s) already marked for delivery "
                            + delivery.deliveryId());
        }
        // Built only to count stacks. For example, 130 items with a max stack size of 64 give
        // stacks of 64, 64 and 2, so three empty slots are needed.
        final List<ItemStack> markedStacks;
        // buildMarkedStacks throws IllegalStateException when the item has no ItemMeta to hold the
        // marker. That exception becomes a conflict result instead of reaching the caller.
        try {
            markedStacks = buildMarkedStacks(delivery);
        } catch (RuntimeException exception) {
            return PreflightResult.markerConflict("could not prepare durable delivery markers: "
                    + exception.getMessage());
        }
        // Each marked stack needs its own empty storage slot.
        if (emptyStorageSlots(player.getInventory()) < markedStacks.size()) {
            return PreflightResult.noCapacity();
        }
        return PreflightResult.ready();
    }

    @Override
    public InsertionResult insert(PendingDelivery delivery) {
        requirePrimaryThread();
        Objects.requireNonNull(delivery, "delivery");
        Player player = Bukkit.getPlayer(delivery.recipientId());
        if (player == null || !player.isOnline()) {
            return InsertionResult.notInserted("recipient went offline before inventory insertion");
        }
        // Existing markers here mean items for this delivery may already be present, so the
        // outcome is ambiguous rather than a clean failure.
        if (countMarkedAmount(player.getInventory(), delivery.deliveryId()) > 0) {
            return InsertionResult.ambiguous("delivery markers already exist before insertion");
        }
        final List<ItemStack> stacks;
        try {
            stacks = buildMarkedStacks(delivery);
        } catch (RuntimeException exception) {
            return InsertionResult.notInserted("could not prepare delivery stacks: " + exception.getMessage());
        }
        // Rechecked because the inventory may have filled up since preflight ran.
        if (emptyStorageSlots(player.getInventory()) < stacks.size()) {
            return InsertionResult.notInserted("recipient inventory no longer has enough empty storage slots");
        }

        final Map<Integer, ItemStack> leftovers;
        // Once addItem has been called the inventory may be partly changed, so any exception from
        // here on is reported as ambiguous.
        try {
            leftovers = player.getInventory().addItem(stacks.toArray(ItemStack[]::new));
            player.updateInventory();
        } catch (RuntimeException exception) {
            return InsertionResult.ambiguous("inventory insertion threw "
                    + exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
        // Leftovers mean some stacks did not fit even though enough empty slots were counted,
        // while the other stacks may already be in place.
        if (!leftovers.isEmpty()) {
            return InsertionResult.ambiguous("inventory insertion returned unexpected leftovers");
        }

        // Confirm the insertion by counting the marked items now in the inventory.
        int markedAmount = countMarkedAmount(player.getInventory(), delivery.deliveryId());
        // A mismatch, for example 128 counted against 130 expected, is reported as ambiguous. The
        // count also includes armor and off-hand slots.
        if (markedAmount != delivery.amount()) {
            return InsertionResult.ambiguous("delivery marker count is " + markedAmount
                    + " but expected " + delivery.amount());
        }
        return InsertionResult.inserted();
    }

    @Override
    public void cleanupMarkers(PendingDelivery delivery) {
        requirePrimaryThread();
        Objects.requireNonNull(delivery, "delivery");
        Player player = Bukkit.getPlayer(delivery.recipientId());
        if (player == null || !player.isOnline()) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        // Each section is copied, edited and written back only if a stack in it changed. The |=
        // keeps changed true if either section had a marker.
        boolean changed = unmarkArray(inventory.getStorageContents(), delivery.deliveryId(),
                inventory::setStorageContents);
        changed |= unmarkArray(inventory.getArmorContents(), delivery.deliveryId(),
                inventory::setArmorContents);
        // The off-hand is a single slot outside both arrays, so it is checked on its own.
        ItemStack offHand = inventory.getItemInOffHand();
        if (isMarkedFor(offHand, delivery.deliveryId())) {
            ItemStack cleaned = offHand.clone();
            removeMarker(cleaned);
            inventory.setItemInOffHand(cleaned);
            changed = true;
        }
        if (changed) {
            player.updateInventory();
        }
    }

    /**
     * Adds up the amounts of the stacks that carry this delivery's marker across storage, armor
     * and off-hand. Returns 0 when none match.
     */
    int countMarkedAmount(PlayerInventory inventory, UUID deliveryId) {
        int amount = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            amount += markedAmount(stack, deliveryId);
        }
        for (ItemStack stack : inventory.getArmorContents()) {
            amount += markedAmount(stack, deliveryId);
        }
        amount += markedAmount(inventory.getItemInOffHand(), deliveryId);
        return amount;
    }

    private List<ItemStack> buildMarkedStacks(PendingDelivery delivery) {
        // delivery.item() returns a copy, so setting the amount to 1 does not change the delivery
        // itself.
        ItemStack template = delivery.item();
        template.setAmount(1);
        // A reported max stack size below 1 would make the capacity division fail and the loop
        // never end, so it is raised to at least 1.
        int maxStackSize = Math.max(1, template.getMaxStackSize());
        int remaining = delivery.amount();
        // The initial capacity is the ceiling of amount divided by maxStackSize.
        List<ItemStack> result = new ArrayList<>((remaining + maxStackSize - 1) / maxStackSize);
        while (remaining > 0) {
            int batch = Math.min(maxStackSize, remaining);
            ItemStack stack = template.clone();
            stack.setAmount(batch);
            applyMarker(stack, delivery.deliveryId());
            result.add(stack);
            remaining -= batch;
        }
        return result;
    }

    private void applyMarker(ItemStack stack, UUID deliveryId) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            throw new IllegalStateException("item does not expose metadata for a durable delivery marker");
        }
        // The marker value is the UUID in string form. isMarkedFor compares against that same
        // form.
        meta.getPersistentDataContainer().set(markerKey, PersistentDataType.STRING, deliveryId.toString());
        stack.setItemMeta(meta);
    }

    /**
     * An item without ItemMeta cannot carry a marker, so there is nothing to remove.
     */
    private void removeMarker(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().remove(markerKey);
        stack.setItemMeta(meta);
    }

    private int markedAmount(ItemStack stack, UUID deliveryId) {
        // Only stacks marked with exactly this delivery's ID count. The amount is clamped at 0 so
        // a negative amount cannot lower the total.
        return isMarkedFor(stack, deliveryId) ? Math.max(0, stack.getAmount()) : 0;
    }

    private boolean isMarkedFor(ItemStack stack, UUID deliveryId) {
        // Empty and air slots are never marked.
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        String marker = meta.getPersistentDataContainer().get(markerKey, PersistentDataType.STRING);
        return deliveryId.toString().equals(marker);
    }

    /**
     * Only storage slots count as room for delivered stacks. Armor and off-hand slots are not
     * counted.
     */
    private static int emptyStorageSlots(PlayerInventory inventory) {
        int empty = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack == null || stack.getType().isAir()) {
                empty++;
            }
        }
        return empty;
    }

    /**
     * Works on a copy of the section array and on copies of the marked stacks, then passes the
     * whole array to the writer only when something changed.
     */
    private boolean unmarkArray(ItemStack[] contents, UUID deliveryId, Consumer<ItemStack[]> writer) {
        boolean changed = false;
        ItemStack[] updated = contents.clone();
        for (int index = 0; index < updated.length; index++) {
            ItemStack stack = updated[index];
            if (isMarkedFor(stack, deliveryId)) {
                ItemStack cleaned = stack.clone();
                removeMarker(cleaned);
                updated[index] = cleaned;
                changed = true;
            }
        }
        if (changed) {
            writer.accept(updated);
        }
        return changed;
    }

    /**
     * All three gateway operations call this first. It throws rather than touching the player's
     * inventory from any other thread.
     */
    private static void requirePrimaryThread() {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Player Shops inventory delivery must run on the Paper primary thread");
        }
    }
}
