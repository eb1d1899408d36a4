// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml, run by its executor. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission, Plugin owner) {
        super(name);
        this.permission = permission;
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean testPermissionSilent(CommandSender sender) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Checks the permission and runs the executor. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here rather than IllegalStateException.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error."));
            return true;
        }
        // A missing executor gives false here, while Bukkit falls back to the owning plug-in as
        // executor and wraps executor exceptions in CommandException.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!testPermissionSilent(sender) || completer == null) {
            return List.of();
        }
        return completer.onTabComplete(sender, this, alias, args);
    }
}
