package org.braretec.worldManager.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Fired after a world has been unloaded.
 * Not cancellable — this is a notification event only.
 *
 * <p>Other developers can listen for this event to perform
 * post-unload cleanup such as clearing caches,
 * logging unloads, or notifying external systems.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Clear world-related caches</li>
 *   <li>Log world unloads in external analytics</li>
 *   <li>Notify staff channels of world unloading</li>
 * </ul>
 */
public class WorldUnloadedEvent extends Event {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The name of the world that was unloaded */
    private final String worldName;

    /** The ManagedWorld representation, may be null */
    private final ManagedWorld managedWorld;

    /**
     * Constructs a new WorldUnloadedEvent.
     *
     * @param worldName    the name of the unloaded world, never null
     * @param managedWorld the ManagedWorld representation, may be null
     */
    public WorldUnloadedEvent(@NotNull String worldName, @Nullable ManagedWorld managedWorld) {
        this.worldName = worldName;
        this.managedWorld = managedWorld;
    }

    /**
     * Returns the name of the world that was unloaded.
     *
     * @return the world name, never null
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns the ManagedWorld representation of the unloaded world.
     *
     * @return the ManagedWorld, or null if not tracked
     */
    @Nullable
    public ManagedWorld getManagedWorld() {
        return managedWorld;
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
