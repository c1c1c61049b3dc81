/*
 * Zips every regular file under a source directory into one archive on an async scheduler thread
 * and reports the outcome through a future. start creates the target's parent directories, streams
 * each file into its own entry, and completes the future with the archive path only after all
 * streams are closed. Any failure completes the future exceptionally, and an I/O error from a
 * single entry is unwrapped to its original IOException.
 */
package org.braretec.worldManager.task;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ZipCreateTask {
    private final Plugin plugin;
    private final Path sourceDir;
    private final Path zipFile;
    private final CompletableFuture<Path> result = new CompletableFuture<>();

    public ZipCreateTask(Plugin plugin, Path sourceDir, Path zipFile) {
        this.plugin = plugin;
        this.sourceDir = sourceDir;
        this.zipFile = zipFile;
    }

    public void start() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Files.createDirectories(zipFile.getParent());
                // The archive is opened, which creates or truncates it, before the source check,
                // so a failed check still leaves a file at zipFile.
                try (OutputStream fos = Files.newOutputStream(zipFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                     BufferedOutputStream bos = new BufferedOutputStream(fos);
                     ZipOutputStream zos = new ZipOutputStream(bos)) {
                    if (!Files.isDirectory(sourceDir)) throw new IOException("Source is not a directory: " + sourceDir);
                    // Directories get no entries of their own, so empty directories are absent
                    // from the archive; entry names are relative to the source and use forward
                    // slashes as zip paths require.
                    try (java.util.stream.Stream<Path> walk = Files.walk(sourceDir)) { walk
                            .filter(p -> !Files.isDirectory(p))
                            .forEach(p -> {
                                try {
                                    Path rel = sourceDir.relativize(p);
                                    ZipEntry entry = new ZipEntry(rel.toString().replace('\\', '/'));
                                    zos.putNextEntry(entry);
                                    Files.copy(p, zos);
                                    zos.closeEntry();
                                } catch (IOException e) {
                                    // A lambda cannot throw a checked exception, so the
                                    // IOException is wrapped here and unwrapped by the outer
                                    // catch.
                                    throw new UncheckedIOException(e);
                                }
                            }); }
                }
                // Reached only after try-with-resources has closed the zip stream, which writes
                // the archive's central directory.
                result.complete(zipFile);
            } catch (UncheckedIOException uioe) {
                result.completeExceptionally(uioe.getCause());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
    }

    public CompletableFuture<Path> getResult() {
        return result;
    }
}
