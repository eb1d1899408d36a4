// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Messages reach a sender through Audience.sendMessage(Component). */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
