/*
 * Records two corner blocks of a portal selection per player UUID, taken from clicks with the
 * Portal Wand or from direct calls to setFirstPosition and setSecondPosition. An item counts as
 * the wand only if it is a blaze rod whose display name equals the one createWand sets. Each new
 * corner is snapped to its block, confirmed in chat and marked with particles. Once both corners
 * lie in one world, a PortalRegion is built from them to report its volume and mark its center.
 * Other code reads the corners back through the two getters.
 */
package org.braretec.worldManager.listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.model.PortalRegion;

/**
 * Keeps each player's portal selection, set with the Portal Wand or /portal pos1 and pos2.
 */
public class PortalWandListener implements Listener {

    /**
     * isWand compares against this exact coloured name, so changing it makes wands already handed
     * out stop counting.
     */
    private static final String WAND_NAME = ChatColor.GOLD + "Portal Wand";

    private final WorldManager plugin;
    /**
     * Keyed by player UUID and never cleared in this class, so a corner stays until it is
     * overwritten.
     */
    private final Map<UUID, Location> firstPositions = new ConcurrentHashMap<>();
    private final Map<UUID, Location> secondPositions = new ConcurrentHashMap<>();

    public PortalWandListener(WorldManager plugin) {
        this.plugin = plugin;
    }

    /** Creates the Portal Wand (a named blaze rod). */
    public static ItemStack createWand() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(WAND_NAME);
            meta.setLore(List.of(ChatColor.GRAY + "Left click: first position", ChatColor.GRAY + "Right click: second position"));
            wand.setItemMeta(meta);
        }
        return wand;
    }

    private static boolean isWand(ItemStack item) {
        if (item == null || item.getType() != Material.BLAZE_ROD) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && WAND_NAME.equals(meta.getDisplayName());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only block clicks count: air clicks have no clicked block and return here, as do clicks
        // with any item other than the wand.
        if (!isWand(event.getItem()) || event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("worldmanager.portal.create")) return;
        Location loc = event.getClickedBlock().getLocation();
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Cancelling keeps the click from acting on the block as it normally would, in
            // addition to recording the corner.
            event.setCancelled(true);
            setFirstPosition(player, loc);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            setSecondPosition(player, loc);
        }
    }

    public void setFirstPosition(Player player, Location location) {
        setPosition(player, location, firstPositions, 1);
    }

    public void setSecondPosition(Player player, Location location) {
        setPosition(player, location, secondPositions, 2);
    }

    private void setPosition(Player player, Location location, Map<UUID, Location> positions, int index) {
        // Snaps to whole block coordinates, so a click location of 10.7, 64.2, -3.5 is stored as
        // 10, 64, -4.
        Location block = location.getBlock().getLocation();
        positions.put(player.getUniqueId(), block);
        player.sendMessage("§a§l[Portal] §aPosition " + index + " set to §e" + block.getBlockX() + ", " + block.getBlockY() + ", " + block.getBlockZ());
        block.getWorld().spawnParticle(Particle.END_ROD, block.clone().add(0.5, 0.5, 0.5), 10, 0.3, 0.3, 0.3, 0.01);
        // Both maps are read after the put, so the corner just set is already part of the check.
        Location pos1 = firstPositions.get(player.getUniqueId());
        Location pos2 = secondPositions.get(player.getUniqueId());
        // Worlds are compared by reference; with corners in two different worlds nothing is
        // reported, since PortalRegion would take only the first corner's world.
        if (pos1 != null && pos2 != null && pos1.getWorld() == pos2.getWorld()) {
            PortalRegion selection = new PortalRegion(pos1, pos2);
            // The volume counts blocks inclusively: corners 0, 64, 0 and 2, 65, 0 give 3 × 2 × 1 =
            // 6.
            player.sendMessage("§7Selection volume: §e" + selection.getVolume() + " blocks");
            Location center = selection.getCenter();
            if (center != null) center.getWorld().spawnParticle(Particle.END_ROD, center, 20, 0.5, 0.5, 0.5, 0.01);
        }
    }

    public Location getFirstPosition(UUID uuid) {
        return firstPositions.get(uuid);
    }

    public Location getSecondPosition(UUID uuid) {
        return secondPositions.get(uuid);
    }
}
