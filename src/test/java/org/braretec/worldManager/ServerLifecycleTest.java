/*
 * Checks what the plugin does across server start and stop. On start it writes its data files,
 * upgrades an older config.yml, purges old trash and loads worlds listed in worlds.yml. On stop it
 * saves worlds and portals. Some tests prepare files on disk before starting the server, and the
 * first test checks files after the try block has closed it, so the order of setup, start and
 * close is part of each assertion.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.braretec.worldManager.api.WorldAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLifecycleTest {
    @TempDir
    File dir;

    @Test
    void startWritesConfigRegistersEverythingAndStopSaves() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            File data = new File(dir, "plugins/WorldManager");
            assertEquals(1, YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getInt("config_version"));
            assertTrue(new File(data, "worlds.yml").isFile());
            assertTrue(new File(data, "portals.yml").isFile());
            // The plugin object itself is what the services manager returns for WorldAPI.
            assertSame(s.plugin(), s.server.load(WorldAPI.class));
            // papi resolves a placeholder for alex; the world name on its own line in the output
            // shows the expansion answered.
            s.run("world list").run("join alex").run("papi alex %worldmanager_current_world%");
            assertTrue(s.output().contains("Loaded worlds (1):"));
            assertTrue(s.output().contains("\nworld\n"), "expansion registered");
            s.run("world create venus").run("portal create gate");
        }
        // These reads run after close, so they prove that stopping the server saved the world and
        // portal created in the session.
        File data = new File(dir, "plugins/WorldManager");
        assertTrue(Files.readString(new File(data, "worlds.yml").toPath()).contains("venus"));
        assertTrue(Files.readString(new File(data, "portals.yml").toPath()).contains("gate"));
    }

    @Test
    void olderConfigGetsMissingKeysVersionAndBackup() throws Exception {
        // The starting config holds only version 0 and one custom value, so the asserts below
        // separate kept values from merged-in defaults.
        try (TestServer s = TestServer.start(dir, "config_version: 0\noptions:\n  tp_history_max: 3\n")) {
            var cfg = s.plugin().getConfig();
            assertEquals(1, cfg.getInt("config_version"));
            assertEquals(3, cfg.getInt("options.tp_history_max"));
            // 120 is a default that came only from the merge, while the custom 3 above survived
            // it.
            assertEquals(120, cfg.getInt("options.delete_trash.retention_minutes"));
            assertNotNull(cfg.getString("messages.world_not_found"));
            // Exactly one backup is expected, and it must hold the pre-upgrade text.
            String[] backups = new File(dir, "plugins/WorldManager/config-backups").list();
            assertEquals(1, backups.length);
            assertTrue(Files.readString(new File(dir, "plugins/WorldManager/config-backups/" + backups[0]).toPath()).contains("config_version: 0"));
        }
    }

    @Test
    void expiredTrashIsPurgedAndRegisteredWorldsLoadOnNextTick() throws Exception {
        File trash = new File(dir, "trash");
        trash.mkdirs();
        File old = new File(trash, "old@1.zip"), fresh = new File(trash, "new@2.zip");
        Files.writeString(old.toPath(), "x");
        Files.writeString(fresh.toPath(), "x");
        // Three hours, 3 × 3600_000 ms, is past the 120-minute retention shown in the previous
        // test, while the fresh file keeps the current time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3 * 3600_000L));
        new File(dir, "saved").mkdirs();
        // The seed written here is read back below as the loaded world's seed.
        Files.writeString(new File(dir, "saved/level.dat").toPath(), "seed=7\n");
        new File(dir, "plugins/WorldManager").mkdirs();
        // saved has a folder on disk, while gone is registered without one.
        Files.writeString(new File(dir, "plugins/WorldManager/worlds.yml").toPath(),
                "worlds:\n  saved:\n    environment: NETHER\n    difficulty: HARD\n  gone: {}\n");
        try (TestServer s = TestServer.start(dir)) {
            assertFalse(old.exists());
            assertTrue(fresh.exists());
            var saved = Bukkit.getWorld("saved");
            // TestServer ticks once after start, which is the tick that loads registered worlds.
            assertNotNull(saved, "loaded on the first tick");
            assertEquals(org.bukkit.World.Environment.NETHER, saved.getEnvironment());
            assertEquals(7, saved.getSeed());
            assertTrue(((standin.StandinWorld) saved).describe().contains("difficulty=HARD"));
            assertEquals(null, Bukkit.getWorld("gone"));
        }
    }
}
