package org.braretec.worldManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandinWorld;

class GuiTest {
    @TempDir
    File dir;

    private static InventoryView view(String player) {
        return Bukkit.getPlayerExact(player).getOpenInventory();
    }

    private static String name(String player, int slot) {
        ItemStack item = view(player).getItem(slot);
        return item == null ? null : ChatColor.stripColor(item.getItemMeta().getDisplayName());
    }

    @Test
    void loadedWorldsTeleportFavouriteFilterAndClose() throws Exception {
        String cfg = "permissions:\n  use_node_format: false\n  worlds_access:\n    vault: { require: vault.enter }\n";
        try (TestServer s = TestServer.start(dir, cfg)) {
            s.run("world create mars").run("world create vault").run("join alex").run("as alex world gui");
            assertEquals("World Selector", ChatColor.stripColor(view("alex").getTitle()));
            assertEquals("RED_STAINED_GLASS_PANE", view("alex").getItem(2).getType().name(), "denied world marked");
            s.run("click alex 1 right");
            assertEquals("★ mars", name("alex", 1));
            assertTrue(s.plugin().isFavorite(Bukkit.getPlayerExact("alex").getUniqueId(), "mars"));
            s.run("click alex 49");
            assertEquals("★ mars", name("alex", 0));
            assertNull(name("alex", 1), "favourites only");
            s.run("click alex 0");
            assertEquals("mars", Bukkit.getPlayerExact("alex").getWorld().getName());
            assertNull(view("alex"));
            s.run("as alex world gui").run("click alex 49").run("click alex 2");
            assertEquals("You don't have access to vault.", s.lastTold("alex"));
            s.run("click alex 48");
            assertNull(view("alex"));
        }
    }

    @Test
    void pagesOfFortyFiveWorlds() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            for (int i = 0; i < 45; i++) s.run("world create w" + i);
            s.run("join alex").run("as alex world gui");
            assertEquals("ARROW", view("alex").getItem(53).getType().name());
            s.run("click alex 53");
            assertEquals("w44", name("alex", 0));
            assertEquals("Previous Page", name("alex", 45));
            s.run("click alex 53");
            assertEquals("w44", name("alex", 0), "no third page");
            s.run("click alex 45");
            assertEquals("world", name("alex", 0));
        }
    }

    @Test
    void loadFromFoldersImportsTheClickedFolder() throws Exception {
        new File(dir, "archive").mkdirs();
        java.nio.file.Files.writeString(new File(dir, "archive/level.dat").toPath(), "seed=3\n");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex op").run("as alex portal wand").run("as alex world gui").run("click alex 50").run("click alex 54");
            assertEquals("archive", name("alex", 0), "the wand in alex's own inventory is no folder");
            assertNull(name("alex", 1), "world folders only");
            s.run("click alex 0").awaitOutput("[alex] Imported world archive (NORMAL)");
            assertEquals(3, Bukkit.getWorld("archive").getSeed());
        }
    }

    @Test
    void createWorldThroughEnvironmentOptionsAndChat() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex op").run("as alex world gui").run("click alex 51").run("click alex 24").run("click alex 47");
            assertEquals("Normal", name("alex", 20), "Back to Environment");
            s.run("click alex 22").run("click alex 20").run("click alex 22").run("click alex 24").run("chat alex WorldManager:void").ticks(1);
            assertEquals("Generator: WorldManager:void", name("alex", 24));
            s.run("click alex 30").run("chat alex twelve").run("chat alex 12").ticks(1).run("click alex 32").run("chat alex new world");
            assertTrue(s.told("alex").containsAll(java.util.List.of("Invalid seed. Please enter a number.", "Seed set to 12",
                    "Invalid world name. Use only letters, numbers, underscore or dash (max 32).")));
            s.run("click alex 0");
            assertEquals("alex has no inventory open\n", s.output().substring(s.output().lastIndexOf("alex has")), "pending create cleared, GUI closed");
            s.run("as alex world gui").run("click alex 51").run("click alex 22").run("click alex 20").run("click alex 22").run("click alex 24")
                    .run("chat alex WorldManager:void").ticks(1).run("click alex 30").run("chat alex 12").ticks(1).run("click alex 32").run("chat alex hell2").ticks(1);
            String state = ((StandinWorld) Bukkit.getWorld("hell2")).describe();
            assertTrue(state.startsWith("hell2: NETHER type=FLAT seed=12 generator=VoidChunkGenerator"), state);
        }
    }

    @Test
    void createFlowExpiresAfterAMinute() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join alex op").run("as alex world gui").run("click alex 51").run("click alex 20").run("click alex 32");
            s.plugin().getPendingCreate(Bukkit.getPlayerExact("alex").getUniqueId()).expiresAt = System.currentTimeMillis() - 1;
            s.run("chat alex late").ticks(1);
            assertTrue(s.output().endsWith("<alex> late\n"), "chat passes through");
            assertNull(Bukkit.getWorld("late"));
            assertNull(s.plugin().getPendingCreate(Bukkit.getPlayerExact("alex").getUniqueId()));
        }
    }
}
