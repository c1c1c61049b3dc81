/*
 * Checks per-world rules that the plugin enforces through server events, not its own commands:
 * game mode and resource pack on join and teleport, access checks on any teleport, allowed mob
 * lists, weather locks, and settings applied when a registered world loads. Some tests write
 * plugins/WorldManager/worlds.yml before start, others pass config text to TestServer.start, and
 * the rest change settings with world config commands. Results are read from player state, from
 * messages told to a player or from the host's console output.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinWorld;

class WorldRulesTest {
    @TempDir
    File dir;

    @Test
    void gameModeAndResourcePackOnJoinAndWorldChange() throws Exception {
        new File(dir, "plugins/WorldManager").mkdirs();
        // worlds.yml is written before the server starts so both entries are read at startup;
        // build is created later by command and still takes its entry.
        Files.writeString(new File(dir, "plugins/WorldManager/worlds.yml").toPath(), "worlds:\n  world:\n    gamemode: ADVENTURE\n"
                + "    resource-pack: { url: 'https://example.org/lobby.zip', required: true }\n"
                + "  build:\n    gamemode: CREATIVE\n    resource-pack: { url: 'https://example.org/pack.zip', hash: 'ab01', required: true }\n");
        try (TestServer s = TestServer.start(dir)) {
            // Joining puts alex in the default world, whose entry gives ADVENTURE and offers its
            // pack as required.
            s.run("world create build").run("join alex");
            assertEquals(GameMode.ADVENTURE, Bukkit.getPlayerExact("alex").getGameMode());
            assertEquals("resource pack offered: https://example.org/lobby.zip (This world uses a resource pack.) required", s.lastTold("alex"));
            s.run("as alex world tp build");
            assertEquals(GameMode.CREATIVE, Bukkit.getPlayerExact("alex").getGameMode());
            // Searched among all of alex's messages rather than only the last; the hash of build's
            // pack is not part of the text checked.
            assertTrue(s.told("alex").contains("resource pack offered: https://example.org/pack.zip (This world uses a resource pack.) required"));
        }
    }

    @Test
    void teleportIntoAWorldWithoutAccessIsCancelled() throws Exception {
        // With node format enter.%world%, entering mars needs the node enter.mars, which alex
        // lacks.
        try (TestServer s = TestServer.start(dir, "permissions:\n  node_format: enter.%world%\n")) {
            s.run("world create mars").run("join alex");
            var alex = Bukkit.getPlayerExact("alex");
            // Player.teleport is called directly, not through a world command, so the check sits
            // on the teleport itself: it returns false and alex stays in world.
            assertFalse(alex.teleport(Bukkit.getWorld("mars").getSpawnLocation()));
            assertEquals("world", alex.getWorld().getName());
            assertEquals("You don't have access to mars.", s.lastTold("alex"));
        }
    }

    @Test
    void spawnsOutsideAllowedMobsAreCancelled() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The first CREEPER spawn is allowed because no mob has been added yet; once COW is on
            // the list, CREEPER is cancelled and COW allowed.
            s.run("spawn world CREEPER 0 64 0").run("world config world allowed-mobs add COW").run("spawn world CREEPER 0 64 0").run("spawn world COW 0 64 0");
            assertTrue(s.output().contains("CREEPER spawn in world allowed\n"));
            assertTrue(s.output().endsWith("CREEPER spawn in world cancelled\nCOW spawn in world allowed\n"));
        }
    }

    @Test
    void weatherChangesAreCancelledInAWeatherLockedWorld() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Rain is set before the lock and stays; thunder asked for after the lock is
            // cancelled, which gives storm=true thunder=false.
            s.run("weather world rain").run("world config world lock-weather true").run("weather world thunder");
            assertTrue(s.output().endsWith("weather in world: storm=true thunder=false\n"));
            // The config weather CLEAR ends the storm, and the rain request after it is still
            // cancelled by the lock.
            s.run("world config world weather CLEAR").run("weather world rain");
            assertTrue(s.output().endsWith("weather in world: storm=false thunder=false\n"), "the world's own weather setting goes through the lock");
        }
    }

    @Test
    void settingsAreAppliedWhenARegisteredWorldLoads() throws Exception {
        new File(dir, "plugins/WorldManager").mkdirs();
        Files.writeString(new File(dir, "plugins/WorldManager/worlds.yml").toPath(),
                "worlds:\n  late:\n    difficulty: PEACEFUL\n    pvp: false\n    keep-inventory: true\n");
        try (TestServer s = TestServer.start(dir)) {
            // The world is created straight through Bukkit, not by a plugin command, so the
            // settings must come from the plugin reacting to the world load.
            Bukkit.createWorld(new org.bukkit.WorldCreator("late"));
            // describe is the host world's state text; both fragments must appear in it.
            String st = ((StandinWorld) Bukkit.getWorld("late")).describe();
            assertTrue(st.contains("difficulty=PEACEFUL pvp=false") && st.contains("keepInventory=true"), st);
        }
    }
}
