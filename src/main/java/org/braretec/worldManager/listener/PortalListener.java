package org.braretec.worldManager.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.model.Portal;
import org.braretec.worldManager.service.WorldManagerPortalService;

/**
 * Sends players through a portal when they step into its region, once per entry.
 */
public class PortalListener implements Listener {

    private final WorldManager plugin;
    private final WorldManagerPortalService portalService;
    // player -> lower-case name of the portal region the player stands in
    private final Map<UUID, String> insidePortal = new ConcurrentHashMap<>();

    public PortalListener(WorldManager plugin, WorldManagerPortalService portalService) {
        this.plugin = plugin;
        this.portalService = portalService;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || (from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ())) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Moving to another block cancels a pending warmup
        if (portalService.hasPendingTeleport(uuid)) portalService.cancelPendingTeleport(uuid);

        Portal portal = portalService.getPortalAt(to);
        if (portal == null) {
            insidePortal.remove(uuid);
            return;
        }
        String name = portal.getName().toLowerCase();
        if (name.equals(insidePortal.put(uuid, name))) return; // still inside the same portal
        portalService.spawnPortalEffects(portal);
        portalService.teleportThroughPortal(player, portal);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Arriving inside a portal by teleport does not trigger it
        Portal portal = event.getTo() == null ? null : portalService.getPortalAt(event.getTo());
        if (portal == null) insidePortal.remove(event.getPlayer().getUniqueId());
        else insidePortal.put(event.getPlayer().getUniqueId(), portal.getName().toLowerCase());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        insidePortal.remove(uuid);
        portalService.cancelPendingTeleport(uuid);
    }
}
