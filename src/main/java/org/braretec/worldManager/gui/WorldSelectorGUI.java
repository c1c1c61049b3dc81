package org.braretec.worldManager.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.worldManager.WorldManager;

public class WorldSelectorGUI {
    /**
     * The title includes a color code prefix, so a comparison against the plain text "World
     * Selector" does not match.
     */
    public static final String TITLE = ChatColor.DARK_AQUA + "World Selector";

    public static Inventory build(Player viewer, WorldManager plugin) {
        Inventory inv = Bukkit.createInventory(null, 54, TITLE);
        int page = plugin.getGuiPage(viewer.getUniqueId());
        // The top five rows (slots 0 to 44) hold one page of entries. The sixth row (slots 45 to
        // 53) holds the controls, so 54 slots give 45 per page.
        int perPage = 45;
        int lastRow = 45; // controls row start
        WorldManager.GuiMode mode = plugin.getGuiMode(viewer.getUniqueId());
        boolean favOnly = plugin.isGuiFavOnly(viewer.getUniqueId());
        Set<String> favs = plugin.getFavorites(viewer.getUniqueId());

        if (mode == WorldManager.GuiMode.LOADED) {
            List<World> all = Bukkit.getWorlds();
            // Favorites are matched by world name. A favorite whose world is not loaded simply
            // does not appear.
            List<World> worlds = favOnly
                    ? all.stream().filter(w -> favs.contains(w.getName())).collect(Collectors.toList())
                    : new ArrayList<>(all);

            // This assumes page >= 0. For example, page 2 shows items 90 to 134. A page past the
            // end gives end <= start, so the grid stays empty but the controls are still drawn.
            int start = page * perPage;
            int end = Math.min(start + perPage, worlds.size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                World w = worlds.get(i);
                boolean fav = favs.contains(w.getName());
                boolean can = plugin.canAccessWorld(viewer, w.getName());
                // A denied world shows the red pane even when it is a favorite. The gold star
                // prefix in the name still marks it as a favorite.
                ItemStack item = new ItemStack(!can ? Material.RED_STAINED_GLASS_PANE : (fav ? Material.NETHER_STAR : Material.GRASS_BLOCK));
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    String prefix = fav ? ChatColor.GOLD + "\u2605 " : "";
                    meta.setDisplayName(prefix + (can ? ChatColor.AQUA : ChatColor.DARK_RED) + w.getName());
                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Environment: " + ChatColor.WHITE + w.getEnvironment().name());
                    lore.add(ChatColor.GRAY + "Players: " + ChatColor.WHITE + w.getPlayers().size());
                    lore.add("");
                    if (can) {
                        lore.add(ChatColor.YELLOW + "Left-click: " + ChatColor.WHITE + "Teleport");
                    } else {
                        lore.add(ChatColor.RED + "Access denied");
                    }
                    lore.add(ChatColor.YELLOW + "Right-click: " + (fav ? ChatColor.WHITE + "Unfavorite" : ChatColor.WHITE + "Favorite"));
                    meta.setLore(lore);
                    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    item.setItemMeta(meta);
                }
                inv.setItem(slot++, item);
            }

            boolean hasPrev = page > 0;
            // There is a next page only if items exist beyond this page. For example, exactly 45
            // worlds on page 0 gives 45 < 45, which is false, so there is no next arrow.
            boolean hasNext = ((page + 1) * perPage) < worlds.size();
            set(inv, lastRow + 0, hasPrev ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE, hasPrev ? ChatColor.YELLOW + "Previous Page" : ChatColor.DARK_GRAY + "Previous Page");
            set(inv, lastRow + 8, hasNext ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE, hasNext ? ChatColor.YELLOW + "Next Page" : ChatColor.DARK_GRAY + "Next Page");
            set(inv, lastRow + 3, Material.BARRIER, ChatColor.RED + "Close");
            // Favorites only toggle
            ItemStack toggle = new ItemStack(favOnly ? Material.GLOWSTONE_DUST : Material.REDSTONE);
            ItemMeta tMeta = toggle.getItemMeta();
            if (tMeta != null) {
                tMeta.setDisplayName(ChatColor.AQUA + "Favorites: " + (favOnly ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"));
                tMeta.setLore(List.of(ChatColor.GRAY + "Show only favorited worlds"));
                toggle.setItemMeta(tMeta);
            }
            inv.setItem(lastRow + 4, toggle);
        } else if (mode == WorldManager.GuiMode.LOADABLES) {
            // List folders under world container as potential loadable worlds
            File container = Bukkit.getWorldContainer();
            // Only folders that contain a level.dat file are listed. File.list returns null when
            // the container cannot be read, and that case is treated as no entries.
            String[] entries = container.list((dir, name) -> new File(dir, name + "/level.dat").isFile()); // world folders only
            List<String> loadedNames = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
            // File.list gives no guaranteed order, so which folder lands on which page can change
            // between rebuilds.
            List<String> folders = new ArrayList<>();
            if (entries != null) {
                for (String n : entries) {
                    // Folders whose name matches a loaded world are skipped, so only worlds that
                    // are not yet loaded are offered.
                    if (!loadedNames.contains(n)) folders.add(n);
                }
            }
            int start = page * perPage;
            int end = Math.min(start + perPage, folders.size());
            int slot = 0;
            for (int i = start; i < end; i++) {
                String name = folders.get(i);
                ItemStack item = new ItemStack(Material.CHEST);
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.AQUA + name);
                    List<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Folder in world container");
                    lore.add("");
                    lore.add(ChatColor.YELLOW + "Left-click: " + ChatColor.WHITE + "Import & Load (NORMAL)");
                    meta.setLore(lore);
                    item.setItemMeta(meta);
                }
                inv.setItem(slot++, item);
            }
            boolean hasPrev = page > 0;
            boolean hasNext = ((page + 1) * perPage) < folders.size();
            set(inv, lastRow + 0, hasPrev ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE, hasPrev ? ChatColor.YELLOW + "Previous Page" : ChatColor.DARK_GRAY + "Previous Page");
            set(inv, lastRow + 8, hasNext ? Material.ARROW : Material.GRAY_STAINED_GLASS_PANE, hasNext ? ChatColor.YELLOW + "Next Page" : ChatColor.DARK_GRAY + "Next Page");
            set(inv, lastRow + 3, Material.BARRIER, ChatColor.RED + "Close");
        } else if (mode == WorldManager.GuiMode.CREATE_ENV) {
            // Choose environment: Normal / Nether / End
            setDetailed(inv, 20, Material.GRASS_BLOCK, ChatColor.GREEN + "Normal", List.of(ChatColor.GRAY + "Create NORMAL world"));
            setDetailed(inv, 22, Material.NETHERRACK, ChatColor.RED + "Nether", List.of(ChatColor.GRAY + "Create NETHER world"));
            setDetailed(inv, 24, Material.END_STONE, ChatColor.LIGHT_PURPLE + "The End", List.of(ChatColor.GRAY + "Create THE_END world"));
            setDetailed(inv, lastRow + 3, Material.BARRIER, ChatColor.RED + "Close", List.of());
            setDetailed(inv, lastRow + 4, Material.OAK_SIGN, ChatColor.AQUA + "After selecting env, configure options", List.of(ChatColor.GRAY + "Then you'll enter the world name"));
        } else if (mode == WorldManager.GuiMode.CREATE_OPTIONS) {
            var pc = plugin.getPendingCreate(viewer.getUniqueId());
            // With no pending create state, the header shows NORMAL as the environment.
            String envName = pc != null && pc.env != null ? pc.env.name() : "NORMAL";
            // Header: Environment
            setDetailed(inv, 10, Material.GLOBE_BANNER_PATTERN, ChatColor.YELLOW + "Environment: " + ChatColor.WHITE + envName, List.of(ChatColor.GRAY + "Selected environment"));
            // Structures toggle state (tri-state: Default / Enabled / Disabled)
            String structuresLabel;
            // A null value means "Default", which is separate from an explicit true or false.
            if (pc == null || pc.structures == null) {
                structuresLabel = ChatColor.GRAY + "Default";
            } else if (pc.structures) {
                structuresLabel = ChatColor.GREEN + "Enabled";
            } else {
                structuresLabel = ChatColor.RED + "Disabled";
            }
            setDetailed(inv, 20, Material.LEVER, ChatColor.AQUA + "Structures: " + structuresLabel, List.of(
                    ChatColor.GRAY + "Left-click: toggle",
                    ChatColor.GRAY + "Shift-click: set Default"
            ));
            // Type selection
            String typeLabel = (pc != null && pc.type != null) ? pc.type : "Default";
            setDetailed(inv, 22, Material.MAP, ChatColor.AQUA + "Type: " + ChatColor.WHITE + typeLabel, List.of(
                    ChatColor.GRAY + "Left-click: cycle",
                    ChatColor.GRAY + "Shift-click: clear"
            ));
            // Generator (custom id) - open chat input
            String genLabel = (pc != null && pc.generator != null && !pc.generator.isBlank()) ? pc.generator : "<none>";
            setDetailed(inv, 24, Material.BEACON, ChatColor.AQUA + "Generator: " + ChatColor.WHITE + genLabel, List.of(
                    ChatColor.GRAY + "Click to enter generator id in chat",
                    ChatColor.GRAY + "(blank to clear)"
            ));
            // Seed input - open chat input
            String seedLabel = (pc != null && pc.seed != null) ? Long.toString(pc.seed) : "<none>";
            setDetailed(inv, 30, Material.OAK_SIGN, ChatColor.AQUA + "Seed: " + ChatColor.WHITE + seedLabel, List.of(
                    ChatColor.GRAY + "Click to enter numeric seed in chat",
                    ChatColor.GRAY + "(blank to clear)"
            ));
            // Name input
            setDetailed(inv, 32, Material.ANVIL, ChatColor.GREEN + "Enter World Name", List.of(ChatColor.GRAY + "Click to type name in chat"));
            // Back / Close
            setDetailed(inv, lastRow + 2, Material.ARROW, ChatColor.YELLOW + "Back to Environment", List.of());
            // The Back button (47) and Close (48) sit between the Loaded button (46) and the slot
            // at 49.
            setDetailed(inv, lastRow + 3, Material.BARRIER, ChatColor.RED + "Close", List.of());
        }

        // Bottom controls: Loaded / Loadables / Create
        set(inv, lastRow + 1, Material.COMPASS, ChatColor.YELLOW + "Loaded Worlds");
        set(inv, lastRow + 5, Material.CHEST, ChatColor.YELLOW + "Load from Folders");
        set(inv, lastRow + 6, Material.ANVIL, ChatColor.YELLOW + "Create World");
        return inv;
    }

    public static void open(Player player, WorldManager plugin) {
        // A fresh inventory is built on each call, so the current page, mode, favorites and
        // pending create state are read again every time it opens.
        player.openInventory(build(player, plugin));
    }

    private static void set(Inventory inv, int slot, Material mat, String name) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        // If the material has no item meta, the item is placed without a name.
        if (m != null) {
            m.setDisplayName(name);
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
    }

    private static void setDetailed(Inventory inv, int slot, Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta m = it.getItemMeta();
        if (m != null) {
            m.setDisplayName(name);
            // A null lore leaves the item's lore unset, while an empty list sets an empty lore.
            if (lore != null) m.setLore(lore);
            it.setItemMeta(m);
        }
        inv.setItem(slot, it);
    }

}
