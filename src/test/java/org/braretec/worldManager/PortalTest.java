package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.braretec.worldManager.api.event.PortalActivateEvent;
import org.braretec.worldManager.api.event.PortalTeleportEvent;
import org.braretec.worldManager.model.Portal;
import org.braretec.worldManager.model.PortalDestination;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortalTest {
    @TempDir
    File dir;

    private static String worldOf(String player) {
        return Bukkit.getPlayerExact(player).getWorld().getName();
    }

    /** Admin alex selects 10,64,10 .. 12,66,10 in the default world and makes portal "gate" to the spawn of "nether". */
    private static TestServer withGate(TestServer s) {
        return s.run("world create nether NETHER").run("join alex op").run("join bob").run("portal create gate")
                .run("as alex portal wand").run("interact alex left 10 64 10").run("interact alex right 12 66 10")
                .run("as alex portal setregion gate").run("portal setdest gate nether");
    }

    @Test
    void managementIsStoredAndShownBack() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal permission gate vip.gate").run("portal warmup gate 3").run("portal cooldown gate 20")
                    .run("portal effects gate sound BLOCK_PORTAL_TRAVEL").run("portal disable gate").run("portal info gate").run("portal list");
            String out = s.output();
            for (String line : List.of("Status: Disabled", "Region: world (10,64,10) to (12,66,10)", "Volume: 9 blocks",
                    "Destination: spawn of nether", "Permission: vip.gate", "Warmup: 3s", "Cooldown: 20s", "✗ gate - Disabled", "   Dest: spawn of nether")) {
                assertTrue(out.contains(line + "\n"), line);
            }
            s.run("portal info nope").run("portal warmup gate soon").run("portal effects gate particle GLITTER").run("portal create gate");
            assertTrue(s.output().endsWith("Portal not found: nope\nInvalid number: soon\nInvalid particle type: GLITTER\nA portal with that name already exists.\n"));
            s.run("portal enable gate").run("portal delete gate").run("portal list");
            assertTrue(s.output().endsWith("No portals exist. Create one with /portal create <name>\n"));
        }
        assertTrue(java.nio.file.Files.readString(new File(dir, "plugins/WorldManager/portals.yml").toPath()).contains("portals: {}"));
    }

    @Test
    void wandAndPositionsSelectARegion() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex op").run("as alex portal wand");
            assertEquals("BLAZE_ROD \"Portal Wand\"", org.bukkit.ChatColor.stripColor(Bukkit.getPlayerExact("alex").getInventory().getItemInMainHand().toString()));
            s.run("interact alex left 1 64 1").run("move alex 3.5 66.2 4.9").run("as alex portal pos2");
            assertEquals(List.of("[Portal] Position 1 set to 1, 64, 1", "[Portal] Position 2 set to 3, 66, 4", "Selection volume: 36 blocks"),
                    s.told("alex").subList(3, 6));
            s.run("join bob").run("as bob portal pos1");
            assertEquals("You don't have permission.", s.lastTold("bob"));
        }
    }

    @Test
    void setRegionRefusesOverlapAndTwoWorlds() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal create other").run("interact alex left 12 66 10").run("interact alex right 14 66 14").run("as alex portal setregion other");
            assertEquals("Region overlaps with existing portal(s): gate", s.told("alex").get(s.told("alex").size() - 2));
            s.run("interact alex left 13 66 10").run("as alex portal setregion other");
            assertEquals("Volume: 10 blocks", s.lastTold("alex"));
            s.run("as alex world tp nether").run("as alex portal pos2").run("as alex portal setregion other");
            assertEquals("Both positions must be in the same world!", s.lastTold("alex"));
        }
    }

    @Test
    void destinationsAreWorldCoordinatesOrLinkedPortalsWithoutLoops() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal create a").run("portal create b").run("portal create c");
            s.run("portal setdest a 5 70 -5 nether 90 10").run("portal setdest a portal:a").run("portal setdest b portal:c")
                    .run("portal setdest c portal:a").run("portal setdest a portal:b").run("portal setdest a 1 2 x nether");
            assertTrue(s.output().contains("Set destination to coordinates in nether\nCannot link a portal to itself.\n"));
            assertTrue(s.output().endsWith("This link would create a circular chain.\nInvalid coordinates!\n"), s.output());
            PortalDestination a = s.plugin().getPortalService().getPortal("a").getDestination();
            assertEquals(List.of(5.0, 70.0, -5.0, 90f, "nether"), List.of(a.getLocation().getX(), a.getLocation().getY(),
                    a.getLocation().getZ(), a.getLocation().getYaw(), a.getLocation().getWorld().getName()));
            s.run("portal setdest gate portal:c").run("portal info gate");
            assertTrue(s.output().contains("Destination: portal c\n"));
            s.run("move bob 11 64 10");
            assertEquals("nether", worldOf("bob"), "gate -> c -> a -> coordinates");
            assertEquals(-5.0, Bukkit.getPlayerExact("bob").getLocation().getZ());
        }
    }

    @Test
    void appearanceFillsOnlyAirAndIsClearedAgain() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal appearanceplane gate z").run("portal appearance gate nether");
            var w = Bukkit.getWorld("world");
            assertEquals("GRASS_BLOCK", w.getBlockAt(11, 63, 10).getType().name());
            assertEquals(List.of("NETHER_PORTAL", "NETHER_PORTAL", "NETHER_PORTAL"),
                    List.of(w.getBlockAt(10, 64, 10).getType().name(), w.getBlockAt(12, 65, 10).getType().name(), w.getBlockAt(11, 66, 10).getType().name()));
            assertEquals(org.bukkit.Axis.X, ((org.bukkit.block.data.Orientable) w.getBlockAt(11, 65, 10).getBlockData()).getAxis());
            w.getBlockAt(11, 70, 10).setType(org.bukkit.Material.STONE, false);
            s.run("interact alex right 12 70 10").run("as alex portal setregion gate").run("portal appearance gate end");
            assertEquals("STONE", w.getBlockAt(11, 70, 10).getType().name());
            assertEquals("END_PORTAL", w.getBlockAt(11, 69, 10).getType().name());
            s.run("portal appearance gate none");
            assertEquals("AIR", w.getBlockAt(11, 69, 10).getType().name());
            assertEquals("STONE", w.getBlockAt(11, 70, 10).getType().name());
        }
    }

    @Test
    void particlesAppearanceSpawnsPeriodically() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal particles gate FLAME 5 1 1 1 0.1 2").run("portal appearance gate particles");
            var w = (standin.StandinWorld) Bukkit.getWorld("world");
            int before = w.getParticles();
            s.ticks(160);
            assertEquals(before + 2, w.getParticles(), "every 2 intervals of 2s");
            assertTrue(s.output().contains("Period: 2 intervals (4 seconds)\n"));
        }
    }

    @Test
    void walkingInTeleportsOncePerEntryWithEventsSoundAndCount() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal setdest gate 11 64 10 world").run("portal create back").run("interact alex left 0 64 0")
                    .run("interact alex right 0 64 0").run("as alex portal setregion back").run("portal setdest back 11 65 10 world");
            List<String> events = new ArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(PortalActivateEvent e) { events.add("activate " + e.getPortal().getName()); }
                @EventHandler public void on(PortalTeleportEvent e) { events.add("teleport " + e.getPortal().getName()); }
            }, s.plugin());
            s.run("move bob 5 64 5").run("move bob 0 64 0");
            assertEquals(List.of("activate back", "teleport back"), events);
            assertEquals(11.0, Bukkit.getPlayerExact("bob").getLocation().getX(), "arrived inside gate");
            s.run("move bob 12 64 10").run("move bob 12 65 10");
            assertEquals(2, events.size(), "arriving and moving inside does not trigger");
            s.run("move bob 20 64 20").run("move bob 12 65 10");
            assertEquals(List.of("activate gate", "teleport gate"), events.subList(2, 4), "re-entry triggers");
            assertEquals("sound ENTITY_ENDERMAN_TELEPORT", s.lastTold("bob"));
            assertEquals(1, s.plugin().getPortalService().getPortal("gate").getUseCount());
        }
    }

    @Test
    void permissionCooldownDisabledAndCancelledActivationAreRefused() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal permission gate vip.gate").run("move bob 11 64 10");
            assertEquals("You don't have permission to use this portal.", s.lastTold("bob"));
            s.run("perm bob vip.gate true").run("portal cooldown gate 60").run("move bob 20 64 20").run("move bob 11 64 10");
            assertEquals("nether", worldOf("bob"));
            s.run("as alex world tp bob world").run("move bob 11 64 10");
            assertTrue(s.lastTold("bob").startsWith("Please wait 6"), s.lastTold("bob"));
            s.run("portal cooldown gate 0").run("portal disable gate").run("move bob 20 64 20").run("move bob 11 64 10");
            assertEquals("world", worldOf("bob"));
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler public void on(PortalActivateEvent e) { e.setCancelled(true); e.setCancelReason("Closed for repairs"); }
            }, s.plugin());
            s.run("portal enable gate").run("move bob 20 64 20").run("move bob 11 64 10");
            assertEquals("Closed for repairs", s.lastTold("bob"));
            assertEquals("world", worldOf("bob"));
        }
    }

    @Test
    void warmupWaitsAndMovingCancelsIt() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal warmup gate 2").run("move bob 11 64 10").ticks(20).run("move bob 12 64 10").ticks(30);
            assertEquals("Teleport cancelled - you moved!", s.lastTold("bob"));
            assertEquals("world", worldOf("bob"));
            s.run("move bob 20 64 20").run("move bob 11 64 10").ticks(39);
            assertEquals("world", worldOf("bob"));
            s.ticks(1);
            assertEquals("nether", worldOf("bob"));
        }
    }

    @Test
    void nearbyAndDeleteHere() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal create far").run("interact alex left 40 64 40").run("interact alex right 41 64 40").run("as alex portal setregion far");
            s.run("move alex 0 64 0").run("as alex portal nearby 100");
            assertEquals(List.of("Nearby Portals (<= 100):", "gate - Enabled (15.6m)", "far - Enabled (57.6m)"),
                    s.told("alex").subList(s.told("alex").size() - 4, s.told("alex").size() - 1));
            s.run("as alex portal deletehere 100");
            List<String> told = s.told("alex");
            assertEquals(List.of("Multiple nearby portals. Specify one:", " - gate", " - far"), told.subList(told.size() - 3, told.size()));
            s.run("as alex portal deletehere 20");
            assertEquals("Deleted portal: gate", s.lastTold("alex"));
            s.run("move alex 40 64 40").run("as alex portal deletehere");
            assertEquals("Deleted portal: far", s.lastTold("alex"));
            assertNull(s.plugin().getPortalService().getPortal("gate"));
        }
    }

    @Test
    void tpCommandAndPortalsYmlRoundTrip() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            withGate(s).run("portal warmup gate 4").run("portal particles gate END_ROD 7").run("portal appearance gate particles")
                    .run("portal effects gate sound off").run("as alex portal tp gate").ticks(80);
            assertEquals("nether", worldOf("alex"));
        }
        try (TestServer s = TestServer.start(dir)) {
            s.ticks(1);
            Portal p = s.plugin().getPortalService().getPortal("gate");
            assertEquals("world", p.getRegion().getWorldName());
            assertEquals(List.of(10, 64, 10, 12, 66, 10), List.of(p.getRegion().getMinX(), p.getRegion().getMinY(), p.getRegion().getMinZ(),
                    p.getRegion().getMaxX(), p.getRegion().getMaxY(), p.getRegion().getMaxZ()));
            assertEquals("nether", p.getDestination().getLocation().getWorld().getName());
            assertEquals(List.of(4, 1, "PARTICLES", "END_ROD", 7, false), List.of(p.getWarmupSeconds(), p.getUseCount(),
                    p.getAppearanceType(), p.getAppearanceParticle().name(), p.getAppearanceParticleCount(), p.isPlaySound()));
            s.run("portal reload");
            assertEquals(1, s.plugin().getPortalService().getAllPortals().size());
        }
    }
}
