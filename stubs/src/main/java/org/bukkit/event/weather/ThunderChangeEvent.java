// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ThunderChangeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    private final World world;
    private final Cause cause;

    public enum Cause { NATURAL, PLUGIN }

    /**
     * Drops to; Bukkit's event keeps it for toThunderState().
     */
    public ThunderChangeEvent(World world, boolean to, Cause cause) {
        this.world = world;
        this.cause = cause;
    }

    public World getWorld() { return world; }

    public Cause getCause() { return cause; }
}
