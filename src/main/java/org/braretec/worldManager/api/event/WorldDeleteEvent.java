package org.braretec.worldManager.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Fired before a world is deleted.
 * Cancellable — cancelling will prevent world deletion.
 *
 * <p>Other developers can listen for this event to perform
 * actions before world deletion such as backup, logging,
 * or confirmation checks.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Prevent deletion of worlds tagged as important</li>
 *   <li>Archive world data before deletion</li>
 *   <li>Cancel deletion if players are online</li>
 * </ul>
 */
public class WorldDeleteEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The name of the world being deleted */
    private final String worldName;

    /** The ManagedWorld representation being deleted, may be null */
    private final ManagedWorld managedWorld;

    /** Whether the world is being moved to trash (soft delete) */
    private final boolean moveToTrash;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /**
     * Constructs a new WorldDeleteEvent.
     *
     * @param worldName    the name of the world being deleted, never null
     * @param managedWorld the ManagedWorld representation, may be null
     * @param moveToTrash  whether the world is being moved to trash
     */
    public WorldDeleteEvent(@NotNull String worldName, @Nullable ManagedWorld managedWorld,
                             boolean moveToTrash) {
        this.worldName = worldName;
        this.managedWorld = managedWorld;
        this.moveToTrash = moveToTrash;
    }

    /**
     * Returns the name of the world being deleted.
     *
     * @return the world name, never null
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns the ManagedWorld representation being deleted.
     *
     * @return the ManagedWorld, or null if not tracked
     */
    @Nullable
    public ManagedWorld getManagedWorld() {
        return managedWorld;
    }

    /**
     * Returns whether the world is being moved to trash.
     *
     * @return {@code true} if soft delete (moved to trash)
     */
    public boolean isMovingToTrash() {
        return moveToTrash;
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
     * If cancelled, the world will not be deleted.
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
