package org.braretec.worldManager.api;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

public interface WorldLoadHook {

    /** Called after a world has been loaded. */
    void onWorldLoaded(@NotNull World world, @Nullable ManagedWorld model);
}
