package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpAndCompletionTest {
    @TempDir
    File dir;

    @Test
    void mwhelpShowsAllUsageOrOneSubcommand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex").run("as alex mwhelp unload").run("as alex mwhelp");
            assertTrue(s.told("alex").get(0).equals("Usage: /mwhelp unload <world> [save:true|false]"));
            assertTrue(s.told("alex").contains("WorldManager Commands:"));
            assertTrue(s.told("alex").contains("/mwhelp migrate [force]"));
        }
    }

    @Test
    void completionFollowsPermissionsAndArguments() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("world create mars").run("join alex");
            s.run("tab alex world ").run("tab console wm c").run("tab console world tp a").run("tab alex world tp m")
                    .run("tab console world config mars difficulty H").run("tab console mwhelp f").run("tab console portal app")
                    .run("tab console world create x seed:1 ").run("tab console world border world pregen 8 mode=R");
            assertTrue(s.output().contains("tab: list, info, tp, back, history, gui, fav\n"), s.output());
            assertTrue(s.output().contains("tab: create, config\n"), s.output());
            assertTrue(s.output().contains("tab: alex\n"));
            assertTrue(s.output().contains("tab: mars\n"));
            assertTrue(s.output().contains("tab: HARD\n"));
            assertTrue(s.output().contains("tab: fav\n"));
            assertTrue(s.output().contains("tab: appearance, appearanceplane\n"));
            assertTrue(s.output().contains("tab: structures:, generator:, type:\n"));
            assertTrue(s.output().contains("tab: mode=RING\n"));
        }
    }
}
