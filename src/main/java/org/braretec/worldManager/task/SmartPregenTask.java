/*
 * Pregenerates the chunks of a circular or rectangular area of one world by walking chunk
 * coordinates in one of four orders and asking the server for each chunk, a bounded number per
 * tick. The Bukkit scheduler calls run every tick. run pulls candidates through nextChunkFiltered,
 * which serves chunks deferred near players before asking nextChunk for the mode's cursor.
 * issueLoad then starts a load whose callback updates the shared processed, completed, inFlight,
 * visited and deferred state. Each progress interval, run reports throughput and ETA, retunes its
 * per-tick budget from server TPS and, when persistence is on, rewrites a key=value state file
 * that readState and fromState turn back into a task with the same cursors. start must be called
 * to begin; cancel, or reaching the region's chunk total, stops the timer and the chunk event
 * listener.
 */
package org.braretec.worldManager.task;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Smart pregeneration with selectable path modes and region targeting.
 * Modes: SPIRAL, RING, MORTON, STRUCTURE_BIASED.
 */
public class SmartPregenTask implements Runnable {
    /**
     * Chooses which cursor nextChunk advances. SPIRAL, RING and STRUCTURE_BIASED grow outward from
     * the task's centre chunk, while MORTON walks a square anchored at the region's minimum
     * corner.
     */
    public enum Mode {
        SPIRAL,
        RING,
        MORTON,          // space-filling curve (Z-order)
        STRUCTURE_BIASED // prioritize chunks near guessed structure anchors
    }

    /** Region abstraction over chunk-coordinate shapes. */
    public interface Region {
        /**
         * Coordinates are chunk coordinates, not blocks; membership decides which cells the walks
         * actually hand out.
         */
        boolean contains(int cx, int cz);
        /**
         * The completion target: run stops once this many chunks are counted as completed.
         */
        long totalChunks();
        /**
         * Inclusive chunk bounds; the spiral, ring and Morton walks derive their stopping points
         * and grid size from them.
         */
        int minX(); int maxX(); int minZ(); int maxZ();
    }

    /**
     * Chunks whose squared distance from the centre is at most radius squared, computed in long
     * arithmetic so large coordinates don't overflow int.
     */
    public static class CircleRegion implements Region {
        final int centerX, centerZ, radius; final long total;
        public CircleRegion(int cx, int cz, int r) {
            this.centerX = cx; this.centerZ = cz; this.radius = Math.max(0, r);
            // Counts the included chunks column by column: for each dx the column spans dz from
            // -floor(sqrt(r² - dx²)) to +floor(sqrt(r² - dx²)). For r = 2: dx = ±2 give 1 each, dx
            // = ±1 give 3 each and dx = 0 gives 5, so 13 chunks. A negative r skips the loop and
            // leaves the total at 0.
            long sum = 0; long r2 = 1L*r*r;
            for (int dx = -r; dx <= r; dx++) {
                long rem = r2 - 1L*dx*dx; int maxDz = (int) Math.floor(Math.sqrt(Math.max(0, rem)));
                sum += (2L*maxDz + 1);
            }
            this.total = sum;
        }
        /**
         * Inclusive boundary test, the same rule the column count in the constructor uses.
         */
        @Override public boolean contains(int cx, int cz) {
            int dx = cx - centerX, dz = cz - centerZ; return 1L*dx*dx + 1L*dz*dz <= 1L*radius*radius;
        }
        @Override public long totalChunks() { return total; }
        /**
         * The bounds form the enclosing square, so the corners of this box lie outside the circle.
         */
        @Override public int minX() { return centerX - radius; }
        @Override public int maxX() { return centerX + radius; }
        @Override public int minZ() { return centerZ - radius; }
        @Override public int maxZ() { return centerZ + radius; }
    }

    /**
     * Axis-aligned box of chunks with both corners inclusive.
     */
    public static class RectRegion implements Region {
        final int minX, maxX, minZ, maxZ; final long total;
        public RectRegion(int minX, int minZ, int maxX, int maxZ) {
            // Corners may be passed in any order; they are sorted into min and max here.
            this.minX = Math.min(minX, maxX); this.maxX = Math.max(minX, maxX);
            this.minZ = Math.min(minZ, maxZ); this.maxZ = Math.max(minZ, maxZ);
            // Width and height are computed in long so a very wide box can't overflow; e.g.
            // minX=-2, maxX=2, minZ=0, maxZ=3 gives 5 × 4 = 20 chunks.
            long w = (long)this.maxX - this.minX + 1L; long h = (long)this.maxZ - this.minZ + 1L; this.total = Math.max(0, w)*Math.max(0, h);
        }
        @Override public boolean contains(int cx, int cz) { return cx>=minX && cx<=maxX && cz>=minZ && cz<=maxZ; }
        @Override public long totalChunks() { return total; }
        @Override public int minX() { return minX; }
        @Override public int maxX() { return maxX; }
        @Override public int minZ() { return minZ; }
        @Override public int maxZ() { return maxZ; }
    }

    private final Plugin plugin;
    private final World world;
    private final Region region;
    private final int centerX, centerZ; // still useful for rings/focus
    private final Mode mode;
    /**
     * Upper bounds for the adaptive throttle; the values run actually uses are dynChunksPerTick
     * and dynMaxInFlight.
     */
    private final int chunksPerTick;
    private final int maxInFlight; // cap concurrent async loads
    private final int progressIntervalSeconds;
    private final int structureGridSpacing; // grid to guess structure anchors for biased mode
    private final CommandSender sink; // console or player

    /**
     * Unlike completed, this rises as soon as a chunk is handed out and drops back when an async
     * load fails; the mode walks stop once it reaches total.
     */
    private long processed = 0; // logical processed count (accepted into pipeline)
    /**
     * Taken once from the region at construction; completion is reached when completed gets to it.
     */
    private final long total;
    private long lastReportMs = 0;
    /**
     * 0.0 doubles as "no sample yet": the first report takes the instantaneous rate as it is.
     */
    private double emaCps = 0.0; // exponential moving average chunks/sec
    private final double emaAlpha = 0.2;

