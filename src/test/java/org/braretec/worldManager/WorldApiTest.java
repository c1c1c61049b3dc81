/*
 * Tests the WorldAPI service as another plugin would use it: registry calls, asynchronous world
 * operations, teleportation with cooldown and history, favourites, addon hooks and cancellable
 * events. API calls return CompletableFuture values that complete only as the server ticks, so
 * each one goes through done, which ticks until the future finishes and then joins it. The service
 * is looked up fresh through Bukkit's services manager each time. Hooks record calls into a shared
 * list whose final order is asserted, and a listener that cancels every plugin event shows that
 * create, unload, delete, load and teleport all stop.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.braretec.worldManager.api.TeleportHook;
import org.braretec.worldManager.api.WorldAPI;
import org.braretec.worldManager.api.WorldCreationHook;
import org.braretec.worldManager.api.WorldLoadHook;
import org.braretec.worldManager.api.WorldUnloadHook;
import org.braretec.worldManager.api.event.WorldCreateEvent;
import org.braretec.worldManager.api.event.WorldDeleteEvent;
import org.braretec.worldManager.api.event.WorldLoadEvent;
import org.braretec.worldManager.api.event.WorldTeleportEvent;
import org.braretec.worldManager.api.event.WorldUnloadEvent;
import org.braretec.worldManager.model.ManagedWorld;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldApiTest {
    @TempDir
    File dir;

    /**
     * Ticks the server through await until the future is done, then join returns its value or
     * throws its failure wrapped in a CompletionException; await fails after its tick limit if the
     * future never finishes.
     */
    private static <T> T done(TestServer s, CompletableFuture<T> f) throws InterruptedException {
        s.await(f::isDone);
        return f.join();
    }

    private static WorldAPI api() {
        return Bukkit.getServicesManager().load(WorldAPI.class);
    }

    @Test
    void registry() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The name holds a dot, and the later lookup uses upper case, so registry names are
            // matched without regard to case.
            ManagedWorld mw = api().registerWorld("at.las");
            mw.setAlias("Atlas");
            api().saveWorldConfigurations();
            mw.setAlias("changed");
            // Reloading discards the unsaved alias change and restores the saved Atlas.
            api().reloadWorldConfigurations();
            assertEquals("Atlas", api().getWorld("AT.LAS").getAlias());
            assertEquals(1, api().getAllWorlds().size());
            assertTrue(api().unregisterWorld("at.las"));
            assertFalse(api().unregisterWorld("at.las"));
            assertNull(api().getWorld("at.las"));
            // world is not registered yet, so applying fails; after registering it with PEACEFUL
            // difficulty, applying succeeds and shows in the world's state.
            assertFalse(api().applyWorldConfiguration("world"));
            api().registerWorld("world").setDifficulty(org.bukkit.Difficulty.PEACEFUL);
            assertTrue(api().applyWorldConfiguration("world"));
            assertTrue(((standin.StandinWorld) Bukkit.getWorld("world")).describe().contains("difficulty=PEACEFUL"));
        }
    }

    @Test
    void worldOperations() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            World w = done(s, api().createWorld("ops", World.Environment.THE_END, 9L, "WorldManager:void"));
            assertEquals(9L, w.getSeed());
            assertEquals(World.Environment.THE_END, api().getWorld("ops").getEnvironment());
            var ops = api().getWorldOperationService();
            assertTrue(ops.isWorldLoaded("ops") && ops.worldExists("ops"));
            assertTrue(done(s, ops.saveWorld("ops")));
            w.getChunkAt(0, 0).load(true);
            // A stone block is placed inside chunk (0, 0) so regeneration can be seen to reset it.
            w.getBlockAt(1, 1, 1).setType(org.bukkit.Material.STONE, false);
            // Radius 1 around chunk (0, 0) covers a 3 × 3 square, which gives the expected 9
            // chunks; the void generator then returns the block to air.
            assertEquals(9, done(s, ops.regenerateChunks("ops", 0, 0, 1)));
            assertEquals("AIR", w.getBlockAt(1, 1, 1).getType().name());
            File zip = new File(dir, "export/ops.zip");
            assertTrue(done(s, ops.exportWorld("ops", zip, false)));
            assertTrue(zip.length() > 0);
            assertTrue(done(s, api().cloneWorld("ops", "ops2")));
            // ops is unloaded before delete, and getLoadableWorlds still lists it by its folder.
            assertTrue(done(s, api().unloadWorld("ops", true)));
            assertFalse(ops.isWorldLoaded("ops"));
            assertTrue(ops.getLoadableWorlds().containsAll(List.of("ops", "ops2")));
            assertTrue(done(s, api().deleteWorld("ops", true)), "an unloaded world");
            assertNotNull(done(s, api().loadWorld("ops2", World.Environment.NORMAL)));
            // A delete with the flag set leaves a copy under trash, which the next assert finds
            // and later steps import from.
            assertTrue(done(s, api().deleteWorld("ops2", true)));
            assertFalse(ops.worldExists("ops2"));
            assertTrue(new File(dir, "trash/ops2/level.dat").isFile());
            assertTrue(done(s, api().importWorld(zip, "ops3", false)));
            assertTrue(new File(dir, "ops3/level.dat").isFile());
            new File(dir, "trash/ops2/region").mkdirs(); // a single-player save: DIM-1 beside region/
            new File(dir, "trash/ops2/DIM-1").mkdirs();
            // The folder imported here is the trashed copy with region and DIM-1 added, and the
            // world it gives loads as NORMAL.
            assertTrue(done(s, ops.importWorld(new File(dir, "trash/ops2"), "ops4", true, true)));
            assertEquals(World.Environment.NORMAL, Bukkit.getWorld("ops4").getEnvironment());
            // A missing source folder makes the import complete with false, not with a failure.
            assertFalse(done(s, ops.importWorld(new File(dir, "missing"), "ops5", false, false)));
        }
    }

    @Test
    void teleportation() throws Exception {
        // The 10-second cooldown is what makes the first teleportBack below fail.
        try (TestServer s = TestServer.start(dir, "options:\n  tp_cooldown_seconds: 10\n")) {
            s.run("world create mars").run("join alex");
            Player alex = Bukkit.getPlayerExact("alex");
            var tps = api().getTeleportationService();
            Location there = Bukkit.getWorld("mars").getSpawnLocation().add(3, 0, 0);
            assertTrue(done(s, api().teleportPlayer(alex, there)));
            assertEquals(3.5, alex.getLocation().getX());
            assertTrue(tps.getRemainingCooldown(alex.getUniqueId()) > 0);
            // The teleport just made started the cooldown, so going back is refused until
            // resetCooldown.
            assertFalse(done(s, api().teleportBack(alex)), "cooldown");
            tps.resetCooldown(alex.getUniqueId());
            assertTrue(done(s, api().teleportBack(alex)));
            assertEquals("world", alex.getWorld().getName());
            // Both the outbound teleport and the return are recorded, giving two history entries.
            assertEquals(2, api().getTeleportHistory(alex.getUniqueId()).size());
            assertEquals("mars", api().getLastLocation(alex.getUniqueId()).getWorld().getName());
            // teleportImmediately succeeds right after teleportBack, with no reset of the cooldown
            // in between.
            assertTrue(done(s, tps.teleportImmediately(alex, there, "api")));
            // The future is not awaited, and the assert right after expects alex to be in world
            // already, with no tick in between.
            api().teleportPlayer(alex, "world");
            assertEquals("world", alex.getWorld().getName());
        }
    }

    @Test
    void favourites() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars").run("join alex");
            Player alex = Bukkit.getPlayerExact("alex");
            assertTrue(api().addFavoriteWorld(alex.getUniqueId(), "mars"));
            // Adding the same world in upper case is refused as a duplicate.
            assertFalse(api().addFavoriteWorld(alex.getUniqueId(), "MARS"));
            assertTrue(api().isFavorite(alex.getUniqueId(), "mars"));
            assertEquals(Set.of("mars"), Set.copyOf(api().getFavoriteWorlds(alex.getUniqueId())));
            assertTrue(api().removeFavoriteWorld(alex.getUniqueId(), "mars"));
        }
    }

    @Test
    void addonsAndHooksAreCalled() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            var addons = api().getAddonManager();
            List<String> calls = new ArrayList<>();
            WorldCreationHook creation = new WorldCreationHook() {
                // The creation hook vetoes only the name denied, so that world gets a before entry
                // but no after entry.
                @Override public boolean onBeforeCreate(String name, World.Environment env) { calls.add("before " + name); return !name.equals("denied"); }
                @Override public void onAfterCreate(World world, ManagedWorld mw) { calls.add("after " + world.getName()); }
            };
            WorldLoadHook load = (world, mw) -> calls.add("loaded " + world.getName());
            WorldUnloadHook unload = new WorldUnloadHook() {
                @Override public void onAfterUnload(String name, ManagedWorld mw) { calls.add("unloaded " + name); }
            };
            TeleportHook teleport = new TeleportHook() {
                // The teleport hook vetoes the cause blocked, and its after-callback records only
                // teleports that went through.
                @Override public boolean onBeforeTeleport(Player p, Location from, Location to, String cause) { return !"blocked".equals(cause); }
                @Override public void onAfterTeleport(Player p, Location from, Location to, String cause) { calls.add("teleported " + cause); }
            };
            addons.registerCreationHook(creation);
            addons.registerLoadHook(load);
            addons.registerUnloadHook(unload);
            addons.registerTeleportHook(teleport);
            assertNull(done(s, api().createWorld("denied", World.Environment.NORMAL, null, null)));
            done(s, api().createWorld("made", World.Environment.NORMAL, null, null));
            done(s, api().unloadWorld("made", false));
            done(s, api().loadWorld("made", World.Environment.NORMAL));
            s.run("join alex");
            Player alex = Bukkit.getPlayerExact("alex");
            assertFalse(done(s, api().getTeleportationService().teleport(alex, alex.getLocation(), "blocked", true, true)));
            assertTrue(done(s, api().getTeleportationService().teleport(alex, alex.getLocation(), "api", true, true)));
            // Creating made fires the creation hook but not the load hook; loaded appears only for
            // the explicit load after the unload.
            assertEquals(List.of("before denied", "before made", "after made", "unloaded made", "loaded made", "teleported api"), calls);
        }
    }

    @Test
    void cancellingThePluginsEventsStopsTheOperations() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create keep").run("join alex");
            // Each handler cancels one of the plugin's five events, so every matching API call
            // below must report failure.
            Listener canceller = new Listener() {
                @EventHandler public void on(WorldCreateEvent e) { e.setCancelled(true); }
                @EventHandler public void on(WorldUnloadEvent e) { e.setCancelled(true); }
                @EventHandler public void on(WorldDeleteEvent e) { e.setCancelled(true); }
                @EventHandler public void on(WorldLoadEvent e) { e.setCancelled(true); }
                @EventHandler public void on(WorldTeleportEvent e) { e.setCancelled(true); }
            };
            Bukkit.getPluginManager().registerEvents(canceller, s.plugin());
            assertNull(done(s, api().createWorld("nope", World.Environment.NORMAL, null, null)));
            assertFalse(done(s, api().unloadWorld("keep", false)));
            assertFalse(done(s, api().deleteWorld("keep", true)));
            // Unloading through Bukkit directly raises no plugin event, which lets the cancelled
            // load be tested on a world that is not loaded.
            Bukkit.unloadWorld(Bukkit.getWorld("keep"), true);
            assertNull(done(s, api().loadWorld("keep", World.Environment.NORMAL)));
            Player alex = Bukkit.getPlayerExact("alex");
            assertFalse(done(s, api().teleportPlayer(alex, alex.getLocation().add(5, 0, 0))));
            // The command path shows the cancellation as a message to alex.
            s.run("as alex world tp world");
            assertEquals("Teleport cancelled.", s.lastTold("alex"));
            // The cancelled delete left the world folder on disk.
            assertTrue(new File(dir, "keep/level.dat").isFile());
        }
    }
}
