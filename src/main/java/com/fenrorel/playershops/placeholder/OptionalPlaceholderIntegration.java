/*
 * Keeps a plugin-owned PlaceholderAPI expansion registered only while this plugin and
 * PlaceholderAPI are both enabled and the config flag allows it. start builds the integration,
 * subscribes it to plugin enable and disable events, and makes a first registration attempt. Each
 * later PlaceholderAPI enable retries, and each PlaceholderAPI disable tears the expansion down.
 * The registered flag and the unregister callback are the shared state: a successful registration
 * sets both, and disconnect resets both. The Runnable returned by start disconnects and removes
 * the listeners when run.
 */
package com.fenrorel.playershops.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Safely binds a plugin-owned PlaceholderAPI expansion without making PAPI a hard dependency. */
public final class OptionalPlaceholderIntegration implements Listener, Runnable {
    private final JavaPlugin plugin;
    private final Function<Player, Map<String, String>> values;
    private final Supplier<Map<UUID, Map<String, String>>> offlineValues;
    private final String identifier;
    private final Set<String> keys;
    /**
     * Starts as a no-op so disconnect can always run it, even before any registration.
     */
    private Runnable unregister = () -> {};
    private boolean registered;

    private OptionalPlaceholderIntegration(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                           String identifier, Set<String> keys, Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        this.plugin = plugin;
        this.values = values;
        this.identifier = identifier;
        this.keys = keys;
        this.offlineValues = offlineValues;
    }

    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                 String identifier, Set<String> keys) {
        // Offline values default to an empty map through Map::of.
        return start(plugin, values, identifier, keys, Map::of);
    }

    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values,
                                 String identifier, Set<String> keys,
                                 Supplier<Map<UUID, Map<String, String>>> offlineValues) {
        OptionalPlaceholderIntegration integration = new OptionalPlaceholderIntegration(plugin, values, identifier, keys, offlineValues);
        // Listeners are registered before the first attempt, so a PlaceholderAPI that enables
        // later still triggers registration.
        plugin.getServer().getPluginManager().registerEvents(integration, plugin);
        integration.registerIfAvailable();
        return integration;
    }

    @EventHandler
    public void onEnable(PluginEnableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) registerIfAvailable();
    }

    @EventHandler
    public void onDisable(PluginDisableEvent event) {
        if (event.getPlugin().getName().equals("PlaceholderAPI")) disconnect();
    }

    private void registerIfAvailable() {
        // The config flag defaults to true, and the registered check stops a second enable event
        // from registering twice.
        if (registered || !plugin.isEnabled() || !plugin.getConfig().getBoolean("integrations.placeholderapi.enabled", true)
                || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) return;
        try {
            PluginPlaceholderExpansion expansion = new PluginPlaceholderExpansion(plugin, values, identifier, keys, offlineValues);
            // On a refused registration, registered stays false, so a later PlaceholderAPI enable
            // event can retry.
            if (!expansion.register()) {
                plugin.getLogger().warning("PlaceholderAPI namespace could not register: " + identifier);
                return;
            }
            // The callback is set before start runs, so a failure inside start still closes the
            // expansion through disconnect.
            unregister = expansion::close;
            registered = true;
            expansion.start();
            plugin.getLogger().info("PlaceholderAPI expansion registered: " + identifier);
        } catch (RuntimeException | LinkageError failure) {
            disconnect();
            plugin.getLogger().warning("Optional PlaceholderAPI integration unavailable: " + failure.getClass().getSimpleName());
        }
    }

    private void disconnect() {
        // Failures are swallowed because closing touches PlaceholderAPI classes that may already
        // be unloaded.
        try { unregister.run(); } catch (RuntimeException | LinkageError ignored) {}
        unregister = () -> {};
        registered = false;
    }

    @Override public void run() {
        disconnect();
        HandlerList.unregisterAll(this);
    }
}
