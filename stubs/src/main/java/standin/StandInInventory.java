// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A fixed number of slots holding copies of stacks; the first storageSize slots take addItem. */
class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] slots;
    private final int storageSize;

    StandInInventory(InventoryHolder holder, int size, int storageSize, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
        this.storageSize = storageSize;
    }

    Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        // CraftBukkit returns a mirror whose changes write through to the slot; this stub returns
        // a copy, so a caller must call setItem to change what the slot holds.
        return slots[slot] == null ? null : slots[slot].clone();
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return copy(0, storageSize);
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        write(0, storageSize, items);
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int maxStackSize = Math.max(1, item.getMaxStackSize());
            for (int slot = 0; slot < storageSize && remaining > 0; slot++) {
                ItemStack current = slots[slot];
                if (current != null && current.isSimilar(item) && current.getAmount() < maxStackSize) {
                    int moved = Math.min(remaining, maxStackSize - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, maxStackSize));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(index, leftover);
            }
        }
        return leftovers;
    }

    ItemStack[] copy(int from, int to) {
        ItemStack[] result = new ItemStack[to - from];
        for (int slot = from; slot < to; slot++) {
            result[slot - from] = getItem(slot);
        }
        return result;
    }

    void write(int from, int to, ItemStack[] items) {
        if (items.length > to - from) {
            throw new IllegalArgumentException("at most " + (to - from) + " items fit, got " + items.length);
        }
        for (int slot = from; slot < to; slot++) {
            setItem(slot, slot - from < items.length ? items[slot - from] : null);
        }
    }
}
