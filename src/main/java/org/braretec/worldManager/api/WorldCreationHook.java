package org.braretec.worldManager.api;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Implement to hook into world creation (before/after).
 */
public interface WorldCreationHook {

    /**
     * Called before world creation begins.
     * @param worldName World name.
     * @param environment World environment.
     * @return true to allow creation, false to cancel.
     */
    default boolean onBeforeCreate(@NotNull String worldName, @NotNull World.Environment environment) { return true; }

    /**
     * Called after world creation succeeds.
     * @param world The newly created Bukkit world.
     * @param managedWorld The ManagedWorld model, may be null.
     */
    default void onAfterCreate(@NotNull World world, @Nullable ManagedWorld managedWorld) {}

    /**
     * Called if world creation failed.
     */
    default void onCreateFailed(@NotNull String worldName, @Nullable String reason) {}
}
