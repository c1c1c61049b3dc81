package org.braretec.worldManager.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before WorldManager teleports a player (/world tp, /world back,
 * and the TeleportationService).
 * Cancellable — cancelling will prevent the teleport.
 *
 * <p>Other developers can listen for this event to block or log
 * teleports between worlds.</p>
 */
public class WorldTeleportEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The player being teleported */
    private final Player player;

    /** The location the player is leaving */
    private final Location from;

    /** The location the player is teleported to */
    private final Location to;

    /** What caused the teleport (e.g. "command", "back", "api"), may be null */
    private final String cause;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /**
     * Constructs a new WorldTeleportEvent.
     *
     * @param player the player being teleported, never null
     * @param from   the location the player is leaving, never null
     * @param to     the target location, never null
     * @param cause  what caused the teleport, may be null
     */
    public WorldTeleportEvent(@NotNull Player player, @NotNull Location from, @NotNull Location to, @Nullable String cause) {
        this.player = player;
        this.from = from;
        this.to = to;
        this.cause = cause;
    }

    /**
     * Returns the player being teleported.
     *
     * @return the player, never null
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the location the player is leaving.
     *
     * @return the origin, never null
     */
    @NotNull
    public Location getFrom() {
        return from;
    }

    /**
     * Returns the location the player is teleported to.
     *
     * @return the target, never null
     */
    @NotNull
    public Location getTo() {
        return to;
    }

    /**
     * Returns what caused the teleport.
     *
     * @return the cause, or null if none was given
     */
    @Nullable
    public String getCause() {
        return cause;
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
     * If cancelled, the player will not be teleported.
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
