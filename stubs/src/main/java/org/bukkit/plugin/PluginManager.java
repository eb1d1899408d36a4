// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers the listener's @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Delivers the event to the registered handlers, LOWEST to MONITOR. */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(String name);
}
