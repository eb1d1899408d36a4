// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Static facade over the one running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Each stand-in server installs itself here when it is created. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }
}
