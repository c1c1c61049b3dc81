/*
 * Declares the teleport contract: moving a player to a location, either with flags that skip the
 * warm-up or the cooldown, or at once with no delay. Each returns a future of whether the move
 * succeeded. Per-player cooldown, history and last-location state is keyed by UUID rather than by
 * Player.
 */
package org.braretec.worldManager.api;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides player teleportation helpers with cooldown and history tracking.
 */
public interface TeleportationService {

    /**
     * Teleports a player to the given location.
     */
    @NotNull
    CompletableFuture<Boolean> teleport(@NotNull Player player,
                                        @NotNull Location location,
                                        @Nullable String cause,
                                        boolean bypassWarmup,
                                        boolean bypassCooldown);

    /**
     * Teleports a player to the given location immediately.
     */
    @NotNull
    CompletableFuture<Boolean> teleportImmediately(@NotNull Player player,
                                                   @NotNull Location location,
                                                   @Nullable String cause);

    // Cooldowns
    long getRemainingCooldown(@NotNull UUID playerId);
    /**
     * Takes a UUID rather than a Player, so no Player object is needed to reset the cooldown that
     * getRemainingCooldown reports as a long.
     */
    void resetCooldown(@NotNull UUID playerId);

    // History
    void addToHistory(@NotNull UUID playerId, @NotNull Location location);
    /**
     * History comes back as a plain Collection, so the contract fixes no order or size limit on
     * the stored locations.
     */
    @NotNull Collection<Location> getHistory(@NotNull UUID playerId);
    void clearHistory(@NotNull UUID playerId);

    // Convenience
    @Nullable Location getLastLocation(@NotNull UUID playerId);
    /**
     * The setter accepts only a non-null location, so this pair offers no way to clear one last
     * location, while getLastLocation may still return null.
     */
    void setLastLocation(@NotNull UUID playerId, @NotNull Location location);
}
