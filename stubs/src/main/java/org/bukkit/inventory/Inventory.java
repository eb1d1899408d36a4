// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** A copy of the stack in the slot, or null when it is empty. */
    ItemStack getItem(int slot);

    /** Stores a copy; null clears the slot. */
    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();

    void clear();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /**
     * Fills similar partial stacks first, then empty slots, each up to the item's maximum stack
     * size. Returns what did not fit, keyed by argument index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
