package org.braretec.worldManager.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.braretec.worldManager.model.Portal;

/**
 * Fired before a player is teleported through a portal.
 * Cancellable — cancelling will prevent the teleport.
 *
 * <p>Other developers can listen for this event to perform custom
 * actions (cooldowns, permission checks, custom effects) before
 * a player jumps through a portal.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Cooldown system — prevent players from portalling again too quickly</li>
 *   <li>Permission check — only allow certain groups through</li>
 *   <li>Custom effect — play a sound or particle before teleport</li>
 * </ul>
 */
public class PortalActivateEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The player who is activating the portal */
    private final Player player;

    /** The portal being activated */
    private final Portal portal;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /** Optional reason for cancellation */
    private String cancelReason;

    /**
     * Constructs a new PortalActivateEvent.
     *
     * @param player the player activating the portal, never null
     * @param portal the portal being activated, never null
     */
    public PortalActivateEvent(@NotNull Player player, @NotNull Portal portal) {
        this.player = player;
        this.portal = portal;
    }

    /**
     * Returns the player who is activating the portal.
     *
     * @return the player, never null
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the portal being activated.
     *
     * @return the Portal, never null
     */
    @NotNull
    public Portal getPortal() {
        return portal;
    }

    /**
     * Returns the reason the activation was cancelled, if any.
     *
     * @return cancel reason, or null if no reason was set
     */
    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * Sets an optional cancellation reason.
     *
     * @param reason the reason (e.g. "You are on cooldown")
     */
    public void setCancelReason(String reason) {
        this.cancelReason = reason;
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
     * If cancelled, the portal teleportation will not occur.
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
