/*
 * Holds at most one pending chat callback per player. request registers it on the main thread,
 * closes the player's inventory and shows the prompt. The next chat message from that player is
 * removed from chat, trimmed to plain text and passed to the callback on the main thread. Quitting
 * discards the pending prompt.
 */
package com.fenrorel.playershops.ui;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** One-at-a-time asynchronous chat prompt used by Player Shops menus. */
public final class ShopTextInputPrompt implements Listener {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final JavaPlugin plugin;
    /**
     * A concurrent map because onChat runs on the asynchronous chat thread while request, cancel
     * and onQuit run on the main thread.
     */
    private final Map<UUID, PendingPrompt> prompts = new ConcurrentHashMap<>();

    public ShopTextInputPrompt(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** Starts a prompt and closes the inventory on the primary thread. */
    public boolean request(Player player, Component prompt, Consumer<String> callback) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(prompt, "prompt");
        Objects.requireNonNull(callback, "callback");
        // Inventory closing and messaging here must happen on the main thread, so other threads
        // are refused.
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException("Player Shops text prompts must be started on the Paper primary thread");
        }
        if (!player.isOnline()) {
            return false;
        }
        PendingPrompt pending = new PendingPrompt(callback);
        // putIfAbsent registers the prompt in one atomic step, so a second request while one is
        // waiting fails instead of replacing the first callback.
        if (prompts.putIfAbsent(player.getUniqueId(), pending) != null) {
            return false;
        }
        player.closeInventory();
        player.sendMessage(prompt);
        return true;
    }

    public boolean isWaiting(UUID playerId) {
        return playerId != null && prompts.containsKey(playerId);
    }

    public void cancel(UUID playerId) {
        if (playerId != null) {
            prompts.remove(playerId);
        }
    }

    /**
     * LOWEST runs first, so the message is cancelled before other chat listeners handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onChat(AsyncChatEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Removed before anything else, so each prompt consumes exactly one message.
        PendingPrompt pending = prompts.remove(playerId);
        if (pending == null) {
            return;
        }
        event.setCancelled(true);
        String input = PLAIN.serialize(event.message()).trim();
        // When the plugin is disabled the input is dropped and no task is scheduled.
        if (!plugin.isEnabled()) {
            return;
        }
        // Runs the callback back on the main thread and skips it if the player has logged off or
        // the plugin was disabled in the meantime.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline() && plugin.isEnabled()) {
                pending.callback().accept(input);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        prompts.remove(event.getPlayer().getUniqueId());
    }

    private record PendingPrompt(Consumer<String> callback) {
    }
}
