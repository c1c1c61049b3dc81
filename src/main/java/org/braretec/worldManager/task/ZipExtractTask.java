/*
 * Unpacks a ZIP archive into a target folder on a Bukkit async thread. Callers construct it, call
 * start, and wait on getResult. The future completes with targetDir as it was passed in on
 * success, or exceptionally with whatever was thrown.
 */
package org.braretec.worldManager.task;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ZipExtractTask {
    private final Plugin plugin;
    private final Path zipFile;
    private final Path targetDir;
    private final CompletableFuture<Path> result = new CompletableFuture<>();

    public ZipExtractTask(Plugin plugin, Path zipFile, Path targetDir) {
        this.plugin = plugin;
        this.zipFile = zipFile;
        this.targetDir = targetDir;
    }

    public void start() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Path base = targetDir.toAbsolutePath().normalize();
                Files.createDirectories(base);
                try (InputStream in = Files.newInputStream(zipFile);
                     ZipInputStream zis = new ZipInputStream(in)) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // With base /srv/w, an entry named ../x normalizes to /srv/x and aborts
                        // the whole run; files written from earlier entries stay on disk.
                        Path out = base.resolve(entry.getName()).normalize();
                        // Refuse entries that would land outside the target folder
                        if (!out.startsWith(base)) throw new IOException("ZIP entry outside target directory: " + entry.getName());
                        if (entry.isDirectory()) {
                            Files.createDirectories(out);
                        } else {
                            Files.createDirectories(out.getParent());
                            // Copies only the current entry's bytes, because the zip stream ends
                            // at that entry's end; any existing file at that path is overwritten.
                            Files.copy(zis, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        zis.closeEntry();
                    }
                }
                result.complete(targetDir);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
    }

    public CompletableFuture<Path> getResult() {
        return result;
    }
}
