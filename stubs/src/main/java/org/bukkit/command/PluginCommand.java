// Stand-in for the Paper/Bukkit API, used only to build and run the plug-in here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml, run by its executor. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String permission, String usage, Plugin owner) {
        super(name);
        this.permission = permission;
        this.usage = usage;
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

    /** Checks the permission, runs the executor and shows the usage when the executor returns false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                    + owner.getName() + " - plugin is disabled.");
        }
        if (!testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error."));
            return true;
        }
        boolean success = executor != null && executor.onCommand(sender, this, label, args);
        if (!success && usage != null && !usage.isEmpty()) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return success;
    }

    /** Without a completer, or when it answers null, online player names are offered. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (!testPermissionSilent(sender)) {
            return List.of();
        }
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        if (result != null) {
            return result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : owner.getServer().getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
