package org.braretec.worldManager.api.event;

import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Fired after a world has been created.
 * Not cancellable — this is a notification event only.
 *
 * <p>Other developers can listen for this event to perform
 * post-creation actions such as logging, metadata setup,
 * or integration with external systems.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Log world creation in external analytics</li>
 *   <li>Initialize custom world metadata systems</li>
 *   <li>Trigger automated world setup tasks</li>
 * </ul>
 */
public class WorldCreatedEvent extends Event {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The Bukkit world that was created */
    private final World world;

    /** The ManagedWorld representation, may be null */
    private final ManagedWorld managedWorld;

    /**
     * Constructs a new WorldCreatedEvent.
     *
     * @param world        the created world, never null
     * @param managedWorld the ManagedWorld representation, may be null
     */
    public WorldCreatedEvent(@NotNull World world, @Nullable ManagedWorld managedWorld) {
        this.world = world;
        this.managedWorld = managedWorld;
    }

    /**
     * Returns the world that was created.
     *
     * @return the created Bukkit world, never null
     */
    @NotNull
    public World getWorld() {
        return world;
    }

    /**
     * Returns the ManagedWorld representation of the created world.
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
