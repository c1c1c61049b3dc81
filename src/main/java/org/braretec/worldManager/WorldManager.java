/*
 * Main plugin class: at enable it merges the bundled config.yml defaults into the live file
 * (keeping a timestamped backup), loads the world registry, builds the teleport, operation, portal
 * and addon services, purges old trash zips, schedules an autoload of registered worlds, and wires
 * up listeners, commands, the WorldAPI service and an optional PlaceholderAPI expansion.
 * Per-player state (teleport timestamps, last locations, favorites, history, GUI page, mode and
 * filter, pending world creation) and running imports live in concurrent maps here and are handed
 * out live through getters. WorldAPI calls delegate to the registry and services, which stay null
 * until onEnable assigns them. onDisable saves the registry and portals and unregisters the
 * service.
 */
package org.braretec.worldManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.api.AddonManager;
import org.braretec.worldManager.api.PortalService;
import org.braretec.worldManager.api.TeleportationService;
import org.braretec.worldManager.api.WorldAPI;
import org.braretec.worldManager.api.WorldOperationService;
import org.braretec.worldManager.command.PortalCommand;
import org.braretec.worldManager.listener.ChatListener;
import org.braretec.worldManager.listener.GuiListener;
import org.braretec.worldManager.listener.PortalListener;
import org.braretec.worldManager.listener.PortalWandListener;
import org.braretec.worldManager.listener.WorldRulesListener;
import org.braretec.worldManager.model.ManagedWorld;
import org.braretec.worldManager.service.WorldManagerAddonManager;
import org.braretec.worldManager.service.WorldManagerOperationService;
import org.braretec.worldManager.service.WorldManagerPortalService;
import org.braretec.worldManager.service.WorldManagerTeleportationService;
import org.braretec.worldManager.service.WorldRegistry;

/**
 * Registered with the services manager as the WorldAPI provider, so other plugins calling the API
 * reach this same instance and its maps.
 */
public final class WorldManager extends JavaPlugin implements WorldAPI {

    /**
     * Null until onEnable runs; some API methods null-check it, but registerWorld, unregisterWorld
     * and applyWorldConfiguration dereference it directly.
     */
    private WorldRegistry registry;
    private WorldManagerAddonManager addonManager;
    private WorldManagerTeleportationService teleportationService;
    private WorldManagerOperationService operationService;
    private WorldManagerPortalService portalService;

    /**
     * This class only exposes this map through its getter and never writes to it itself.
     */
    private final Map<UUID, Long> lastTeleportAt = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastLocation = new ConcurrentHashMap<>();
    /**
     * Filled lazily by getFavorites with case-insensitive sorted sets, so "Lobby" and "lobby"
     * count as one favorite.
     */
    private final Map<UUID, Set<String>> favorites = new ConcurrentHashMap<>();
    /**
     * Each deque holds the newest location at its head and is kept bounded by pushHistory.
     */
    private final Map<UUID, Deque<Location>> history = new ConcurrentHashMap<>();

    // GUI state per player
    private final Map<UUID, Integer> guiPage = new ConcurrentHashMap<>();
    /**
     * A missing entry reads as false, meaning the GUI shows all worlds rather than favorites only.
     */
    private final Map<UUID, Boolean> guiFavOnly = new ConcurrentHashMap<>();
    // GUI modes
    public enum GuiMode { LOADED, LOADABLES, CREATE_ENV, CREATE_OPTIONS }
    /**
     * A missing entry reads as LOADED, and setGuiMode stores LOADED when given null.
     */
    private final Map<UUID, GuiMode> guiMode = new ConcurrentHashMap<>();

    // Creation flow state
    public static class PendingCreate {
        /**
         * Public mutable fields with no checks in this class; the boxed seed and structures can
         * stay null to mean not chosen.
         */
        public World.Environment env;
        public Long seed;
        public Boolean structures;
        public String generator;
        public String type; // world type/preset
        public long expiresAt;
        /**
         * A fresh PendingCreate starts at NONE until its stage is set.
         */
        public Stage stage = Stage.NONE;

