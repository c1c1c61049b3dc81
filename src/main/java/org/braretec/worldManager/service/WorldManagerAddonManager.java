/*
 * Keeps a registry of world addons and of four kinds of hooks: creation, load, unload and
 * teleport. Each kind lives in its own concurrent set, so registering twice an object equal to one
 * already held has no effect. Register and unregister calls change the live sets, while each
 * getter hands back an unmodifiable copy, so callers can iterate while other threads change the
 * registry.
 */
package org.braretec.worldManager.service;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;
import org.braretec.worldManager.api.AddonManager;
import org.braretec.worldManager.api.TeleportHook;
import org.braretec.worldManager.api.WorldAddon;
import org.braretec.worldManager.api.WorldCreationHook;
import org.braretec.worldManager.api.WorldLoadHook;
import org.braretec.worldManager.api.WorldUnloadHook;

/**
 * Default implementation of the AddonManager interface.
 * Thread-safe implementation using concurrent collections.
 */
public class WorldManagerAddonManager implements AddonManager {

    /**
     * Addons use a concurrent hash key set, while hooks use copy-on-write sets, where each add or
     * remove copies the array and reads never block.
     */
    private final Set<WorldAddon> addons = ConcurrentHashMap.newKeySet();
    private final Set<WorldCreationHook> creationHooks = new CopyOnWriteArraySet<>();
    private final Set<WorldLoadHook> loadHooks = new CopyOnWriteArraySet<>();
    private final Set<WorldUnloadHook> unloadHooks = new CopyOnWriteArraySet<>();
    private final Set<TeleportHook> teleportHooks = new CopyOnWriteArraySet<>();

    // --- Addon Registry ---

    @Override
    public boolean registerAddon(@NotNull WorldAddon addon) {
        // Returns false when an equal addon is already present, leaving the set unchanged.
        return addons.add(addon);
    }

    @Override
    public boolean unregisterAddon(@NotNull WorldAddon addon) {
        return addons.remove(addon);
    }

    @Override
    @NotNull
    public Collection<WorldAddon> getRegisteredAddons() {
        // The copy is a snapshot, so later registrations or removals do not show up in it, and
        // changing it throws.
        return Set.copyOf(addons);
    }

    @Override
    public boolean isRegistered(@NotNull WorldAddon addon) {
        return addons.contains(addon);
    }

    // --- Creation Hooks ---

    @Override
    public void registerCreationHook(@NotNull WorldCreationHook hook) {
        // A duplicate hook is silently ignored, since the return value of add is dropped.
        creationHooks.add(hook);
    }

    @Override
    public void unregisterCreationHook(@NotNull WorldCreationHook hook) {
        creationHooks.remove(hook);
    }

    // --- Load Hooks ---

    @Override
    public void registerLoadHook(@NotNull WorldLoadHook hook) {
        loadHooks.add(hook);
    }

    @Override
    public void unregisterLoadHook(@NotNull WorldLoadHook hook) {
        loadHooks.remove(hook);
    }

    // --- Unload Hooks ---

    @Override
    public void registerUnloadHook(@NotNull WorldUnloadHook hook) {
        unloadHooks.add(hook);
    }

    @Override
    public void unregisterUnloadHook(@NotNull WorldUnloadHook hook) {
        unloadHooks.remove(hook);
    }

    // --- Teleport Hooks ---

    @Override
    public void registerTeleportHook(@NotNull TeleportHook hook) {
        teleportHooks.add(hook);
    }

    @Override
    public void unregisterTeleportHook(@NotNull TeleportHook hook) {
        teleportHooks.remove(hook);
    }

    // --- Hook Snapshots ---

    @Override
    @NotNull
    public Collection<WorldCreationHook> getCreationHooks() {
        // Set.copyOf has an unspecified iteration order, so the copy need not keep the order in
        // which hooks were registered.
        return Set.copyOf(creationHooks);
    }

    @Override
    @NotNull
    public Collection<WorldLoadHook> getLoadHooks() {
        return Set.copyOf(loadHooks);
    }

    @Override
    @NotNull
    public Collection<WorldUnloadHook> getUnloadHooks() {
        return Set.copyOf(unloadHooks);
    }

    @Override
    @NotNull
    public Collection<TeleportHook> getTeleportHooks() {
        return Set.copyOf(teleportHooks);
    }
}
