/*
 * Keeps portals in a concurrent map keyed by lowercase name and persists them to portals.yml in
 * the plugin data folder. The constructor loads that file and then starts a repeating particle
 * ticker. Create, delete and successful teleports call scheduleSave, which folds all calls made
 * within five seconds into one write. teleportThroughPortal runs its checks in order, follows
 * portal-to-portal links to a final location, and then teleports either at once or after a warmup
 * recorded in pendingTeleports. applyAppearance removes portal blocks from a portal's region and
 * refills one centre plane with nether or end portal blocks, replacing only air.
 */
package org.braretec.worldManager.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.api.PortalService;
import org.braretec.worldManager.api.event.PortalActivateEvent;
import org.braretec.worldManager.api.event.PortalTeleportEvent;
import org.braretec.worldManager.model.Portal;
import org.braretec.worldManager.model.PortalDestination;
import org.braretec.worldManager.model.PortalRegion;

/**
 * Implementation of PortalService that manages portals in the world.
 */
public class WorldManagerPortalService implements PortalService {
    
    private final WorldManager plugin;
    /**
     * Every lookup, create and delete lowercases the name first, so names are case-insensitive.
     * The Portal keeps its original casing, and savePortals uses that casing for the YAML keys.
     */
    private final Map<String, Portal> portals = new ConcurrentHashMap<>(); // lowercase name -> portal
    /**
     * Maps each player to an inner map of lowercase portal name to the epoch millis of their last
     * successful teleport. Entries are written only for portals whose cooldown is positive, and
     * deletePortal strips the deleted name from every inner map.
     */
    private final Map<UUID, Map<String, Long>> playerCooldowns = new ConcurrentHashMap<>();
    /**
     * Stores portal.getName() with its original casing, because the warmup task compares it using
     * case-sensitive equals.
     */
    private final Map<UUID, String> pendingTeleports = new ConcurrentHashMap<>(); // player -> portal name
    /**
     * Volatile so a scheduled save cannot be queued twice. It is reset in the task's finally
     * block, so a save that throws still lets later saves be scheduled.
     */
    private volatile boolean saveScheduled = false;
    private int saveTaskId = -1;
    /**
     * Guards startAppearanceTicker against starting a second timer.
     */
    private int appearanceTickerTaskId = -1;
    /**
     * Counts ticker runs, not game ticks: the timer fires every 40 ticks. A particle period of 3
     * therefore spawns particles every 120 ticks.
     */
    private int appearanceTickCounter = 0;
    
    private File dataFile;
    private FileConfiguration data;
    
    /**
     * load runs before the ticker starts, so the ticker's first run already sees the portals read
     * from disk.
     */
    public WorldManagerPortalService(WorldManager plugin) {
        this.plugin = plugin;
        load();
        startAppearanceTicker();
    }
    