    // Async tracking
    private final AtomicLong completed = new AtomicLong(0);
    /**
     * Baseline for the next report's delta, so each rate sample covers only one interval.
     */
    private long lastCompleted = 0L; // last completed count at report

    /**
     * Repeating timer created by start; isDone reads its cancelled flag.
     */
    private BukkitTask task;
    /**
     * Loads started by issueLoad and not yet finished; run stops issuing when this reaches the
     * current cap.
     */
    private final AtomicInteger inFlight = new AtomicInteger(0);

    // Adaptive throttle (TPS-aware) configuration and feedback control
    private final boolean adaptiveThrottle;
    private final double minTpsTarget;
    private final double recoverTpsTarget;
    /**
     * Current per-tick budget and in-flight cap. autoThrottle moves them between the floors of 1
     * below and the configured chunksPerTick and maxInFlight.
     */
    private volatile int dynChunksPerTick;
    private volatile int dynMaxInFlight;
    private final int minChunksPerTick = 1;
    private final int minMaxInFlight = 1;

    // Event listener + metadata tracking
    private final File metaFile;
    /**
     * Registered in start and unregistered in cancel.
     */
    private final TaskListener listener = new TaskListener();
    private long metaLoadedChunks = 0; // incremented via ChunkLoadEvent for region-localized chunks

    // Pause/resume
    private volatile boolean paused = false;

    // Player-aware deferral
    private final boolean skipPlayers;
    private final int skipRadiusBlocks; // in blocks
    private final boolean persist; // enable state persistence/resume
    private final File stateFile; // path of the persisted state file

    /**
     * FIFO of chunks passed over because a player was near. deferredSet mirrors the keys
     * nextChunkFiltered queues so the walk doesn't queue the same chunk twice, and
     * nextChunkFiltered only adds while the queue holds fewer than 8192 entries.
     */
    private final ArrayDeque<int[]> deferred = new ArrayDeque<>();
    private final Set<Long> deferredSet = new HashSet<>();

    // Per-mode cursors/state
    private int spiralX, spiralZ;
    /**
     * spiralSteps is the length of the current leg and grows by one every two legs; spiralLayer
     * counts those growths and bounds how far the walk may wander outside the region.
     */
    private int spiralLayer = 0;
    private int spiralLeg = 0; // 0..3
    private int spiralSteps = 1;
    private int spiralStepCount = 0;
    private int spiralLegCount = 0;

    private int ringR = -1; // first increment yields ring 0 (the center chunk)
    /**
     * Points of the current ring in walk order, with ringIndex as the next to hand out; starting
     * empty forces the first call to build ring 0.
     */
    private List<int[]> ringBuffer = Collections.emptyList();
    private int ringIndex = 0;
    // Morton (Z-order) state
    private int mortonSize; // power-of-two side length covering region
    /**
     * Next Z-order index to decode; the walk ends when it reaches mortonMax, the square of
     * mortonSize.
     */
    private long mortonIndex = 0;
    private long mortonMax = 0;

    // De-dup visited chunks (avoid infinite loops on ring/spiral overlap or structure-biased fallback)
    private final Set<Long> visited = new HashSet<>();

    /**
     * Clamps the knobs to usable minimums, snapshots the region total and sets every cursor to its
     * start. It then reads the adaptive throttle settings from the plugin config, keeping the
     * defaults if the config can't be read.
     */
    public SmartPregenTask(Plugin plugin, World world, Region region,
                           int centerX, int centerZ,
                           Mode mode, int chunksPerTick, int maxInFlight,
                           int progressIntervalSeconds, int structureGridSpacing,
                           boolean skipPlayers, int skipRadiusBlocks,
                           boolean persist, File stateFile,
                           CommandSender sink) {
        this.plugin = plugin;
        this.world = world;
        this.region = region;
        this.centerX = centerX; this.centerZ = centerZ;
        this.mode = mode;
        this.chunksPerTick = Math.max(1, chunksPerTick);
        // The in-flight cap is raised to at least the per-tick budget so a full tick's worth of
        // loads can be issued; e.g. chunksPerTick 16 with maxInFlight 4 gives a cap of 16.
        this.maxInFlight = Math.max(this.chunksPerTick, Math.max(1, maxInFlight));
        this.progressIntervalSeconds = Math.max(1, progressIntervalSeconds);
        // The anchor grid spacing has a floor of 4 chunks.
        this.structureGridSpacing = Math.max(4, structureGridSpacing);
        this.skipPlayers = skipPlayers;
        this.skipRadiusBlocks = Math.max(0, skipRadiusBlocks);
        this.persist = persist;
        this.stateFile = stateFile;
        this.sink = sink;
        this.total = region.totalChunks();
        // Initialize per-mode cursors
        this.spiralX = centerX; this.spiralZ = centerZ;
        // Must follow the region assignment, since initMorton reads the region's bounds.
        initMorton();
        // Load adaptive throttle config
        boolean at = true; double minTps = 19.5; double recTps = 19.85;
        try {
            at = plugin.getConfig().getBoolean("options.pregen.adaptive_throttle", true);
            minTps = plugin.getConfig().getDouble("options.pregen.min_tps", 19.5);
            recTps = plugin.getConfig().getDouble("options.pregen.recover_tps", 19.85);
        } catch (Throwable ignored) {}
        this.adaptiveThrottle = at; this.minTpsTarget = minTps; this.recoverTpsTarget = recTps;
        // Initialize dynamic throttle to configured values
        this.dynChunksPerTick = this.chunksPerTick; this.dynMaxInFlight = this.maxInFlight;
        // Prepare metadata file path
        File metaDir = (stateFile != null && stateFile.getParentFile() != null) ? stateFile.getParentFile() : plugin.getDataFolder();
        // The metadata log sits beside the state file when that file has a parent directory,
        // otherwise in the plugin's data folder.
        this.metaFile = new File(metaDir, "pregen-meta.txt");
    }

