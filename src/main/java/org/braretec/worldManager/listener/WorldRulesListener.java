/*
 * Pushes each managed world's per-world rules onto players, mobs and weather as server events
 * arrive, reading settings from the registry by world name. On join and on every world change a
 * player gets that world's game mode and resource pack. Teleports into another world are cancelled
 * when the plugin refuses access, and mob spawns are filtered by the world's allowed-mob set. A
 * world that loads gets its stored settings applied, and weather or thunder changes are blocked
 * while weather is locked. Worlds with no registry entry are left untouched by every handler.
 */
package org.braretec.worldManager.listener;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.model.ManagedWorld;
import org.braretec.worldManager.service.WorldRegistry;

public class WorldRulesListener implements Listener {

    private final WorldRegistry registry;
    private final WorldManager plugin;

    public WorldRulesListener(WorldManager plugin, WorldRegistry registry) {
        this.plugin = plugin;
        this.registry = registry;
    }

    /**
     * Lookup is by world name; a null result means the world is unmanaged, and each caller returns
     * early on it.
     */
    private ManagedWorld getMW(World w) { return registry.get(w.getName()); }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        applyGamemode(p);
        applyResourcePack(p);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        applyGamemode(p);
        applyResourcePack(p);
    }

    /**
     * A null game mode leaves the player's mode alone, and the mode is only set when it differs
     * from the current one.
     */
    private void applyGamemode(Player p) {
        ManagedWorld mw = getMW(p.getWorld());
        if (mw == null) return;
        GameMode gm = mw.getGamemode();
        if (gm != null && p.getGameMode() != gm) p.setGameMode(gm);
    }

    /**
     * Nothing is sent when the URL is null or blank.
     */
    private void applyResourcePack(Player p) {
        ManagedWorld mw = getMW(p.getWorld());
        if (mw == null) return;
        String url = mw.getResourcePackUrl();
        if (url == null || url.isBlank()) return;

        String hex = mw.getResourcePackHash();
        byte[] hash = null;
        // The hash is parsed as hex after removing spaces, two characters per byte. For example
        // "0a ff" becomes "0aff", length 4, giving the two bytes 0x0a and 0xff. An odd length or a
        // non-hex character leaves hash null, and the pack is then sent without a hash after a
        // warning.
        if (hex != null && !hex.isBlank()) {
            try {
                String h = hex.replace(" ", "");
                int len = h.length();
                if (len % 2 == 0) {
                    hash = new byte[len/2];
                    for (int i = 0; i < len; i += 2) {
                        hash[i/2] = (byte) Integer.parseInt(h.substring(i, i+2), 16);
                    }
                }
            } catch (Exception ignored) {
                hash = null;
            }
            if (hash == null) plugin.getLogger().warning("Resource pack hash of " + mw.getName() + " is not hex, sent without it: " + hex);
        }

        // A null required flag counts as not required.
        boolean required = Boolean.TRUE.equals(mw.isResourcePackRequired());
        String prompt = plugin.getConfig().getString("messages.resource_pack_prompt", "This world uses a resource pack.");
        // If the four-argument call throws anything, the pack is sent again with only its URL,
        // dropping the hash, prompt and required flag.
        try {
            if (hash != null) p.setResourcePack(url, hash, prompt, required);
            else p.setResourcePack(url, (byte[]) null, prompt, required);
        } catch (Throwable t) {
            p.setResourcePack(url);
        }
    }

    @EventHandler
    public void onPlayerTeleport(PlayerTeleportEvent e) {
        // Only teleports between two different known worlds are checked; same-world moves never
        // reach the access check.
        if (e.getTo() == null || e.getFrom() == null) return;
        World toW = e.getTo().getWorld();
        World fromW = e.getFrom().getWorld();
        if (toW == null || fromW == null || toW == fromW) return;

        Player p = e.getPlayer();
        String targetWorld = toW.getName();
        if (!plugin.canAccessWorld(p, targetWorld)) {
            e.setCancelled(true);
            // The configured message may contain %world%, which is replaced by the target world's
            // name.
            p.sendMessage(plugin.getConfig().getString("messages.no_world_access", "You don't have access to this world.")
                    .replace("%world%", targetWorld));
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent e) {
        ManagedWorld mw = getMW(e.getLocation().getWorld());
        if (mw == null) return;
        // An empty allowed-mob set means no restriction; a non-empty set acts as a whitelist and
        // cancels every other entity type.
        if (!mw.getAllowedMobs().isEmpty()) {
            if (!mw.getAllowedMobs().contains(e.getEntityType())) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent e) {
        ManagedWorld mw = getMW(e.getWorld());
        // Applies stored settings as soon as the world exists, since settings loaded earlier
        // cannot be pushed onto a world that was not yet loaded.
        if (mw != null) mw.applyToWorldIfLoaded();
    }

    @EventHandler
    public void onWeatherChange(WeatherChangeEvent e) {
        ManagedWorld mw = getMW(e.getWorld());
        if (mw == null) return;
        if (Boolean.TRUE.equals(mw.getLockWeather()) && e.getCause() != WeatherChangeEvent.Cause.PLUGIN) { // the world's own settings go through
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onThunderChange(ThunderChangeEvent e) {
        ManagedWorld mw = getMW(e.getWorld());
        if (mw == null) return;
        // Same rule as weather changes: while weather is locked only plugin-caused thunder changes
        // pass, so the world's stored weather can still be set.
        if (Boolean.TRUE.equals(mw.getLockWeather()) && e.getCause() != ThunderChangeEvent.Cause.PLUGIN) {
            e.setCancelled(true);
        }
    }
}
