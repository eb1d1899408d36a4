// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
