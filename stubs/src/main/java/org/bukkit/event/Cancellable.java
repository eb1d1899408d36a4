// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
