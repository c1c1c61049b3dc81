/*
 * Runs the plugin's world-management command and its tab completion. onCommand lowercases the
 * first argument, checks that subcommand's permission and hands the call to a private handler. The
 * handlers load, create, import, unload, trash, restore and configure worlds, teleport players,
 * and start or control chunk pregeneration. Settings are stored through the plugin's registry, and
 * each handler that changes an entry saves the registry right away. Slow file work (zip extract or
 * create, world import, pregen) runs as tasks whose completion callbacks pass results back to the
 * main thread through the scheduler before any world or registry is touched. Player messages come
 * from the plugin config, with placeholders filled in by string replacement.
 */
package org.braretec.worldManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.util.StringUtil;
import org.braretec.worldManager.model.ManagedWorld;
import org.braretec.worldManager.task.SmartPregenTask;
import org.braretec.worldManager.task.WorldImportTask;
import org.braretec.worldManager.task.ZipCreateTask;
import org.braretec.worldManager.task.ZipExtractTask;

/**
 * Handles both the command and its tab completion. The only state it keeps between calls is the
 * plugin reference and the map of pregen tasks it started.
 */
public class WorldCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to config, registry, per-player teleport state, favorites, running imports and
     * the scheduler owner.
     */
    private final WorldManager plugin;
    /**
     * Pregen tasks started by the border subcommand, keyed by the exact world name. An entry is
     * removed on cancel, or on the next pregen call once its task reports done, so a finished run
     * does not block a new one.
     */
    private final java.util.Map<String, SmartPregenTask> pregens = new java.util.HashMap<>();

    public WorldCommand(WorldManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; handlers send
     * their own usage messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(msg("messages.usage.root").replace("%label%", label));
            return true;
        }
        // Locale.ROOT keeps case folding the same on every server locale, so "LIST" and "list"
        // both match.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list" -> {
                // Each case checks its own permission node first; on denial checkPerm has already
                // told the sender, so the case just returns.
                if (!checkPerm(sender, "worldmanager.list")) return true;
                handleList(sender);
            }
            case "info" -> {
                if (!checkPerm(sender, "worldmanager.info")) return true;
                handleInfo(sender, args, label);
            }
            case "tp" -> {
                if (!checkPerm(sender, "worldmanager.tp")) return true;
                handleTp(sender, args, label);
            }
            case "back" -> {
                if (!checkPerm(sender, "worldmanager.back")) return true;
                handleBack(sender, args, label);
            }
            case "history" -> {
                if (!checkPerm(sender, "worldmanager.history")) return true;
                handleHistory(sender, label);
            }
            case "gui" -> {
                if (!checkPerm(sender, "worldmanager.gui")) return true;
                handleGui(sender, label);
            }
            // Three spellings share one permission and handler; tab completion offers only "fav"
            // but accepts all three for later arguments.
            case "fav", "favorite", "favorites" -> {
                if (!checkPerm(sender, "worldmanager.favorites")) return true;
                handleFavorites(sender, args, label);
            }
            case "create" -> {
                if (!checkPerm(sender, "worldmanager.create")) return true;
                handleCreate(sender, args, label);
            }
            case "import" -> {
                if (!checkPerm(sender, "worldmanager.import")) return true;
                handleImport(sender, args, label);
            }
            case "unload" -> {
                if (!checkPerm(sender, "worldmanager.unload")) return true;
                handleUnload(sender, args, label);
            }
            case "delete" -> {
                if (!checkPerm(sender, "worldmanager.delete")) return true;
                handleDelete(sender, args, label);
            }
            case "restore" -> {
                if (!checkPerm(sender, "worldmanager.restore")) return true;
                handleRestore(sender, args, label);
            }
            case "setspawn" -> {
                if (!checkPerm(sender, "worldmanager.setspawn")) return true;
                handleSetSpawn(sender, args, label);
            }
            case "config" -> {
                if (!checkPerm(sender, "worldmanager.config")) return true;
                handleConfig(sender, args, label);
            }
            case "migrate" -> {
                if (!checkPerm(sender, "worldmanager.migrate")) return true;
                handleMigrate(sender, args, label);
            }
            case "border" -> {
                if (!checkPerm(sender, "worldmanager.border")) return true;
                handleBorder(sender, args, label);
            }
            // An unknown subcommand falls back to the root usage text, the same reply as no
            // arguments.
            default -> sender.sendMessage(msg("messages.usage.root").replace("%label%", label));
        }
        return true;
    }

    /**
     * Lists every loaded world with its environment and current player count, one line each.
     */
    private void handleList(CommandSender sender) {
        List<World> worlds = Bukkit.getWorlds();
        if (worlds.isEmpty()) {
            sender.sendMessage("§7No worlds are currently loaded.");
            return;
        }
        sender.sendMessage("§aLoaded worlds (" + worlds.size() + "):");
        for (World w : worlds) {
            String line = String.format("§7- §b%s §7(§f%s§7, §fplayers: %d§7)", w.getName(), w.getEnvironment().name(), w.getPlayers().size());
            sender.sendMessage(line);
        }
    }

    /**
     * Loads the managed entry for a world and prints its stored settings. For a loaded world,
     * ensure creates the registry entry if it is missing. For an unloaded name, get is used, so an
     * unknown name gives world_not_found.
     */
    private void handleInfo(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.info").replace("%label%", label));
            return;
        }
        String worldName = args[1];
        World world = Bukkit.getWorld(worldName);
        // The loaded world's own name is used for ensure, so the entry matches the name Bukkit
        // reports.
        ManagedWorld mw = (world != null) ? plugin.getRegistry().ensure(world.getName()) : plugin.getRegistry().get(worldName);
        if (mw == null) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName));
            return;
        }
        // Header
        sender.sendMessage(msg("messages.info_header").replace("%world%", (world != null) ? world.getName() : worldName));

        // Stored managed config values
        sender.sendMessage("§7- Alias: §f" + (mw.getAlias() == null ? "<none>" : mw.getAlias()));
        sender.sendMessage("§7- Gamemode: §f" + (mw.getGamemode() == null ? "<unchanged>" : mw.getGamemode().name()));
        org.bukkit.Location spawn = mw.getSpawn();
        if (spawn != null) {
            sender.sendMessage(String.format("§7- Spawn: §f%.1f, %.1f, %.1f (yaw=%.1f,pitch=%.1f)", spawn.getX(), spawn.getY(), spawn.getZ(), spawn.getYaw(), spawn.getPitch()));
        } else {
            sender.sendMessage("§7- Spawn: §f<world default>");
        }
        sender.sendMessage("§7- Keep spawn loaded: §f" + (mw.isKeepSpawnLoaded() ? "true" : "false"));
        // Optional settings that are null in the entry are left out of the output rather than
        // shown as empty.
        if (mw.getDifficulty() != null) sender.sendMessage("§7- Difficulty: §f" + mw.getDifficulty().name());
        if (mw.getPvp() != null) sender.sendMessage("§7- PVP: §f" + mw.getPvp());
        if (mw.getLockTime() != null) sender.sendMessage("§7- Lock time: §f" + mw.getLockTime());
        if (mw.getTime() != null) sender.sendMessage("§7- Time: §f" + mw.getTime());
        if (mw.getLockWeather() != null) sender.sendMessage("§7- Lock weather: §f" + mw.getLockWeather());
        if (mw.getWeather() != null) sender.sendMessage("§7- Weather: §f" + mw.getWeather());

        // Allowed mobs
        Set<EntityType> allowed = mw.getAllowedMobs();
        if (allowed.isEmpty()) {
            sender.sendMessage(msg("messages.info_allowed_mobs_empty"));
        } else {
            // Mob names are sorted so the line reads the same on each call, whatever order the set
            // holds them in.
            String list = allowed.stream().map(Enum::name).sorted().collect(Collectors.joining(", "));
            sender.sendMessage(msg("messages.info_allowed_mobs").replace("%list%", list));
        }
    }

    /**
     * Teleports the sender, or chosen players, to a world's spawn. Targets are resolved first,
     * then filtered by world access and by cooldown. Each remaining target is then moved at once
     * or after a warmup delay. With two arguments the sender teleports itself; with three, args[1]
     * is a selector or player name and args[2] the world.
     */
    private void handleTp(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.tp").replace("%label%", label));
            return;
        }
        List<Player> targets = new ArrayList<>();
        String worldName;
        if (args.length >= 3) {
            // Naming another player needs the extra tp.others node on top of the tp node checked
            // in onCommand.
            if (!sender.hasPermission("worldmanager.tp.others")) {
                sender.sendMessage(msg("messages.no_permission"));
                return;
            }
            String sel = args[1];
            // resolve selector
            if ("@a".equalsIgnoreCase(sel)) {
                // @a takes every online player, wherever they are.
                targets.addAll(new ArrayList<>(Bukkit.getOnlinePlayers()));
            } else if ("@p".equalsIgnoreCase(sel)) {
                // nearest player to sender
                org.bukkit.Location ref = null;
                // The reference point is the sender's position; for a command block it is the
                // block's centre, found by adding half a block on x and z.
                if (sender instanceof Player pp) ref = pp.getLocation();
                else if (sender instanceof org.bukkit.command.BlockCommandSender bcs) ref = bcs.getBlock().getLocation().add(0.5, 0, 0.5);
                Player nearest = null;
                double best = Double.MAX_VALUE;
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // With no reference point (for example the console), the first online player
                    // is taken. Players in another world are skipped, because
                    // Location.distanceSquared throws when the two worlds differ.
                    if (ref == null || p.getWorld() != ref.getWorld()) { if (ref == null) { nearest = p; break; } else continue; }
                    double d = p.getLocation().distanceSquared(ref);
                    if (d < best) { best = d; nearest = p; }
                }
                if (nearest != null) targets.add(nearest);
            } else {
                // Anything other than @a or @p is looked up as an exact player name, so partial
                // names do not match.
                Player p = Bukkit.getPlayerExact(sel);
                if (p != null) targets.add(p);
            }
            if (targets.isEmpty()) {
                sender.sendMessage(msg("messages.player_not_found").replace("%player%", args[1]));
                return;
            }
            // The world name shifts to the third argument only in the "others" form.
            worldName = args[2];
        } else {
            // self mode
            if (!(sender instanceof Player self)) {
                sender.sendMessage(msg("messages.only_players"));
                return;
            }
            targets.add(self);
            worldName = args[1];
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName));
            return;
        }

        // Access filtering: players and blocking if denied
        List<Player> allowedTargets = new ArrayList<>();
        for (Player t : targets) {
            // Access is checked per target, so one denied player does not stop the others. The
            // denial is sent to the target and, if the sender is someone else, to the sender too.
            if (plugin.canAccessWorld(t, worldName)) {
                allowedTargets.add(t);
            } else {
                t.sendMessage(msg("messages.no_world_access").replace("%world%", worldName));
                if (sender != t) sender.sendMessage(msg("messages.no_world_access").replace("%world%", worldName));
            }
        }
        if (allowedTargets.isEmpty()) return;

        // Timing options are read once per command, so a config reload affects only later
        // teleports.
        int warmup = plugin.getConfig().getInt("options.tp_warmup_seconds", 0);
        int cooldown = plugin.getConfig().getInt("options.tp_cooldown_seconds", 0);
        boolean cancelOnMove = plugin.getConfig().getBoolean("options.tp_cancel_on_move", true);
        int maxHist = plugin.getConfig().getInt("options.tp_history_max", 10);

        // Filter by cooldown
        List<Player> finalTargets = new ArrayList<>();
        long nowTs = System.currentTimeMillis();
        for (Player t : allowedTargets) {
            if (cooldown > 0) {
                Long last = plugin.getLastTeleportAt().get(t.getUniqueId());
                if (last != null) {
                    // Remaining time is the last teleport plus the cooldown, minus now. Example:
                    // cooldown 5 s, last teleport 3.2 s ago gives 1800 ms, and (1800 + 999) / 1000
                    // rounds up to 2 s.
                    long remainingMs = (last + cooldown * 1000L) - nowTs;
                    if (remainingMs > 0) {
                        long remaining = (remainingMs + 999) / 1000;
                        t.sendMessage(msg("messages.tp_cooldown").replace("%seconds%", Long.toString(remaining)));
                        if (sender != t) sender.sendMessage("§7Skipping " + t.getName() + ": cooldown " + remaining + "s");
                        continue;
                    }
                }
            }
            finalTargets.add(t);
        }
        if (finalTargets.isEmpty()) return;

        // With a warmup, each target gets its own delayed task of warmup × 20 ticks; a 3 second
        // warmup waits 60 ticks. The target's start position is cloned now so later movement
        // cannot change it.
        if (warmup > 0) {
            for (Player t : finalTargets) {
                t.sendMessage(msg("messages.tp_warmup").replace("%seconds%", Integer.toString(warmup)));
                final org.bukkit.Location start = t.getLocation().clone();
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // A player who left during the warmup is dropped silently.
                    if (!t.isOnline()) return;
                    if (cancelOnMove) {
                        org.bukkit.Location now = t.getLocation();
                        // The world check comes first because distanceSquared throws across
                        // worlds. A squared distance above 0.01 means the player moved more than
                        // 0.1 blocks.
                        if (now.getWorld() != start.getWorld() || now.distanceSquared(start) > 0.01) {
                            t.sendMessage(msg("messages.tp_warmup_cancelled"));
                            return;
                        }
                    }
                    // The spawn location is read when the warmup ends, so a spawn change during
                    // the delay is used.
                    org.bukkit.Location to = world.getSpawnLocation();
                    // Listeners can cancel the teleport. The event is fired before any history is
                    // written, so a cancelled move leaves no trace.
                    org.braretec.worldManager.api.event.WorldTeleportEvent evt = new org.braretec.worldManager.api.event.WorldTeleportEvent(t, t.getLocation(), to, "command");
                    Bukkit.getPluginManager().callEvent(evt);
                    if (evt.isCancelled()) { t.sendMessage(msg("messages.teleport_cancelled")); return; }
                    // The from-location is stored as the last location and pushed into history
                    // before the teleport starts, giving back something to return to.
                    plugin.getLastLocation().put(t.getUniqueId(), t.getLocation().clone());
                    plugin.pushHistory(t.getUniqueId(), t.getLocation(), maxHist);
                    t.teleportAsync(to);
                    // The cooldown timestamp is set when the teleport is issued, not when the
                    // async teleport arrives.
                    plugin.getLastTeleportAt().put(t.getUniqueId(), System.currentTimeMillis());
                    sender.sendMessage("§aTeleported " + t.getName() + " to §b" + world.getName());
                }, warmup * 20L);
            }
        } else {
            // The no-warmup path runs the same steps at once. A cancelled event skips only that
            // target and goes on with the rest.
            for (Player t : finalTargets) {
                org.bukkit.Location to = world.getSpawnLocation();
                org.braretec.worldManager.api.event.WorldTeleportEvent evt = new org.braretec.worldManager.api.event.WorldTeleportEvent(t, t.getLocation(), to, "command");
                Bukkit.getPluginManager().callEvent(evt);
                if (evt.isCancelled()) { t.sendMessage(msg("messages.teleport_cancelled")); continue; }
                plugin.getLastLocation().put(t.getUniqueId(), t.getLocation().clone());
                plugin.pushHistory(t.getUniqueId(), t.getLocation(), maxHist);
                t.teleportAsync(to);
                plugin.getLastTeleportAt().put(t.getUniqueId(), System.currentTimeMillis());
                sender.sendMessage("§aTeleported " + t.getName() + " to §b" + world.getName());
            }
        }
    }

    /**
     * Returns the player to a stored location. An optional number picks an entry from history,
     * counted from 1 in the deque's iteration order. With no usable number it uses the history's
     * first entry, then the plugin's last-location map.
     */
    private void handleBack(CommandSender sender, String[] args, String label) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("messages.only_players"));
            return;
        }
        int maxHist = plugin.getConfig().getInt("options.tp_history_max", 10);

        java.util.Deque<org.bukkit.Location> dq = plugin.getHistory(p.getUniqueId());
        org.bukkit.Location targetLoc = null;
        if (args.length >= 2) {
            try {
                // Zero or negative numbers are turned into the same exception as non-numbers, so
                // all bad input falls back to the first entry. Example: "2" walks the deque and
                // takes its second element; "5" with three entries finds none and falls back.
                int n = Integer.parseInt(args[1]);
                if (n <= 0) throw new NumberFormatException();
                int i = 0;
                for (org.bukkit.Location l : dq) {
                    if (i++ == n - 1) { targetLoc = l; break; }
                }
            } catch (NumberFormatException ignored) {}
        }
        if (targetLoc == null) {
            if (!dq.isEmpty()) targetLoc = dq.peekFirst();
            if (targetLoc == null) targetLoc = plugin.getLastLocation().get(p.getUniqueId());
        }
        // A location whose world is gone, for example after an unload, counts as no location.
        if (targetLoc == null || targetLoc.getWorld() == null) {
            p.sendMessage(msg("messages.back_no_location"));
            return;
        }
        // The pre-teleport position is cloned now, since the player's live location changes once
        // the teleport runs.
        final org.bukkit.Location current = p.getLocation().clone();
        org.bukkit.Location finalTarget = targetLoc.clone();
        org.braretec.worldManager.api.event.WorldTeleportEvent evt = new org.braretec.worldManager.api.event.WorldTeleportEvent(p, p.getLocation(), finalTarget, "back");
        Bukkit.getPluginManager().callEvent(evt);
        if (evt.isCancelled()) {
            p.sendMessage(msg("messages.teleport_cancelled"));
            return;
        }
        // Last location and history are updated only after the async teleport completes, so a
        // failed teleport records nothing.
        p.teleportAsync(finalTarget).thenRun(() -> {
            // After arriving, record current in last and push into history
            plugin.getLastLocation().put(p.getUniqueId(), current);
            plugin.pushHistory(p.getUniqueId(), current, maxHist);
            p.sendMessage(msg("messages.back_done"));
        });
    }

    /**
     * Prints the player's teleport history, numbered from 1 in deque order.
     */
    private void handleHistory(CommandSender sender, String label) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("messages.only_players"));
            return;
        }
        java.util.Deque<org.bukkit.Location> dq = plugin.getHistory(p.getUniqueId());
        if (dq.isEmpty()) {
            p.sendMessage(msg("messages.history_empty"));
            return;
        }
        p.sendMessage(msg("messages.history_header"));
        int i = 1;
        for (org.bukkit.Location l : dq) {
            // Entries with no world are skipped and do not use up an index number.
            if (l == null || l.getWorld() == null) continue;
            String line = msg("messages.history_entry")
                    .replace("%index%", Integer.toString(i))
                    .replace("%world%", l.getWorld().getName())
                    .replace("%x%", String.format(Locale.ROOT, "%.1f", l.getX()))
                    .replace("%y%", String.format(Locale.ROOT, "%.1f", l.getY()))
                    .replace("%z%", String.format(Locale.ROOT, "%.1f", l.getZ()));
            p.sendMessage(line);
            i++;
            // The cap is re-read from config on each pass. With the default 10, the index reaches
            // 11 after the tenth printed line and the loop stops.
            if (i > plugin.getConfig().getInt("options.tp_history_max", 10)) break;
        }
    }

    /**
     * Opens the world selector inventory; only a player can hold one.
     */
    private void handleGui(CommandSender sender, String label) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg("messages.only_players"));
            return;
        }
        org.braretec.worldManager.gui.WorldSelectorGUI.open(p, plugin);
    }

    /**
     * Adds, removes or lists the player's favorite worlds in the set the plugin keeps per player
     * UUID.
     */
    private void handleFavorites(CommandSender sender, String[] args, String label) {
        if (!(sender instanceof Player p)) { sender.sendMessage(msg("messages.only_players")); return; }
        if (args.length < 2) { sender.sendMessage(msg("messages.usage.fav").replace("%label%", label)); return; }
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "add" -> {
                if (args.length < 3) { sender.sendMessage(msg("messages.usage.fav").replace("%label%", label)); return; }
                String worldName = args[2];
                // Require the world to be loaded or known to the registry
                boolean exists = (Bukkit.getWorld(worldName) != null) || (plugin.getRegistry().get(worldName) != null);
                if (!exists) { sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName)); return; }
                plugin.getFavorites(p.getUniqueId()).add(worldName);
                sender.sendMessage(msg("messages.fav_added").replace("%world%", worldName));
            }
            case "remove" -> {
                if (args.length < 3) { sender.sendMessage(msg("messages.usage.fav").replace("%label%", label)); return; }
                String worldName = args[2];
                // Remove does no existence check, so a stale name can still be taken out.
                plugin.getFavorites(p.getUniqueId()).remove(worldName);
                sender.sendMessage(msg("messages.fav_removed").replace("%world%", worldName));
            }
            case "list" -> {
                Set<String> favs = plugin.getFavorites(p.getUniqueId());
                if (favs.isEmpty()) { sender.sendMessage(msg("messages.fav_empty")); return; }
                // Sorted case-insensitively for display only; the stored set is not changed.
                String list = favs.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
                sender.sendMessage(msg("messages.fav_list").replace("%list%", list));
            }
            default -> sender.sendMessage(msg("messages.usage.fav").replace("%label%", label));
        }
    }

    /**
     * Creates and loads a new world. The optional tokens after the name are an environment and
     * then key:value options. The chosen values are applied to a WorldCreator, the world is
     * created, and it is registered with its environment.
     */
    private void handleCreate(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.create").replace("%label%", label));
            return;
        }
        String name = args[1];
        World.Environment env = World.Environment.NORMAL;
        long seed = 0L;
        boolean hasSeed = false;
        Boolean generateStructures = null;
        String generatorName = null;
        String worldTypeName = null;
        // Parse an optional environment, then pairs like seed:<num>, structures:<true|false>, generator:<name>, type:<TYPE>
        if (args.length >= 3) {
            int idx = 2;
            // Optional first token as environment if it doesn't contain colon
            if (!args[idx].contains(":")) {
                // A first token that is not an environment name is not consumed. The loop below
                // then sees it without a colon and skips it.
                try { env = World.Environment.valueOf(args[idx].toUpperCase(Locale.ROOT)); idx++; } catch (IllegalArgumentException ignored) {}
            }
            // Parse key:value tokens for remaining args
            for (int i = idx; i < args.length; i++) {
                String tok = args[i];
                int p = tok.indexOf(':');
                // Tokens without a colon, or starting with one, are skipped quietly.
                if (p <= 0) continue;
                String key = tok.substring(0, p).toLowerCase(Locale.ROOT);
                String val = tok.substring(p + 1);
                switch (key) {
                    // A bad seed stops the whole command before any world is made. An unknown key
                    // does the same, below.
                    case "seed" -> { try { seed = Long.parseLong(val); hasSeed = true; } catch (NumberFormatException e) { sender.sendMessage("§cInvalid seed value. Must be a number."); return; } }
                    // Boolean.parseBoolean gives true only for "true" in any case; any other value
                    // means no structures.
                    case "structures" -> { generateStructures = Boolean.parseBoolean(val); }
                    case "generator" -> { generatorName = val; }
                    case "type" -> { worldTypeName = val.toUpperCase(Locale.ROOT); }
                    default -> { sender.sendMessage("§cUnknown option: " + key + ". Use seed:<num>, structures:<true|false>, generator:<name>, type:<FLAT|AMPLIFIED|...>"); return; }
                }
            }
        }

        // Runs after option parsing, so syntax errors are reported even for a name that is already
        // loaded.
        if (Bukkit.getWorld(name) != null) {
            sender.sendMessage(msg("messages.world_already_loaded"));
            return;
        }
        WorldCreator creator = new WorldCreator(name).environment(env);
        // Without a seed option the creator keeps its own seed choice.
        if (hasSeed) creator = creator.seed(seed);
        if (generateStructures != null) {
            // Any failure here is ignored and the world is created with the creator's default
            // structure setting.
            try { creator = creator.generateStructures(generateStructures); } catch (Throwable ignored) {}
        }
        // Three spellings each pick the bundled void generator or the flat shortcut. Any other
        // name goes to WorldCreator.generator(String) unchanged, in its original case.
        if (generatorName != null && !generatorName.isBlank()) {
            String genKey = generatorName.toLowerCase(Locale.ROOT).trim();
            if ("void".equals(genKey) || "worldmanager:void".equals(genKey) || "wm:void".equals(genKey)) {
                creator = creator.generator(new org.braretec.worldManager.generator.VoidChunkGenerator());
            } else if ("flat".equals(genKey) || "worldmanager:flat".equals(genKey) || "wm:flat".equals(genKey)) {
                // Use built-in generator by forcing world type FLAT when type not provided
                worldTypeName = (worldTypeName == null || worldTypeName.isBlank()) ? "FLAT" : worldTypeName;
            } else {
                // Fallback: pass the generator name through as-is
                creator = creator.generator(generatorName);
            }
        }
        // WorldType is loaded and its type method found by reflection, so a server whose API lacks
        // either still creates the world without a type.
        if (worldTypeName != null) {
            try {
                Class<?> wtClass = Class.forName("org.bukkit.WorldType");
                // Enum.valueOf throws IllegalArgumentException for an unknown name such as
                // "HILLY", which is reported below and stops the create. Other failures, such as a
                // missing class, are ignored.
                Object wt = Enum.valueOf((Class<Enum>)wtClass.asSubclass(Enum.class), worldTypeName);
                // Use reflection to call type(WorldType) if available
                try {
                    java.lang.reflect.Method m = WorldCreator.class.getMethod("type", wtClass);
                    m.invoke(creator, wt);
                } catch (NoSuchMethodException ignored) {}
            } catch (IllegalArgumentException unknownType) {
                sender.sendMessage("§cUnknown world type: " + worldTypeName + ". Use FLAT, AMPLIFIED, LARGE_BIOMES or NORMAL");
                return;
            } catch (Throwable ignored) {}
        }
        // Created synchronously on the calling thread; null means the server refused.
        World world = Bukkit.createWorld(creator);
        if (world == null) {
            sender.sendMessage(msg("messages.world_create_failed"));
            return;
        }
        // Summarize options in message (reuse env message category)
        String details = env.name()
                + (worldTypeName != null ? ", type=" + worldTypeName : "")
                + (hasSeed ? ", seed=" + seed : "")
                + (generatorName != null ? ", gen=" + generatorName : "");
        sender.sendMessage(msg("messages.world_created").replace("%world%", world.getName()).replace("%env%", details));
        // Register managed entry
        ManagedWorld mw = plugin.getRegistry().ensure(world.getName());
        mw.setEnvironment(env);
        mw.applyToWorldIfLoaded();
        plugin.getRegistry().save();
    }

    /**
     * Imports a world folder from the world container, or first extracts a zip from the plugin's
     * drop folder into a new world folder. Both paths end in startImportTask. The zip path gets
     * there only after extraction and checks finish on the main thread.
     */
    private void handleImport(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.import").replace("%label%", label));
            return;
        }
        String input = args[1];
        boolean isZip = input.toLowerCase(Locale.ROOT).endsWith(".zip");
        String folderName = input;
        java.io.File worldContainer = Bukkit.getWorldContainer();
        java.io.File dropDir = new java.io.File(plugin.getDataFolder(), "drop");
        // The drop folder is created on first use so admins have somewhere to place zips.
        if (!dropDir.exists()) dropDir.mkdirs();

        if (isZip) {
            // A ".zip" suffix in any case is cut off to get the world name: "Foo.ZIP" gives "Foo".
            folderName = input.substring(0, input.length() - 4);
        }
        World.Environment env = World.Environment.NORMAL;
        if (args.length >= 3) {
            // An unknown environment name is ignored and NORMAL is kept.
            try { env = World.Environment.valueOf(args[2].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) {}
        }
        if (Bukkit.getWorld(folderName) != null) {
            sender.sendMessage(msg("messages.world_already_loaded"));
            return;
        }
        // Running imports are keyed by lowercase name, so "Foo" and "foo" cannot import at once.
        if (plugin.getRunningImports().containsKey(folderName.toLowerCase(Locale.ROOT))) {
            sender.sendMessage(msg("messages.import_already_running").replace("%world%", folderName));
            return;
        }
        // isWithin rejects names that resolve outside the world container, such as "../x", and
        // names that resolve to the container itself.
        if (!isWithin(worldContainer, new java.io.File(worldContainer, folderName))) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", folderName));
            return;
        }

        // If ZIP, extract first
        if (isZip) {
            java.io.File zipFile = new java.io.File(dropDir, input);
            // The zip must also resolve inside the drop folder and exist.
            if (!isWithin(dropDir, zipFile) || !zipFile.exists()) {
                sender.sendMessage(msg("messages.zip_not_found").replace("%file%", zipFile.getName()));
                return;
            }
            java.io.File targetFolder = new java.io.File(worldContainer, folderName);
            // Extraction never overwrites an existing world folder.
            if (targetFolder.exists()) {
                sender.sendMessage(msg("messages.import_target_exists").replace("%world%", targetFolder.getName()));
                return;
            }
            sender.sendMessage(msg("messages.zip_extract_start").replace("%file%", zipFile.getName()).replace("%world%", targetFolder.getName()));
            ZipExtractTask zipTask = new ZipExtractTask(plugin, zipFile.toPath(), targetFolder.toPath());
            zipTask.start();
            String targetNameFinal = folderName;
            World.Environment envFinal = env;
            // The callback runs on whichever thread completes the future. A failure is reported
            // straight away, and all other work is passed to the main thread below.
            zipTask.getResult().whenComplete((p, ex) -> {
                if (ex != null) {
                    sender.sendMessage(msg("messages.zip_extract_failed").replace("%reason%", ex.getMessage() == null ? "" : ex.getMessage()));
                    return;
                }
                // Ensure folder contains level.dat; handle case where ZIP has a single top-level folder
                Bukkit.getScheduler().runTask(plugin, () -> {
                    java.io.File extracted = new java.io.File(Bukkit.getWorldContainer(), targetNameFinal);
                    if (!new java.io.File(extracted, "level.dat").exists()) {
                        java.io.File[] children = extracted.listFiles();
                        if (children != null) {
                            int dirs = 0; java.io.File onlyDir = null; int files = 0;
                            for (java.io.File c : children) { if (c.isDirectory()) { dirs++; onlyDir = c; } else files++; }
                            // Lifting happens only when the extracted folder has no files and
                            // exactly one subfolder, and that subfolder has level.dat.
                            if (files == 0 && dirs == 1 && onlyDir != null && new java.io.File(onlyDir, "level.dat").exists()) {
                                try {
                                    moveDirectoryContents(onlyDir.toPath(), extracted.toPath());
                                    deleteDirectory(onlyDir.toPath());
                                } catch (java.io.IOException ioe) {
                                    sender.sendMessage(msg("messages.zip_extract_failed").replace("%reason%", ioe.getMessage() == null ? "" : ioe.getMessage()));
                                    return;
                                }
                            }
                        }
                    }
                    // Without level.dat at the top after lifting, nothing is imported; the
                    // extracted folder is left in place.
                    if (!new java.io.File(extracted, "level.dat").exists()) {
                        sender.sendMessage(msg("messages.import_leveldat_missing").replace("%world%", targetNameFinal));
                        return;
                    }
                    // The zip is deleted only after a valid extraction, and only when the config
                    // option is on; a failed delete is ignored.
                    boolean cleanupZip = plugin.getConfig().getBoolean("options.cleanup_zip_after_import", false);
                    if (cleanupZip) {
                        try { java.nio.file.Files.deleteIfExists(zipFile.toPath()); } catch (java.io.IOException ignored) {}
                    }
                    startImportTask(sender, targetNameFinal, envFinal);
                });
            });
            // The zip path ends here; the import starts from the scheduled callback.
            return;
        }

        // Non-ZIP path: start import directly
        startImportTask(sender, folderName, env);
    }

    /**
     * Starts a world import task and reports on it with a repeating main-thread timer. The task is
     * registered under its lowercase name before it starts, so handleImport refuses a second
     * import of the same name.
     */
    private void startImportTask(CommandSender sender, String folderName, World.Environment env) {
        sender.sendMessage(msg("messages.import_start").replace("%world%", folderName));
        WorldImportTask task = new WorldImportTask(plugin, folderName, env);
        plugin.getRunningImports().put(folderName.toLowerCase(Locale.ROOT), task);
        task.start();
        // The task id is known only after runTaskTimer returns, so it is kept in a one-slot array
        // that the lambda can read in order to cancel itself.
        int[] tid = new int[1];
        // The timer first runs at once (delay 0) and then every 40 ticks.
        tid[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // When the task is finished, the timer is cancelled and the running-import entry
            // removed before the result is handled, so a failed import can be retried at once.
            if (task.isFinished()) {
                Bukkit.getScheduler().cancelTask(tid[0]);
                plugin.getRunningImports().remove(folderName.toLowerCase(Locale.ROOT));
                // The result is read only when the phase is DONE and the world is non-null. The
                // world is then registered with the chosen environment, its stored settings are
                // applied, and the registry is saved.
                if (task.getPhase() == WorldImportTask.Phase.DONE && task.getResult().join() != null) {
                    World world = task.getResult().join();
                    sender.sendMessage(msg("messages.import_applying").replace("%world%", world.getName()));
                    ManagedWorld mw = plugin.getRegistry().ensure(world.getName());
                    mw.setEnvironment(env);
                    mw.applyToWorldIfLoaded();
                    plugin.getRegistry().save();
                    sender.sendMessage(msg("messages.import_done").replace("%world%", world.getName()).replace("%env%", env.name()));
                } else {
                    // The task's detail text, if any, is appended to the failure message after a
                    // space.
                    String reason = task.getDetail() == null ? "" : (" " + task.getDetail());
                    sender.sendMessage(msg("messages.import_failed").replace("%world%", folderName) + reason);
                }
                return;
            }
            // Progress update every 2 seconds
            double pct = task.getPercent();
            long eta = task.getEtaSeconds();
            // A negative ETA means unknown and shows "?". Otherwise 125 s shows "2m 5s" and 45 s
            // shows "45s", with minutes left out when zero.
            long m = eta >= 0 ? (eta / 60) : -1;
            long s = eta >= 0 ? (eta % 60) : -1;
            String etaStr = eta < 0 ? "?" : (m > 0 ? (m + "m " + s + "s") : (s + "s"));
            String phase = task.getPhase().name();
            String progressLine = msg("messages.import_progress")
                    .replace("%world%", folderName)
                    .replace("%phase%", phase)
                    .replace("%percent%", String.format(Locale.ROOT, "%.0f", pct))
                    .replace("%eta%", etaStr);
            sender.sendMessage(progressLine);
        }, 0L, 40L).getTaskId();
    }

    /**
     * Sets or clears a loaded world's stored border, or controls pregen for it. The world must be
     * loaded, and its registry entry is created if missing.
     */
    private void handleBorder(CommandSender sender, String[] args, String label) {
        if (args.length < 3) {
            sender.sendMessage("§7Usage: /" + label + " border <world> <size|center|clear|pregen> ...");
            return;
        }
        String worldName = args[1];
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName));
            return;
        }
        ManagedWorld mw = plugin.getRegistry().ensure(world.getName());

        String action = args[2].toLowerCase(Locale.ROOT);
        switch (action) {
            case "size" -> {
                if (args.length < 4) {
                    sender.sendMessage("§7Usage: /" + label + " border " + world.getName() + " size <diameter>");
                    return;
                }
                try {
                    double diameter = Double.parseDouble(args[3]);
                    // Diameters below 1 are raised to 1: "0" or "-50" gives 1.0. The live border
                    // and the stored size are both set, then saved.
                    diameter = Math.max(1.0, diameter);
                    world.getWorldBorder().setSize(diameter);
                    mw.setBorderSize(diameter);
                    plugin.getRegistry().save();
                    sender.sendMessage("§aSet border size of §b" + world.getName() + " §ato §f" + String.format(Locale.ROOT, "%.1f", diameter));
                } catch (NumberFormatException ex) {
                    sender.sendMessage("§cInvalid diameter: " + args[3]);
                }
            }
            case "center" -> {
                // With explicit x and z, the stored centre takes its Y from the world spawn, since
                // a Location needs one.
                if (args.length >= 5) {
                    try {
                        double x = Double.parseDouble(args[3]);
                        double z = Double.parseDouble(args[4]);
                        world.getWorldBorder().setCenter(x, z);
                        mw.setBorderCenter(new org.bukkit.Location(world, x, world.getSpawnLocation().getY(), z));
                        plugin.getRegistry().save();
                        sender.sendMessage("§aSet border center of §b" + world.getName() + " §ato §f" + String.format(Locale.ROOT, "%.1f %.1f", x, z));
                    } catch (NumberFormatException ex) {
                        sender.sendMessage("§cInvalid coordinates: " + args[3] + ", " + args[4]);
                    }
                } else if (args.length == 4 && "here".equalsIgnoreCase(args[3])) {
                    if (!(sender instanceof Player p)) { sender.sendMessage(msg("messages.only_players")); return; }
                    if (p.getWorld() != world) { sender.sendMessage("§cYou must be in that world to use 'here'."); return; }
                    org.bukkit.Location l = p.getLocation();
                    world.getWorldBorder().setCenter(l.getX(), l.getZ());
                    mw.setBorderCenter(new org.bukkit.Location(world, l.getX(), l.getY(), l.getZ()));
                    plugin.getRegistry().save();
                    sender.sendMessage("§aSet border center of §b" + world.getName() + " §ato your position.");
                } else {
                    sender.sendMessage("§7Usage: /" + label + " border " + world.getName() + " center <x> <z>|here");
                }
            }
            // Only the stored size and centre are cleared; this branch makes no call on the
            // world's live border.
            case "clear" -> {
                mw.setBorderSize(null);
                mw.setBorderCenter(null);
                plugin.getRegistry().save();
                sender.sendMessage("§aCleared stored border configuration for §b" + world.getName());
            }
            case "pregen" -> {
                // subactions: pause|resume|cancel|status|resumesaved  OR start
                pregens.values().removeIf(SmartPregenTask::isDone); // a finished pregen no longer runs
                // Unknown fourth tokens, such as a radius or "auto", fall out of this switch into
                // the start path below.
                if (args.length >= 4) {
                    String subAct = args[3].toLowerCase(Locale.ROOT);
                    switch (subAct) {
                        // Pause, resume and status look up the running task without removing it.
                        // Cancel removes it from the map first, so a new pregen can start straight
                        // after.
                        case "pause" -> { SmartPregenTask t = pregens.get(world.getName()); if (t == null) { sender.sendMessage("§cNo pregen running for §b" + world.getName()); return; } t.pause(); sender.sendMessage("§ePaused pregen for §b" + world.getName()); return; }
                        case "resume" -> { SmartPregenTask t = pregens.get(world.getName()); if (t == null) { sender.sendMessage("§cNo pregen running for §b" + world.getName()); return; } t.resume(); sender.sendMessage("§aResumed pregen for §b" + world.getName()); return; }
                        case "cancel" -> { SmartPregenTask t = pregens.remove(world.getName()); if (t == null) { sender.sendMessage("§cNo pregen running for §b" + world.getName()); return; } t.cancel(); sender.sendMessage("§cCanceled pregen for §b" + world.getName()); return; }
                        case "status" -> {
                            SmartPregenTask t = pregens.get(world.getName());
                            if (t == null) { sender.sendMessage("§cNo pregen running for §b" + world.getName()); return; }
                            // The numbers come from the task's own counters: completed of total,
                            // issued, in flight against the current limit, chunks per tick, and
                            // the averaged chunks per second.
                            sender.sendMessage(String.format(
                                "§7Status §f%s§7: completed §f%d§7/§f%d§7, issued §f%d§7, in-flight §f%d§7 (limit §f%d§7), dynCPT §f%d§7, cps §f%.1f%s",
                                world.getName(), t.getCompleted(), t.getTotal(), t.getProcessed(), t.getInFlight(), t.getDynMaxInFlight(), t.getDynChunksPerTick(), t.getEmaCps(), t.isPaused() ? " §e(paused)" : ""
                            ));
                            return;
                        }
                        case "resumesaved" -> {
                            // Loads the state file written by a task for this world and rebuilds
                            // the task from it. A missing file, unreadable state or state for
                            // another world name is refused.
                            if (pregenExists(world)) { sender.sendMessage("§cA pregen is already running for §b" + world.getName()); return; }
                            java.io.File state = getStateFile(world);
                            SmartPregenTask.SavedState s = SmartPregenTask.readState(state);
                            if (s == null || s.worldName == null || !s.worldName.equals(world.getName())) {
                                sender.sendMessage("§cNo saved state for §b" + world.getName()); return;
                            }
                            SmartPregenTask t = SmartPregenTask.fromState(plugin, world, s, sender, state, true);
                            pregens.put(world.getName(), t);
                            t.start();
                            sender.sendMessage("§aResumed saved pregen for §b" + world.getName());
                            return;
                        }
                    }
                }

                // Start new pregen with options and defaults from config
                try {
                    // Positional arguments come first: an optional radius (or "auto"), then an
                    // optional chunks-per-tick, which defaults to 8. argIndex moves past each one
                    // consumed; the key=value options start at the first token that is not
                    // consumed.
                    Integer radius = null; int cpt = 8; int argIndex = 3;
                    // If next token is a number OR the literal keyword 'auto', interpret as radius; if skipped, fall back to auto from border size
                    if (args.length > argIndex) {
                        String radTok = args[argIndex];
                        if ("auto".equalsIgnoreCase(radTok)) {
                            radius = null; // explicit auto request
                            argIndex++;
                        } else {
                            // A non-numeric token is not consumed, so "pregen mode=ring" leaves
                            // argIndex at 3 and the token is read as an option.
                            try { radius = Integer.parseInt(radTok); argIndex++; } catch (NumberFormatException ignored) { /* leave radius null => auto */ }
                        }
                    }
                    if (args.length > argIndex) {
                        try { cpt = Integer.parseInt(args[argIndex]); argIndex++; } catch (NumberFormatException ignored) {}
                    }
                    // The default centre is the spawn's chunk. Shifting the block coordinate right
                    // by 4 floors toward negative infinity: block -17 gives chunk -2.
                    int centerChunkX = world.getSpawnLocation().getBlockX() >> 4;
                    int centerChunkZ = world.getSpawnLocation().getBlockZ() >> 4;
                    if (world.getWorldBorder() != null && mw.getBorderCenter() != null) {
                        // A stored border centre replaces the spawn centre. Math.floor keeps
                        // negative blocks in the right chunk: x = -0.5 gives chunk -1.
                        centerChunkX = (int)Math.floor(mw.getBorderCenter().getX() / 16.0);
                        centerChunkZ = (int)Math.floor(mw.getBorderCenter().getZ() / 16.0);
                    }
                    // If radius not explicitly provided as numeric, auto-compute from border size
                    if (radius == null) {
                        // Auto radius is half the stored border diameter in chunks, rounded up: a
                        // diameter of 1000 gives 500 / 16 = 31.25, so 32. Sizes outside the range
                        // (0, 5.9E7) leave the radius unset.
                        Double d = mw.getBorderSize();
                        if (d != null && d > 0 && d < 5.9E7) {
                            radius = (int)Math.ceil((d / 2.0) / 16.0);
                        }
                    }
                    // Defaults from config
                    String defModeStr = plugin.getConfig().getString("options.pregen.default_mode", "STRUCTURE_BIASED");
                    SmartPregenTask.Mode mode = parseMode(defModeStr);
                    // The fallback max-in-flight is taken from the chunks-per-tick already parsed:
                    // max(16, cpt × 4), so cpt 8 gives 32 and cpt 2 gives 16.
                    int maxInFlight = plugin.getConfig().getInt("options.pregen.default_max_in_flight", Math.max(16, cpt * 4));
                    int progressSec = plugin.getConfig().getInt("options.pregen.progress_interval_seconds", 10);
                    int grid = plugin.getConfig().getInt("options.pregen.structure_grid_spacing", 32);
                    boolean skipPlayers = plugin.getConfig().getBoolean("options.pregen.skip_players_default", true);
                    int skipRadius = plugin.getConfig().getInt("options.pregen.skip_radius_blocks", 96);
                    boolean persist = plugin.getConfig().getBoolean("options.pregen.persist_state", true);
                    // Region defaults
                    String regionType = "circle";
                    int[] rectNums = null;

                    // Parse extended args as key=value tokens
                    for (int i = argIndex; i < args.length; i++) {
                        String tok = args[i];
                        int eq = tok.indexOf('=');
                        // Keys are lowercased so "maxInFlight=" and "maxinflight=" both match. A
                        // token without "=" becomes a key with an empty value, and unknown keys
                        // are ignored.
                        String key = (eq > 0) ? tok.substring(0, eq).toLowerCase(Locale.ROOT) : tok.toLowerCase(Locale.ROOT);
                        String val = (eq > 0) ? tok.substring(eq + 1) : "";
                        switch (key) {
                            case "mode" -> mode = parseMode(val);
                            // An unparsable number keeps the config default for that option
                            // instead of stopping the command.
                            case "maxinflight" -> { try { maxInFlight = Integer.parseInt(val); } catch (NumberFormatException ignored) {} }
                            case "progress" -> { try { progressSec = Integer.parseInt(val); } catch (NumberFormatException ignored) {} }
                            // Any region value other than rect or rectangle selects circle.
                            case "region" -> { if ("rect".equalsIgnoreCase(val) || "rectangle".equalsIgnoreCase(val)) regionType = "rect"; else regionType = "circle"; }
                            case "rect" -> {
                                String[] parts = val.split(",");
                                // rect takes four comma-separated integers. Any other count, or a
                                // non-integer, leaves rectNums null, and the circle region is
                                // used.
                                if (parts.length == 4) { try { rectNums = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])}; } catch (NumberFormatException ignored) {} }
                            }
                            case "grid" -> { try { grid = Integer.parseInt(val); } catch (NumberFormatException ignored) {} }
                            case "skipplayers" -> skipPlayers = Boolean.parseBoolean(val);
                            case "skipradius" -> { try { skipRadius = Integer.parseInt(val); } catch (NumberFormatException ignored) {} }
                            case "persist" -> persist = Boolean.parseBoolean(val);
                            default -> {}
                        }
                    }
                    SmartPregenTask.Region region;
                    // A rectangle is used only when region=rect was given and rect= parsed; every
                    // other case builds a circle around the centre chunk, which needs a radius.
                    if ("rect".equalsIgnoreCase(regionType) && rectNums != null) {
                        region = new SmartPregenTask.RectRegion(rectNums[0], rectNums[1], rectNums[2], rectNums[3]);
                    } else {
                        if (radius == null) { // a rectangle needs no radius
                            sender.sendMessage("§7Usage: /" + label + " border " + world.getName() + " pregen [auto|<radiusChunks>] [chunksPerTick] [mode=<spiral|ring|morton|structure>] [maxInFlight=<n>] [progress=<sec>] [region=<circle|rect>] [rect=<x1,z1,x2,z2>] [grid=<spacing>] [skipPlayers=<true|false>] [skipRadius=<blocks>] [persist=<true|false>]");
                            return;
                        }
                        region = new SmartPregenTask.CircleRegion(centerChunkX, centerChunkZ, radius);
                    }
                    // The running-task check comes after all parsing, so bad syntax is reported
                    // first.
                    if (pregenExists(world)) {
                        sender.sendMessage("§cA pregen is already running for §b" + world.getName() + ". Use 'pregen cancel' first or 'pregen pause'.");
                        return;
                    }
                    // The state file is data folder/pregen/<world>.state, the same path
                    // resumesaved reads from.
                    java.io.File stateFile = getStateFile(world);
                    SmartPregenTask task = new SmartPregenTask(plugin, world, region, centerChunkX, centerChunkZ,
                            mode, cpt, maxInFlight, progressSec, grid, skipPlayers, skipRadius, persist, stateFile, sender);
                    // The task is put in the map before it starts, so the next pregen command
                    // already sees it as running.
                    pregens.put(world.getName(), task);
                    task.start();
                    long totalChunks = region.totalChunks();
                    // Radius is shown as N/A for rectangles; for circles it is non-null here
                    // because of the check above.
                    String radiusStr = (region instanceof SmartPregenTask.RectRegion) ? "N/A" : Integer.toString(radius);
                    sender.sendMessage(msg("messages.pregen_start")
                            .replace("%world%", world.getName())
                            .replace("%mode%", mode.name())
                            .replace("%region%", (region instanceof SmartPregenTask.RectRegion) ? "RECT" : "CIRCLE")
                            .replace("%radius%", radiusStr)
                            .replace("%cpt%", Integer.toString(cpt))
                            .replace("%total%", Long.toString(totalChunks)));
                } catch (NumberFormatException ex) {
                    sender.sendMessage("§cInvalid numbers.");
                }
            }
            default -> sender.sendMessage("§7Usage: /" + label + " border <world> <size|center|clear|pregen> ...");
        }
    }

    /**
     * Either merges the config file with its defaults ("config merge") or sets one stored setting
     * on a world's registry entry. For a setting, the new value is applied to the loaded world and
     * saved.
     */
    private void handleConfig(CommandSender sender, String[] args, String label) {
        // Global form: config merge (no world arg)
        if (args.length >= 2 && "merge".equalsIgnoreCase(args[1])) {
            try {
                sender.sendMessage(msg("messages.config_merge_start"));
                // Delegate to plugin merge routine (handles backup)
                WorldManager.MergeInfo info = plugin.mergeConfigWithBackup();
                if (info.changed) {
                    sender.sendMessage(msg("messages.config_merge_done")
                            .replace("%from%", Integer.toString(info.fromVersion))
                            .replace("%to%", Integer.toString(info.toVersion))
                            .replace("%added%", Integer.toString(info.addedKeys)));
                } else {
                    sender.sendMessage(msg("messages.config_merge_no_changes"));
                }
            } catch (Exception e) {
                sender.sendMessage(msg("messages.config_merge_failed").replace("%reason%", e.getMessage() == null ? "" : e.getMessage()));
            }
            return;
        }
        if (args.length < 4) { sender.sendMessage(msg("messages.usage.config").replace("%label%", label)); return; }
        String worldName = args[1];
        // The key is lowercased so it matches the cases below whatever case the user typed.
        String key = args[2].toLowerCase(Locale.ROOT);
        // ensure creates an entry even for a world that is not loaded or does not exist yet, so
        // settings can be stored ahead of time.
        ManagedWorld mw = plugin.getRegistry().ensure(worldName);
        // Special handling for allowed-mobs which may require a sub-action
        if ("allowed-mobs".equals(key)) {
            if (args.length < 4) { sender.sendMessage(msg("messages.usage.config_allowed").replace("%label%", label)); return; }
            // allowed-mobs takes an action (list, clear, add, remove) in place of a value and
            // returns without running the generic apply step below.
            String action = args[3].toLowerCase(Locale.ROOT);
            switch (action) {
                case "list" -> {
                    if (mw.getAllowedMobs().isEmpty()) {
                        sender.sendMessage(msg("messages.info_allowed_mobs_empty"));
                    } else {
                        String list = mw.getAllowedMobs().stream().map(Enum::name).sorted().collect(Collectors.joining(", "));
                        sender.sendMessage(msg("messages.info_allowed_mobs").replace("%list%", list));
                    }
                    return;
                }
                case "clear" -> {
                    mw.getAllowedMobs().clear();
                    plugin.getRegistry().save();
                    sender.sendMessage(msg("messages.config_allowed_cleared"));
                    return;
                }
                case "add", "remove" -> {
                    if (args.length < 5) { sender.sendMessage(msg("messages.usage.config_allowed").replace("%label%", label)); return; }
                    String mob = args[4].toUpperCase(Locale.ROOT);
                    try {
                        // Mob names are uppercased first, so "zombie" matches ZOMBIE. An unknown
                        // name is reported and nothing is saved.
                        EntityType type = EntityType.valueOf(mob);
                        if ("add".equals(action)) {
                            mw.getAllowedMobs().add(type);
                            sender.sendMessage(msg("messages.config_allowed_added").replace("%mob%", type.name()));
                        } else {
                            mw.getAllowedMobs().remove(type);
                            sender.sendMessage(msg("messages.config_allowed_removed").replace("%mob%", type.name()));
                        }
                        plugin.getRegistry().save();
                    } catch (IllegalArgumentException e) {
                        sender.sendMessage(msg("messages.config_invalid_value"));
                    }
                    return;
                }
                default -> { sender.sendMessage(msg("messages.usage.config_allowed").replace("%label%", label)); return; }
            }
        }

        String value = args[3];
        switch (key) {
            // Each case only stores the value; invalid input returns before anything is applied or
            // saved.
            case "alias" -> mw.setAlias(value);
            case "gamemode" -> {
                try { mw.setGamemode(GameMode.valueOf(value.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException e) { sender.sendMessage(msg("messages.config_invalid_value")); return; }
            }
            case "difficulty" -> {
                try { mw.setDifficulty(Difficulty.valueOf(value.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException e) { sender.sendMessage(msg("messages.config_invalid_value")); return; }
            }
            // Boolean settings use Boolean.parseBoolean: "TRUE" gives true, while "yes" or "1"
            // give false without an error.
            case "keep-spawn-loaded" -> mw.setKeepSpawnLoaded(Boolean.parseBoolean(value));
            case "pvp" -> mw.setPvp(Boolean.parseBoolean(value));
            case "lock-time" -> mw.setLockTime(Boolean.parseBoolean(value));
            case "time" -> { try { mw.setTime(Long.parseLong(value)); } catch (NumberFormatException ex) { sender.sendMessage(msg("messages.config_invalid_value")); return; } }
            case "lock-weather" -> mw.setLockWeather(Boolean.parseBoolean(value));
            case "weather" -> {
                String w = value.toUpperCase(Locale.ROOT);
                // Weather must be CLEAR, RAIN or THUNDER in any case, and is stored uppercased.
                if (!(w.equals("CLEAR") || w.equals("RAIN") || w.equals("THUNDER"))) { sender.sendMessage(msg("messages.config_invalid_value")); return; }
                mw.setWeather(w);
            }
            case "mob-griefing" -> mw.setMobGriefing(Boolean.parseBoolean(value));
            case "natural-regen" -> mw.setNaturalRegen(Boolean.parseBoolean(value));
            case "fire-tick" -> mw.setFireTick(Boolean.parseBoolean(value));
            case "keep-inventory" -> mw.setKeepInventory(Boolean.parseBoolean(value));
            case "spawn-protection" -> { try { mw.setSpawnRadius(Integer.parseInt(value)); } catch (NumberFormatException ex) { sender.sendMessage(msg("messages.config_invalid_value")); return; } }
            case "random-tick" -> { try { mw.setRandomTickSpeed(Integer.parseInt(value)); } catch (NumberFormatException ex) { sender.sendMessage(msg("messages.config_invalid_value")); return; } }
            case "max-entity-cramming" -> { try { mw.setMaxEntityCramming(Integer.parseInt(value)); } catch (NumberFormatException ex) { sender.sendMessage(msg("messages.config_invalid_value")); return; } }
            // An unknown key returns before apply and save, so nothing changes.
            default -> { sender.sendMessage(msg("messages.config_invalid_key")); return; }
        }
        // The stored settings are pushed to the live world if it is loaded, then the registry is
        // saved.
        mw.applyToWorldIfLoaded();
        plugin.getRegistry().save();
        sender.sendMessage(msg("messages.config_updated").replace("%world%", worldName).replace("%key%", key));
    }

    /**
     * Runs the registry's migration to the latest format; "force" is passed on as a flag. The
     * start message shows the version loaded from disk.
     */
    private void handleMigrate(CommandSender sender, String[] args, String label) {
        boolean force = args.length >= 2 && "force".equalsIgnoreCase(args[1]);
        sender.sendMessage(msg("messages.migrate_start").replace("%version%", Integer.toString(plugin.getRegistry().getLoadedVersion())));
        boolean changed = plugin.getRegistry().migrateToLatest(force);
        if (changed) {
            sender.sendMessage(msg("messages.migrate_done"));
        } else {
            sender.sendMessage(msg("messages.migrate_skipped").replace("%label%", label));
        }
    }

    /**
     * Unloads a loaded world, saving it unless told otherwise.
     */
    private void handleUnload(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.unload").replace("%label%", label));
            return;
        }
        String worldName = args[1];
        boolean save = true;
        if (args.length >= 3) {
            String v = args[2].toLowerCase(Locale.ROOT);
            // Only a third argument starting with "save:" is read: "save:false" or "save:no" turns
            // saving off; any other third argument is ignored.
            if (v.startsWith("save:")) {
                save = Boolean.parseBoolean(v.substring("save:".length()));
            }
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName));
            return;
        }
        // Basic safety: prevent unload if players present when config has prevent_unload_with_players=true
        boolean preventPlayers = plugin.getConfig().getBoolean("options.prevent_unload_with_players", true);
        // The player check defaults to on and refuses while anyone is in the world.
        if (preventPlayers && !world.getPlayers().isEmpty()) {
            sender.sendMessage(msg("messages.unload_failed_players"));
            return;
        }
        // Bukkit returns false when it refuses to unload; the reason is not reported.
        boolean ok = Bukkit.unloadWorld(world, save);
        if (ok) {
            sender.sendMessage(msg("messages.unloaded").replace("%world%", worldName));
        } else {
            sender.sendMessage(msg("messages.unload_failed"));
        }
    }

    /**
     * Moves an unloaded world folder into the container's trash folder under "name@timestamp",
     * then, if the quarantine config is on, zips it, deletes the folder and schedules the zip's
     * later deletion.
     */
    private void handleDelete(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.delete").replace("%label%", label));
            return;
        }
        String worldName = args[1];
        // Cannot delete currently loaded world
        if (Bukkit.getWorld(worldName) != null) {
            sender.sendMessage(msg("messages.delete_loaded").replace("%label%", label).replace("%world%", worldName));
            return;
        }
        java.io.File container = Bukkit.getWorldContainer();
        java.io.File folder = new java.io.File(container, worldName);
        // The folder must resolve inside the container, not be the container itself, and exist.
        if (!isWithin(container, folder) || !folder.exists()) {
            sender.sendMessage(msg("messages.delete_missing").replace("%world%", worldName));
            return;
        }
        // Prevent symlink deletion for safety
        try {
            // A symlinked world folder is refused. If the check itself fails, the delete goes on.
            if (java.nio.file.Files.isSymbolicLink(folder.toPath())) {
                sender.sendMessage(msg("messages.delete_symlink_blocked").replace("%world%", worldName));
                return;
            }
        } catch (Throwable ignored) {}

        // Move to trash with timestamp suffix to avoid collisions
        java.io.File trashDir = new java.io.File(container, "trash");
        if (!trashDir.exists()) trashDir.mkdirs();
        // A second-resolution timestamp keeps repeated deletes of the same name apart.
        String ts = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String trashedName = worldName + "@" + ts;
        java.io.File dest = new java.io.File(trashDir, trashedName);
        try {
            // ATOMIC_MOVE either moves the folder in one step or throws an IOException, such as
            // when trash is on another filesystem. The catch below then reports failure and leaves
            // the world where it was.
            java.nio.file.Files.move(folder.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            sender.sendMessage(msg("messages.delete_moved_to_trash").replace("%world%", worldName).replace("%trashed%", trashedName));

            // Quarantine: zip the trashed folder and schedule the zip's deletion
            FileConfiguration cfg = plugin.getConfig();
            org.bukkit.configuration.ConfigurationSection qsec = cfg.getConfigurationSection("options.delete_trash");
            // Quarantine runs only when the options.delete_trash section exists and its enabled
            // flag is not false.
            boolean qEnabled = (qsec != null) && qsec.getBoolean("enabled", true);
            if (qEnabled) {
                // Retention is at least one minute and defaults to 120.
                int minutes = Math.max(1, qsec.getInt("retention_minutes", 120));
                java.io.File zipFile = new java.io.File(trashDir, trashedName + ".zip");
                sender.sendMessage(msg("messages.quarantine_zip_start").replace("%world%", worldName));
                ZipCreateTask zt = new ZipCreateTask(plugin, dest.toPath(), zipFile.toPath());
                zt.start();
                zt.getResult().whenComplete((p, ex) -> {
                    if (ex != null) {
                        sender.sendMessage(msg("messages.quarantine_zip_failed").replace("%reason%", ex.getMessage() == null ? "" : ex.getMessage()));
                        return;
                    }
                    // Remove the unzipped dir asynchronously, then schedule zip deletion
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        try { deleteDirectory(dest.toPath()); } catch (java.io.IOException ignored) {}
                    });
                    sender.sendMessage(msg("messages.quarantine_zip_done").replace("%world%", worldName).replace("%zip%", zipFile.getName()));
                    // Minutes become ticks at 20 per second: 120 minutes is 120 × 60 × 20 = 144000
                    // ticks.
                    long ticks = (long) minutes * 60L * 20L;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        try {
                            // The zip is deleted only if it is still a regular file, so an already
                            // restored or removed zip is left alone.
                            if (zipFile.isFile()) {
                                java.nio.file.Files.deleteIfExists(zipFile.toPath());
                                plugin.getLogger().info("Quarantine expired, deleted: " + zipFile.getName());
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed deleting expired quarantine zip: " + e.getMessage());
                        }
                    }, Math.min(ticks, Integer.MAX_VALUE));
                    sender.sendMessage(msg("messages.quarantine_cleanup_scheduled").replace("%minutes%", Integer.toString(minutes)).replace("%zip%", zipFile.getName()));
                });
            }
        } catch (java.io.IOException e) {
            plugin.getLogger().severe("Failed moving world to trash '" + folder.getAbsolutePath() + "': " + e.getMessage());
            sender.sendMessage(msg("messages.delete_failed"));
        }
    }

    /**
     * Restores a trashed world from a trash folder or, when no such folder exists, from its
     * quarantine zip. The target name is the spec up to its first "@", and it may optionally be
     * imported right after.
     */
    private void handleRestore(CommandSender sender, String[] args, String label) {
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.restore").replace("%label%", label));
            return;
        }
        String spec = args[1];
        java.io.File container = Bukkit.getWorldContainer();
        java.io.File trashDir = new java.io.File(container, "trash");
        java.io.File source = new java.io.File(trashDir, spec);
        // The spec must resolve inside the trash folder, which blocks names like "../x".
        if (!isWithin(trashDir, source)) {
            sender.sendMessage(msg("messages.restore_missing").replace("%spec%", spec));
            return;
        }
        if (!source.isDirectory()) {
            // Quarantine zip support: if a zip exists for this spec, extract it instead
            String zipName = spec.endsWith(".zip") ? spec : (spec + ".zip");
            java.io.File qZip = new java.io.File(trashDir, zipName);
            if (!isWithin(trashDir, qZip) || !qZip.exists()) {
                sender.sendMessage(msg("messages.restore_missing").replace("%spec%", spec));
                return;
            }
            String worldName = spec;
            int at = spec.indexOf('@');
            if (at > 0) worldName = spec.substring(0, at);
            if (worldName.endsWith(".zip")) worldName = worldName.substring(0, worldName.length() - 4);
            if (Bukkit.getWorld(worldName) != null) {
                sender.sendMessage(msg("messages.restore_loaded").replace("%world%", worldName));
                return;
            }
            java.io.File target = new java.io.File(container, worldName);
            if (!isWithin(container, target)) {
                sender.sendMessage(msg("messages.restore_missing").replace("%spec%", spec));
                return;
            }
            // Restoring never overwrites an existing world folder.
            if (target.exists()) {
                sender.sendMessage(msg("messages.import_target_exists").replace("%world%", worldName));
                return;
            }
            sender.sendMessage(msg("messages.zip_extract_start").replace("%file%", qZip.getName()).replace("%world%", target.getName()));
            ZipExtractTask zipTask = new ZipExtractTask(plugin, qZip.toPath(), target.toPath());
            zipTask.start();
            String worldNameFinal = worldName;
            // The zip is not deleted after a successful extract here, so the quarantine deletion
            // scheduled by delete still removes it later.
            zipTask.getResult().whenComplete((p, ex) -> {
                if (ex != null) {
                    sender.sendMessage(msg("messages.quarantine_restore_failed").replace("%reason%", ex.getMessage() == null ? "" : ex.getMessage()));
                    return;
                }
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(msg("messages.quarantine_restored").replace("%world%", worldNameFinal));
                    boolean autoImport = plugin.getConfig().getBoolean("options.auto_import_after_restore", false);
                    if (autoImport) {
                        // The auto-import is scheduled one more tick later and always uses the
                        // NORMAL environment.
                        Bukkit.getScheduler().runTask(plugin, () -> startImportTask(sender, worldNameFinal, World.Environment.NORMAL));
                    }
                });
            });
            return;
        }
        // restore to world container; naming rule: strip timestamp if present, else use as-is
        String worldName = spec;
        int at = spec.indexOf('@');
        if (at > 0) {
            worldName = spec.substring(0, at);
        }
        if (Bukkit.getWorld(worldName) != null) {
            sender.sendMessage(msg("messages.restore_loaded").replace("%world%", worldName));
            return;
        }
        java.io.File target = new java.io.File(container, worldName);
        if (!isWithin(container, target)) {
            sender.sendMessage(msg("messages.restore_missing").replace("%spec%", spec));
            return;
        }
        if (target.exists()) {
            sender.sendMessage(msg("messages.import_target_exists").replace("%world%", worldName));
            return;
        }
        try {
            java.nio.file.Files.move(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            sender.sendMessage(msg("messages.restore_done").replace("%world%", worldName).replace("%label%", label));
            boolean autoImport = plugin.getConfig().getBoolean("options.auto_import_after_restore", false);
            if (autoImport) {
                final String worldNameFinal = worldName;
                // The import starts on the next tick rather than inside this command.
                Bukkit.getScheduler().runTask(plugin, () -> startImportTask(sender, worldNameFinal, World.Environment.NORMAL));
            }
        } catch (java.io.IOException e) {
            sender.sendMessage(msg("messages.restore_failed").replace("%reason%", e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    /**
     * Stores the player's current position as a world's spawn; the player must be standing in that
     * world.
     */
    private void handleSetSpawn(CommandSender sender, String[] args, String label) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("messages.only_players"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(msg("messages.usage.setspawn").replace("%label%", label));
            return;
        }
        String worldName = args[1];
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage(msg("messages.world_not_found").replace("%world%", worldName));
            return;
        }
        Player p = (Player) sender;
        org.bukkit.Location loc = p.getLocation();
        if (loc.getWorld() != world) {
            sender.sendMessage(msg("messages.setspawn_wrong_world").replace("%world%", worldName));
            return;
        }
        ManagedWorld mw = plugin.getRegistry().ensure(world.getName());
        // The whole location, including yaw and pitch, is stored, then applied to the live world
        // and saved.
        mw.setSpawn(loc);
        mw.applyToWorldIfLoaded();
        plugin.getRegistry().save();
        sender.sendMessage(msg("messages.setspawn_done").replace("%world%", world.getName()));
    }

    /**
     * Sends the no-permission message itself, so callers only return on false.
     */
    private boolean checkPerm(CommandSender sender, String perm) {
        if (sender.hasPermission(perm)) return true;
        sender.sendMessage(msg("messages.no_permission"));
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Only subcommands the sender holds permission for are offered.
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("worldmanager.list")) subs.add("list");
            if (sender.hasPermission("worldmanager.info")) subs.add("info");
            if (sender.hasPermission("worldmanager.tp")) subs.add("tp");
            if (sender.hasPermission("worldmanager.back")) subs.add("back");
            if (sender.hasPermission("worldmanager.history")) subs.add("history");
            if (sender.hasPermission("worldmanager.gui")) subs.add("gui");
            if (sender.hasPermission("worldmanager.favorites")) subs.add("fav");
            if (sender.hasPermission("worldmanager.create")) subs.add("create");
            if (sender.hasPermission("worldmanager.import")) subs.add("import");
            if (sender.hasPermission("worldmanager.unload")) subs.add("unload");
            if (sender.hasPermission("worldmanager.delete")) subs.add("delete");
            if (sender.hasPermission("worldmanager.setspawn")) subs.add("setspawn");
            if (sender.hasPermission("worldmanager.config")) subs.add("config");
            if (sender.hasPermission("worldmanager.migrate")) subs.add("migrate");
            if (sender.hasPermission("worldmanager.border")) subs.add("border");
            return StringUtil.copyPartialMatches(args[0], subs, new ArrayList<>());
        }
        if (args.length == 2) {
            if ("tp".equalsIgnoreCase(args[0])) {
                // With tp.others the second argument is a target, so online names and the two
                // selectors are offered; without it the second argument is the world.
                if (sender.hasPermission("worldmanager.tp.others")) {
                    // Suggest selectors and player names first
                    List<String> players = Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
                    players.add("@a"); players.add("@p");
                    return StringUtil.copyPartialMatches(args[1], players, new ArrayList<>());
                } else {
                    // Self mode: suggest worlds directly
                    List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                    return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
                }
            } else if ("back".equalsIgnoreCase(args[0])) {
                // suggest 1..size or nothing if no history
                if (sender instanceof Player p) {
                    // Offers 1 up to the history size, matching the numbers handleBack accepts.
                    java.util.Deque<org.bukkit.Location> dq = plugin.getHistory(p.getUniqueId());
                    int size = dq.size();
                    List<String> nums = new ArrayList<>();
                    for (int i = 1; i <= size; i++) nums.add(Integer.toString(i));
                    return StringUtil.copyPartialMatches(args[1], nums, new ArrayList<>());
                }
                return Collections.emptyList();
            } else if ("fav".equalsIgnoreCase(args[0]) || "favorite".equalsIgnoreCase(args[0]) || "favorites".equalsIgnoreCase(args[0])) {
                List<String> actions = List.of("add","remove","list");
                return StringUtil.copyPartialMatches(args[1], actions, new ArrayList<>());
            } else if ("migrate".equalsIgnoreCase(args[0])) {
                return StringUtil.copyPartialMatches(args[1], List.of("force"), new ArrayList<>());
            } else if ("border".equalsIgnoreCase(args[0])) {
                List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("config".equalsIgnoreCase(args[0])) {
                List<String> list = new ArrayList<>(); list.add("merge");
                list.addAll(Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList()));
                return StringUtil.copyPartialMatches(args[1], list, new ArrayList<>());
            } else if ("unload".equalsIgnoreCase(args[0])) {
                List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("create".equalsIgnoreCase(args[0])) {
                // New world names can't be predicted; keep empty
                return Collections.emptyList();
            } else if ("delete".equalsIgnoreCase(args[0])) {
                java.io.File container = Bukkit.getWorldContainer();
                // Lists every folder in the world container, whether or not it holds a world.
                String[] dirs = container.list((dir, name) -> new java.io.File(dir, name).isDirectory());
                List<String> names = new ArrayList<>();
                if (dirs != null) names.addAll(Arrays.asList(dirs));
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("setspawn".equalsIgnoreCase(args[0])) {
                List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("config".equalsIgnoreCase(args[0])) {
                List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("info".equalsIgnoreCase(args[0])) {
                // Suggest loaded worlds and known managed world names
                List<String> names = new ArrayList<>();
                names.addAll(Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList()));
                // Loaded names and registry names are merged and duplicates dropped, since a
                // loaded world is usually also in the registry. A registry failure just leaves the
                // loaded names.
                var reg = plugin.getRegistry();
                if (reg != null) {
                    try {
                        java.util.Collection<ManagedWorld> all = reg.all();
                        names.addAll(all.stream().map(ManagedWorld::getName).collect(Collectors.toList()));
                    } catch (Throwable ignored) {}
                }
                names = names.stream().distinct().collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("import".equalsIgnoreCase(args[0])) {
                java.io.File container = Bukkit.getWorldContainer();
                List<String> names = new ArrayList<>();
                // Import suggests container folders plus zip file names from the drop folder,
                // matching the two forms handleImport accepts.
                String[] dirs = container.list((dir, name) -> new java.io.File(dir, name).isDirectory());
                if (dirs != null) names.addAll(Arrays.asList(dirs));
                // Also include .zip files from the plugin's drop folder
                java.io.File drop = new java.io.File(plugin.getDataFolder(), "drop");
                String[] zips = drop.list((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".zip"));
                if (zips != null) names.addAll(Arrays.asList(zips));
                names = names.stream().distinct().collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            } else if ("restore".equalsIgnoreCase(args[0])) {
                java.io.File trash = new java.io.File(Bukkit.getWorldContainer(), "trash");
                // Only trash folders are listed, not quarantine zips.
                String[] entries = trash.list((dir, name) -> new java.io.File(dir, name).isDirectory());
                List<String> list = new ArrayList<>();
                if (entries != null) list.addAll(Arrays.asList(entries));
                return StringUtil.copyPartialMatches(args[1], list, new ArrayList<>());
            } else if ("create".equalsIgnoreCase(args[0])) {
                return Collections.emptyList();
            }
        }
        if (args.length == 3) {
            // config merge takes no more arguments.
            if ("config".equalsIgnoreCase(args[0]) && "merge".equalsIgnoreCase(args[1])) {
                // config merge -> no further args
                return Collections.emptyList();
            }
            if ("border".equalsIgnoreCase(args[0])) {
                List<String> acts = List.of("size","center","clear","pregen");
                return StringUtil.copyPartialMatches(args[2], acts, new ArrayList<>());
            } else if ("import".equalsIgnoreCase(args[0])) {
                List<String> envs = List.of("NORMAL","NETHER","THE_END");
                return StringUtil.copyPartialMatches(args[2], envs, new ArrayList<>());
            } else if ("tp".equalsIgnoreCase(args[0]) && sender.hasPermission("worldmanager.tp.others")) {
                List<String> names = Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[2], names, new ArrayList<>());
            } else if ("create".equalsIgnoreCase(args[0])) {
                // Suggest environments or generic options like seed:<...>, structures:<true|false>, generator:<name>, type:<TYPE>
                List<String> opts = new ArrayList<>();
                // Environment names come first, followed by option prefixes and a few full tokens,
                // for the token that handleCreate may read as an environment.
                opts.addAll(Arrays.stream(World.Environment.values()).map(Enum::name).collect(Collectors.toList()));
                opts.add("seed:");
                opts.add("structures:");
                opts.add("generator:");
                opts.add("type:");
                // Streamlined common completions
                opts.add("generator:void");
                opts.add("generator:flat");
                opts.add("type:FLAT");
                return StringUtil.copyPartialMatches(args[2], opts, new ArrayList<>());
            } else if ("config".equalsIgnoreCase(args[0])) {
                List<String> keys = List.of("alias","gamemode","difficulty","keep-spawn-loaded","pvp","lock-time","time","lock-weather","weather",
                        "allowed-mobs","mob-griefing","natural-regen","fire-tick","keep-inventory","spawn-protection","random-tick","max-entity-cramming");
                return StringUtil.copyPartialMatches(args[2], keys, new ArrayList<>());
            }
        }
        if (args.length == 4 && "border".equalsIgnoreCase(args[0])) {
            String action = args[2].toLowerCase(Locale.ROOT);
            if ("center".equals(action)) return StringUtil.copyPartialMatches(args[3], List.of("here"), new ArrayList<>());
            if ("pregen".equals(action)) {
                List<String> opts = new ArrayList<>();
                // The fourth pregen token can be a subcommand, a radius keyword or the first
                // option, so all three kinds are offered.
                Collections.addAll(opts, "pause","resume","cancel","status","resumesaved","auto","mode=","maxInFlight=","progress=","region=","rect=","grid=","skipPlayers=","skipRadius=","persist=");
                return StringUtil.copyPartialMatches(args[3], opts, new ArrayList<>());
            }
            return Collections.emptyList();
        }
        // Dynamic suggestions for pregen options: border <world> pregen [<radius>] [<chunksPerTick>] [opts...]
        if (args.length >= 5 && "border".equalsIgnoreCase(args[0]) && "pregen".equalsIgnoreCase(args[2])) {
            // Show nothing for subcommands like pause/resume/status
            String third = args[3].toLowerCase(Locale.ROOT);
            // Subcommands that take no options get no further suggestions.
            if (third.equals("pause") || third.equals("resume") || third.equals("cancel") || third.equals("status") || third.equals("resumesaved")) return Collections.emptyList();
            // Only the last token is completed. A value is suggested only for keys with a fixed
            // set of values.
            String last = args[args.length - 1];
            if (last.startsWith("mode=")) {
                // Each offered mode value is one that parseMode accepts; STRUCTURE maps to
                // STRUCTURE_BIASED.
                List<String> modes = List.of("mode=SPIRAL", "mode=RING", "mode=MORTON", "mode=STRUCTURE");
                return StringUtil.copyPartialMatches(last, modes, new ArrayList<>());
            }
            if (last.startsWith("region=")) {
                List<String> regions = List.of("region=circle", "region=rect");
                return StringUtil.copyPartialMatches(last, regions, new ArrayList<>());
            }
            if (last.startsWith("skipPlayers=")) {
                List<String> bools = List.of("skipPlayers=true", "skipPlayers=false");
                return StringUtil.copyPartialMatches(last, bools, new ArrayList<>());
            }
            if (last.startsWith("persist=")) {
                List<String> bools = List.of("persist=true", "persist=false");
                return StringUtil.copyPartialMatches(last, bools, new ArrayList<>());
            }
            // Suggest remaining keys not already present
            Set<String> present = new java.util.HashSet<>();
            // Keys already typed are collected in lowercase, matching how the pregen parser
            // lowercases keys, so each option is offered once.
            for (int i = 3; i < args.length; i++) {
                int p = args[i].indexOf('=');
                if (p > 0) present.add(args[i].substring(0, p).toLowerCase(Locale.ROOT));
            }
            List<String> candidates = new ArrayList<>();
            if (!present.contains("mode")) candidates.add("mode=");
            if (!present.contains("maxinflight")) candidates.add("maxInFlight=");
            if (!present.contains("progress")) candidates.add("progress=");
            if (!present.contains("region")) candidates.add("region=");
            if (!present.contains("rect")) candidates.add("rect=");
            if (!present.contains("grid")) candidates.add("grid=");
            if (!present.contains("skipplayers")) candidates.add("skipPlayers=");
            if (!present.contains("skipradius")) candidates.add("skipRadius=");
            if (!present.contains("persist")) candidates.add("persist=");
            return StringUtil.copyPartialMatches(last, candidates, new ArrayList<>());
        }

        // Dynamic suggestions for create options: create <name> [opts...]
        if (args.length >= 4 && "create".equalsIgnoreCase(args[0])) {
            // Build set of keys already provided
            Set<String> presentKeys = new java.util.HashSet<>();
            // Keys are read from every token from the third on; tokens without a colon, such as an
            // environment, add nothing.
            for (int i = 2; i < args.length; i++) {
                String tok = args[i];
                int p = tok.indexOf(':');
                if (p > 0) presentKeys.add(tok.substring(0, p).toLowerCase(Locale.ROOT));
            }

            String last = args[args.length - 1];
            // If completing a known key, suggest values
            if (last.startsWith("generator:")) {
                List<String> gens = List.of("generator:void", "generator:flat");
                return StringUtil.copyPartialMatches(last, gens, new ArrayList<>());
            }
            if (last.startsWith("type:")) {
                List<String> types = List.of("type:FLAT", "type:AMPLIFIED", "type:LARGE_BIOMES");
                return StringUtil.copyPartialMatches(last, types, new ArrayList<>());
            }

            // Otherwise suggest keys that are not already present
            List<String> opts = new ArrayList<>();
            if (!presentKeys.contains("seed")) opts.add("seed:");
            if (!presentKeys.contains("structures")) opts.add("structures:");
            if (!presentKeys.contains("generator")) opts.add("generator:");
            if (!presentKeys.contains("type")) opts.add("type:");
            return StringUtil.copyPartialMatches(last, opts, new ArrayList<>());
        }

        if (args.length == 3 && ("fav".equalsIgnoreCase(args[0]) || "favorite".equalsIgnoreCase(args[0]) || "favorites".equalsIgnoreCase(args[0]))) {
            if ("add".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1])) {
                // Suggest world names (loaded + managed)
                List<String> names = new ArrayList<>();
                names.addAll(Bukkit.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.toList()));
                var reg = plugin.getRegistry();
                if (reg != null) {
                    try {
                        java.util.Collection<ManagedWorld> all = reg.all();
                        names.addAll(all.stream().map(ManagedWorld::getName).collect(Collectors.toList()));
                    } catch (Throwable ignored) {}
                }
                names = names.stream().distinct().collect(Collectors.toList());
                return StringUtil.copyPartialMatches(args[2], names, new ArrayList<>());
            }
        }
        if (args.length >= 4 && "create".equalsIgnoreCase(args[0])) {
            // Only suggest keyed options not already present
            Set<String> presentKeys = new java.util.HashSet<>();
            for (int i = 2; i < args.length; i++) {
                String tok = args[i];
                int p = tok.indexOf(':');
                if (p > 0) presentKeys.add(tok.substring(0, p).toLowerCase(Locale.ROOT));
            }
            List<String> opts = new ArrayList<>();
            if (!presentKeys.contains("seed")) opts.add("seed:");
            if (!presentKeys.contains("structures")) opts.add("structures:");
            if (!presentKeys.contains("generator")) opts.add("generator:");
            String last = args[args.length - 1];
            return StringUtil.copyPartialMatches(last, opts, new ArrayList<>());
        }
        // Dynamic config suggestions for config <world> <key> <value>
        if (args.length == 4 && "config".equalsIgnoreCase(args[0])) {
            // Values are suggested only for enum and boolean keys; free-form keys such as alias or
            // time get none.
            String key = args[2].toLowerCase(Locale.ROOT);
            switch (key) {
                case "gamemode":
                    return StringUtil.copyPartialMatches(args[3], Arrays.stream(GameMode.values()).map(Enum::name).collect(Collectors.toList()), new ArrayList<>());
                case "difficulty":
                    return StringUtil.copyPartialMatches(args[3], Arrays.stream(Difficulty.values()).map(Enum::name).collect(Collectors.toList()), new ArrayList<>());
                case "keep-spawn-loaded":
                case "pvp":
                case "lock-time":
                case "lock-weather":
                    return StringUtil.copyPartialMatches(args[3], List.of("true","false"), new ArrayList<>());
                case "weather":
                    return StringUtil.copyPartialMatches(args[3], List.of("CLEAR","RAIN","THUNDER"), new ArrayList<>());
            }
        }
        // At the fifth position, allowed-mobs completes a mob name for add or remove.
        if (args.length == 5 && "config".equalsIgnoreCase(args[0]) && "allowed-mobs".equalsIgnoreCase(args[2])) {
            // Suggest entity types based on action position (after action comes mob name). Without knowing which action, just suggest spawnable living mobs.
            List<String> types = Arrays.stream(EntityType.values())
                    .filter(t -> t != null)
                    .filter(t -> {
                        // Only types that can be spawned and are living are offered; if either
                        // check throws, the type is kept.
                        try { return t.isSpawnable() && t.isAlive(); } catch (Throwable ignore) { return true; }
                    })
                    .map(Enum::name)
                    .collect(Collectors.toList());
            return StringUtil.copyPartialMatches(args[4], types, new ArrayList<>());
        }
        return Collections.emptyList();
    }

    /**
     * Reads a message from the plugin config, giving an empty string when the path is missing or
     * holds null, so callers can chain replace without a null check.
     */
    private String msg(String path) {
        FileConfiguration cfg = plugin.getConfig();
        String def = "";
        String s = cfg.getString(path, def);
        return Objects.requireNonNullElse(s, def);
    }

    /**
     * Deletes a directory tree. A missing path is a no-op.
     */
    private void deleteDirectory(java.nio.file.Path path) throws java.io.IOException {
        if (!java.nio.file.Files.exists(path)) return;
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(path)) {
            // Reverse order puts deeper paths before their parents, so each directory is empty
            // when it is deleted.
            walk.sorted(Comparator.reverseOrder())
            .forEach(p -> {
                // The lambda cannot throw checked exceptions, so an IOException is wrapped and
                // unwrapped below, and the caller gets the original.
                try { java.nio.file.Files.deleteIfExists(p); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
            });
        } catch (java.io.UncheckedIOException e) { throw e.getCause(); }
    }

    /**
     * Moves every file under srcDir to the same relative path under destDir, replacing files
     * already there. It does nothing unless both are directories. The source folders stay behind,
     * empty, for the caller to delete.
     */
    private void moveDirectoryContents(java.nio.file.Path srcDir, java.nio.file.Path destDir) throws java.io.IOException {
        if (!java.nio.file.Files.isDirectory(srcDir) || !java.nio.file.Files.isDirectory(destDir)) return;
        // Files.walk visits a directory before its contents, so each target folder exists before
        // files move into it.
        try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(srcDir)) { walk.forEach(p -> {
            try {
                java.nio.file.Path rel = srcDir.relativize(p);
                java.nio.file.Path target = destDir.resolve(rel);
                if (java.nio.file.Files.isDirectory(p)) {
                    if (!java.nio.file.Files.exists(target)) java.nio.file.Files.createDirectories(target);
                } else {
                    // This guard matters only if a file comes before its directory entry.
                    if (!java.nio.file.Files.exists(target.getParent())) java.nio.file.Files.createDirectories(target.getParent());
                    java.nio.file.Files.move(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }); } catch (java.io.UncheckedIOException e) { throw e.getCause(); }
    }

    /**
     * True when file resolves strictly inside base after making both absolute and removing "." and
     * ".." parts. Example: base/foo passes, base/../foo does not, and base itself does not.
     */
    private boolean isWithin(java.io.File base, java.io.File file) {
        java.nio.file.Path b = base.toPath().toAbsolutePath().normalize();
        java.nio.file.Path f = file.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole path parts, so a sibling "worlds2" does not count as
        // inside "worlds".
        return f.startsWith(b) && !f.equals(b);
    }

    /**
     * Uses the exact world name, the key that put and remove in handleBorder use.
     */
    private boolean pregenExists(World world) {
        return pregens.containsKey(world.getName());
    }

    private java.io.File getStateFile(World world) {
        java.io.File dir = new java.io.File(plugin.getDataFolder(), "pregen");
        return new java.io.File(dir, world.getName() + ".state");
    }

    /**
     * Maps a mode name, case-insensitively and trimmed, to a pregen mode. Null, "STRUCTURE",
     * "STRUCTURE_BIASED" and any unknown name all give STRUCTURE_BIASED, so a typo never fails the
     * command.
     */
    private SmartPregenTask.Mode parseMode(String s) {
        if (s == null) return SmartPregenTask.Mode.STRUCTURE_BIASED;
        String v = s.trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "SPIRAL" -> SmartPregenTask.Mode.SPIRAL;
            case "RING" -> SmartPregenTask.Mode.RING;
            case "MORTON" -> SmartPregenTask.Mode.MORTON;
            case "STRUCTURE", "STRUCTURE_BIASED" -> SmartPregenTask.Mode.STRUCTURE_BIASED;
            default -> SmartPregenTask.Mode.STRUCTURE_BIASED;
        };
    }
}
