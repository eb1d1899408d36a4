// Stand-in for the Paper/Bukkit server, used only to build and run the plug-in here.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 hotbar, 9-35 main), armour in 36-39 and the off hand in 40. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    StandInPlayerInventory(StandInPlayer player) {
        super(player, 41, STORAGE, null);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return copy(STORAGE, OFF_HAND);
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        write(STORAGE, OFF_HAND, items);
    }

    /** An AIR stack when the off hand is empty. */
    @Override
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
