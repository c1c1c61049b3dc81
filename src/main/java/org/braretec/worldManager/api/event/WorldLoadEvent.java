package org.braretec.worldManager.api.event;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a world is loaded.
 * Cancellable — cancelling will prevent the world from loading.
 *
 * <p>Other developers can listen for this event to perform
 * actions before a world is loaded, such as validation,
 * resource checks, or custom logging.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Prevent world loading based on custom conditions</li>
 *   <li>Check server resources before loading large worlds</li>
 *   <li>Log load attempts in external systems</li>
 * </ul>
 */
public class WorldLoadEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The name of the world being loaded */
    private final String worldName;

    /** The environment of the world being loaded */
    private final World.Environment environment;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /**
     * Constructs a new WorldLoadEvent.
     *
     * @param worldName   the name of the world being loaded, never null
     * @param environment the environment of the world, never null
     */
    public WorldLoadEvent(@NotNull String worldName, @NotNull World.Environment environment) {
        this.worldName = worldName;
        this.environment = environment;
    }

    /**
     * Returns the name of the world being loaded.
     *
     * @return the world name, never null
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns the environment of the world being loaded.
     *
     * @return the environment, never null
     */
    @NotNull
    public World.Environment getEnvironment() {
        return environment;
    }

    /**
     * Returns whether this event has been cancelled.
     *
     * @return {@code true} if cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the cancelled state of this event.
     * If cancelled, the world will not be loaded.
     *
     * @param cancel {@code true} to cancel
     */
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * Returns the handler list for this event.
     *
     * @return the HandlerList
     */
    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Returns the static handler list for this event.
     * Required by the Bukkit event system.
     *
     * @return the HandlerList
     */
    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
