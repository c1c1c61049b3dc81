package org.braretec.worldManager.model;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trigger area of a portal: the box of blocks between two corners, inclusive,
 * in one world.
 */
public class PortalRegion {
    private final String worldName;
    private final int minX, minY, minZ;
    private final int maxX, maxY, maxZ;

    /**
     * Creates the region between two corner blocks, in the world of the first corner.
     *
     * @param pos1 The first corner
     * @param pos2 The second corner
     */
    public PortalRegion(@NotNull Location pos1, @NotNull Location pos2) {
        this(pos1.getWorld().getName(),
                Math.min(pos1.getBlockX(), pos2.getBlockX()), Math.min(pos1.getBlockY(), pos2.getBlockY()), Math.min(pos1.getBlockZ(), pos2.getBlockZ()),
                Math.max(pos1.getBlockX(), pos2.getBlockX()), Math.max(pos1.getBlockY(), pos2.getBlockY()), Math.max(pos1.getBlockZ(), pos2.getBlockZ()));
    }

    private PortalRegion(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.worldName = worldName;
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    /** Gets the world of this region, or null if it is not loaded. */
    @Nullable
    public World getWorld() {
        return Bukkit.getWorld(worldName);
    }

    @NotNull
    public String getWorldName() { return worldName; }
    public int getMinX() { return minX; }
    public int getMinY() { return minY; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxY() { return maxY; }
    public int getMaxZ() { return maxZ; }

    /** Gets the number of blocks in this region. */
    public long getVolume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /** Gets the center of this region, or null if its world is not loaded. */
    @Nullable
    public Location getCenter() {
        World world = getWorld();
        if (world == null) return null;
        return new Location(world, (minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
    }

    /** Checks if the block of a location lies inside this region. */
    public boolean contains(@NotNull Location location) {
        World world = location.getWorld();
        if (world == null || !world.getName().equalsIgnoreCase(worldName)) return false;
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** Checks if this region shares at least one block with another region. */
    public boolean overlaps(@NotNull PortalRegion other) {
        return worldName.equalsIgnoreCase(other.worldName)
                && minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
    }

    /** Saves this region to a configuration section. */
    public void save(@NotNull ConfigurationSection section) {
        section.set("world", worldName);
        section.set("min-x", minX);
        section.set("min-y", minY);
        section.set("min-z", minZ);
        section.set("max-x", maxX);
        section.set("max-y", maxY);
        section.set("max-z", maxZ);
    }

    /** Loads a region from a configuration section. */
    @NotNull
    public static PortalRegion load(@NotNull ConfigurationSection section) {
        return new PortalRegion(section.getString("world"),
                section.getInt("min-x"), section.getInt("min-y"), section.getInt("min-z"),
                section.getInt("max-x"), section.getInt("max-y"), section.getInt("max-z"));
    }
}
