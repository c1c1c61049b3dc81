package org.braretec.worldManager.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.braretec.worldManager.model.Portal;

/**
 * Fired after a player has been teleported through a portal.
 * Not cancellable — this is a notification event only.
 *
 * <p>Other developers can listen for this event to perform
 * actions after a player has successfully portalled through,
 * such as tracking, logging, or triggering effects.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Analytics — track which players use which portals</li>
 *   <li>Logging — record teleportation in audit logs</li>
 *   <li>Achievement system — grant achievement on first portal use</li>
 * </ul>
 */
public class PortalTeleportEvent extends Event {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The player who was teleported */
    private final Player player;

    /** The portal used for the teleportation */
    private final Portal portal;

    /** The location the player teleported from */
    private final Location from;

    /** The location the player teleported to */
    private final Location to;

    /**
     * Constructs a new PortalTeleportEvent.
     *
     * @param player the player who was teleported, never null
     * @param portal the portal used, never null
     * @param from   the source location, never null
     * @param to     the destination location, never null
     */
    public PortalTeleportEvent(@NotNull Player player, @NotNull Portal portal,
                                @NotNull Location from, @NotNull Location to) {
        this.player = player;
        this.portal = portal;
        this.from = from;
        this.to = to;
    }

    /**
     * Returns the player who was teleported.
     *
     * @return the player, never null
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the portal used for this teleportation.
     *
     * @return the Portal, never null
     */
    @NotNull
    public Portal getPortal() {
        return portal;
    }

    /**
     * Returns the location the player teleported from.
     *
     * @return the source Location, never null
     */
    @NotNull
    public Location getFrom() {
        return from;
    }

    /**
     * Returns the location the player teleported to.
     *
     * @return the destination Location, never null
     */
    @NotNull
    public Location getTo() {
        return to;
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
