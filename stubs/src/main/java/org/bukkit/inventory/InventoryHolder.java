// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
