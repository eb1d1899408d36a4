// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.event;

public interface Listener {
}
