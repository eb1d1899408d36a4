// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
