// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    void updateInventory();
}