    // compute safe size covering region bounds
    private void initMorton() {
        // Example: a region 5 chunks wide and 3 deep has a larger side of 5, so n doubles 1→2→4→8.
        // The square is 8×8 and mortonMax is 64 indices.
        int width = region.maxX() - region.minX() + 1;
        int height = region.maxZ() - region.minZ() + 1;
        int n = 1; while (n < Math.max(width, height)) n <<= 1; // next power of two
        this.mortonSize = Math.max(1, n);
        mortonIndex = 0; mortonMax = 1L*mortonSize*mortonSize;
    }

    /**
     * The timer fires every tick after a one-tick delay. The state file is written once up front
     * so a task stopped before its first progress report still has something to resume from.
     */
    public void start() {
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
        // Register chunk event listener for metadata capture
        try { Bukkit.getPluginManager().registerEvents(listener, plugin); } catch (Throwable ignored) {}
        // Initial state persist for resumability (best-effort)
        if (persist) safeWriteState();
        appendMeta("START", 0);
    }

    /**
     * A null task (start not yet called) is skipped. Loads already in flight are not waited for,
     * and their callbacks still update the counters.
     */
    public void cancel() {
        if (task != null) task.cancel();
        // Unregister listener on stop
        try { HandlerList.unregisterAll(listener); } catch (Throwable ignored) {}
        appendMeta("CANCEL", 0);
    }

    /**
     * Issues up to the dynamic per-tick budget of new loads. It stops early when the in-flight cap
     * is hit, the walk is exhausted or maxAttempts candidates were accepted, then checks for
     * completion and, once per interval, reports and retunes.
     */
    @Override public void run() {
        if (paused) return;
        int issued = 0; // number of new asynchronous loads issued this tick
        int attempts = 0; // number of candidate chunks examined this tick (including skipped)
        int tickBudget = Math.max(1, dynChunksPerTick);
        int inFlightLimit = Math.max(1, dynMaxInFlight);
        // A budget of 4 gives max(32, 128) = 128 attempts; a budget of 32 gives 256.
        int maxAttempts = Math.max(tickBudget * 8, 128); // bound expensive scanning when nearly complete

        while (issued < tickBudget && inFlight.get() < inFlightLimit && attempts < maxAttempts) {
            int[] next = nextChunkFiltered();
            if (next == null) break; // no more candidates
            int cx = next[0], cz = next[1];
            // Packs both coordinates into one long, with cx in the high 32 bits and cz's raw bits
            // in the low 32, so each pair gets a distinct key.
            long key = ((long)cx << 32) ^ (cz & 0xFFFFFFFFL);
            if (!visited.add(key)) { // already processed
                continue;
            }

            // Count as processed (deterministic completion basis)
            processed++;

            // Skip if chunk already generated (treat as completed immediately)
            if (isAlreadyGenerated(cx, cz)) {
                completed.incrementAndGet();
            } else {
                // Asynchronously load (generate if needed)
                issueLoad(cx, cz);
                // Only actual loads count against the tick budget; already generated chunks are
                // free, so one tick can pass over many of them.
                issued++;
            }
            attempts++;
        }

        long now = System.currentTimeMillis();
        // Completion check local (logical)
        if (completed.get() >= total) {
            long comp = completed.get();
            if (sink != null) sink.sendMessage(String.format("§aPregen complete for §b%s§a: §f%d/%d chunks", world.getName(), comp, total));
            plugin.getLogger().info("Smart pregen complete for " + world.getName() + ": " + comp + "/" + total + " chunks");
            // Completion goes through cancel, which stops the timer and unregisters the listener;
            // the final save and log entry follow.
            cancel();
            if (persist) safeWriteState();
            appendMeta("COMPLETE", comp);
            return;
        }

        // Progress + ETA + adaptive throttle
        if (now - lastReportMs >= progressIntervalSeconds * 1000L) {
            long comp = completed.get();
            long dtMs = (lastReportMs == 0 ? progressIntervalSeconds * 1000L : now - lastReportMs);
            double dtSec = Math.max(0.001, dtMs / 1000.0);
            long deltaCompleted = Math.max(0, comp - lastCompleted);
            double instantCps = deltaCompleted / dtSec;
            // EMA with alpha 0.2: a previous 100 cps and a sample of 150 cps give 0.2×150 +
            // 0.8×100 = 110 cps.
            emaCps = (emaCps == 0.0) ? instantCps : (emaAlpha * instantCps + (1.0 - emaAlpha) * emaCps);
            long remaining = Math.max(0, total - comp);
            // Below 0.01 cps the ETA shows "--"; otherwise 5000 remaining chunks at 110 cps give
            // about 45 s.
            double etaSec = emaCps > 0.01 ? (remaining / emaCps) : -1.0;
            String etaStr = etaSec < 0 ? "--" : formatEta(etaSec);
            lastReportMs = now; lastCompleted = comp;
            // The throttle is adjusted only here, so it changes at most once per progress
            // interval.
            if (adaptiveThrottle) autoThrottle();
            if (sink != null) sink.sendMessage(String.format("§7Pregen §f%s§7: §f%d/%d§7 (%.1f cps), ETA §f%s", world.getName(), comp, total, emaCps, etaStr));
            if (persist) safeWriteState();
        }
    }

