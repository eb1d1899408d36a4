// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
