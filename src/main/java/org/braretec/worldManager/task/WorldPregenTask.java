/*
 * Pre-loads every chunk in a square of (2 × radius + 1)² chunks around a centre chunk and spreads
 * the work over server ticks. start registers this object as a repeating task, and each run
 * handles up to chunksPerTick chunks along an outward square spiral whose position is kept in
 * fields between ticks. A chunk is requested through getChunkAtAsync when the server's World
 * offers it, and otherwise is loaded synchronously. The task cancels itself and logs the count
 * once processed reaches total.
 */
package org.braretec.worldManager.task;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class WorldPregenTask implements Runnable {
    private final Plugin plugin;
    private final World world;
    private final int centerChunkX;
    private final int centerChunkZ;
    private final int radiusChunks;
    private final int chunksPerTick;

    /**
     * Current spiral position; it starts at the centre chunk and carries over between ticks.
     */
    private int x;
    private int z;
    private int layer = 0;
    private int leg = 0;

    /**
     * Leg lengths run 1,1,2,2,3,3… because steps grows after every second leg, which makes the
     * path wind outward ring by ring.
     */
    private int steps = 1; // spiral steps length
    private int stepCount = 0;
    private int legCount = 0;

    private long processed = 0;
    private final long total;

    private BukkitTask task;

    /**
     * Packed (x, z) keys of chunks already handled; it holds at most total entries, one per
     * processed chunk.
     */
    private final java.util.Set<Long> visited = new java.util.HashSet<>();

    public WorldPregenTask(Plugin plugin, World world, int centerChunkX, int centerChunkZ, int radiusChunks, int chunksPerTick) {
        this.plugin = plugin;
        this.world = world;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = Math.max(0, radiusChunks);
        this.chunksPerTick = Math.max(1, chunksPerTick);
        this.x = centerChunkX;
        this.z = centerChunkZ;
        // Example: radius 2 gives 5 × 5 = 25 chunks; the product is computed in long so large
        // radii do not overflow int.
        this.total = (2L * this.radiusChunks + 1L) * (2L * this.radiusChunks + 1L);
    }

    public void start() {
        // Starts after a one-tick delay and then repeats every tick until cancel.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    public void cancel() {
        // Does nothing before start; after cancel, the current run still returns normally.
        if (task != null) task.cancel();
    }

    @Override
    public void run() {
        int loadedThisTick = 0;
        // Only loaded chunks count against the per-tick budget, so one tick may pass over several
        // skipped positions.
        while (loadedThisTick < chunksPerTick) {
            if (!withinRadius(x, z)) {
                // skip this position, continue spiraling
                if (!advanceSpiral()) {
                    // finished
                    plugin.getLogger().info("Pregen complete for " + world.getName() + ": " + processed + "/" + total + " chunks");
                    cancel();
                    return;
                }
                continue;
            }

            // Avoid double-processing if tick steps revisit
            long key = (((long) x) << 32) ^ (z & 0xffffffffL);
            if (!visited.add(key)) {
                if (!advanceSpiral()) { cancel(); return; }
                continue;
            }

            // Process current chunk
            processed++;
            boolean scheduled = false;
            try {
                // Paper async chunk generation if available
                java.lang.reflect.Method m = World.class.getMethod("getChunkAtAsync", int.class, int.class);
                Object futureObj = m.invoke(world, x, z);
                if (futureObj instanceof java.util.concurrent.CompletableFuture<?> fut) {
                    @SuppressWarnings("unchecked")
                    java.util.concurrent.CompletableFuture<org.bukkit.Chunk> chunkFuture = (java.util.concurrent.CompletableFuture<org.bukkit.Chunk>) fut;
                    // Async load failures are swallowed, and nothing waits on the future.
                    chunkFuture.exceptionally(ex -> null);
                    scheduled = true;
                }
            } catch (Throwable ignored) {
                // Not available or failed; fallback below
            }

            // load(true) lets the server generate a missing chunk, and this load runs on the tick
            // thread.
            if (!scheduled) {
                // Fallback: synchronous chunk load
                world.getChunkAt(x, z).load(true);
            }

            loadedThisTick++;

            // Advance spiral to next chunk position
            if (!advanceSpiral()) {
                plugin.getLogger().info("Pregen complete for " + world.getName() + ": " + processed + "/" + total + " chunks");
                cancel();
                return;
            }
        }
    }

    private boolean withinRadius(int cx, int cz) {
        return Math.abs(cx - centerChunkX) <= radiusChunks && Math.abs(cz - centerChunkZ) <= radiusChunks;
    }

    /**
     * Moves one cell along the current leg. Trace from (0,0): x+1 to (1,0), z−1 to (1,−1), two x−1
     * steps to (−1,−1), two z+1 steps to (−1,1), then three x+1 steps.
     */
    private boolean advanceSpiral() {
        // Stop once every chunk in the square has been processed
        if (processed >= total) return false;
        // Move one step in current leg direction
        switch (leg) {
            case 0 -> x++;
            case 1 -> z--;
            case 2 -> x--;
            case 3 -> z++;
        }
        stepCount++;
        if (stepCount >= steps) {
            stepCount = 0;
            leg = (leg + 1) % 4;
            legCount++;
            if (legCount % 2 == 0) {
                steps++;
                layer++;
            }
        }
        return true;
    }
}
