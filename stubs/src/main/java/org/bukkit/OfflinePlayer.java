// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null when the server has never seen this player. */
    String getName();

    boolean isOnline();
}
