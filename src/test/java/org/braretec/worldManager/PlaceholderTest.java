package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderTest {
    @TempDir
    File dir;

    private static String last(TestServer s) {
        String[] lines = s.output().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    void expansionAnswersEachPlaceholder() throws Exception {
        try (TestServer s = TestServer.start(dir, "options:\n  tp_cooldown_seconds: 30\n  tp_warmup_seconds: 0\n")) {
            s.run("world create red_mars NETHER").run("join alex").run("join bob");
            for (String kv : new String[]{"alias Red", "pvp false", "difficulty HARD", "lock-time true", "time 500", "lock-weather true", "weather RAIN"}) {
                s.run("world config red_mars " + kv);
            }
            s.run("as alex world tp red_mars").run("as alex world fav add red_mars");
            s.run("papi alex %worldmanager_current_world% %worldmanager_current_world_alias% %worldmanager_current_world_players% "
                    + "%worldmanager_current_world_environment% %worldmanager_current_world_is_favorite% %worldmanager_current_world_pvp% "
                    + "%worldmanager_current_world_difficulty% %worldmanager_current_world_lock_time% %worldmanager_current_world_lock_weather%");
            assertEquals("red_mars Red 1 NETHER true false HARD true true", last(s));
            s.run("papi alex %worldmanager_player_last_world% %worldmanager_player_cooldown_seconds% %worldmanager_tp_warmup_seconds%");
            assertEquals("world 30 0", last(s));
            s.run("papi bob [%worldmanager_world_red_mars_alias%|%worldmanager_world_red_mars_time%|%worldmanager_world_red_mars_weather%|"
                    + "%worldmanager_world_red_mars_players%|%worldmanager_world_red_mars_environment%|%worldmanager_world_red_mars_is_favorite%|"
                    + "%worldmanager_world_red_mars_lock_weather%|%worldmanager_world_pluto_alias%|%worldmanager_player_last_world%]");
            assertEquals("[Red|500|RAIN|1|NETHER|false|true||]", last(s));
            s.run("papi bob %worldmanager_current_world_alias% %worldmanager_player_cooldown_seconds%");
            assertEquals("world 0", last(s));
        }
    }
}
