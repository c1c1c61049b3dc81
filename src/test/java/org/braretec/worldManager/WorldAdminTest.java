/*
 * Exercises the world console commands through a TestServer: list, info, create, unload, setspawn,
 * config, migrate and border. Assertions compare console output, the StandinWorld describe string,
 * the plugin registry and files under plugins/WorldManager. Commands sent with "as alex" run for
 * that player, and their replies are read with lastTold instead of the console output. One test
 * starts two servers in turn on the same folder, so the first must stop and save before the second
 * reads worlds.yml. Several tests rely on the exact order of output lines through contains or
 * endsWith on the whole output.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.braretec.worldManager.model.ManagedWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinWorld;

class WorldAdminTest {
    @TempDir
    File dir;

    /**
     * Returns the describe string of the named world, which the asserts search for key=value
     * pairs; it fails with a cast or null error if the world is not loaded.
     */
    private static String state(String world) {
        return ((StandinWorld) Bukkit.getWorld(world)).describe();
    }

    @Test
    void listShowsWorldsWithEnvironmentAndPlayers() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create hell NETHER").run("join alex").run("world list");
            // The default world is listed first and counts alex, who joined it; the new nether
            // world shows zero players.
            assertTrue(s.output().contains("- world (NORMAL, players: 1)\n- hell (NETHER, players: 0)"), s.output());
        }
    }

    @Test
    void infoShowsStoredSettingsAndRefusesUnknownWorld() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The mob is typed in lower case, and info is expected to show it upper-cased as
            // ZOMBIE.
            s.run("world create mars").run("world config mars alias Red").run("world config mars allowed-mobs add zombie");
            s.run("world info mars").run("world info pluto");
            assertTrue(s.output().contains("- Alias: Red"));
            assertTrue(s.output().contains("- Allowed mobs: ZOMBIE"));
            assertTrue(s.output().endsWith("World not found: pluto\n"));
        }
    }

    @Test
    void createHonoursEnvironmentSeedGeneratorAndType() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Five creates cover an environment with a seed, two spellings of the void generator,
            // a world type, and a seed that is not a number.
            s.run("world create hell NETHER seed:42").run("world create v1 generator:void")
                    .run("world create v2 generator:WorldManager:void").run("world create flat type:FLAT").run("world create bad seed:x");
            assertTrue(state("hell").startsWith("hell: NETHER type=NORMAL seed=42 generator=default"));
            assertTrue(new File(dir, "hell/level.dat").isFile());
            assertNotNull(s.plugin().getRegistry().get("hell"));
            assertTrue(s.file("plugins/WorldManager/worlds.yml").contains("hell"));
            // Both generator spellings must yield VoidChunkGenerator with air at y 10, while the
            // nether world below has netherrack at the same block.
            for (String v : List.of("v1", "v2")) {
                assertTrue(state(v).contains("generator=VoidChunkGenerator"), v);
                assertEquals("AIR", Bukkit.getWorld(v).getBlockAt(0, 10, 0).getType().name());
            }
            assertEquals("NETHERRACK", Bukkit.getWorld("hell").getBlockAt(0, 10, 0).getType().name());
            assertTrue(state("flat").contains("type=FLAT"));
            assertTrue(s.output().contains("Invalid seed value. Must be a number."));
            // A rejected seed must leave no world behind.
            assertNull(Bukkit.getWorld("bad"));
        }
    }

    @Test
    void unloadRefusesPlayersAndTheDefaultWorld() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars").run("join alex").run("as alex world tp mars");
            // The first unload is refused while alex stands in mars and the default world cannot
            // be unloaded; after alex quits, the same unload with save:false goes through.
            s.run("world unload mars").run("world unload world").run("quit alex").run("world unload mars save:false");
            assertTrue(s.output().contains("There are players in that world.\nFailed to unload the world.\nalex left the game\nUnloaded world mars\n"), s.output());
            assertNull(Bukkit.getWorld("mars"));
        }
    }

    @Test
    void setSpawnStoresAndAppliesOnlyInThatWorld() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // alex is still in the default world, so setspawn for mars is refused and the reply
            // goes only to alex.
            s.run("world create mars").run("join alex op").run("as alex world setspawn mars");
            assertEquals("You must be in mars to set its spawn.", s.lastTold("alex"));
            s.run("move alex 10 70 -5").run("as alex world setspawn world");
            // The new spawn must reach both the live world and the stored registry entry.
            assertEquals(10.0, Bukkit.getWorld("world").getSpawnLocation().getX());
            assertEquals(-5.0, s.plugin().getRegistry().get("world").getSpawn().getZ());
        }
    }

    @Test
    void configIsAppliedToTheWorldAndRefusesBadInput() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars");
            for (String kv : List.of("difficulty HARD", "pvp false", "lock-time true", "time 6000", "lock-weather true", "weather THUNDER",
                    "keep-inventory true", "random-tick 5")) s.run("world config mars " + kv);
            String st = state("mars");
            // Config keys map onto world state: lock-time turns doDaylightCycle off, lock-weather
            // turns doWeatherCycle off, THUNDER sets both storm and thunder, and random-tick
            // becomes randomTickSpeed.
            for (String part : List.of("difficulty=HARD", "pvp=false", "storm=true", "thunder=true", "doDaylightCycle=false",
                    "doWeatherCycle=false", "keepInventory=true", "randomTickSpeed=5", "time=6000")) assertTrue(st.contains(part), part + " in " + st);
            // An unknown key, a weather name outside the accepted set, and a non-numeric time each
            // produce their own error line, in this order.
            s.run("world config mars colour red").run("world config mars weather SNOW").run("world config mars time noon");
            assertTrue(s.output().endsWith("Unknown config key.\nInvalid value.\nInvalid value.\n"));
            s.run("world config mars allowed-mobs add PIG").run("world config mars allowed-mobs add DRAGONFLY")
                    .run("world config mars allowed-mobs clear").run("world config mars allowed-mobs list");
            // After clear, an empty allowed-mobs set is shown as <all>.
            assertTrue(s.output().endsWith("Allowed mob PIG.\nInvalid value.\nCleared allowed mobs.\n- Allowed mobs: <all>\n"));
        }
    }

    @Test
    void worldsYmlKeepsEverySettingAcrossRestart() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The spawn is set from alex's position in mars, so it is stored at 4, 66, 8.
            s.run("world create mars").run("join alex op").run("as alex world tp mars").run("move alex 4 66 8").run("as alex world setspawn mars");
            for (String kv : List.of("alias Red", "gamemode CREATIVE", "difficulty EASY", "keep-spawn-loaded true", "pvp true", "lock-time false",
                    "time 100", "lock-weather false", "weather RAIN", "mob-griefing false", "natural-regen false", "fire-tick false",
                    "keep-inventory true", "spawn-protection 3", "random-tick 2", "max-entity-cramming 9", "allowed-mobs add COW")) {
                s.run("world config mars " + kv);
            }
            s.run("world border mars size 300").run("world border mars center 12 -7");
        }
        // A second server on the same folder reads back what the first one saved on close.
        try (TestServer s = TestServer.start(dir)) {
            ManagedWorld mw = s.plugin().getRegistry().get("mars");
            assertEquals("Red", mw.getAlias());
            assertEquals(GameMode.CREATIVE, mw.getGamemode());
            assertEquals(Difficulty.EASY, mw.getDifficulty());
            assertTrue(mw.isKeepSpawnLoaded());
            assertEquals(List.of(true, false, 100L, false, "RAIN", false, false, false, true),
                    List.of(mw.getPvp(), mw.getLockTime(), mw.getTime(), mw.getLockWeather(), mw.getWeather(), mw.getMobGriefing(),
                            mw.getNaturalRegen(), mw.getFireTick(), mw.getKeepInventory()));
            // spawn-protection is stored as the spawn radius.
            assertEquals(List.of(3, 2, 9), List.of(mw.getSpawnRadius(), mw.getRandomTickSpeed(), mw.getMaxEntityCramming()));
            assertEquals(java.util.Set.of(EntityType.COW), mw.getAllowedMobs());
            assertEquals(List.of(4.0, 66.0, 8.0), List.of(mw.getSpawn().getX(), mw.getSpawn().getY(), mw.getSpawn().getZ()));
            assertEquals(300.0, mw.getBorderSize());
            assertEquals(-7.0, mw.getBorderCenter().getZ());
            assertEquals(World.Environment.NORMAL, mw.getEnvironment());
            // The border set in the first session is applied to mars again when it loads at start.
            assertTrue(state("mars").contains("border=300.0@12.0,-7.0"), "applied on auto-load");
        }
    }

    @Test
    void migrateBacksUpAndWritesVersionTwo() throws Exception {
        new File(dir, "plugins/WorldManager").mkdirs();
        // A worlds.yml with no version key is reported below as version 1.
        java.nio.file.Files.writeString(new File(dir, "plugins/WorldManager/worlds.yml").toPath(), "worlds:\n  old:\n    alias: Old\n");
        // Backup on save is turned off here, and the test expects exactly one file in backups,
        // holding the unversioned original.
        try (TestServer s = TestServer.start(dir, "options:\n  backup_worlds_on_save: false\n")) {
            // Running migrate a second time must be a no-op that points to the force option.
            s.run("world migrate").run("world migrate");
            assertTrue(s.output().contains("Migrating worlds.yml (version 1)...\nworlds.yml migrated to the latest version.\n"), s.output());
            assertTrue(s.output().endsWith("worlds.yml is already up to date. Use /world migrate force to rewrite it.\n"));
            assertTrue(s.file("plugins/WorldManager/worlds.yml").contains("version: 2"));
            String[] backups = new File(dir, "plugins/WorldManager/backups").list();
            assertEquals(1, backups.length);
            assertFalse(s.file("plugins/WorldManager/backups/" + backups[0]).contains("version"));
        }
    }

    @Test
    void borderIsSetStoredAndCleared() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex op").run("move alex 30 64 40").run("world border world size 500").run("as alex world border world center here");
            assertTrue(state("world").contains("border=500.0@30.0,40.0"));
            assertEquals(500.0, s.plugin().getRegistry().get("world").getBorderSize());
            // A non-numeric diameter is refused, and clear removes the stored size so the registry
            // returns null.
            s.run("world border world size abc").run("world border world clear");
            assertTrue(s.output().contains("Invalid diameter: abc"));
            assertNull(s.plugin().getRegistry().get("world").getBorderSize());
        }
    }
}