        public enum Stage { NONE, NAME, SEED, GENERATOR }
    }
    /**
     * An entry exists only while a creation flow is pending; setPendingCreate(null) removes it, so
     * getPendingCreate then returns null.
     */
    private final Map<UUID, PendingCreate> pendingCreate = new ConcurrentHashMap<>();

    // Import task tracking
    private final Map<String, org.braretec.worldManager.task.WorldImportTask> runningImports = new ConcurrentHashMap<>();

    /**
     * Order matters: the config merge runs first so later getConfig reads see merged keys, and the
     * services exist before the listeners and commands that are handed them in their constructors.
     */
    @Override
    public void onEnable() {
        // Ensure config exists
        saveDefaultConfig();

        // Merge any new defaults into existing config and bump version with backup
        try {
            // Failure is caught below and only logged, so the plugin still enables with whatever
            // config was loaded.
            MergeInfo info = mergeConfigWithBackup();
            if (info.changed) {
                getLogger().info("Config merged: version " + info.fromVersion + " -> " + info.toVersion + ", added " + info.addedKeys + " keys.");
            } else {
                getLogger().info("Config up-to-date (version " + info.toVersion + ")");
            }
        } catch (Exception e) {
            getLogger().warning("Failed to update/merge config.yml: " + e.getMessage());
        }

        // Load world registry
        this.registry = new WorldRegistry(this);
        this.registry.load();

        // Initialize services
        this.addonManager = new WorldManagerAddonManager();
        // Each service gets this plugin instance, so services share this class's registry and maps
        // through its getters.
        this.teleportationService = new WorldManagerTeleportationService(this);
        this.operationService = new WorldManagerOperationService(this);
        this.portalService = new WorldManagerPortalService(this);

        // Auto-cleanup expired trash zips on start
        try {
            // With no options.delete_trash section, qsec is null and cleanup is skipped entirely;
            // inside the section, auto_cleanup_on_start defaults to true.
            ConfigurationSection qsec = getConfig().getConfigurationSection("options.delete_trash");
            boolean autoCleanup = qsec != null && qsec.getBoolean("auto_cleanup_on_start", true);
            if (autoCleanup) {
                // Clamped to at least one minute; the default 120 gives a TTL of 120 * 60 * 1000 =
                // 7,200,000 ms.
                int minutes = Math.max(1, qsec.getInt("retention_minutes", 120));
                long now = System.currentTimeMillis();
                // The 60L literal makes the multiplication long, so large minute values cannot
                // overflow int arithmetic.
                long ttlMs = minutes * 60L * 1000L;
                File trashDir = new File(Bukkit.getWorldContainer(), "trash");
                if (trashDir.isDirectory()) {
                    // Matches the .zip suffix case-insensitively, so "world.ZIP" is also
                    // considered.
                    File[] files = trashDir.listFiles((d, n) -> n != null && n.toLowerCase(java.util.Locale.ROOT).endsWith(".zip"));
                    // listFiles returns null on an I/O error, in which case nothing is purged.
                    if (files != null) {
                        for (File f : files) {
                            // lastModified returns 0 when the time cannot be read, which makes the
                            // age huge and the file eligible for deletion.
                            long age = now - f.lastModified();
                            if (age > ttlMs) {
                                try {
                                    // deleteIfExists tolerates a file vanishing between listing
                                    // and deletion; each failure is logged per file and the loop
                                    // continues.
                                    Files.deleteIfExists(f.toPath());
                            getLogger().info("Purged expired trash zip: " + f.getName());
                        } catch (Exception e) {
                                    getLogger().warning("Failed to purge trash zip '" + f.getName() + "': " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catches Throwable so a cleanup problem never stops the rest of onEnable.
            getLogger().warning("Trash zip auto-cleanup encountered an error: " + t.getMessage());
        }

        // Auto-load registered worlds on startup (optional; enabled by default)
        if (getConfig().getBoolean("options.autoload_registered_worlds", true)) {
            // Run on the next tick
            Bukkit.getScheduler().runTask(this, () -> {
                // World loading happens on the main thread inside this task, after onEnable has
                // returned.
                try {
                    for (ManagedWorld mw : registry.all()) {
                        String name = mw.getName();
                        // Entries without a usable name are skipped silently.
                        if (name == null || name.isBlank()) continue;
                        // Skip if already loaded
                        if (Bukkit.getWorld(name) != null) continue;
                        // Only attempt if folder exists in the container
                        File folder = new File(Bukkit.getWorldContainer(), name);
                        // A registry entry whose folder is missing is skipped rather than
                        // generated fresh.
                        if (!folder.exists() || !folder.isDirectory()) continue;

                        World.Environment env = mw.getEnvironment();
                        // The checks run in order starting from NORMAL: a folder holding only DIM1
                        // becomes THE_END, and NETHER is picked only when there is a DIM-1 folder
                        // but no region folder.
                        if (env == null) {
                            // Fallback: try to detect from folder structure
                            env = World.Environment.NORMAL;
                            if (new File(folder, "region").isDirectory()) env = World.Environment.NORMAL; // a single-player save holds DIM-1 and DIM1 too
                            else if (new File(folder, "DIM-1").isDirectory()) env = World.Environment.NETHER;
                            else if (new File(folder, "DIM1").isDirectory()) env = World.Environment.THE_END;
                            // Persist detected env
                            mw.setEnvironment(env);
                            // Saves the registry once per world whose environment had to be
                            // detected, so the detection is not repeated on the next start.
                            registry.save();
                        }
                        org.bukkit.WorldCreator creator = new org.bukkit.WorldCreator(name).environment(env);
                        // Loads the existing folder with the chosen environment; a null result is
                        // logged as a failed autoload.
                        World w = Bukkit.createWorld(creator);
                        if (w != null) {
                            // Applies the registered per-world settings right after a successful
                            // load.
                            mw.applyToWorldIfLoaded();
                            getLogger().info("Auto-loaded world '" + name + "' (" + env.name() + ")");
                        } else {
                            getLogger().warning("Failed to auto-load world '" + name + "'");
                        }
                    }
                } catch (Throwable t) {
                    // The catch surrounds the whole loop, so an exception on one world stops the
                    // remaining worlds from being tried.
                    getLogger().warning("Auto-load of registered worlds encountered an error: " + t.getMessage());
                }
            });
        }

        // Register listeners
        getServer().getPluginManager().registerEvents(new WorldRulesListener(this, registry), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // One wand listener instance is both registered and passed to PortalCommand, so the
        // command and the listener share its state.
        PortalWandListener portalWandListener = new PortalWandListener(this);
        getServer().getPluginManager().registerEvents(new PortalListener(this, portalService), this);
        getServer().getPluginManager().registerEvents(portalWandListener, this);

        // Register command
        WorldCommand worldCommand = new WorldCommand(this);
        // getCommand returns null when the command is missing from plugin.yml; only a missing
        // 'world' is logged as severe.
        if (getCommand("world") != null) {
            getCommand("world").setExecutor(worldCommand);
            getCommand("world").setTabCompleter(worldCommand);
        } else {
            getLogger().severe("Command 'world' is not defined in plugin.yml");
        }

        // Optional alias command /wm if defined in plugin.yml
        if (getCommand("wm") != null) {
            // /world and /wm share a single executor and tab completer instance.
            getCommand("wm").setExecutor(worldCommand);
            getCommand("wm").setTabCompleter(worldCommand);
        } else {
            getLogger().warning("Command alias 'wm' is not defined in plugin.yml (optional)");
        }

        // Optional help command
        HelpCommand helpCommand = new HelpCommand(this);
        if (getCommand("mwhelp") != null) {
            getCommand("mwhelp").setExecutor(helpCommand);
            getCommand("mwhelp").setTabCompleter(helpCommand);
        } else {
            getLogger().warning("Command 'mwhelp' is not defined in plugin.yml (optional)");
        }

        // Portal command
        PortalCommand portalCommand = new PortalCommand(this, portalService, portalWandListener);
        if (getCommand("portal") != null) {
            getCommand("portal").setExecutor(portalCommand);
            getCommand("portal").setTabCompleter(portalCommand);
        } else {
            getLogger().warning("Command 'portal' is not defined in plugin.yml");
        }

        // Expose API
        getServer().getServicesManager().register(WorldAPI.class, this, this, ServicePriority.Normal);

        // Register PlaceholderAPI expansion if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Catches Throwable so a linkage error from the optional integration cannot break
            // enable.
            try {
                new org.braretec.worldManager.integration.WorldManagerExpansion(this).register();
                getLogger().info("Registered PlaceholderAPI expansion 'worldmanager'.");
            } catch (Throwable t) {
                getLogger().warning("Failed to register PlaceholderAPI expansion: " + t.getMessage());
            }
        }
    }

    @Override
    public void onDisable() {
        // Null checks cover an enable that failed before these fields were assigned.
        if (registry != null) registry.save();
        if (portalService != null) portalService.savePortals();
        // Unregister service
        Bukkit.getServicesManager().unregister(WorldAPI.class, this);
    }

    public WorldRegistry getRegistry() {
        return registry;
    }

    public Map<UUID, Long> getLastTeleportAt() {
        return lastTeleportAt;
    }

    public Map<UUID, Location> getLastLocation() {
        return lastLocation;
    }

    /**
     * Repeated calls return the same live set; callers mutate it directly and case-insensitive
     * ordering makes add and contains ignore case.
     */
    public Set<String> getFavorites(UUID uuid) {
        return favorites.computeIfAbsent(uuid, k -> new java.util.concurrent.ConcurrentSkipListSet<>(String.CASE_INSENSITIVE_ORDER));
    }

    public Deque<Location> getHistory(UUID uuid) {
        return history.computeIfAbsent(uuid, k -> new java.util.ArrayDeque<>());
    }

    /**
     * Stores a clone, so later changes to the caller's Location do not alter history; a null
     * location is ignored.
     */
    public void pushHistory(UUID uuid, Location loc, int maxSize) {
        if (loc == null) return;
        var dq = getHistory(uuid);
        dq.addFirst(loc.clone());
        while (dq.size() > Math.max(1, maxSize)) dq.removeLast();
    }

    public int getGuiPage(UUID uuid) {
        return guiPage.getOrDefault(uuid, 0);
    }

    public void setGuiPage(UUID uuid, int page) {
        // Negative pages are stored as 0.
        guiPage.put(uuid, Math.max(0, page));
    }

    public boolean isGuiFavOnly(UUID uuid) {
        return guiFavOnly.getOrDefault(uuid, false);
    }

    public void setGuiFavOnly(UUID uuid, boolean favOnly) {
        guiFavOnly.put(uuid, favOnly);
    }

    public GuiMode getGuiMode(UUID uuid) {
        return guiMode.getOrDefault(uuid, GuiMode.LOADED);
    }

    public void setGuiMode(UUID uuid, GuiMode mode) {
        guiMode.put(uuid, mode == null ? GuiMode.LOADED : mode);
    }

    public PendingCreate getPendingCreate(UUID uuid) {
        return pendingCreate.get(uuid);
    }

    public void setPendingCreate(UUID uuid, PendingCreate pc) {
        if (pc == null) pendingCreate.remove(uuid); else pendingCreate.put(uuid, pc);
    }

    /**
     * Returns the live map, so callers add and remove import tasks on it directly.
     */
    public Map<String, org.braretec.worldManager.task.WorldImportTask> getRunningImports() {
        return runningImports;
    }

    /**
     * Checked in order: null arguments allow, a missing permissions section allows, the bypass
     * node allows, then a per-world preset or require rule, and finally the formatted node.
     */
    @Override
    public boolean canAccessWorld(Player player, String worldName) {
        if (player == null || worldName == null) return true;
        FileConfiguration cfg = getConfig();
        // No permissions section: allow all
        ConfigurationSection psec = cfg.getConfigurationSection("permissions");
        if (psec == null) return true;
        // A blank bypass value disables the bypass check instead of matching any node.
        String bypass = psec.getString("bypass", "worldmanager.bypass.worldaccess");
        if (bypass != null && !bypass.isBlank() && player.hasPermission(bypass)) return true;

        ConfigurationSection worldsSec = psec.getConfigurationSection("worlds_access");
        if (worldsSec != null) {
            // The world name is used as a config path, so a name containing a dot is read as a
            // nested path.
            ConfigurationSection rule = worldsSec.getConfigurationSection(worldName);
            if (rule != null) {
                String preset = rule.getString("preset", null);
                if (preset != null) {
                    ConfigurationSection presetsSec = psec.getConfigurationSection("presets");
                    // Every node in the preset list is required; an empty list grants access, and
                    // a preset that does not name a list falls through to the require check.
                    if (presetsSec != null && presetsSec.isList(preset)) {
                        for (String node : presetsSec.getStringList(preset)) {
                            if (node != null && !node.isBlank() && !player.hasPermission(node)) return false;
                        }
                        return true;
                    }
                }
                String require = rule.getString("require", null);
                // A non-blank require node decides the result outright, skipping the node-format
                // check.
                if (require != null && !require.isBlank()) return player.hasPermission(require);
            }
        }

        // Reached when no world rule decided; setting use_node_format to false allows every world.
        boolean useFmt = psec.getBoolean("use_node_format", true);
        if (useFmt) {
            String fmt = psec.getString("node_format", "worldmanager.access.%world%");
            // With the default format, world "nether" requires "worldmanager.access.nether".
            String node = fmt.replace("%world%", worldName);
            return player.hasPermission(node);
        }
        return true;
    }
    
    // === WorldAPI Implementation ===
    
    @Override
    @Nullable
    public ManagedWorld getWorld(@NotNull String name) {
        return registry != null ? registry.get(name) : null;
    }
    
    @Override
    @NotNull
    public Collection<ManagedWorld> getAllWorlds() {
        return registry != null ? registry.all() : Collections.emptyList();
    }
    
    @Override
    @NotNull
    public ManagedWorld registerWorld(@NotNull String worldName) {
        // Delegates to registry.ensure without the null check that getWorld uses.
        return registry.ensure(worldName);
    }
    
    @Override
    public boolean unregisterWorld(@NotNull String worldName) {
        // Unregisters and saves only when an entry existed; otherwise it returns false and writes
        // nothing.
        ManagedWorld existing = registry.get(worldName);
        if (existing != null) {
            registry.unregister(worldName);
            registry.save();
            return true;
        }
        return false;
    }
    
    @Override
    @NotNull
    public CompletableFuture<World> createWorld(@NotNull String worldName, @NotNull World.Environment environment, @Nullable Long seed, @Nullable String generator) {
        // Registration and loading are switched on; seed and generator are set only when given,
        // otherwise left unset on the options.
        WorldOperationService.WorldCreationOptions options = new WorldOperationService.WorldCreationOptions(worldName, environment)
            .autoRegister(true)
            .autoLoad(true);
        
        if (seed != null) options.seed(seed);
        if (generator != null) options.generator(generator);
        
        return operationService.createWorld(options);
    }
    
    @Override
    @NotNull
    public CompletableFuture<World> loadWorld(@NotNull String worldName, @NotNull World.Environment environment) {
        return operationService.loadWorld(worldName, environment, true);
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> unloadWorld(@NotNull String worldName, boolean save) {
        return operationService.unloadWorld(worldName, save, true, null);
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> deleteWorld(@NotNull String worldName, boolean moveToTrash) {
        return operationService.deleteWorld(worldName, true, moveToTrash, false);
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> importWorld(@NotNull File sourceFile, @NotNull String targetName, boolean deleteSource) {
        return operationService.importWorld(sourceFile, targetName, deleteSource, false);
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> cloneWorld(@NotNull String sourceWorld, @NotNull String targetWorld) {
        return operationService.cloneWorld(sourceWorld, targetWorld, false);
    }
    
    @Override
    public void teleportPlayer(@NotNull Player player, @NotNull String worldName) {
        // Does nothing when the world is not loaded, ignores the async teleport result, and
        // bypasses the teleportation service that the Location overload uses.
        World world = getServer().getWorld(worldName);
        if (world != null) {
            player.teleportAsync(world.getSpawnLocation());
        }
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> teleportPlayer(@NotNull Player player, @NotNull Location location) {
        // Tags the teleport with the reason "api".
        return teleportationService.teleport(player, location, "api", false, false);
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> teleportBack(@NotNull Player player) {
        // Reads the last location from the teleportation service, not from this class's
        // lastLocation map.
        Location last = teleportationService.getLastLocation(player.getUniqueId());
        if (last != null && last.getWorld() != null) {
            return teleportationService.teleport(player, last, "back", false, false);
        }
        // Completes with false when there is no last location or its world is no longer set.
        return CompletableFuture.completedFuture(false);
    }
    
    @Override
    @Nullable
    public Location getLastLocation(@NotNull UUID playerUUID) {
        return teleportationService.getLastLocation(playerUUID);
    }
    
    @Override
    @NotNull
    public Collection<Location> getTeleportHistory(@NotNull UUID playerUUID) {
        return teleportationService.getHistory(playerUUID);
    }
    
    @Override
    @NotNull
    public Set<String> getFavoriteWorlds(@NotNull UUID playerUUID) {
        // Returns the live case-insensitive set, not a copy.
        return getFavorites(playerUUID);
    }
    
    @Override
    public boolean addFavoriteWorld(@NotNull UUID playerUUID, @NotNull String worldName) {
        // Returns false for a duplicate, including one that differs only in case.
        return getFavorites(playerUUID).add(worldName);
    }
    
    @Override
    public boolean removeFavoriteWorld(@NotNull UUID playerUUID, @NotNull String worldName) {
        return getFavorites(playerUUID).remove(worldName);
    }
    
    @Override
    public boolean isFavorite(@NotNull UUID playerUUID, @NotNull String worldName) {
        return getFavorites(playerUUID).contains(worldName);
    }
    
    @Override
    @NotNull
    public Collection<String> getAccessibleWorlds(@NotNull Player player) {
        // Covers loaded worlds only; registered but unloaded worlds are never listed.
        return Bukkit.getWorlds().stream()
            .map(WorldInfo::getName)
            .filter(worldName -> canAccessWorld(player, worldName))
            .collect(java.util.stream.Collectors.toList());
    }
    
    @Override
    public boolean applyWorldConfiguration(@NotNull String worldName) {
        // Returns false unless the world is both registered and currently loaded.
        ManagedWorld mw = registry.get(worldName);
        if (mw == null) {
            return false;
        }
        
        // Find the world and apply configuration
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }
        
        // Apply configuration through ManagedWorld
        mw.applyToWorldIfLoaded();
        return true;
    }
    
    @Override
    public void saveWorldConfigurations() {
        if (registry != null) {
            registry.save();
        }
    }
    
    @Override
    public void reloadWorldConfigurations() {
        if (registry != null) {
            // Reloads registry data from disk, replacing in-memory changes not yet saved.
            registry.load();
        }
    }
    
    @Override
    @NotNull
    public TeleportationService getTeleportationService() {
        // Declared @NotNull, but null if called before onEnable has run.
        return teleportationService;
    }
    
    @Override
    @NotNull
    public WorldOperationService getWorldOperationService() {
        return operationService;
    }
    
    @Override
    @NotNull
    public AddonManager getAddonManager() {
        return addonManager;
    }
    
    @Override
    @NotNull
    public PortalService getPortalService() {
        return portalService;
    }

    // Config merge helpers
    public static class MergeInfo {
        /**
         * fromVersion is the file's config_version before merging (0 if absent), toVersion the
         * bundled one; changed false means nothing was written.
         */
        public final int fromVersion;
        public final int toVersion;
        public final int addedKeys;
        public final boolean changed;

        public MergeInfo(int fromVersion, int toVersion, int addedKeys, boolean changed) {
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
            this.addedKeys = addedKeys;
            this.changed = changed;
        }
    }

    /**
     * Writes only when keys were added or the versions differ, backing up the old file first.
     * Since any difference counts, a file at version 3 with bundled version 2 is set back to 2.
     */
    public MergeInfo mergeConfigWithBackup() throws Exception {
        File configFile = new File(getDataFolder(), "config.yml");
        // onEnable calls saveDefaultConfig first, so this file normally exists before being read.
        YamlConfiguration current = YamlConfiguration.loadConfiguration(configFile);

        // Load defaults from jar resource
        InputStream in = getResource("config.yml");
        // Without a bundled config.yml the result is (0, 0, 0, false) and the file is left
        // untouched.
        if (in == null) {
            // Nothing to merge
            return new MergeInfo(0,0,0,false);
        }
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));

        int currentVer = current.getInt("config_version", 0);
        // A bundled file without config_version is treated as version 1, while a user file without
        // it reads as 0, so such a file is always rewritten once.
        int defaultVer = defaults.getInt("config_version", 1);

        // Merge missing keys recursively and count additions
        int[] added = new int[]{0};
        // The one-element array serves as a counter the recursive merge can increment.
        mergeSectionsCountAdds(current, defaults, null, added);

        boolean versionChanged = (currentVer != defaultVer);
        if (versionChanged) {
            current.set("config_version", defaultVer);
        }

        boolean changed = added[0] > 0 || versionChanged;
        if (!changed) {
            return new MergeInfo(currentVer, defaultVer, 0, false);
        }

        // Backup current config file
        File backupDir = new File(getDataFolder(), "config-backups");
        // A failed mkdirs is only logged; the backup copy then fails and logs too, but the merged
        // config is still saved.
        if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
            getLogger().warning("Could not create backup directory: " + backupDir.getAbsolutePath());
        }
        // Timestamps have second resolution, so two merges in the same second overwrite one backup
        // through REPLACE_EXISTING.
        String ts = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path backup = new File(backupDir, "config-" + ts + ".yml").toPath();
        try {
            Files.copy(configFile.toPath(), backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            getLogger().warning("Failed to backup config.yml: " + e.getMessage());
        }

        // Save the merged config
        current.save(configFile);
        // Reloads so getConfig returns the merged file instead of the copy loaded earlier.
        reloadConfig();

        return new MergeInfo(currentVer, defaultVer, added[0], true);
    }

    /**
     * Walks the direct keys of each defaults section and recurses with dotted paths; scalar and
     * list values are added only where the target has no value, existing values are never
     * overwritten, and created sections are not counted. A missing
     * options.delete_trash.retention_minutes adds 1 to the counter.
     */
    private void mergeSectionsCountAdds(FileConfiguration target, ConfigurationSection defaults, String path, int[] addedCounter) {
        for (String key : defaults.getKeys(false)) {
            // The top-level call passes a null path, so keys there use their bare names.
            String full = path == null || path.isEmpty() ? key : path + "." + key;
            Object defVal = defaults.get(key);
            if (defVal instanceof ConfigurationSection) {
                ConfigurationSection defSec = defaults.getConfigurationSection(key);
                // A section is created only when the target has no section at that path, so
                // existing user sections keep their contents.
                if (!target.isConfigurationSection(full)) {
                    target.createSection(full);
                }
                if (defSec != null) {
                    mergeSectionsCountAdds(target, defSec, full, addedCounter);
                }
            } else {
                if (!target.contains(full)) {
                    target.set(full, defVal);
                    addedCounter[0]++;
                }
            }
        }
    }

    // ===== Custom default generators =====
    /**
     * Provides the void chunk generator for the generator ids "void",
     * "worldmanager:void" and "wm:void"; returns null for any other id.
     */
    public org.bukkit.generator.ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        if (id == null) return null;
        // Lowercased and trimmed, so " WM:Void " also selects the void generator.
        String key = id.toLowerCase(java.util.Locale.ROOT).trim();
        if ("void".equals(key) || "worldmanager:void".equals(key) || "wm:void".equals(key)) {
            return new org.braretec.worldManager.generator.VoidChunkGenerator();
        }
        // Returning null leaves generation to the server's default generator.
        return null;
    }
}
