/*
 * A PlaceholderAPI expansion that answers requests from a PlaceholderSnapshot instead of calling
 * the value functions on each request. start fills the snapshot once, then schedules refresh on
 * the main server thread. onRequest only reads that snapshot. close cancels the timer, clears the
 * snapshot and unregisters. Each refresh asks values with a null player for global values, then
 * adds offline values, then adds online players.
 */
package com.fenrorel.playershops.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginPlaceholderExpansion extends PlaceholderExpansion {
    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final PlaceholderSnapshot snapshot;
    private BukkitTask task;
    /**
     * Limits logging to one warning per run of failed refreshes; a successful refresh resets it.
     */
    private boolean warned;

    public PluginPlaceholderExpansion(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                      String identifier, Set<String> keys,
                                      Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.snapshot = new PlaceholderSnapshot(keys);
        this.offlineValues = offlineValues;
    }

    @Override public @NotNull String getIdentifier() { return identifier; }
    @Override public @NotNull String getAuthor() { return "Example Studio"; }
    @Override public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered across PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    public void start() {
        refresh();
        // The first tick comes after a delay of 1, then refresh repeats every 100 ticks.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 1L, 100L);
    }

    private void refresh() {
        try {
            Map<String, String> global = Map.copyOf(values.apply(null));
            Map<UUID, Map<String, String>> players = new HashMap<>();
            // Offline entries go in first, so an online player's entry with the same UUID replaces
            // them.
            offlineValues.get().forEach((id, data) -> players.put(id, Map.copyOf(data)));
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                // A failure for one player, including the NullPointerException Map.copyOf throws
                // on nulls, skips only that player.
                try { players.put(player.getUniqueId(), Map.copyOf(values.apply(player))); }
                catch (RuntimeException ignored) {}
            }
            snapshot.replace(global, players);
            warned = false;
        } catch (RuntimeException failure) {
            snapshot.clear();
            if (!warned) plugin.getLogger().warning("Placeholder snapshot unavailable: " + identifier);
            warned = true;
        }
    }

    @Override public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return snapshot.lookup(player == null ? null : player.getUniqueId(), params);
    }

    public void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        snapshot.clear();
        unregister();
    }
}
