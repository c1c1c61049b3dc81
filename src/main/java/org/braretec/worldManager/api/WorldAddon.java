package org.braretec.worldManager.api;

import org.bukkit.plugin.Plugin;

/**
 * Interface for addons that interact with WorldManager.
 * Addons are registered via {@link AddonManager}.
 */
public interface WorldAddon {

    /**
     * The plugin that owns/registers this addon.
     */
    Plugin owner();
}
