/*
 * Runs teleport requests against state the plugin holds: a per-player last-teleport timestamp map
 * for cooldowns, a last-location map and a bounded location history. teleport checks the cooldown,
 * fires a cancellable WorldTeleportEvent, asks each addon hook for approval, then moves the player
 * at once or after a warmup delay. History is written before the move, and the cooldown stamp only
 * after a successful one. The other methods read or reset the same maps and history.
 */
package org.braretec.worldManager.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.api.TeleportHook;
import org.braretec.worldManager.api.TeleportationService;
import org.braretec.worldManager.api.event.WorldTeleportEvent;

/**
 * Implementation of the TeleportationService that bridges to WorldManager's
 * existing teleportation system with warmup, cooldowns, and history tracking.
 */
public class WorldManagerTeleportationService implements TeleportationService {
    
    private final WorldManager plugin;
    
    public WorldManagerTeleportationService(WorldManager plugin) {
        this.plugin = plugin;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> teleport(@NotNull Player player, @NotNull Location destination, 
                                               @Nullable String cause, boolean bypassWarmup, boolean bypassCooldown) {
        // Every return path completes this future: false on any refusal, otherwise the result of
        // the async teleport.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Check cooldown if not bypassed
        if (!bypassCooldown) {
            // Remaining time is in whole seconds rounded up, so any leftover fraction of a second
            // still blocks the request.
            long remaining = getRemainingCooldown(player.getUniqueId());
            if (remaining > 0) {
                future.complete(false);
                return future;
            }
        }
        
        // Fire before teleport event
        WorldTeleportEvent event = new WorldTeleportEvent(player, player.getLocation(), destination, cause);
        Bukkit.getPluginManager().callEvent(event);
        
        if (event.isCancelled()) {
            future.complete(false);
            return future;
        }
        
        // Apply teleport hooks
        for (TeleportHook hook : plugin.getAddonManager().getTeleportHooks()) {
            // The first hook that returns false stops the request, so later hooks are never asked.
            // No failure hooks run for this refusal.
            if (!hook.onBeforeTeleport(player, player.getLocation(), destination, cause)) {
                future.complete(false);
                return future;
            }
        }
        
        // Determine warmup
        int warmup = bypassWarmup ? 0 : plugin.getConfig().getInt("options.tp_warmup_seconds", 0);
        
        // Both values are captured when the request is made. With a warmup, the history therefore
        // records where the player stood when asking, not where they walked during the delay.
        int maxHist = plugin.getConfig().getInt("options.tp_history_max", 10);
        Location from = player.getLocation().clone();
        
        Runnable teleportTask = () -> {
            // After a warmup the player may have logged out, so the request fails without touching
            // history.
            if (!player.isOnline()) {
                future.complete(false);
                return;
            }
            
            // Update history
            plugin.getLastLocation().put(player.getUniqueId(), from);
            plugin.pushHistory(player.getUniqueId(), from, maxHist);
            
            // Perform teleport using Paper async API
            player.teleportAsync(destination).thenAccept(success -> {
                // The cooldown stamp is set only on success, so a failed attempt never starts a
                // cooldown.
                if (success) {
                    // Update cooldown
                    plugin.getLastTeleportAt().put(player.getUniqueId(), System.currentTimeMillis());
                    
                    // Apply after teleport hooks
                    for (TeleportHook hook : plugin.getAddonManager().getTeleportHooks()) {
                        hook.onAfterTeleport(player, from, destination, cause);
                    }
                } else {
                    // Apply failed hooks
                    for (TeleportHook hook : plugin.getAddonManager().getTeleportHooks()) {
                        hook.onTeleportFailed(player, from, destination, cause, "Teleport failed");
                    }
                }
                
                // The future is completed inside the callback, so callers see the result only once
                // Paper's async teleport has finished.
                future.complete(success);
            });
        };
        
        // Warmup seconds become ticks at 20 per second, so 3 seconds gives a delay of 60 ticks.
        if (warmup > 0) {
            // Schedule with warmup
            Bukkit.getScheduler().runTaskLater(plugin, teleportTask, warmup * 20L);
        } else {
            // Immediate execution
            teleportTask.run();
        }
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> teleportImmediately(@NotNull Player player, @NotNull Location destination, 
                                                          @Nullable String cause) {
        // This skips only warmup and cooldown; the event and the hooks can still refuse.
        return teleport(player, destination, cause, true, true);
    }
    
    @Override
    public long getRemainingCooldown(@NotNull UUID playerUUID) {
        int cooldown = plugin.getConfig().getInt("options.tp_cooldown_seconds", 0);
        // A zero or negative setting turns the cooldown off for everyone.
        if (cooldown <= 0) {
            return 0L;
        }
        
        Long last = plugin.getLastTeleportAt().get(playerUUID);
        if (last == null) {
            return 0L;
        }
        
        long elapsed = System.currentTimeMillis() - last;
        // For example, a 5 s cooldown with 1200 ms elapsed leaves 3800 ms, which rounds up to
        // (3800 + 999) / 1000 = 4 seconds. Once the cooldown has passed, remaining is negative and
        // the result clamps to 0.
        long remaining = (cooldown * 1000L) - elapsed;
        return Math.max(0L, (remaining + 999L) / 1000L); // Round up to seconds
    }
    
    @Override
    public void resetCooldown(@NotNull UUID playerUUID) {
        // Without a stored stamp, getRemainingCooldown returns 0 on the next check.
        plugin.getLastTeleportAt().remove(playerUUID);
    }
    
    @Override
    public void addToHistory(@NotNull UUID playerUUID, @NotNull Location location) {
        int maxHist = plugin.getConfig().getInt("options.tp_history_max", 10);
        plugin.pushHistory(playerUUID, location, maxHist);
    }
    
    @Override
    @NotNull
    public Collection<Location> getHistory(@NotNull UUID playerUUID) {
        // The copy keeps callers from changing the stored history.
        return new ArrayList<>(plugin.getHistory(playerUUID));
    }
    
    @Override
    public void clearHistory(@NotNull UUID playerUUID) {
        // Unlike getHistory, this clears the list the plugin returns rather than a copy.
        plugin.getHistory(playerUUID).clear();
    }
    
    @Override
    @Nullable
    public Location getLastLocation(@NotNull UUID playerUUID) {
        Location loc = plugin.getLastLocation().get(playerUUID);
        // The clone keeps callers from moving the stored location; setLastLocation clones on the
        // way in for the same reason.
        return loc != null ? loc.clone() : null;
    }
    
    @Override
    public void setLastLocation(@NotNull UUID playerUUID, @NotNull Location location) {
        plugin.getLastLocation().put(playerUUID, location.clone());
    }
}
