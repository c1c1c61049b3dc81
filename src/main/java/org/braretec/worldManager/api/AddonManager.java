/*
 * Declares how world addons are registered and queried, and how callers attach or detach hooks for
 * world creation, load, unload and teleport events. Each hook kind has its own register,
 * unregister and accessor methods.
 */
package org.braretec.worldManager.api;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Manages addons and their lifecycle hooks.
 */
public interface AddonManager {

    // -------------------------------------------------------------------------
    // Basics
    boolean registerAddon(@NotNull WorldAddon addon);

    boolean unregisterAddon(@NotNull WorldAddon addon);

    /**
     * Marked non-null, so callers can iterate the result without a null check even when no addon
     * is registered.
     */
    @NotNull
    Collection<WorldAddon> getRegisteredAddons();

    boolean isRegistered(@NotNull WorldAddon addon);

    // -------------------------------------------------------------------------
    // Hooks
    void registerCreationHook(@NotNull WorldCreationHook hook);

    /**
     * Unlike unregisterAddon, hook removal returns void, so callers get no result showing whether
     * the hook was present.
     */
    void unregisterCreationHook(@NotNull WorldCreationHook hook);

    void registerLoadHook(@NotNull WorldLoadHook hook);

    void unregisterLoadHook(@NotNull WorldLoadHook hook);

    void registerUnloadHook(@NotNull WorldUnloadHook hook);

    void unregisterUnloadHook(@NotNull WorldUnloadHook hook);

    void registerTeleportHook(@NotNull TeleportHook hook);

    void unregisterTeleportHook(@NotNull TeleportHook hook);

    // -------------------------------------------------------------------------
    // Hook accessors
    @NotNull
    Collection<WorldCreationHook> getCreationHooks();

    @NotNull
    Collection<WorldLoadHook> getLoadHooks();

    @NotNull
    Collection<WorldUnloadHook> getUnloadHooks();

    /**
     * Like the other hook accessors, this is marked non-null.
     */
    @NotNull
    Collection<TeleportHook> getTeleportHooks();
}
