/*
 * Drives the pregen subcommand of world border through a TestServer console and checks chunk
 * counts, progress text, the saved state file and the pause, resume, cancel and resumesaved flow.
 * Each test ticks its own server until a completion line appears in the output, and only then
 * reads the generated chunk count. The expected totals 13, 29, 49 and 113 match the counts of
 * chunk offsets with dx²+dz² ≤ r² for radii 2, 3, 4 and 6. So a circle region includes its
 * boundary: for radius 2 that is 1 + 4 + 4 + 4 = 13.
 */
package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinWorld;

class PregenTest {
    @TempDir
    File dir;

    /**
     * Counts the chunks the world has generated; the cast needs the world to be a StandinWorld,
     * which is what the test server creates.
     */
    private static int chunks(String world) {
        return ((StandinWorld) Bukkit.getWorld(world)).getGeneratedChunks();
    }

    @Test
    void pregenGeneratesTheCircleWithProgressAndCompletion() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world border world pregen 2 4");
            // The two numbers are radius and chunks per tick; with no options, the header reports
            // STRUCTURE_BIASED and CIRCLE as the defaults.
            assertTrue(s.output().contains("Pregen of world: mode STRUCTURE_BIASED, region CIRCLE, radius 2, 4 chunks/tick, 13 chunks."));
            s.awaitOutput("Pregen complete for world: 13/13 chunks");
            assertTrue(s.output().contains("Pregen world: 0/13"));
            assertEquals(13, chunks("world"));
            assertTrue(new File(dir, "plugins/WorldManager/pregen/world.state").isFile());
            // After completion, status must report nothing running, the first new start succeeds,
            // and the second is refused while that run is active.
            s.run("world border world pregen status").run("world border world pregen 2").run("world border world pregen 2");
            assertTrue(s.output().contains("No pregen running for world\nPregen of world"));
            assertTrue(s.output().endsWith("A pregen is already running for world. Use 'pregen cancel' first or 'pregen pause'.\n"));
        }
    }

    @Test
    void rectRegionInSpiralMode() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The rect bounds are inclusive: x 10..12 and z 10..11 give 3 × 2 = 6 chunks, and the
            // corner (12, 11) is checked below.
            s.run("world border world pregen 1 2 mode=spiral region=rect rect=10,10,12,11").awaitOutput("Pregen complete for world: 6/6 chunks");
            assertEquals(6, chunks("world"));
            assertTrue(Bukkit.getWorld("world").isChunkGenerated(12, 11));
        }
    }

    @Test
    void pauseResumeStatusCancelAndResumeSaved() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // One chunk per tick with maxInFlight=1 keeps progress slow enough to pause midway;
            // the two extra ticks let in-flight work settle before the count is taken.
            s.run("world border world pregen 6 1 mode=MORTON maxInFlight=1").ticks(3).run("world border world pregen pause").ticks(2);
            int paused = chunks("world");
            s.ticks(40).run("world border world pregen status");
            assertEquals(paused, chunks("world"));
            assertTrue(s.output().endsWith("(paused)\n"), s.output());
            s.run("world border world pregen resume").ticks(5);
            assertTrue(chunks("world") > paused);
            s.run("world border world pregen cancel").run("world border world pregen pause");
            assertTrue(s.output().endsWith("Canceled pregen for world\nNo pregen running for world\n"));
            s.run("world border world pregen pause");
            // resumesaved still works after cancel, so the saved state outlives a cancel.
            s.run("world border world pregen resumesaved").awaitOutput("Pregen complete for world: 113/113 chunks");
            s.run("world create rw").run("world border rw pregen 3 1 mode=RING maxInFlight=1").ticks(6).run("world border rw pregen pause");
            s.run("world border rw pregen cancel").run("world border rw pregen resumesaved").awaitOutput("Pregen complete for rw: 29/29 chunks");
        }
    }

    @Test
    void playerInsideSkipRadiusDefersChunksWithoutHangingTheServer() throws Exception {
        for (String mode : new String[]{"RING", "STRUCTURE"}) {
            File worldDir = new File(dir, mode);
            try (TestServer s = TestServer.start(worldDir)) {
                s.run("join alex").run("world border world pregen 4 8 mode=" + mode + " skipRadius=24");
                // The preemptive timeout fails the test if chunks deferred near alex make ticking
                // block instead of moving on.
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> { s.ticks(100); });
                assertTrue(chunks("world") < 49, "chunks near alex deferred");
                s.run("world border world pregen pause").run("world border world pregen cancel").run("world border world pregen resumesaved").ticks(20);
                // Moving alex far away lets the deferred chunks finish, up to the radius-4 total.
                s.run("move alex 60000 64 0").awaitOutput("Pregen complete for world: 49/49 chunks");
            }
        }
    }
}
