/*
 * Resumes a player's pending deliveries when they join and logs the outcome. The join handler only
 * schedules the work. resumeAndLog runs the resume service and writes an info line for completed
 * deliveries and a warning when any delivery needs recovery or failed.
 */
package com.fenrorel.playershops.delivery;

import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

public final class PlayerDeliveryListener implements Listener {
    private final Plugin plugin;
    private final DeliveryResumeService resumeService;
    private final Logger logger;

    public PlayerDeliveryListener(Plugin plugin, DeliveryResumeService resumeService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.resumeService = Objects.requireNonNull(resumeService, "resumeService");
        this.logger = plugin.getLogger();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Resume on the next tick, once the join has finished.
        plugin.getServer().getScheduler().runTask(plugin, () -> resumeAndLog(playerId));
    }

    /**
     * Runs synchronously on the caller's thread and can be called directly with any player ID.
     */
    public void resumeAndLog(UUID playerId) {
        DeliveryResumeService.ResumeSummary summary = resumeService.resume(playerId);
        // When nothing was pending for the player, nothing is logged.
        if (summary.attempted() == 0) {
            return;
        }
        if (summary.completed() > 0) {
            logger.info("Completed " + summary.completed()
                    + " pending Player Shops delivery(ies) for " + playerId + ".");
        }
        // Deferred deliveries are not mentioned in either log line.
        if (summary.recoveryRequired() > 0 || summary.failed() > 0) {
            logger.warning("Player Shops delivery resume for " + playerId + " left "
                    + summary.recoveryRequired() + " delivery(ies) requiring recovery and "
                    + summary.failed() + " failed attempt(s).");
        }
    }
}
