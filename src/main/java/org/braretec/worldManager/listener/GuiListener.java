/*
 * Handles clicks in the world selector inventory, recognised by its title, and cancels every such
 * click so items cannot be moved. Clicks in the control row, slots 45 to 53, change per-player GUI
 * state kept by the plugin (mode, page, favorites-only) and rebuild the inventory. Other clicks
 * are dispatched by the current mode using the clicked item's display name. Depending on the mode,
 * a click teleports to or toggles a favorite world, imports an unloaded world folder, picks an
 * environment, or edits the player's PendingCreate. Options needing text set a stage on the
 * PendingCreate, close the inventory and prompt for chat input.
 */
package org.braretec.worldManager.listener;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.gui.WorldSelectorGUI;

public class GuiListener implements Listener {

    private final WorldManager plugin;

    public GuiListener(WorldManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView() == null) return;
        String title = event.getView().getTitle();
        // The exact title string is the only thing that marks this as the selector GUI.
        if (!WorldSelectorGUI.TITLE.equals(title)) return;
        // Cancelling before the slot check also blocks clicks in the player's own inventory while
        // the selector is open.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        ItemStack item = event.getCurrentItem();
        // Raw slots 0 to 53 are the six-row top inventory.
        int raw = event.getRawSlot();
        if (raw < 0 || raw >= 54) return; // 54 and above: the player's own inventory

