package org.braretec.worldManager.model;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a portal sends a player: a world's spawn, a fixed location, or another portal.
 */
public class PortalDestination {

    public enum Type { WORLD_SPAWN, LOCATION, PORTAL }

    private final Type type;
    private final String worldName;
    private final double x, y, z;
    private final float yaw, pitch;
    private final String linkedPortalName;

    private PortalDestination(Type type, String worldName, double x, double y, double z, float yaw, float pitch, String linkedPortalName) {
        this.type = type;
        this.worldName = worldName;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch;
        this.linkedPortalName = linkedPortalName;
    }

    /** A destination at the current spawn of a world. */
    @NotNull
    public static PortalDestination worldSpawn(@NotNull String worldName) {
        return new PortalDestination(Type.WORLD_SPAWN, worldName, 0, 0, 0, 0, 0, null);
    }

    /** A destination at a fixed location. */
    @NotNull
    public static PortalDestination location(@NotNull Location location) {
        return new PortalDestination(Type.LOCATION, location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch(), null);
    }

    /** A destination resolved through another portal. */
    @NotNull
    public static PortalDestination portal(@NotNull String portalName) {
        return new PortalDestination(Type.PORTAL, null, 0, 0, 0, 0, 0, portalName);
    }

    @NotNull
    public Type getType() { return type; }

    @Nullable
    public String getLinkedPortalName() { return linkedPortalName; }

    /**
     * Gets the location this destination points to.
     *
     * @return The location, or null for a portal link or when the world is not loaded
     */
    @Nullable
    public Location getLocation() {
        if (type == Type.PORTAL) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        if (type == Type.WORLD_SPAWN) return world.getSpawnLocation();
        return new Location(world, x, y, z, yaw, pitch);
    }

    /** Saves this destination to a configuration section. */
    public void save(@NotNull ConfigurationSection section) {
        section.set("type", type.name());
        section.set("world", worldName);
        if (type == Type.LOCATION) {
            section.set("x", x);
            section.set("y", y);
            section.set("z", z);
            section.set("yaw", yaw);
            section.set("pitch", pitch);
        }
        section.set("portal", linkedPortalName);
    }

    /** Loads a destination from a configuration section. */
    @NotNull
    public static PortalDestination load(@NotNull ConfigurationSection section) {
        Type type = Type.valueOf(section.getString("type", "WORLD_SPAWN").toUpperCase(Locale.ROOT));
        return new PortalDestination(type, section.getString("world"),
                section.getDouble("x"), section.getDouble("y"), section.getDouble("z"),
                (float) section.getDouble("yaw"), (float) section.getDouble("pitch"),
                section.getString("portal"));
    }

    @Override
    public String toString() {
        return switch (type) {
            case WORLD_SPAWN -> "spawn of " + worldName;
            case LOCATION -> String.format(Locale.ROOT, "%.1f, %.1f, %.1f in %s", x, y, z, worldName);
            case PORTAL -> "portal " + linkedPortalName;
        };
    }
}
