/*
 * Resolves PlaceholderAPI placeholders under the "worldmanager" identifier into text about worlds.
 * It reads the plugin's world registry, per-player favorites, last locations, teleport timestamps
 * and config. onRequest first tries fixed names about the requesting player and their current
 * world, then falls back to parsing "world_<name>_<field>" for any named world. Missing data
 * resolves to an empty string, or to "0" or "false" for counts and flags.
 */
package org.braretec.worldManager.integration;

import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.model.ManagedWorld;

public class WorldManagerExpansion extends PlaceholderExpansion {

    private final WorldManager plugin;

    public WorldManagerExpansion(WorldManager plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        // Returning true keeps PlaceholderAPI from unregistering this expansion when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getIdentifier() {
        return "worldmanager";
    }

    @Override
    public String getAuthor() {
        // Author names come from the plugin descriptor, joined as "A, B".
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, String params) {
        if (params == null) return "";
        // getPlayer() is null for an offline player, so every player-bound placeholder then
        // returns its default.
        Player p = (offlinePlayer != null) ? offlinePlayer.getPlayer() : null;
        final String PLACEHOLDER_DEFAULT = ""; // returned for missing data

        // Only this switch lowercases params; the world_ fallback below keeps the original case,
        // so world names match as typed.
        switch (params.toLowerCase()) {
            case "current_world":
                if (p == null) return PLACEHOLDER_DEFAULT;
                return p.getWorld().getName();
            case "current_world_alias": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                ManagedWorld mw = plugin.getRegistry().get(p.getWorld().getName());
                // Falls back to the raw world name when the world is unregistered or has no alias,
                // so this never returns empty for an online player.
                return (mw != null && mw.getAlias() != null) ? mw.getAlias() : p.getWorld().getName();
            }
            case "current_world_players":
                if (p == null) return "0";
                return Integer.toString(p.getWorld().getPlayers().size());
            case "current_world_environment":
                if (p == null) return PLACEHOLDER_DEFAULT;
                return p.getWorld().getEnvironment().name();
            case "current_world_is_favorite": {
                if (p == null) return "false";
                return Boolean.toString(plugin.getFavorites(p.getUniqueId()).contains(p.getWorld().getName()));
            }
            case "current_world_pvp": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                ManagedWorld mw = plugin.getRegistry().get(p.getWorld().getName());
                // The registry value is nullable; an unset PvP setting gives the empty default
                // rather than the world's live setting.
                return (mw != null && mw.getPvp() != null) ? String.valueOf(mw.getPvp()) : PLACEHOLDER_DEFAULT;
            }
            case "current_world_difficulty": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                ManagedWorld mw = plugin.getRegistry().get(p.getWorld().getName());
                return (mw != null && mw.getDifficulty() != null) ? mw.getDifficulty().name() : PLACEHOLDER_DEFAULT;
            }
            case "current_world_lock_time": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                ManagedWorld mw = plugin.getRegistry().get(p.getWorld().getName());
                return (mw != null && mw.getLockTime() != null) ? String.valueOf(mw.getLockTime()) : PLACEHOLDER_DEFAULT;
            }
            case "current_world_lock_weather": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                ManagedWorld mw = plugin.getRegistry().get(p.getWorld().getName());
                return (mw != null && mw.getLockWeather() != null) ? String.valueOf(mw.getLockWeather()) : PLACEHOLDER_DEFAULT;
            }
            case "player_last_world": {
                if (p == null) return PLACEHOLDER_DEFAULT;
                // A stored location whose world has since unloaded yields a null world, handled on
                // the next line.
                Location loc = plugin.getLastLocation().get(p.getUniqueId());
                World w = (loc != null) ? loc.getWorld() : null;
                return (w != null) ? w.getName() : PLACEHOLDER_DEFAULT;
            }
            case "player_cooldown_seconds": {
                if (p == null) return "0";
                long now = System.currentTimeMillis();
                Long last = plugin.getLastTeleportAt().get(p.getUniqueId());
                int cooldown = plugin.getConfig().getInt("options.tp_cooldown_seconds", 0);
                if (last == null || cooldown <= 0) return "0";
                // Adding 999 before dividing rounds up: last=10000, cooldown=5, now=12300 gives
                // (15000-12300+999)/1000 = 3. Once expired, the value truncates to 0 or goes
                // negative and is clamped below.
                long remaining = (last + cooldown * 1000L - now + 999) / 1000; // ceil
                return String.valueOf(Math.max(0, remaining));
            }
            case "tp_warmup_seconds": {
                // Independent of the player; a negative config value is clamped to 0.
                int warm = plugin.getConfig().getInt("options.tp_warmup_seconds", 0);
                return String.valueOf(Math.max(0, warm));
            }
            default:
                break;
        }

        // world_<name>_<var>
        if (params.startsWith("world_")) {
            // Default split takes the first segment after "world_" as the name and the rest as the
            // field: "world_foo_lock_time" gives name "foo", field "lock_time".
            String[] parts = params.split("_", 3);
            // A world name may hold '_' (world_nether): the longest name of a known world before a '_' is the world
            for (int cut = params.lastIndexOf('_'); cut > 6; cut = params.lastIndexOf('_', cut - 1)) {
                String n = params.substring(6, cut);
                if (plugin.getRegistry().get(n) != null || Bukkit.getWorld(n) != null) { parts = new String[]{"world", n, params.substring(cut + 1)}; break; }
            }
            if (parts.length == 3) {
                String worldName = parts[1];
                String field = parts[2];
                ManagedWorld mw = plugin.getRegistry().get(worldName);
                if (mw == null) {
                    // try to see if Bukkit has it
                    World w = Bukkit.getWorld(worldName);
                    if (w != null) {
                        // A world Bukkit has loaded but the registry lacks gets its entry through
                        // ensure, so the field reads below have a ManagedWorld.
                        mw = plugin.getRegistry().ensure(w.getName());
                    }
                }
                World bw = Bukkit.getWorld(worldName);
                // Past this check mw can only have come from the registry or from ensure.
                if (mw == null && bw == null) {
                    return PLACEHOLDER_DEFAULT;
                }
                // An unknown field falls out of the switch to the default return.
                switch (field.toLowerCase()) {
                    case "alias":
                        return Objects.toString(mw.getAlias(), PLACEHOLDER_DEFAULT);
                    case "pvp":
                        return mw.getPvp() == null ? PLACEHOLDER_DEFAULT : String.valueOf(mw.getPvp());
                    case "difficulty":
                        return mw.getDifficulty() == null ? PLACEHOLDER_DEFAULT : mw.getDifficulty().name();
                    case "lock_time":
                        return mw.getLockTime() == null ? PLACEHOLDER_DEFAULT : String.valueOf(mw.getLockTime());
                    case "time":
                        return mw.getTime() == null ? PLACEHOLDER_DEFAULT : String.valueOf(mw.getTime());
                    case "lock_weather":
                        return mw.getLockWeather() == null ? PLACEHOLDER_DEFAULT : String.valueOf(mw.getLockWeather());
                    case "weather":
                        return mw.getWeather() == null ? PLACEHOLDER_DEFAULT : mw.getWeather();
                    case "players":
                        // Players and environment come from the live Bukkit world, so a registered
                        // but unloaded world gives "0" or "".
                        return (bw == null) ? "0" : Integer.toString(bw.getPlayers().size());
                    case "environment":
                        return (bw == null) ? PLACEHOLDER_DEFAULT : bw.getEnvironment().name();
                    case "is_favorite":
                        if (p == null) return "false";
                        // Matches the favorites set against the name exactly as written in the
                        // placeholder.
                        return Boolean.toString(plugin.getFavorites(p.getUniqueId()).contains(worldName));
                }
            }
        }
        return PLACEHOLDER_DEFAULT;
    }
}
