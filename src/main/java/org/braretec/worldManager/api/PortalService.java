package org.braretec.worldManager.api;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.Portal;

/**
 * Handles portal creation, storage, and teleportation.
 */
public interface PortalService {

    // ---- Portal CRUD ----
    @Nullable
    Portal createPortal(@NotNull String name);

    boolean deletePortal(@NotNull String name);

    @Nullable
    Portal getPortal(@NotNull String name);

    @NotNull
    Collection<Portal> getAllPortals();

    @NotNull
    Collection<Portal> getPortalsInWorld(@NotNull String worldName);

    @Nullable
    Portal getPortalAt(@NotNull Location location);

    // ---- Naming ----
    boolean isNameAvailable(@NotNull String name);

    // ---- Persistence ----
    void savePortals();

    /** Schedules a save; by default performs an immediate save. */
    default void scheduleSave() { savePortals(); }

    void reloadPortals();

    // ---- Teleportation ----
    /**
     * Teleports a player through a portal.
     */
    @NotNull
    CompletableFuture<Boolean> teleportThroughPortal(@NotNull Player player, @NotNull Portal portal);

    // ---- Utility ----
    boolean canUsePortal(@NotNull Player player, @NotNull Portal portal);

    long getRemainingCooldown(@NotNull Player player, @NotNull Portal portal);

    /** Spawns the portal's visual effects. */
    void spawnPortalEffects(@NotNull Portal portal);
}
