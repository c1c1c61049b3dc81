package org.braretec.worldManager.api;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

public interface WorldUnloadHook {

    /**
     * Called just before unload.
     * @return true to allow, false to cancel
     */
    default boolean onBeforeUnload(@NotNull World world, @Nullable ManagedWorld managedWorld) { return true; }

    /** Called after unload. */
    default void onAfterUnload(@NotNull String worldName, @Nullable ManagedWorld managedWorld) {}
}
