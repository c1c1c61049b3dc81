/*
 * Loads an existing world folder in stages and exposes progress that other threads can poll. start
 * runs at most once. On an async scheduler thread it walks the folder twice, first to total the
 * files and bytes, then to raise percent toward 80 and estimate the seconds left, and then it
 * checks for level.dat or region/. The world itself is created on the main thread, where percent
 * moves to 90 and then 100. Each outcome sets finished and completes the future, with the world on
 * success or with null on failure, and the failure's message goes into detail.
 */
package org.braretec.worldManager.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.braretec.worldManager.WorldManager;

public class WorldImportTask {
    private final WorldManager plugin;
    private final String folderName;
    private final World.Environment environment;
    private final File folder;

    public enum Phase { SCANNING, VALIDATING, LOADING, DONE, FAILED }

    /**
     * Written by scheduler threads and read by pollers, hence volatile; the phase reads SCANNING
     * even before start runs.
     */
    private volatile Phase phase = Phase.SCANNING;
    private volatile String detail = "";

    private final AtomicLong totalBytes = new AtomicLong(0);
    private final AtomicLong processedBytes = new AtomicLong(0);
    private final AtomicLong totalFiles = new AtomicLong(0);
    private final AtomicLong processedFiles = new AtomicLong(0);

    private volatile double percent = 0.0; // 0..100
    /**
     * -1 means no estimate yet; it is set to 0 once the world has loaded.
     */
    private volatile long etaSeconds = -1;

    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Failures complete this future with null rather than exceptionally, so callers must test for
     * null or check the phase.
     */
    private volatile CompletableFuture<World> result = new CompletableFuture<>();

    public WorldImportTask(WorldManager plugin, String folderName, World.Environment environment) {
        this.plugin = plugin;
        this.folderName = folderName;
        this.environment = environment;
        this.folder = new File(Bukkit.getWorldContainer(), folderName);
    }

    public void start() {
        // Only the first call goes on; later calls return at once, so one task never runs the
        // import twice.
        if (!started.compareAndSet(false, true)) return;
        // This check runs on the caller's thread, so a missing folder fails at once and the future
        // is complete before start returns.
        if (!folder.exists() || !folder.isDirectory()) {
            phase = Phase.FAILED;
            detail = "Missing folder";
            result.complete(null);
            finished.set(true);
            return;
        }
        // Phase 1: scan (count + size) async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                phase = Phase.SCANNING;
                detail = "Counting files";
                Path root = folder.toPath();
                // walkFileTree is called without options, so symbolic links are not followed; only
                // regular files are counted.
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (attrs.isRegularFile()) {
                            totalFiles.incrementAndGet();
                            totalBytes.addAndGet(attrs.size());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });

                // Clamped to 1 so an empty folder causes no division by zero in the percent and
                // ETA arithmetic.
                long total = Math.max(1, totalBytes.get());
                Instant start = Instant.now();

                // Phase 2: walk the files again to track progress and ETA
                phase = Phase.VALIDATING;
                detail = "Validating region and level files";
                Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (attrs.isRegularFile()) {
                            processedFiles.incrementAndGet();
                            processedBytes.addAndGet(attrs.size());
                            // Update progress (capped at 80%; the load phase moves it to 90% and then 100%)
                            percent = Math.min(80.0, (processedBytes.get() * 80.0) / total);
                            // Example: with a total of 1000 bytes and 500 done after 2 s, percent
                            // is 40, the rate is 250 bytes/s and the ETA is 500/250 = 2 s.
                            long done = processedBytes.get();
                            Duration elapsed = Duration.between(start, Instant.now());
                            // Elapsed time under one second counts as one and the rate is clamped
                            // to 1 byte/s, which keeps both divisors positive.
                            long secs = Math.max(1, elapsed.getSeconds());
                            long bytesPerSec = Math.max(1, done / secs);
                            long remain = Math.max(0, total - done);
                            etaSeconds = remain / bytesPerSec;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });

                // Basic validation: must contain level.dat or region/
                boolean hasLevel = new File(folder, "level.dat").exists();
                boolean hasRegion = new File(folder, "region").isDirectory();
                // Either marker is enough; because the check comes after the walks, a folder that
                // is not a world still gets two full traversals.
                if (!hasLevel && !hasRegion) {
                    throw new IOException("Not a valid world folder: missing level.dat and region/");
                }

                // Phase 3: load world on main thread
                phase = Phase.LOADING;
                // Progress stays at 90 while the main thread loads the world.
                percent = 90.0;
                detail = "Loading world";
                // Bukkit world creation must happen on the main server thread, so it is handed
                // back to the scheduler and the async task ends without waiting.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        WorldCreator creator = new WorldCreator(folderName).environment(environment);
                        World world = Bukkit.createWorld(creator);
                        // A null world is turned into an exception so that the same catch block
                        // records it.
                        if (world == null) throw new IllegalStateException("Bukkit returned null world");
                        percent = 100.0;
                        etaSeconds = 0;
                        phase = Phase.DONE;
                        finished.set(true);
                        result.complete(world);
                    } catch (Throwable t) {
                        phase = Phase.FAILED;
                        // detail becomes null when the throwable carries no message.
                        detail = t.getMessage();
                        finished.set(true);
                        result.complete(null);
                    }
                });
            } catch (Throwable t) {
                // Catches walk and validation errors from the async stage; errors inside the
                // main-thread lambda are handled by its own catch.
                phase = Phase.FAILED;
                detail = t.getMessage();
                finished.set(true);
                result.complete(null);
            }
        });
    }

    public boolean isFinished() { return finished.get(); }
    public Phase getPhase() { return phase; }
    public double getPercent() { return percent; }
    public long getEtaSeconds() { return etaSeconds; }
    public String getDetail() { return detail; }
    public String getFolderName() { return folderName; }
    public World.Environment getEnvironment() { return environment; }
    public CompletableFuture<World> getResult() { return result; }
}
