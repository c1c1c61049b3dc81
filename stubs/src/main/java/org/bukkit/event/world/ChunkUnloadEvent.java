// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Chunk chunk;

    /**
     * Unlike Bukkit, no getChunk or isSaveChunk.
     */
    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public World getWorld() { return chunk.getWorld(); }
}