    /**
     * Creates the data folder and an empty portals.yml if they are missing. If createNewFile
     * throws, the method logs and returns before data or the map are touched. On the first call
     * that leaves data null, and savePortals handles that case.
     */
    private void load() {
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            dataFile = new File(plugin.getDataFolder(), "portals.yml");
            if (!dataFile.exists()) {
                dataFile.createNewFile();
            }
            
            data = YamlConfiguration.loadConfiguration(dataFile);
            portals.clear();
            
            ConfigurationSection portalsSection = data.getConfigurationSection("portals");
            if (portalsSection != null) {
                // Keys keep their file casing. Two keys that differ only in case collide on the
                // lowercase map key, and the one read last wins.
                for (String name : portalsSection.getKeys(false)) {
                    ConfigurationSection portalSection = portalsSection.getConfigurationSection(name);
                    if (portalSection != null) {
                        Portal portal = Portal.load(name, portalSection);
                        portals.put(name.toLowerCase(), portal);
                    }
                }
            }
            
            plugin.getLogger().info("Loaded " + portals.size() + " portals");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load portals.yml: " + e.getMessage());
        }
    }
    
    /**
     * Delays the write by 100 ticks, which is five seconds at 20 ticks per second. Any call made
     * while a save is already pending returns at once, so a burst of changes produces one file
     * write.
     */
    @Override
    public void scheduleSave() {
        if (saveScheduled) {
            return;
        }
        
        saveScheduled = true;
        saveTaskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                savePortals();
            } finally {
                saveScheduled = false;
                saveTaskId = -1;
            }
        }, 100L).getTaskId(); // Save after 5 seconds
    }

    private void startAppearanceTicker() {
        // The id is -1 only before the first start, so this makes the method a no-op after that.
        if (appearanceTickerTaskId != -1) return;
        appearanceTickerTaskId = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                appearanceTickCounter++;
                for (Portal portal : portals.values()) {
                    if (portal.getRegion() == null) continue;
                    // Only portals with a region and appearance type PARTICLES are animated here.
                    // NETHER and END appearances are block-based and handled by applyAppearance.
                    if (!portal.getAppearanceType().equalsIgnoreCase("PARTICLES")) continue;
                    // Clamps a zero or negative configured period to 1, which avoids a modulo by
                    // zero and makes that portal emit particles on every run.
                    int period = Math.max(1, portal.getAppearanceParticlePeriod());
                    if ((appearanceTickCounter % period) == 0) {
                        // Catches errors per portal, so one portal whose particles fail does not
                        // stop the rest of the loop.
                        try { spawnConfiguredParticles(portal); } catch (Throwable t) { plugin.getLogger().warning("Particles of portal " + portal.getName() + ": " + t); }
                    }
                }
            } catch (Throwable ignored) {
                // Errors are ignored so the ticker keeps running
            }
        }, 40L, 40L).getTaskId(); // start after 2s, repeat every 2s
    }

    /**
     * Clears existing portal blocks first, so switching the type or plane leaves no old blocks
     * behind. Any type other than NETHER or END, PARTICLES included, ends with the region cleared
     * of portal blocks.
     */
    public void applyAppearance(@NotNull Portal portal) {
        PortalRegion region = portal.getRegion();
        if (region == null) return;
        World world = region.getWorld();
        if (world == null) return;
        String type = portal.getAppearanceType();
        // Remove existing portal blocks inside the region
        clearPortalBlocks(region);
        if (type.equalsIgnoreCase("NETHER")) {
            fillPlaneWithNetherPortal(portal);
        } else if (type.equalsIgnoreCase("END")) {
            fillPlaneWithEndPortal(portal);
        }
    }

    /**
     * Fills a single vertical slab of the region with nether portal blocks. Plane X fixes x and
     * spans y and z, plane Z fixes z and spans y and x, and any other value falls through to the
     * automatic choice. Only air blocks are replaced, and the false argument skips physics updates
     * while placing.
     */
    private void fillPlaneWithNetherPortal(Portal portal) {
        PortalRegion region = portal.getRegion();
        if (region == null) return;
        World world = region.getWorld();
        if (world == null) return;
        String plane = portal.getAppearancePlane();

        // Compute region bounds
        int minX = region.getMinX();
        int maxX = region.getMaxX();
        int minY = region.getMinY();
        int maxY = region.getMaxY();
        int minZ = region.getMinZ();
        int maxZ = region.getMaxZ();

        // Determine the fixed plane index based on plane and region center
        int midX = (minX + maxX) / 2;
        // The integer division truncates toward zero. For minX 10 and maxX 13 the slab is at x 11,
        // and for minX -5 and maxX -2 it is at -7/2 = -3.
        int midZ = (minZ + maxZ) / 2;

        BlockData data = Bukkit.createBlockData(Material.NETHER_PORTAL);
        if ("X".equalsIgnoreCase(plane)) {
            // swirl along Z
            if (data instanceof Orientable) { ((Orientable) data).setAxis(Axis.Z); }
            int x = midX;
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setBlockData(data, false);
                    }
                }
            }
            return;
        }
        if ("Z".equalsIgnoreCase(plane)) {
            // swirl along X
            if (data instanceof Orientable) { ((Orientable) data).setAxis(Axis.X); }
            int z = midZ;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setBlockData(data, false);
                    }
                }
            }
            return;
        }
        // AUTO heuristic: if X extent is thinner than Z extent, choose plane X, else Z
        int thicknessX = (maxX - minX) + 1;
        int thicknessZ = (maxZ - minZ) + 1;
        if (thicknessX <= thicknessZ) {
            if (data instanceof Orientable) { ((Orientable) data).setAxis(Axis.Z); }
            int x = midX;
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setBlockData(data, false);
                    }
                }
            }
        } else {
            if (data instanceof Orientable) { ((Orientable) data).setAxis(Axis.X); }
            int z = midZ;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setBlockData(data, false);
                    }
                }
            }
        }
    }

    /**
     * Places END_PORTAL blocks with no block-data orientation. Unlike the nether variant it also
     * supports HORIZONTAL, a layer at the middle y. Only air is replaced, without physics updates.
     */
    private void fillPlaneWithEndPortal(Portal portal) {
        PortalRegion region = portal.getRegion();
        if (region == null) return;
        World world = region.getWorld();
        if (world == null) return;
        String plane = portal.getAppearancePlane();

        // Compute region bounds
        int minX = region.getMinX();
        int maxX = region.getMaxX();
        int minY = region.getMinY();
        int maxY = region.getMaxY();
        int minZ = region.getMinZ();
        int maxZ = region.getMaxZ();

        // Centers
        int midX = (minX + maxX) / 2;
        // midY is needed only here, for the horizontal layer.
        int midY = (minY + maxY) / 2;
        int midZ = (minZ + maxZ) / 2;

        if ("HORIZONTAL".equalsIgnoreCase(plane)) {
            int y = midY;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
            return;
        }
        if ("X".equalsIgnoreCase(plane)) {
            int x = midX;
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
            return;
        }
        if ("Z".equalsIgnoreCase(plane)) {
            int z = midZ;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
            return;
        }
        // AUTO heuristic: fill the thinnest dimension center plane
        int thicknessX = (maxX - minX) + 1;
        // The automatic choice fills the centre plane across the thinnest extent, preferring Y,
        // then X, on ties. A 3x1x3 region gets a horizontal layer at its single y. A 1x4x3 region
        // fails the Y test because 4 > 1 and gets the fixed-x slab.
        int thicknessY = (maxY - minY) + 1;
        int thicknessZ = (maxZ - minZ) + 1;
        if (thicknessY <= thicknessX && thicknessY <= thicknessZ) {
            int y = midY;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
        } else if (thicknessX <= thicknessZ) {
            int x = midX;
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
        } else {
            int z = midZ;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    Block b = world.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        b.setType(Material.END_PORTAL, false);
                    }
                }
            }
        }
    }

    /**
     * Scans every block in the region's box, so its cost grows with the region's volume. Only
     * NETHER_PORTAL and END_PORTAL blocks become air, with physics updates off, and all other
     * blocks stay as they are.
     */
    public void clearPortalBlocks(PortalRegion region) {
        World world = region.getWorld();
        if (world == null) return;
        for (int x = region.getMinX(); x <= region.getMaxX(); x++) {
            for (int y = region.getMinY(); y <= region.getMaxY(); y++) {
                for (int z = region.getMinZ(); z <= region.getMaxZ(); z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material t = block.getType();
                    if (t == Material.NETHER_PORTAL || t == Material.END_PORTAL) {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    /**
     * Uses the portal's appearance settings: the particle type and count, the per-axis spread as
     * offsets around the region centre, and the speed as the extra argument.
     */
    private void spawnConfiguredParticles(@NotNull Portal portal) {
        PortalRegion region = portal.getRegion();
        if (region == null) return;
        World world = region.getWorld();
        if (world == null) return;
        Location center = region.getCenter();
        if (center == null) return;
        world.spawnParticle(
            portal.getAppearanceParticle(),
            center,
            portal.getAppearanceParticleCount(),
            portal.getAppearanceParticleSpreadX(),
            portal.getAppearanceParticleSpreadY(),
            portal.getAppearanceParticleSpreadZ(),
            portal.getAppearanceParticleSpeed()
        );
    }
    
    /**
     * Removes the whole portals section before rewriting it from the map. That way deleted portals
     * disappear from the file, and portals whose names differ only in case cannot both remain.
     */
    @Override
    public void savePortals() {
        try {
            if (data == null) {
                data = new YamlConfiguration();
            }
            
            data.set("portals", null);
            ConfigurationSection portalsSection = data.createSection("portals");
            
            for (Portal portal : portals.values()) {
                ConfigurationSection portalSection = portalsSection.createSection(portal.getName());
                portal.save(portalSection);
            }
            
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save portals.yml: " + e.getMessage());
        }
    }
    
    /**
     * Replaces the map with the file's contents. Changes not yet written by a pending save are
     * lost, while cooldowns and pending teleports are kept.
     */
    @Override
    public void reloadPortals() {
        load();
    }
    
    /**
     * Returns null when the name clashes case-insensitively with an existing portal. Otherwise it
     * stores a new Portal under the lowercase key and schedules a save.
     */
    @Override
    @Nullable
    public Portal createPortal(@NotNull String name) {
        String key = name.toLowerCase();
        if (portals.containsKey(key)) {
            return null;
        }
        
        Portal portal = new Portal(name);
        portals.put(key, portal);
        scheduleSave();
        return portal;
    }
    
    @Override
    public boolean deletePortal(@NotNull String name) {
        String key = name.toLowerCase();
        Portal removed = portals.remove(key);
        if (removed != null) {
            // Clear cooldowns
            for (Map<String, Long> cooldowns : playerCooldowns.values()) {
                // Cooldown keys use the same lowercase form as the portal map, so this removes the
                // deleted portal's timestamps for every player.
                cooldowns.remove(key);
            }
            scheduleSave();
            return true;
        }
        return false;
    }
    
    @Override
    @Nullable
    public Portal getPortal(@NotNull String name) {
        return portals.get(name.toLowerCase());
    }
    
    /**
     * Returns a copy, so callers can modify the result without changing the portal map.
     */
    @Override
    @NotNull
    public Collection<Portal> getAllPortals() {
        return new ArrayList<>(portals.values());
    }
    
    @Override
    @NotNull
    public Collection<Portal> getPortalsInWorld(@NotNull String worldName) {
        // Portals without a region are skipped, and world names are compared case-insensitively.
        return portals.values().stream()
            .filter(p -> p.getRegion() != null && p.getRegion().getWorldName().equalsIgnoreCase(worldName))
            .collect(Collectors.toList());
    }
    
    /**
     * Returns the first enabled portal that contains the location. ConcurrentHashMap has no
     * defined iteration order, so where portals overlap, which one is returned is not fixed.
     */
    @Override
    @Nullable
    public Portal getPortalAt(@NotNull Location location) {
        for (Portal portal : portals.values()) {
            if (portal.isEnabled() && portal.contains(location)) {
                return portal;
            }
        }
        return null;
    }
    
    @Override
    public boolean isNameAvailable(@NotNull String name) {
        return !portals.containsKey(name.toLowerCase());
    }
    
    /**
     * Checks run in this order: completeness, the activate event, permission, cooldown, then
     * destination. Every rejection completes the future with false. It completes with true only
     * after a successful teleport.
     */
    @Override
    @NotNull
    public CompletableFuture<Boolean> teleportThroughPortal(@NotNull Player player, @NotNull Portal portal) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        if (!portal.isComplete()) {
            future.complete(false);
            return future;
        }
        
        // Fire activate event
        PortalActivateEvent activateEvent = new PortalActivateEvent(player, portal);
        // The event fires before the permission and cooldown checks, so listeners also see
        // attempts that are rejected later. A cancel reason, if given, is shown to the player in
        // red.
        Bukkit.getPluginManager().callEvent(activateEvent);
        
        if (activateEvent.isCancelled()) {
            if (activateEvent.getCancelReason() != null) {
                player.sendMessage("§c" + activateEvent.getCancelReason());
            }
            future.complete(false);
            return future;
        }
        
        // Check permission
        if (!canUsePortal(player, portal)) {
            player.sendMessage("§cYou don't have permission to use this portal.");
            future.complete(false);
            return future;
        }
        
        // Check cooldown
        long cooldown = getRemainingCooldown(player, portal);
        // The value is whole seconds, already rounded up by getRemainingCooldown.
        if (cooldown > 0) {
            player.sendMessage("§cPlease wait " + cooldown + " seconds before using this portal again.");
            future.complete(false);
            return future;
        }
        
        // Get destination (resolving portal-to-portal links)
        Location destination = resolveDestination(portal);
        // The destination is resolved at activation time. During a warmup, changes to the portal's
        // destination are not picked up.
        if (destination == null) {
            player.sendMessage("§cPortal destination is invalid or unavailable.");
            future.complete(false);
            return future;
        }
        
        // Cloned before any warmup, so the teleport event reports where the player stood at
        // activation.
        Location from = player.getLocation().clone();
        
        // Handle warmup
        int warmup = portal.getWarmupSeconds();
        // The warmup converts seconds to ticks, for example 3 seconds to 60 ticks. The pending
        // entry is the only way to abort the teleport: removing it through cancelPendingTeleport
        // makes the delayed task report that the player moved.
        if (warmup > 0) {
            player.sendMessage("§7Teleporting in §b" + warmup + "§7 seconds...");
            pendingTeleports.put(player.getUniqueId(), portal.getName());
            
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) {
                    future.complete(false);
                    return;
                }
                
                // Removing the entry here, rather than just reading it, ensures the same pending
                // entry cannot be consumed a second time.
                String pendingPortal = pendingTeleports.remove(player.getUniqueId());
                if (pendingPortal == null) {
                    player.sendMessage("§cTeleport cancelled - you moved!");
                    future.complete(false);
                    return;
                }
                
                // A later activation through a different portal overwrites this player's entry
                // with that portal's name, so the earlier delayed task cancels itself here.
                if (!pendingPortal.equals(portal.getName())) {
                    player.sendMessage("§cTeleport cancelled!");
                    future.complete(false);
                    return;
                }
                
                performTeleport(player, portal, from, destination, future);
            }, warmup * 20L);
        } else {
            performTeleport(player, portal, from, destination, future);
        }
        
        return future;
    }
    
    private void performTeleport(Player player, Portal portal, Location from, Location destination, CompletableFuture<Boolean> future) {
        // The cooldown timestamp, use count and teleport event are applied only after the
        // asynchronous teleport reports success. A failed teleport therefore starts no cooldown.
        player.teleportAsync(destination).thenAccept(success -> {
            if (success) {
                // Update portal stats
                portal.incrementUseCount();
                scheduleSave();
                
                // Set cooldown
                if (portal.getCooldownSeconds() > 0) {
                    // Stored under the lowercase name, which is the key getRemainingCooldown and
                    // deletePortal use.
                    playerCooldowns.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                        .put(portal.getName().toLowerCase(), System.currentTimeMillis());
                }
                
                // Play sound (use the player's current location, not stored 'from')
                if (portal.isPlaySound()) {
                    // Played at the arrival location, after the teleport.
                    player.playSound(player.getLocation(), portal.getSound(), 1.0f, 1.0f);
                }
                
                // Fire teleport event
                PortalTeleportEvent teleportEvent = new PortalTeleportEvent(player, portal, from, destination);
                Bukkit.getPluginManager().callEvent(teleportEvent);
                
                future.complete(true);
            } else {
                player.sendMessage("§cTeleport failed!");
                future.complete(false);
            }
        });
    }
    
    @Nullable
    private Location resolveDestination(Portal portal) {
        return resolveDestination(portal, new HashSet<>(), 0);
    }
    
    /**
     * Follows PORTAL-type links recursively until a non-link destination returns its stored
     * location, which may itself be null. The visited set of lowercase names and the depth cap of
     * 32 both stop endless chains. For A linking to B and B linking back to A: a is added, B is
     * resolved, b is added, A is resolved again, and adding a fails, giving null.
     */
    private Location resolveDestination(Portal portal, Set<String> visited, int depth) {
        if (portal == null || depth > 32) {
            return null; // Chain too deep or portal not found
        }
        
        PortalDestination dest = portal.getDestination();
        if (dest == null) {
            return null;
        }
        
        if (dest.getType() == PortalDestination.Type.PORTAL) {
            String linkedName = dest.getLinkedPortalName();
            if (linkedName == null) {
                return null;
            }
            
            String currentName = portal.getName();
            String normalizedCurrent = currentName.toLowerCase();
            // The name is added before following the link, so reaching any portal a second time in
            // the same chain returns null.
            if (!visited.add(normalizedCurrent)) {
                // Cycle detected (revisited current portal)
                return null;
            }
            
            // Check for self-loop
            if (currentName.equalsIgnoreCase(linkedName)) {
                // A portal linked to itself is rejected at once, without the extra recursion step
                // the visited check would need.
                return null;
            }
            
            Portal linkedPortal = getPortal(linkedName);
            if (linkedPortal == null) {
                return null; // Linked portal doesn't exist
            }
            
            return resolveDestination(linkedPortal, visited, depth + 1);
        } else {
            return dest.getLocation();
        }
    }
    
    @Override
    public boolean canUsePortal(@NotNull Player player, @NotNull Portal portal) {
        // A disabled portal is always unusable, whatever permissions the player has.
        if (!portal.isEnabled()) {
            return false;
        }
        
        String permission = portal.getPermission();
        // A null or empty permission means the portal is open to every player.
        if (permission != null && !permission.isEmpty()) {
            return player.hasPermission(permission);
        }
        
        return true;
    }
    
    @Override
    public long getRemainingCooldown(@NotNull Player player, @NotNull Portal portal) {
        int cooldownSeconds = portal.getCooldownSeconds();
        if (cooldownSeconds <= 0) {
            return 0L;
        }
        
        Map<String, Long> cooldowns = playerCooldowns.get(player.getUniqueId());
        if (cooldowns == null) {
            return 0L;
        }
        
        Long lastUse = cooldowns.get(portal.getName().toLowerCase());
        if (lastUse == null) {
            return 0L;
        }
        
        long elapsed = System.currentTimeMillis() - lastUse;
        // Converts the cooldown to millis before subtracting the elapsed time.
        long remaining = (cooldownSeconds * 1000L) - elapsed;
        // Rounds up to whole seconds. With a 10 s cooldown and 2500 ms elapsed, 7500 becomes (7500
        // + 999) / 1000 = 8. Once the cooldown has passed the remainder is zero or negative, for
        // example -500 gives 499 / 1000 = 0, and the max keeps it at zero.
        return Math.max(0L, (remaining + 999L) / 1000L); // Round up to seconds
    }
    
    /**
     * Separate from the appearance ticker: it uses the showParticles flag and the portal's
     * particle type, with a fixed count of 20, a spread of 1.0 on each axis and a speed of 0.1.
     */
    @Override
    public void spawnPortalEffects(@NotNull Portal portal) {
        // Simple effect: spawn particles at the portal region center
        if (!portal.isShowParticles()) {
            return;
        }
        
        PortalRegion region = portal.getRegion();
        if (region == null || region.getWorld() == null) {
            return;
        }
        
        Location center = region.getCenter();
        if (center == null) return;
        
        // Spawn particles near portal center
        center.getWorld().spawnParticle(
            portal.getParticle(),
            center,
            20,
            1.0, 1.0, 1.0,
            0.1
        );
    }
    
    // Helper methods for pending teleports
    public void cancelPendingTeleport(UUID playerUUID) {
        // Removing the entry before the warmup task runs makes that task complete the teleport
        // future with false.
        pendingTeleports.remove(playerUUID);
    }
    
    /**
     * True from activation until the warmup task consumes the entry or cancelPendingTeleport
     * removes it.
     */
    public boolean hasPendingTeleport(UUID playerUUID) {
        return pendingTeleports.containsKey(playerUUID);
    }
}
