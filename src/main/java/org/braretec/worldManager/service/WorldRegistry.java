/*
 * Keeps the plugin's registry of managed worlds in memory, keyed by lower-cased name, and stores
 * it in worlds.yml in the plugin data folder. load must run first, because it sets the file and
 * YAML document that save, backupWorldsFile and migrateToLatest reuse, and it rebuilds the map
 * from the worlds section. save rewrites that section from the map and stamps version 2, and it
 * can copy the old file to backups/ before writing. migrateToLatest pairs a backup with save when
 * the loaded version is older. importWorld loads an existing world folder through Bukkit without
 * touching the map.
 */
package org.braretec.worldManager.service;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.model.ManagedWorld;

public class WorldRegistry {
    private final WorldManager plugin;
    /**
     * Keys are lower-cased so lookups ignore case, while each ManagedWorld keeps its name as
     * given; two names that differ only by case share one entry.
     */
    private final Map<String, ManagedWorld> worlds = new HashMap<>();
    private File file;
    private FileConfiguration data;
    /**
     * Read from the file by load and raised to 2 by migrateToLatest; save writes 2 to disk but
     * leaves this field unchanged.
     */
    private int loadedVersion = 1; // default for legacy files

    public WorldRegistry(WorldManager plugin) {
        this.plugin = plugin;
    }

    public void load() {
        try {
            // On first run this creates the folder and an empty worlds.yml; an empty file has no
            // worlds section, so the map ends empty and the version reads as 1.
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            file = new File(plugin.getDataFolder(), "worlds.yml");
            if (!file.exists()) file.createNewFile();
            data = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
            // Detect version (default to 1 if missing)
            loadedVersion = data.getInt("version", 1);
            // The map is cleared before re-reading so worlds deleted from the file do not survive
            // a reload; a later key that lower-cases to an existing one replaces it.
            worlds.clear();
            ConfigurationSection root = data.getConfigurationSection("worlds");
            if (root != null) {
                for (String key : root.getKeys(false)) {
                    String name = key.replace(':', '.'); // saved under ':', which no world name holds
                    ManagedWorld mw = ManagedWorld.load(name, root.getConfigurationSection(key));
                    worlds.put(name.toLowerCase(), mw);
                }
            }
        } catch (IOException e) {
            // On failure the map and document keep whatever state they had reached.
            plugin.getLogger().severe("Failed to load worlds.yml: " + e.getMessage());
        }
    }

    public void save() {
        if (data == null) data = new org.bukkit.configuration.file.YamlConfiguration();
        // Optional backup before writing
        boolean backupEnabled = plugin.getConfig().getBoolean("options.backup_worlds_on_save", true);
        // The backup copies the file as it stands on disk, before this save overwrites it.
        if (backupEnabled) {
            try { backupWorldsFile(); } catch (IOException ex) {
                plugin.getLogger().warning("Backup worlds.yml failed: " + ex.getMessage());
            }
        }
        // Clear existing worlds section
        data.set("worlds", null);
        // Rebuilding the section from scratch drops entries unregistered since the last save;
        // ManagedWorld.save fills in each world's section.
        ConfigurationSection root = data.createSection("worlds");
        for (ManagedWorld mw : worlds.values()) {
            ConfigurationSection sec = root.createSection(mw.getName().replace('.', ':')); // a dot would nest the section
            mw.save(sec);
        }
        // Bump schema version to latest (2)
        data.set("version", 2);
        try {
            data.save(this.file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save worlds.yml: " + e.getMessage());
        }
    }

    public int getLoadedVersion() {
        return loadedVersion;
    }

    public File getDataFile() {
        return file;
    }

    /**
     * Creates a timestamped backup of worlds.yml under the data folder's backups/ directory.
     * Returns the backup file, or the data file itself if there is nothing to back up.
     */
    public File backupWorldsFile() throws IOException {
        // Before load, file is still null, so the result can be null as well as the unchanged data
        // file.
        if (file == null || !file.exists()) return file; // nothing to backup
        File backupsDir = new File(plugin.getDataFolder(), "backups");
        if (!backupsDir.exists()) backupsDir.mkdirs();
        // Timestamps have one-second resolution, so two backups made in the same second share a
        // name and the later copy replaces the earlier one.
        String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
        File dest = new File(backupsDir, "worlds-" + ts + ".yml");
        java.nio.file.Files.copy(file.toPath(), dest.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    /**
     * Migration entry point for schema upgrades.
     * Currently, simply saves to persist the current version as 2.
     * Returns true if a migration/save was performed.
     */
    public boolean migrateToLatest(boolean force) {
        int latest = 2;
        // Without force, a file already at version 2 or higher is left alone; force rewrites it
        // anyway.
        if (!force && loadedVersion >= latest) return false;
        // Create backup before any migration/save
        try {
            File b = backupWorldsFile();
            plugin.getLogger().info("Backup created: " + (b != null ? b.getAbsolutePath() : "<none>"));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create worlds.yml backup before migration: " + e.getMessage());
        }
        // With options.backup_worlds_on_save enabled, save takes a second backup, which replaces
        // the one just made if both fall in the same second.
        save();
        loadedVersion = latest;
        return true;
    }

    public ManagedWorld get(String name) {
        if (name == null) return null;
        return worlds.get(name.toLowerCase());
    }

    /**
     * Returns the existing entry, or else registers a new one under the lower-cased key; name must
     * be non-null, because it is lower-cased when the entry is added.
     */
    public ManagedWorld ensure(String name) {
        ManagedWorld mw = get(name);
        if (mw == null) {
            mw = new ManagedWorld(name);
            worlds.put(name.toLowerCase(), mw);
        }
        return mw;
    }

    /**
     * Live view of the map's values, so later registrations and removals show through it; the
     * order is unspecified.
     */
    public Collection<ManagedWorld> all() {
        return worlds.values();
    }

    /**
     * Names keep their stored case and come back as a fresh list, in the map's unspecified order.
     */
    public List<String> allNames() {
        return worlds.values().stream().map(ManagedWorld::getName).collect(Collectors.toList());
    }

    public void unregister(String name) {
        if (name == null) return;
        worlds.remove(name.toLowerCase());
    }

    public World importWorld(String folderName, World.Environment env) {
        File container = Bukkit.getWorldContainer();
        File folder = new File(container, folderName);
        // Only an existing directory under the server's world container is loaded; otherwise null
        // is returned without calling Bukkit. The world is not added to this registry.
        if (!folder.exists() || !folder.isDirectory()) return null;
        WorldCreator creator = new WorldCreator(folderName).environment(env);
        return Bukkit.createWorld(creator);
    }
}