    // ===== Player-aware skipping =====
    private int[] nextChunkFiltered() {
        // Prefer reprocessing deferred entries first
        for (int spins = 0; !deferred.isEmpty() && spins < 64; spins++) {
            // Each deferred chunk is polled once per pass, and one still near a player goes to the
            // back. At most 64 are examined per call and the rest of the queue waits for later
            // calls.
            int[] d = deferred.pollFirst();
            if (d == null) break;
            long key = ((long)d[0] << 32) ^ (d[1] & 0xFFFFFFFFL);
            deferredSet.remove(key);
            // With skipPlayers off, any deferred entry, including loads that failed in issueLoad,
            // is returned at once.
            if (!skipPlayers || !isNearPlayers(d[0], d[1])) return d;
            // Re-append deferred and continue to next
            if (deferred.size() < 8192) { deferred.addLast(d); deferredSet.add(key); }
        }
        // Pull natural next and skip if near players, deferring it
        while (true) {
            // Chunks near players are queued and the walk keeps going, so one call can move the
            // cursor past many chunks before it returns one.
            int[] n = nextChunk();
            if (n == null) return null;
            if (!skipPlayers || !isNearPlayers(n[0], n[1])) return n;
            long key = ((long)n[0] << 32) ^ (n[1] & 0xFFFFFFFFL);
            if (deferred.size() >= 8192) return n; // queue full: generate it now rather than drop it
            if (!deferredSet.contains(key)) { deferred.addLast(n); deferredSet.add(key); }
        }
    }

