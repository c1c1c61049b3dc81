/*
 * Tests the player teleport features: world tp with its event and last location, teleporting other
 * players, history and back, favorites, access rules, cooldown and warmup. Each test starts a
 * TestServer in a temporary folder, creates worlds and joins players with host commands, and runs
 * plugin commands as a player with the as prefix. Results are read from the world each player ends
 * up in and from the messages told to them, in the order they were told.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.braretec.worldManager.api.event.WorldTeleportEvent;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTeleportTest {
    @TempDir
    File dir;

    private static String worldOf(String player) {
        return Bukkit.getPlayerExact(player).getWorld().getName();
    }

    @Test
    void tpKeepsHistoryAndLastLocation() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Moving alex to x=3 first lets the stored last location be told apart from a spawn
            // point at 0.5.
            s.run("world create mars").run("join alex").run("move alex 3 64 4");
            // A one-element array, so the anonymous listener can count calls from inside.
            int[] fired = {0};
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(WorldTeleportEvent e) { fired[0]++; }
            }, s.plugin());
            s.run("as alex world tp mars");
            assertEquals("mars", worldOf("alex"));
            assertEquals(1, fired[0]);
            // The last location is kept per UUID and is where alex stood before the teleport, so
            // its x is 3.0.
            assertEquals(3.0, s.plugin().getLastLocation().get(Bukkit.getPlayerExact("alex").getUniqueId()).getX());
        }
    }

    @Test
    void tpOthersNeedsPermission() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars").run("join alex").run("join bob");
            // Without worldmanager.tp.others, targeting bob is refused and only alex is told.
            s.run("as alex world tp bob mars");
            assertEquals("You don't have permission to do that.", s.lastTold("alex"));
            // @a selects every online player, alex included, so both end up on mars.
            s.run("perm alex worldmanager.tp.others true").run("as alex world tp @a mars");
            assertEquals("mars", worldOf("bob"));
            assertEquals("mars", worldOf("alex"));
        }
    }

    @Test
    void backReturnsToTheNthHistoryEntry() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create a").run("world create b").run("join alex");
            // After tp a then tp b, history lists the latest departure first: 1 is a, left for b,
            // and 2 is world, left for a, each at the spawn point 0.5, 64.0, 0.5.
            s.run("as alex world tp a").run("as alex world tp b").run("as alex world history");
            assertTrue(s.told("alex").containsAll(java.util.List.of("1. a (0.5, 64.0, 0.5)", "2. world (0.5, 64.0, 0.5)")));
            // back 2 takes the second entry, world.
            s.run("as alex world back 2");
            assertEquals("world", worldOf("alex"));
            assertEquals("Teleported back.", s.lastTold("alex"));
        }
    }

    @Test
    void historyEmptyAndBackWithoutLocation() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex").run("as alex world history").run("as alex world back");
            // A fresh player gets exactly these two replies and nothing else, so joining told alex
            // nothing.
            assertEquals(java.util.List.of("Your teleport history is empty.", "No previous location to go back to."), s.told("alex"));
        }
    }

    @Test
    void favoritesAreKeptPerPlayer() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars").run("join alex").run("join bob");
            // Index 1 holds the reply to the second fav add, since index 0 answers the first;
            // pluto is refused because no such world exists.
            s.run("as alex world fav add mars").run("as alex world fav add pluto").run("as alex world fav list").run("as bob world fav list");
            assertEquals("World not found: pluto", s.told("alex").get(1));
            assertEquals("Favorites: mars", s.lastTold("alex"));
            // Favorites are kept per player, so bob's list stays empty.
            assertEquals("You have no favorite worlds.", s.lastTold("bob"));
            s.run("as alex world fav remove mars").run("as alex world fav list");
            assertEquals("You have no favorite worlds.", s.lastTold("alex"));
        }
    }

    @Test
    void accessRulesRefuseTeleport() throws Exception {
        // club uses the vip preset, which lists two nodes; staff requires one node; open has no
        // entry, so the default access node applies to it.
        String cfg = "permissions:\n  presets:\n    vip: [group.vip, group.paid]\n  worlds_access:\n"
                + "    club: { preset: vip }\n    staff: { require: group.staff }\n";
        try (TestServer s = TestServer.start(dir, cfg)) {
            s.run("world create club").run("world create staff").run("world create open").run("join alex");
            // Both teleports fail; the last reply is the one for open.
            s.run("as alex world tp staff").run("as alex world tp open");
            assertEquals("world", worldOf("alex"));
            assertEquals("You don't have access to open.", s.lastTold("alex"), "node format worldmanager.access.<world>");
            s.run("perm alex group.vip true").run("as alex world tp club");
            // group.vip alone is not enough for club.
            assertEquals("world", worldOf("alex"), "every preset node is needed");
            s.run("perm alex group.paid true").run("as alex world tp club");
            assertEquals("club", worldOf("alex"));
            // The bypass node lets alex into staff without group.staff.
            s.run("perm alex worldmanager.bypass.worldaccess true").run("as alex world tp staff");
            assertEquals("staff", worldOf("alex"));
        }
    }

    @Test
    void cooldownRefusesASecondTeleport() throws Exception {
        try (TestServer s = TestServer.start(dir, "options:\n  tp_cooldown_seconds: 30\n")) {
            // The second tp comes with no ticks in between, so the wait shown is the full 30
            // seconds.
            s.run("world create mars").run("join alex").run("as alex world tp mars").run("as alex world tp world");
            assertEquals("mars", worldOf("alex"));
            assertTrue(s.lastTold("alex").startsWith("Please wait 30s"), s.lastTold("alex"));
        }
    }

    @Test
    void warmupTeleportsLaterAndMovingCancelsIt() throws Exception {
        try (TestServer s = TestServer.start(dir, "options:\n  tp_warmup_seconds: 1\n")) {
            // One second of warmup is 20 ticks: after 19 ticks alex is still in world, and the
            // 20th tick moves him.
            s.run("world create mars").run("join alex").run("as alex world tp mars").ticks(19);
            assertEquals("world", worldOf("alex"));
            s.ticks(1);
            assertEquals("mars", worldOf("alex"));
            // Moving during the warmup cancels the pending tp back to world, even after the full
            // 20 ticks.
            s.run("as alex world tp world").run("move alex 5 64 5").ticks(20);
            assertEquals("mars", worldOf("alex"));
            assertEquals("Teleport cancelled: you moved.", s.lastTold("alex"));
        }
    }
}
