// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A menu over the player's own inventory. Raw slots below the top size are the top inventory;
 * the next 27 are storage slots 9-35 and the last 9 the hotbar 0-8; negative raw slots are
 * outside the window.
 */
public interface InventoryView {
    Inventory getTopInventory();

    PlayerInventory getBottomInventory();

    HumanEntity getPlayer();

    /** The inventory a raw slot belongs to, or null outside the window. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot index inside the inventory the raw slot belongs to. */
    default int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        if (slot >= 36) {
            throw new IllegalArgumentException("raw slot " + rawSlot + " is past the player's inventory");
        }
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