        // Control row (last row)
        if (raw >= 45 && raw < 54 && raw != 47) { // 47 is "Back to Environment", handled with the items below
            // Each mode switch resets the page to 0 so the new list starts at its beginning.
            if (raw == 46) { // Loaded worlds mode
                plugin.setGuiMode(player.getUniqueId(), WorldManager.GuiMode.LOADED);
                plugin.setGuiPage(player.getUniqueId(), 0);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            if (raw == 50) { // Unloaded worlds mode
                plugin.setGuiMode(player.getUniqueId(), WorldManager.GuiMode.LOADABLES);
                plugin.setGuiPage(player.getUniqueId(), 0);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            if (raw == 51) { // Create mode
                plugin.setGuiMode(player.getUniqueId(), WorldManager.GuiMode.CREATE_ENV);
                plugin.setGuiPage(player.getUniqueId(), 0);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            switch (raw) {
                case 45: // Prev
                    // Has no effect on page 0, and nothing is reopened.
                    if (plugin.getGuiPage(player.getUniqueId()) > 0) {
                        plugin.setGuiPage(player.getUniqueId(), plugin.getGuiPage(player.getUniqueId()) - 1);
                        player.openInventory(WorldSelectorGUI.build(player, plugin));
                    }
                    return;
                case 49: // Favorites toggle
                    // The favorites filter only applies in LOADED mode; the page resets because
                    // the filtered list can be shorter.
                    if (plugin.getGuiMode(player.getUniqueId()) == WorldManager.GuiMode.LOADED) {
                        boolean favOnly = plugin.isGuiFavOnly(player.getUniqueId());
                        plugin.setGuiFavOnly(player.getUniqueId(), !favOnly);
                        plugin.setGuiPage(player.getUniqueId(), 0);
                        player
                                .openInventory(WorldSelectorGUI.build(player, plugin));
                    }
                    return;
                // Recounts entries here rather than asking the GUI. With 45 per page, page 0 and
                // 46 entries gives 45 < 46, so a next page exists; with exactly 45 entries it does
                // not.
                case 53: { // Next - conservative paging detection
                    WorldManager.GuiMode mode = plugin.getGuiMode(player.getUniqueId());
                    int total;
                    if (mode == WorldManager.GuiMode.LOADED) {
                        boolean favOnlyNow = plugin.isGuiFavOnly(player.getUniqueId());
                        var favs = plugin.getFavorites(player.getUniqueId());
                        List<World> all = Bukkit.getWorlds();
                        // With favorites-only on, only loaded worlds whose names are in the
                        // player's favorites count.
                        total = favOnlyNow ? (int) all.stream().filter(w -> favs.contains(w.getName())).count() : all.size();
                    } else if (mode == WorldManager.GuiMode.LOADABLES) {
                        File container = Bukkit.getWorldContainer();
                        // A folder counts only if it holds a level.dat file. list returns null on
                        // an I/O error or when the container is not a directory, which is handled
                        // below as zero entries.
                        String[] entries = container.list((dir, name) -> new File(dir, name + "/level.dat").isFile()); // world folders only
                        // Loaded worlds are excluded so the count covers only folders that can
                        // still be loaded.
                        List<String> loadedNames = Bukkit.getWorlds().stream().map(w -> w.getName()).toList();
                        int cnt = 0;
                        if (entries != null) {
                            for (String n : entries) {
                                if (!loadedNames.contains(n)) cnt++;
                            }
                        }
                        total = cnt;
                    } else {
                        // A fixed count of 3 never passes 45, so create modes have no second page.
                        total = 3; // create modes
                    }
                    int perPage = 45;
                    int current = plugin.getGuiPage(player.getUniqueId());
                    boolean hasNext = (current + 1) * perPage < total;
                    if (hasNext) {
                        plugin.setGuiPage(player.getUniqueId(), current + 1);
                        player.openInventory(WorldSelectorGUI.build(player, plugin));
                    }
                    return;
                }
                case 48: // Close
                    player.closeInventory();
                    return;
                default:
                    return;
            }
        }

        if (item == null) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        String display = ChatColor.stripColor(meta.getDisplayName());
        WorldManager.GuiMode mode = plugin.getGuiMode(player.getUniqueId());

        // LOADED mode click handling (favorite toggle, access check)
        if (mode == WorldManager.GuiMode.LOADED) {
            // Favorites are shown with a "★ " prefix, which is stripped to recover the world name.
            String name = display.startsWith("★ ") ? display.substring(2).trim() : display;
            World world = Bukkit.getWorld(name);
            if (world == null) return;
            if (event.getClick() != null && event.getClick().isRightClick()) {
                // Edits the set returned by getFavorites in place, then rebuilds the inventory.
                Set<String> favs = plugin.getFavorites(player.getUniqueId());
                if (favs.contains(name)) {
                    favs.remove(name);
                    player.sendMessage(plugin.getConfig().getString("messages.fav_removed", "Removed %world% from favorites").replace("%world%", name));
                } else {
                    favs.add(name);
                    player.sendMessage(plugin.getConfig().getString("messages.fav_added", "Added %world% to favorites").replace("%world%", name));
                }
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            // A left click checks access first and then teleports through the player's own
            // command, as if they had typed it.
            boolean can = plugin.canAccessWorld(player, name);
            if (!can) {
                player.sendMessage(plugin.getConfig()
                        .getString("messages.no_world_access", "You don't have access to this world.")
                        .replace("%world%", name));
                return;
            }
            player.closeInventory();
            player.performCommand("world tp " + name);
            return;
        }

        // LOADABLES: click to import
        if (mode == WorldManager.GuiMode.LOADABLES) {
            player.closeInventory();
            // The display name is used as the world folder name, and the import always requests
            // the NORMAL environment.
            player.performCommand("world import " + display + " NORMAL");
            return;
        }

        // CREATE_ENV: choose environment
        if (mode == WorldManager.GuiMode.CREATE_ENV) {
            World.Environment env = null;
            // Checked in order normal, nether, end, so a name such as "The End" lowercases to
            // contain "end" and gives THE_END. A name containing none of the three is ignored.
            String d = display.toLowerCase(Locale.ROOT);
            if (d.contains("normal")) env = World.Environment.NORMAL;
            else if (d.contains("nether")) env = World.Environment.NETHER;
            else if (d.contains("end")) env = World.Environment.THE_END;
            if (env == null) return;
            // A fresh PendingCreate starts with every option unset and expires 60,000 ms (60
            // seconds) after the click.
            WorldManager.PendingCreate pc = new WorldManager.PendingCreate();
            pc.env = env;
            pc.seed = null;
            pc.structures = null;
            pc.generator = null;
            pc.type = null;
            pc.expiresAt = System.currentTimeMillis() + 60_000L;
            pc.stage = WorldManager.PendingCreate.Stage.NONE;
            plugin.setPendingCreate(player.getUniqueId(), pc);
            plugin.setGuiMode(player.getUniqueId(), WorldManager.GuiMode.CREATE_OPTIONS);
            player.openInventory(WorldSelectorGUI.build(player, plugin));
            return;
        }

        // CREATE_OPTIONS: handle name, seed, structures, generator, type
        if (mode == WorldManager.GuiMode.CREATE_OPTIONS) {
            WorldManager.PendingCreate pc = plugin.getPendingCreate(player.getUniqueId());
            if (pc == null) return;
            pc.expiresAt = System.currentTimeMillis() + 60_000L; // the chat prompts promise 60 seconds from the click
            String name = ChatColor.stripColor(meta.getDisplayName());
            String lowered = name.toLowerCase(Locale.ROOT);

            // Going back keeps this PendingCreate, but picking an environment again replaces it
            // with a fresh one and drops the options chosen so far.
            if (lowered.contains("back to environment")) {
                plugin.setGuiMode(player.getUniqueId(), WorldManager.GuiMode.CREATE_ENV);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }

            if (lowered.startsWith("structures:")) {
                if (event.getClick() != null && event.getClick().isShiftClick()) {
                    pc.structures = null; // unset
                } else {
                    // A plain click cycles null to true, then between false and true; a
                    // shift-click resets to null.
                    pc.structures = (pc.structures == null) ? Boolean.TRUE : !pc.structures;
                }
                plugin.setPendingCreate(player.getUniqueId(), pc);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            if (lowered.startsWith("type:")) {
                if (event.getClick() != null && event.getClick().isShiftClick()) {
                    pc.type = null; // unset
                } else {
                    String[] types = {"FLAT", "AMPLIFIED", "LARGE_BIOMES"};
                    String cur = pc.type;
                    int idx = -1;
                    if (cur != null) {
                        for (int i = 0; i < types.length; i++)
                            if (types[i].equalsIgnoreCase(cur)) {
                                idx = i;
                                break;
                            }
                    }
                    // An unset or unrecognised type has idx -1 and becomes FLAT; after that it
                    // cycles FLAT, AMPLIFIED, LARGE_BIOMES and back to FLAT.
                    pc.type = types[(idx + 1) % types.length];
                }
                plugin.setPendingCreate(player.getUniqueId(), pc);
                player.openInventory(WorldSelectorGUI.build(player, plugin));
                return;
            }
            if (lowered.startsWith("generator:")) {
                // The stage records which field the next chat message fills. The inventory closes
                // so the player can type.
                pc.stage = WorldManager.PendingCreate.Stage.GENERATOR;
                plugin.setPendingCreate(player.getUniqueId(), pc);
                player.closeInventory();
                player.sendMessage("§7Type generator name in chat (blank to clear), within 60 seconds...");
                return;
            }
            if (lowered.startsWith("seed:")) {
                pc.stage = WorldManager.PendingCreate.Stage.SEED;
                plugin.setPendingCreate(player.getUniqueId(), pc);
                player.closeInventory();
                player.sendMessage("§7Type numeric seed in chat (blank to clear), within 60 seconds...");
                return;
            }
            // Matched with contains rather than a prefix, unlike the other options.
            if (lowered.contains("enter world name")) {
                pc.stage = WorldManager.PendingCreate.Stage.NAME;
                plugin.setPendingCreate(player.getUniqueId(), pc);
                player.closeInventory();
                player.sendMessage("§7Type the world name in chat within 60 seconds...");
                return;
            }
        }
    }
}
