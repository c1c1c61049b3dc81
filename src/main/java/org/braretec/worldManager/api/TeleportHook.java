package org.braretec.worldManager.api;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic hook for world / entity teleportation.
 * Any method can be overridden as needed; all have safe defaults.
 */
public interface TeleportHook {

    /**
     * Called before teleportation.
     * @param cause Optional cause tag.
     * @return true to allow, false to cancel.
     */
    default boolean onBeforeTeleport(@NotNull Player player, @NotNull Location from, @NotNull Location to, @Nullable String cause) { return true; }

    /** Called after successful teleportation. */
    default void onAfterTeleport(@NotNull Player player, @NotNull Location from, @NotNull Location to, @Nullable String cause) {}

    /** Called if the teleport was cancelled or failed. */
    default void onTeleportFailed(@NotNull Player player, @NotNull Location from, @NotNull Location to, @Nullable String cause, @Nullable String reason) {}
}
