package org.braretec.worldManager.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired after a world has been deleted or moved to trash.
 * Not cancellable — this is a notification event only.
 *
 * <p>Other developers can listen for this event to perform
 * post-deletion cleanup such as removing external metadata,
 * clearing caches, or notifying external systems.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Remove world references from external databases</li>
 *   <li>Clear world-related caches</li>
 *   <li>Notify staff channels of world deletion</li>
 * </ul>
 */
public class WorldDeletedEvent extends Event {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The name of the world that was deleted */
    private final String worldName;

    /** Whether the world was moved to trash (soft delete) */
    private final boolean movedToTrash;

    /**
     * Constructs a new WorldDeletedEvent.
     *
     * @param worldName    the name of the deleted world, never null
     * @param movedToTrash whether the world was moved to trash
     */
    public WorldDeletedEvent(@NotNull String worldName, boolean movedToTrash) {
        this.worldName = worldName;
        this.movedToTrash = movedToTrash;
    }

    /**
     * Returns the name of the world that was deleted.
     *
     * @return the world name, never null
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns whether the world was moved to trash.
     *
     * @return {@code true} if soft deleted (moved to trash)
     */
    public boolean wasMovedToTrash() {
        return movedToTrash;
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
