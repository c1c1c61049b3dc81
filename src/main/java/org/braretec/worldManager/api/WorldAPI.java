/*
 * Offers one facade over the plugin: a registry of ManagedWorld models looked up by name, world
 * operations returning futures, player teleport and back-travel with history, per-player favourite
 * worlds, access checks and world-config persistence. The same world-name string links the
 * registry, operations, favourites and access checks. The four getters at the end expose the
 * underlying services, whose methods take more options than the shortened forms here.
 */
package org.braretec.worldManager.api;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

public interface WorldAPI {

    // -------------------------------------------------------------------------
    // Registration helpers
    @Nullable
    ManagedWorld getWorld(@NotNull String name);

    @NotNull
    Collection<ManagedWorld> getAllWorlds();

    /**
     * Returns a non-null model, unlike getWorld, so a caller can use the result without a null
     * check.
     */
    @NotNull
    ManagedWorld registerWorld(@NotNull String name);

    boolean unregisterWorld(@NotNull String name);

    // -------------------------------------------------------------------------
    // Operations proxy
    @NotNull
    CompletableFuture<World> createWorld(@NotNull String name,
                                         @NotNull World.Environment env,
                                         @Nullable Long seed,
                                         @Nullable String generator);

    @NotNull
    CompletableFuture<World> loadWorld(@NotNull String name,
                                       @NotNull World.Environment env);

    @NotNull
    CompletableFuture<Boolean> unloadWorld(@NotNull String name, boolean save);

    @NotNull
    CompletableFuture<Boolean> deleteWorld(@NotNull String name, boolean moveToTrash);

    @NotNull
    CompletableFuture<Boolean> importWorld(@NotNull File folder,
                                           @NotNull String name,
                                           boolean deleteSource);

    @NotNull
    CompletableFuture<Boolean> cloneWorld(@NotNull String src,
                                          @NotNull String target);

    // -------------------------------------------------------------------------
    // Player-related convenience tasks
    void teleportPlayer(@NotNull Player player, @NotNull String worldName);

    /**
     * Unlike the void overload that takes a world name, this one returns a future, so a caller can
     * react once the move to an exact location completes or fails.
     */
    @NotNull
    CompletableFuture<Boolean> teleportPlayer(@NotNull Player player,
                                              @NotNull Location target);

    /**
     * Takes a Player, while the history getters below take only a UUID and need no Player object.
     */
    @NotNull
    CompletableFuture<Boolean> teleportBack(@NotNull Player player);

    @Nullable
    Location getLastLocation(@NotNull UUID playerId);

    @NotNull
    Collection<Location> getTeleportHistory(@NotNull UUID playerId);

    // -------------------------------------------------------------------------
    // Favorites / access control
    @NotNull
    Set<String> getFavoriteWorlds(@NotNull UUID playerId);

    boolean addFavoriteWorld(@NotNull UUID playerId, @NotNull String worldName);

    boolean removeFavoriteWorld(@NotNull UUID playerId, @NotNull String worldName);

    boolean isFavorite(@NotNull UUID playerId, @NotNull String worldName);

    /**
     * canAccessWorld checks one name for a Player, and getAccessibleWorlds returns the accessible
     * names as strings, not as ManagedWorld models.
     */
    boolean canAccessWorld(@NotNull Player player, @NotNull String worldName);

    @NotNull
    Collection<String> getAccessibleWorlds(@NotNull Player player);

    // -------------------------------------------------------------------------
    // Config helpers
    boolean applyWorldConfiguration(@NotNull String worldName);

    void saveWorldConfigurations();

    void reloadWorldConfigurations();

    // -------------------------------------------------------------------------
    // Services
    @NotNull TeleportationService getTeleportationService();
    /**
     * Accessors for the services behind this facade, each marked non-null.
     */
    @NotNull WorldOperationService getWorldOperationService();
    @NotNull AddonManager getAddonManager();
    @NotNull PortalService getPortalService();
}