    /**
     * Measures from the block at the chunk's centre: chunk 3 spans blocks 48–63, so x = 56. A
     * radius of 0 or less turns the check off.
     */
    private boolean isNearPlayers(int cx, int cz) {
        if (skipRadiusBlocks <= 0) return false;
        int x = (cx << 4) + 8; int z = (cz << 4) + 8;
        int r2 = skipRadiusBlocks * skipRadiusBlocks;
        try {
            for (Player p : world.getPlayers()) {
                Location l = p.getLocation(); if (l.getWorld() != world) continue;
                // Offsets are truncated to whole blocks before squaring, and a player exactly on
                // the radius counts as near.
                long dx = (long)(l.getX() - x), dz = (long)(l.getZ() - z);
                if (dx*dx + dz*dz <= r2) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Looks up World#getChunkAtAsync by reflection. If the method exists and returns a
     * CompletableFuture, the load is tracked through inFlight and its callback; otherwise the
     * chunk is loaded on the calling thread.
     */
    private void issueLoad(int cx, int cz) {
        boolean scheduled = false;
        try {
            Method m = World.class.getMethod("getChunkAtAsync", int.class, int.class);
            Object futureObj = m.invoke(world, cx, cz);
            if (futureObj instanceof CompletableFuture<?>) {
                @SuppressWarnings("unchecked") CompletableFuture<Chunk> fut = (CompletableFuture<Chunk>) futureObj;
                // Incremented before the callback is attached, so the decrement in whenComplete
                // can't run first even if the future is already done.
                inFlight.incrementAndGet();
                fut.whenComplete((ch, ex) -> {
                    // Symmetrical bookkeeping: always decrement, conditionally increment completed
                    inFlight.decrementAndGet();
                    // A failed load is rolled back: processed goes down, the key leaves visited so
                    // the walk can accept it again, and the chunk joins the deferred queue for a
                    // later retry.
                    if (ex == null) completed.incrementAndGet();
                    else { processed--; visited.remove(((long)cx << 32) ^ (cz & 0xFFFFFFFFL)); deferred.addLast(new int[]{cx, cz}); } // tried again later
                });
                scheduled = true;
            }
        } catch (Throwable ignored) {}

        if (!scheduled) {
            // Fallback synchronous load (may lag if heavy)
            Chunk ch = world.getChunkAt(cx, cz);
            // load(true) lets the server generate the chunk if it doesn't exist yet; the chunk
            // counts as completed as soon as the call returns.
            ch.load(true);
            completed.incrementAndGet();
        }
        // No immediate unload; the server manages unloading.
    }

    /**
     * Prefers World#isChunkGenerated via reflection. If that can't be called or doesn't return a
     * Boolean, a loaded chunk is taken as generated and anything else as not, which at worst costs
     * a redundant load.
     */
    private boolean isAlreadyGenerated(int cx, int cz) {
        // Try Paper API: World#isChunkGenerated(int,int)
        try {
            Method m = World.class.getMethod("isChunkGenerated", int.class, int.class);
            Object r = m.invoke(world, cx, cz);
            if (r instanceof Boolean) return (Boolean) r;
        } catch (Throwable ignored) {}
        // Fallback: treat as loaded => assume generated already (cheap heuristic)
        try { if (world.isChunkLoaded(cx, cz)) return true; } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Rounds to whole seconds and drops leading zero units: 3725 s gives "1h 2m 5s", 125 s gives
     * "2m 5s" and 42 s gives "42s".
     */
    private String formatEta(double seconds) {
        long s = Math.max(0, Math.round(seconds));
        long h = s / 3600; s %= 3600; long m = s / 60; s %= 60;
        if (h > 0) return String.format(Locale.ROOT, "%dh %dm %ds", h, m, s);
        if (m > 0) return String.format(Locale.ROOT, "%dm %ds", m, s);
        return String.format(Locale.ROOT, "%ds", s);
    }

    /**
     * Dispatches to the cursor for the chosen mode. Each returns null once its walk is exhausted,
     * which makes run stop issuing.
     */
    private int[] nextChunk() {
        return switch (mode) {
            case SPIRAL -> nextSpiral();
            case RING -> nextRing();
            case MORTON -> nextMorton();
            case STRUCTURE_BIASED -> nextStructureBiased();
        };
    }

    /**
     * Hands out the cursor's current cell before advancing, so the first chunk returned is the
     * centre itself. Cells outside the region are stepped over without being returned.
     */
    private int[] nextSpiral() {
        // Advance cursors until we find a chunk inside region (or run out of total area)
        while (processed < total) {
            if (region.contains(spiralX, spiralZ)) {
                int cx = spiralX, cz = spiralZ;
                // advance to next position; if it fails, the next call will hit bounds and end
                advanceSpiral();
                return new int[]{cx, cz};
            } else {
                if (!advanceSpiral()) {
                    return null; // exhausted spiral
                }
            }
        }
        return null;
    }

    /**
     * Moves the cursor one cell along the current leg and turns when the leg is done. It returns
     * false only when the cursor is more than two chunks outside the bounding box and the layer
     * count has passed the limit below.
     */
    private boolean advanceSpiral() {
        // Standard spiral advancement with increasing leg lengths
        // Leg directions: 0=>+X, 1=>-Z, 2=>-X, 3=>+Z
        // Move one step in current direction
        if (spiralLeg == 0) spiralX++;
        else if (spiralLeg == 1) spiralZ--;
        else if (spiralLeg == 2) spiralX--;
        else if (spiralLeg == 3) spiralZ++;

        spiralStepCount++;
        if (spiralStepCount >= spiralSteps) {
            spiralStepCount = 0;
            spiralLeg = (spiralLeg + 1) % 4;
            spiralLegCount++;
            // From (0,0) the cursor visits (1,0), (1,-1), (0,-1), (-1,-1), (-1,0), (-1,1), …,
            // giving legs of length 1, 1, 2, 2, 3, 3 as spiralSteps grows after every second leg.
            if (spiralLegCount % 2 == 0) {
                // Completed two legs at current steps => increase steps
                spiralSteps++;
                spiralLayer++;
            }
        }
        // Guard against exploring too far beyond region bounds
        int margin = 2; // small buffer
        // The layer limit is the region's largest x reach from the centre plus its largest z reach
        // plus 4; a radius-10 circle centred on the task centre allows 24 layers.
        if (spiralX < region.minX()-margin || spiralX > region.maxX()+margin || spiralZ < region.minZ()-margin || spiralZ > region.maxZ()+margin) {
            // Keep walking since the spiral may re-enter the region; cap by layers to prevent walking forever
            if (spiralLayer > Math.max(region.maxX() - centerX, centerX - region.minX()) + Math.max(region.maxZ() - centerZ, centerZ - region.minZ()) + 4) {
                return false; // give up (should not generally happen)
            }
        }
        return true;
    }

    /**
     * Walks square rings of growing radius around the centre, building each ring only when the
     * previous one is used up and returning only points inside the region.
     */
    private int[] nextRing() {
        while (processed < total) {
            if (ringBuffer == null || ringIndex >= ringBuffer.size()) {
                ringR++;
                if (ringR > maxRingRadius()) return null; // rings now lie wholly outside the region
                ringBuffer = buildRing(centerX, centerZ, ringR);
                ringIndex = 0;
                if (ringBuffer.isEmpty()) return null; // safety
            }
            int[] p = ringBuffer.get(ringIndex++);
            if (region.contains(p[0], p[1])) return p;
        }
        return null;
    }

    /**
     * Largest distance from the centre to an edge of the bounding box along x or z; a centre at 0
     * with x in [-3,5] and z in [-2,2] gives 5.
     */
    private int maxRingRadius() {
        return Math.max(Math.max(region.maxX() - centerX, centerX - region.minX()), Math.max(region.maxZ() - centerZ, centerZ - region.minZ()));
    }

    /**
     * Radius 0 is just the centre. Otherwise the ring is the 8r border cells at distance r, each
     * edge walked for 2r cells from its own corner so every corner appears once: top edge +x from
     * the top-left corner, then right edge +z, bottom edge -x and left edge -z.
     */
    private List<int[]> buildRing(int cx0, int cz0, int r) {
        if (r <= 0) return Collections.singletonList(new int[]{cx0, cz0});
        List<int[]> pts = new ArrayList<>(r * 8);
        int x = cx0 - r, z = cz0 - r;
        // Top edge
        for (int i = 0; i < 2*r; i++) pts.add(new int[]{x + i, z});
        // Right edge
        for (int i = 0; i < 2*r; i++) pts.add(new int[]{cx0 + r, z + i});
        // Bottom edge
        for (int i = 0; i < 2*r; i++) pts.add(new int[]{cx0 + r - i, cz0 + r});
        // Left edge
        for (int i = 0; i < 2*r; i++) pts.add(new int[]{x, cz0 + r - i});
        return pts;
    }

    /**
     * Decodes successive Z-order indices into offsets from the region's minimum corner. It returns
     * the first cell inside both the bounding box and the shape, skipping padding cells of the
     * power-of-two square.
     */
    private int[] nextMorton() {
        // iterate Z-order map over power-of-two square
        int minX = region.minX(); int minZ = region.minZ();
        int width = region.maxX() - minX + 1;
        int height = region.maxZ() - minZ + 1;
        while (mortonIndex < mortonMax) {
            long idx = mortonIndex++;
            // x comes from the even bits of the index and z from the odd bits: index 6 (binary
            // 110) gives lx = 2, lz = 1.
            int lx = (int) deinterleave(idx & 0xFFFFFFFFL);
            int lz = (int) deinterleave((idx >> 1) & 0xFFFFFFFFL);
            if (lx >= mortonSize || lz >= mortonSize) continue;
            int gx = minX + lx; int gz = minZ + lz;
            // Only enqueue points actually in bounds and inside shape
            if (gx >= minX && gx < minX + width && gz >= minZ && gz < minZ + height && region.contains(gx, gz)) return new int[]{gx, gz};
        }
        return null;
    }

    // De-interleave bits (16-bit result) for Morton decode
    private static long deinterleave(long x) {
        x &= 0x55555555L; // keep even bits (x coordinate bits)
        // Each step folds the kept bits together and halves the gaps, working through pairs,
        // nibbles, bytes and half-words, until the 16 even bits sit packed in the low bits.
        x = (x ^ (x >> 1)) & 0x33333333L;
        x = (x ^ (x >> 2)) & 0x0F0F0F0FL;
        x = (x ^ (x >> 4)) & 0x00FF00FFL;
        x = (x ^ (x >> 8)) & 0x0000FFFFL;
        return x;
    }

    // ===== Structure-biased mode =====
    private int[] nextStructureBiased() {
        // Same ring walk as nextRing, but each ring is reordered so cells scoring closest to a
        // guessed anchor come first. The order depends only on the world seed and the ring, so
        // rebuilding a ring reproduces it.
        while (processed < total) {
            if (ringBuffer == null || ringIndex >= ringBuffer.size()) {
                ringR++;
                if (ringR > maxRingRadius()) return null; // rings now lie wholly outside the region
                List<int[]> ring = buildRing(centerX, centerZ, ringR);
                // Sort ring points by heuristic score: distance to nearest structure anchor
                long seed = world.getSeed();
                int spacing = structureGridSpacing; // e.g., 32
                // Deterministic per-seed offsets to emulate generator placement patterns
                int offX = (int)(seed & 31);
                int offZ = (int)((seed >> 5) & 31);
                // Lower scores come first; List.sort is stable, so ties keep their edge-walk
                // order.
                ring.sort(Comparator.comparingDouble(pt -> structureScore(pt[0], pt[1], offX, offZ, spacing, seed)));
                ringBuffer = ring; ringIndex = 0;
                if (ringBuffer.isEmpty()) return null;
            }
            int[] p = ringBuffer.get(ringIndex++);
            if (region.contains(p[0], p[1])) return p;
        }
        return null;
    }

    /**
     * Straight-line distance to the nearest lattice anchor, minus up to 0.75 of jitter, so among
     * cells at equal distance the seed decides which goes first.
     */
    private double structureScore(int cx, int cz, int offX, int offZ, int spacing, long seed) {
        // Grid alignment approximates a structure placement grid
        int ax = nearestAnchor(cx, offX, spacing);
        int az = nearestAnchor(cz, offZ, spacing);
        int dx = cx - ax, dz = cz - az;
        double dist = Math.hypot(dx, dz);
        // Deterministic pseudo-random jitter from seed mixed on coords
        long h = mix(seed, (cx * 341873128712L) ^ (cz * 132897987541L));
        // The low 16 bits of the hash scaled to [0,1]; e.g. 0x8000 gives about 0.5, lowering the
        // score by about 0.375.
        double jitter = (h & 0xFFFF) / 65535.0; // [0,1]
        // Lower score is better (closer to anchor). Convert to slight spread by subtracting jitter.
        return dist - 0.75*jitter;
    }

    /**
     * Example: c = 50, off = 7, spacing = 32 gives rel = 43, and 43/32 ≈ 1.34 rounds to k = 1, so
     * the anchor is 39. Float division also handles negative rel: rel = -20 gives -0.625, which
     * Math.round turns into k = -1.
     */
    private int nearestAnchor(int c, int off, int spacing) {
        // value nearest to c on the lattice: off + k*spacing
        int rel = c - off;
        int k = Math.round((float) rel / (float) spacing);
        return off + k * spacing;
    }

    /**
     * Combines the seed with a coordinate hash and shifted copies of the seed, then scrambles with
     * three xorshift steps (13, 7, 17) to spread coordinate differences into the low bits the
     * jitter reads.
     */
    private long mix(long a, long b) {
        long x = a ^ (b + 0x9e3779b97f4a7c15L + (a<<6) + (a>>2));
        x ^= (x<<13); x ^= (x>>>7); x ^= (x<<17);
        return x;
    }

    // ===== Pause/Resume API =====
    public void pause() { paused = true; if (persist) safeWriteState(); }
    /**
     * Only clears the flag. The timer keeps firing while paused, so run picks up on the next tick
     * with its cursors and counters as they were.
     */
    public void resume() { paused = false; }
    public boolean isPaused() { return paused; }
    /**
     * True once the timer has been cancelled, either by cancel or on completion; false before
     * start.
     */
    public boolean isDone() { return task != null && task.isCancelled(); }

    // ===== Getters =====
    public long getProcessed() { return processed; }
    public long getTotal() { return total; }
    public long getCompleted() { return completed.get(); }
    public int getInFlight() { return inFlight.get(); }
    public double getEmaCps() { return emaCps; }
    public int getDynChunksPerTick() { return dynChunksPerTick; }
    public int getDynMaxInFlight() { return dynMaxInFlight; }

    // ===== State persistence helpers (best-effort) =====
    private void safeWriteState() {
        // Rewrites the whole file as key=value lines that readState parses back. I/O errors are
        // swallowed so a failed save doesn't stop generation.
        if (stateFile == null) return;
        try {
            File dir = stateFile.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (FileWriter w = new FileWriter(stateFile, StandardCharsets.UTF_8)) {
                w.write("version=1\n");
                w.write("world=" + world.getName() + "\n");
                w.write("mode=" + mode.name() + "\n");
                // Region
                if (region instanceof CircleRegion) {
                    w.write("region=CIRCLE\n");
                    w.write("centerX=" + centerX + "\n");
                    w.write("centerZ=" + centerZ + "\n");
                    // The radius is recovered as the distance from the task's centre to the
                    // region's minX.
                    w.write("radius=" + (centerX - region.minX()) + "\n");
                } else if (region instanceof RectRegion) {
                    w.write("region=RECT\n");
                    w.write("minX=" + region.minX() + "\n");
                    w.write("minZ=" + region.minZ() + "\n");
                    w.write("maxX=" + region.maxX() + "\n");
                    w.write("maxZ=" + region.maxZ() + "\n");
                    // Keep center to aid Ring/StructureBiased anchors
                    w.write("centerX=" + centerX + "\n");
                    w.write("centerZ=" + centerZ + "\n");
                }
                // Knobs
                w.write("cpt=" + chunksPerTick + "\n");
                w.write("maxInFlight=" + maxInFlight + "\n");
                w.write("progressSec=" + progressIntervalSeconds + "\n");
                w.write("grid=" + structureGridSpacing + "\n");
                w.write("skipPlayers=" + skipPlayers + "\n");
                w.write("skipRadius=" + skipRadiusBlocks + "\n");
                // Progress + cursors
                w.write("processed=" + processed + "\n");
                w.write("completed=" + completed.get() + "\n");
                w.write("metaLoaded=" + metaLoadedChunks + "\n");
                // Mode-specific
                w.write("spiralX=" + spiralX + "\n");
                w.write("spiralZ=" + spiralZ + "\n");
                w.write("spiralLayer=" + spiralLayer + "\n");
                w.write("spiralLeg=" + spiralLeg + "\n");
                w.write("spiralSteps=" + spiralSteps + "\n");
                w.write("spiralStepCount=" + spiralStepCount + "\n");
                w.write("spiralLegCount=" + spiralLegCount + "\n");
                w.write("ringR=" + ringR + "\n");
                w.write("ringIndex=" + ringIndex + "\n");
                w.write("mortonSize=" + mortonSize + "\n");
                w.write("mortonIndex=" + mortonIndex + "\n");
                StringBuilder d = new StringBuilder(); // chunks deferred near players lie behind the cursors
                // Deferred cells are joined as "x,z;x,z"; an empty queue writes an empty value.
                for (int[] c : deferred) d.append(d.length() > 0 ? ";" : "").append(c[0]).append(',').append(c[1]);
                w.write("deferred=" + d + "\n");
                w.flush();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Plain holder for the values readState parses; fromState rebuilds a task from it.
     */
    public static class SavedState {
        public String worldName; 
        public Mode mode; 
        public String region; // CIRCLE | RECT
        public int centerX, centerZ, radius; 
        public int minX, minZ, maxX, maxZ;
        public int cpt, maxInFlight, progressSec, grid; 
        public boolean skipPlayers; 
        public int skipRadius;
        public long processed, completed, metaLoaded;
        public int spiralX, spiralZ, spiralLayer, spiralLeg, spiralSteps, spiralStepCount, spiralLegCount;
        public int ringR, ringIndex; public int mortonSize; public long mortonIndex;
        public List<int[]> deferred = new ArrayList<>();
    }

    /**
     * Returns null when the file is null, missing or unreadable. Otherwise every field is filled,
     * falling back to defaults for absent or malformed values.
     */
    public static SavedState readState(File f) {
        if (f == null || !f.exists()) return null;
        try {
            List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            Map<String,String> map = new HashMap<>();
            for (String line : lines) {
                // Splits at the first '=' so values may contain '='. Lines without one, or
                // starting with it, are ignored, and a repeated key keeps its last value.
                int p = line.indexOf('='); if (p <= 0) continue; map.put(line.substring(0,p), line.substring(p+1));
            }
            SavedState s = new SavedState();
            s.worldName = map.get("world");
            try { s.mode = Mode.valueOf(map.getOrDefault("mode", "STRUCTURE_BIASED")); } catch (Throwable t) { s.mode = Mode.STRUCTURE_BIASED; }
            s.region = map.getOrDefault("region", "CIRCLE");
            s.centerX = parseInt(map.get("centerX"), 0); s.centerZ = parseInt(map.get("centerZ"), 0); s.radius = parseInt(map.get("radius"), 0);
            s.minX = parseInt(map.get("minX"), 0); s.minZ = parseInt(map.get("minZ"), 0); s.maxX = parseInt(map.get("maxX"), 0); s.maxZ = parseInt(map.get("maxZ"), 0);
            s.cpt = parseInt(map.get("cpt"), 8); s.maxInFlight = parseInt(map.get("maxInFlight"), 64); s.progressSec = parseInt(map.get("progressSec"), 10); s.grid = parseInt(map.get("grid"), 32);
            s.skipPlayers = Boolean.parseBoolean(map.getOrDefault("skipPlayers", "true")); s.skipRadius = parseInt(map.get("skipRadius"), 96);
            // Without a saved completed count, the processed count stands in for it.
            s.processed = parseLong(map.get("processed"), 0); s.completed = parseLong(map.get("completed"), s.processed); s.metaLoaded = parseLong(map.get("metaLoaded"), 0);
            s.spiralX = parseInt(map.get("spiralX"), s.centerX); s.spiralZ = parseInt(map.get("spiralZ"), s.centerZ);
            s.spiralLayer = parseInt(map.get("spiralLayer"), 0); s.spiralLeg = parseInt(map.get("spiralLeg"), 0); s.spiralSteps = parseInt(map.get("spiralSteps"), 1);
            s.spiralStepCount = parseInt(map.get("spiralStepCount"), 0); s.spiralLegCount = parseInt(map.get("spiralLegCount"), 0);
            s.ringR = parseInt(map.get("ringR"), 0); s.ringIndex = parseInt(map.get("ringIndex"), 0);
            s.mortonSize = parseInt(map.get("mortonSize"), 1); s.mortonIndex = parseLong(map.get("mortonIndex"), 0);
            // An empty value splits into one empty string, which has no comma pair and is skipped;
            // malformed coordinates become 0.
            for (String d : map.getOrDefault("deferred", "").split(";")) {
                String[] c = d.split(","); if (c.length == 2) s.deferred.add(new int[]{parseInt(c[0], 0), parseInt(c[1], 0)});
            }
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Any parse failure, including a null string, returns the default.
     */
    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Throwable t) { return def; } }
    private static long parseLong(String s, long def) { try { return Long.parseLong(s); } catch (Throwable t) { return def; } }

    /**
     * Reconstructs the region and builds a task through the normal constructor, then overwrites
     * its cursors and counters with the saved ones. The returned task still needs start.
     */
    public static SmartPregenTask fromState(Plugin plugin, World world, SavedState s, CommandSender sink, File stateFile, boolean persist) {
        Region region;
        if ("RECT".equalsIgnoreCase(s.region)) {
            region = new RectRegion(s.minX, s.minZ, s.maxX, s.maxZ);
        } else {
            region = new CircleRegion(s.centerX, s.centerZ, s.radius);
        }
        SmartPregenTask t = new SmartPregenTask(plugin, world, region, s.centerX, s.centerZ,
                s.mode, s.cpt, s.maxInFlight, s.progressSec, s.grid,
                s.skipPlayers, s.skipRadius, persist, stateFile, sink);
        // Copy cursors
        t.spiralX = s.spiralX; t.spiralZ = s.spiralZ; t.spiralLayer = s.spiralLayer; t.spiralLeg = s.spiralLeg; t.spiralSteps = s.spiralSteps; t.spiralStepCount = s.spiralStepCount; t.spiralLegCount = s.spiralLegCount;
        // mortonSize from the file replaces the value initMorton computed for the rebuilt region.
        t.ringR = s.ringR; t.ringIndex = s.ringIndex; t.mortonIndex = s.mortonIndex; t.mortonSize = s.mortonSize;
        // Mid-ring: build the saved ring again and walk it up to the saved index
        if (s.ringIndex > 0) for (t.ringR = s.ringR - 1; t.ringR < s.ringR || t.ringR == s.ringR && t.ringIndex < s.ringIndex; ) if (t.nextChunk() == null) break;
        t.deferred.addAll(s.deferred);
        // Progress
        // Chunks in flight when the state was saved lie behind the cursors and are not issued again: count them as completed
        t.processed = s.processed; t.completed.set(s.processed); t.lastCompleted = s.processed; t.metaLoadedChunks = s.metaLoaded;
        return t;
    }

    // ===== Adaptive throttle =====
    private void autoThrottle() {
        // A TPS of 0 or less means getPaperTps1m couldn't read it, and the values are left alone.
        double tps = getPaperTps1m();
        int online = safeOnlinePlayers();
        // With players online, the thresholds are raised to at least 19.6 and 19.85. Between the
        // two thresholds nothing changes, which keeps the values from oscillating.
        double minTps = (online > 0) ? Math.max(19.6, minTpsTarget) : minTpsTarget;
        double recTps = (online > 0) ? Math.max(19.85, recoverTpsTarget) : recoverTpsTarget;
        if (tps <= 0) return; // unknown
        if (tps < minTps) {
            // back off
            dynChunksPerTick = Math.max(minChunksPerTick, (int)Math.floor(dynChunksPerTick * 0.7));
            // Back-off example: 10 per tick and 64 in flight become 7 and 48; the floors keep both
            // at 1 or more.
            dynMaxInFlight = Math.max(minMaxInFlight, (int)Math.floor(dynMaxInFlight * 0.75));
        } else if (tps > recTps) {
            // ramp up toward configured maxima
            dynChunksPerTick = Math.min(chunksPerTick, Math.max(dynChunksPerTick + 1, (int)Math.ceil(dynChunksPerTick * 1.08)));
            // Ramp-up grows by at least one per report: 7 becomes max(8, ceil(7.56)) = 8 and 48
            // becomes max(49, ceil(50.4)) = 51, never past the configured values.
            dynMaxInFlight = Math.min(maxInFlight, Math.max(dynMaxInFlight + 1, (int)Math.ceil(dynMaxInFlight * 1.05)));
        }
    }

    /**
     * Counts players across the whole server, not just this world, and gives 0 if the call fails.
     */
    private int safeOnlinePlayers() {
        try { return Bukkit.getOnlinePlayers().size(); } catch (Throwable ignored) { return 0; }
    }

    /**
     * Calls getTPS on the server object by reflection; -1 when the method can't be called or
     * doesn't return a double array.
     */
    private double getPaperTps1m() {
        try {
            Method m = Bukkit.getServer().getClass().getMethod("getTPS");
            Object tpsArr = m.invoke(Bukkit.getServer());
            if (tpsArr instanceof double[] t) {
                return t.length > 0 ? t[0] : -1.0; // index 0 = 1m avg
            }
        } catch (Throwable ignored) {}
        return -1.0;
    }

    // ===== Chunk event listener (world-init + load counting) =====
    private class TaskListener implements Listener {
        /**
         * MONITOR priority: the handlers only observe events and change nothing.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onWorldInit(WorldInitEvent e) {
            if (e.getWorld() != world) return;
            appendMeta("WORLD_INIT", 0);
        }
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChunkLoad(ChunkLoadEvent e) {
            if (e.getWorld() != world) return;
            Chunk c = e.getChunk();
            int cx = c.getX(), cz = c.getZ();
            // Counts every load of a chunk inside the region, whatever caused it, so repeat loads
            // of one chunk are counted again. The total is only persisted and isn't used for
            // completion.
            if (region.contains(cx, cz)) metaLoadedChunks++;
        }
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChunkUnload(ChunkUnloadEvent e) {
            if (e.getWorld() != world) return;
            // Unloads are not tracked.
        }
    }

    /**
     * Appends one tab-separated line: timestamp in ms, world name, region description, mode,
     * current per-tick budget, loads in flight and the value passed in.
     */
    private void appendMeta(String type, long value) {
        if (metaFile == null) return;
        try {
            File dir = metaFile.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            // Opened in append mode, so the log grows across runs and restarts.
            try (FileWriter w = new FileWriter(metaFile, true)) {
                long ts = System.currentTimeMillis();
                // For a circle, r is derived as the task's centre x minus the region's minX.
                String regionDesc = (region instanceof CircleRegion)
                        ? ("CIRCLE:" + ((CircleRegion)region).centerX + "," + ((CircleRegion)region).centerZ + ",r=" + (centerX - region.minX()))
                        : ("RECT:" + region.minX() + "," + region.minZ() + "," + region.maxX() + "," + region.maxZ());
                w.write(String.format(Locale.ROOT,
                    "%d\t%s\t%s\tmode=%s\tdynCpt=%d\tinFlight=%d\tvalue=%d\n",
                    ts, world.getName(), regionDesc, mode.name(), dynChunksPerTick, inFlight.get(), value));
                w.flush();
            }
        } catch (IOException ignored) {}
    }
}
