package org.braretec.worldManager.api.event;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Fired before a world is unloaded.
 * Cancellable — cancelling will prevent the world from unloading.
 *
 * <p>Other developers can listen for this event to perform
 * actions before a world is unloaded such as player warnings,
 * data saving, or custom checks.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Prevent unloading while players are inside</li>
 *   <li>Save custom world data before unloading</li>
 *   <li>Send warnings to players before unloading</li>
 * </ul>
 */
public class WorldUnloadEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The world being unloaded */
    private final World world;

    /** The ManagedWorld representation, may be null */
    private final ManagedWorld managedWorld;

    /** Whether chunks should be saved before unloading */
    private final boolean save;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /**
     * Constructs a new WorldUnloadEvent.
     *
     * @param world        the world being unloaded, never null
     * @param managedWorld the ManagedWorld representation, may be null
     * @param save         whether chunks should be saved before unloading
     */
    public WorldUnloadEvent(@NotNull World world, @Nullable ManagedWorld managedWorld, boolean save) {
        this.world = world;
        this.managedWorld = managedWorld;
        this.save = save;
    }

    /**
     * Returns the world being unloaded.
     *
     * @return the Bukkit world, never null
     */
    @NotNull
    public World getWorld() {
        return world;
    }

    /**
     * Returns the ManagedWorld representation of the world being unloaded.
     *
     * @return the ManagedWorld, or null if not tracked
     */
    @Nullable
    public ManagedWorld getManagedWorld() {
        return managedWorld;
    }

    /**
     * Returns whether chunks should be saved before unloading.
     *
     * @return {@code true} if chunks will be saved
     */
    public boolean isSaving() {
        return save;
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
     * If cancelled, the world will not be unloaded.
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
