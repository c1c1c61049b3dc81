package org.braretec.worldManager.model;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a portal in the portal system.
 * A portal has a region (trigger area) and a destination (where to teleport).
 */
public class Portal {
    private final String name;
    private PortalRegion region;
    private PortalDestination destination;
    private boolean enabled;
    private String permission;
    private int warmupSeconds;
    private int cooldownSeconds;
    private Particle particle;
    private Sound sound;
    private boolean showParticles;
    private boolean playSound;

    // Visual appearance of the portal block area
    private String appearanceType;
    private String appearancePlane;
    private Particle appearanceParticle;
    private int appearanceParticleCount;
    private double appearanceParticleSpreadX;
    private double appearanceParticleSpreadY;
    private double appearanceParticleSpreadZ;
    private double appearanceParticleSpeed;
    private int appearanceParticlePeriod;
    
    // Metadata
    private String creator;
    private long createdAt;
    private long lastUsed;
    private volatile int useCount;
    
    /**
     * Creates a new portal with the given name.
     *
     * @param name The name of the portal
     */
    public Portal(@NotNull String name) {
        this.name = name;
        this.enabled = true;
        this.warmupSeconds = 0;
        this.cooldownSeconds = 0;
        this.particle = Particle.PORTAL;
        this.sound = Sound.ENTITY_ENDERMAN_TELEPORT;
        this.showParticles = true;
        this.playSound = true;
        this.appearanceType = "NONE";
        this.appearancePlane = "AUTO";
        this.appearanceParticle = Particle.PORTAL;
        this.appearanceParticleCount = 20;
        this.appearanceParticleSpreadX = 1.0;
        this.appearanceParticleSpreadY = 1.0;
        this.appearanceParticleSpreadZ = 1.0;
        this.appearanceParticleSpeed = 0.1;
        this.appearanceParticlePeriod = 1;
        this.createdAt = System.currentTimeMillis();
    }
    
    /**
     * Gets the name of this portal.
     *
     * @return The portal name
     */
    @NotNull
    public String getName() {
        return name;
    }
    
    /**
     * Gets the region (trigger area) of this portal.
     *
     * @return The portal region, or null if not set
     */
    @Nullable
    public PortalRegion getRegion() {
        return region;
    }
    
    /**
     * Sets the region (trigger area) for this portal.
     *
     * @param region The portal region
     */
    public void setRegion(@Nullable PortalRegion region) {
        this.region = region;
    }
    
    /**
     * Gets the destination of this portal.
     *
     * @return The portal destination, or null if not set
     */
    @Nullable
    public PortalDestination getDestination() {
        return destination;
    }
    
    /**
     * Sets the destination for this portal.
     *
     * @param destination The portal destination
     */
    public void setDestination(@Nullable PortalDestination destination) {
        this.destination = destination;
    }
    
    /**
     * Checks if this portal is enabled.
     *
     * @return True if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets whether this portal is enabled.
     *
     * @param enabled True to enable
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Gets the permission required to use this portal.
     *
     * @return The permission, or null if no permission required
     */
    @Nullable
    public String getPermission() {
        return permission;
    }
    
    /**
     * Sets the permission required to use this portal.
     *
     * @param permission The permission, or null for no permission
     */
    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }
    
    /**
     * Gets the warmup time in seconds (delay before teleport).
     *
     * @return The warmup time in seconds
     */
    public int getWarmupSeconds() {
        return warmupSeconds;
    }
    
    /**
     * Sets the warmup time in seconds.
     *
     * @param warmupSeconds The warmup time
     */
    public void setWarmupSeconds(int warmupSeconds) {
        this.warmupSeconds = Math.max(0, warmupSeconds);
    }
    
    /**
     * Gets the cooldown time in seconds.
     *
     * @return The cooldown time in seconds
     */
    public int getCooldownSeconds() {
        return cooldownSeconds;
    }
    
    /**
     * Sets the cooldown time in seconds.
     *
     * @param cooldownSeconds The cooldown time
     */
    public void setCooldownSeconds(int cooldownSeconds) {
        this.cooldownSeconds = Math.max(0, cooldownSeconds);
    }
    
    /**
     * Gets the particle effect for this portal.
     *
     * @return The particle type
     */
    public Particle getParticle() {
        return particle;
    }
    
    /**
     * Sets the particle effect for this portal.
     *
     * @param particle The particle type
     */
    public void setParticle(@Nullable Particle particle) {
        this.particle = particle != null ? particle : Particle.PORTAL;
    }
    
    /**
     * Gets the sound effect for this portal.
     *
     * @return The sound type
     */
    public Sound getSound() {
        return sound;
    }
    
    /**
     * Sets the sound effect for this portal.
     *
     * @param sound The sound type
     */
    public void setSound(@Nullable Sound sound) {
        this.sound = sound != null ? sound : Sound.ENTITY_ENDERMAN_TELEPORT;
    }
    
    /**
     * Checks if particles are enabled.
     *
     * @return True if particles are shown
     */
    public boolean isShowParticles() {
        return showParticles;
    }
    
    /**
     * Sets whether particles are shown.
     *
     * @param showParticles True to show particles
     */
    public void setShowParticles(boolean showParticles) {
        this.showParticles = showParticles;
    }
    
    /**
     * Checks if sound is enabled.
     *
     * @return True if sound is played
     */
    public boolean isPlaySound() {
        return playSound;
    }
    
    /**
     * Sets whether sound is played.
     *
     * @param playSound True to play sound
     */
    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    /** Gets the appearance skin type (upper case, defaults to NONE). */
    @NotNull
    public String getAppearanceType() { return appearanceType; }

    /** Sets the appearance skin type. */
    public void setAppearanceType(@NotNull String appearanceType) {
        this.appearanceType = appearanceType.toUpperCase();
    }

    /** Gets the appearance plane (upper case, defaults to AUTO). */
    @NotNull
    public String getAppearancePlane() { return appearancePlane; }

    /** Sets the appearance plane. */
    public void setAppearancePlane(@NotNull String plane) {
        this.appearancePlane = plane.toUpperCase();
    }

    /** Gets the particle used for the appearance emission. */
    @NotNull
    public Particle getAppearanceParticle() { return appearanceParticle; }

    /** Sets the particle used for the appearance emission. */
    public void setAppearanceParticle(@NotNull Particle p) { this.appearanceParticle = p; }

    public int getAppearanceParticleCount() { return appearanceParticleCount; }
    public void setAppearanceParticleCount(int c) { this.appearanceParticleCount = Math.max(1, c); }

    public double getAppearanceParticleSpreadX() { return appearanceParticleSpreadX; }
    public void setAppearanceParticleSpreadX(double v) { this.appearanceParticleSpreadX = Math.max(0, v); }

    public double getAppearanceParticleSpreadY() { return appearanceParticleSpreadY; }
    public void setAppearanceParticleSpreadY(double v) { this.appearanceParticleSpreadY = Math.max(0, v); }

    public double getAppearanceParticleSpreadZ() { return appearanceParticleSpreadZ; }
    public void setAppearanceParticleSpreadZ(double v) { this.appearanceParticleSpreadZ = Math.max(0, v); }

    public double getAppearanceParticleSpeed() { return appearanceParticleSpeed; }
    public void setAppearanceParticleSpeed(double v) { this.appearanceParticleSpeed = Math.max(0, v); }

    public int getAppearanceParticlePeriod() { return appearanceParticlePeriod; }
    public void setAppearanceParticlePeriod(int t) { this.appearanceParticlePeriod = Math.max(1, t); }

    /**
     * Gets the creator of this portal.
     *
     * @return The creator's name, or null
     */
    @Nullable
    public String getCreator() {
        return creator;
    }
    
    /**
     * Sets the creator of this portal.
     *
     * @param creator The creator's name
     */
    public void setCreator(@Nullable String creator) {
        this.creator = creator;
    }
    
    /**
     * Gets the creation time of this portal.
     *
     * @return The creation time in milliseconds
     */
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Gets the last usage time of this portal.
     *
     * @return The last usage time in milliseconds
     */
    public long getLastUsed() {
        return lastUsed;
    }
    
    /**
     * Sets the last usage time.
     *
     * @param lastUsed The usage time in milliseconds
     */
    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }
    
    /**
     * Gets the total use count.
     *
     * @return The number of times this portal was used
     */
    public int getUseCount() {
        return useCount;
    }
    
    /**
     * Increments the use count.
     */
    public synchronized void incrementUseCount() {
        this.useCount++;
        this.lastUsed = System.currentTimeMillis();
    }
    
    /**
     * Checks if this portal is complete (has both region and destination and is enabled).
     *
     * @return True if the portal is complete
     */
    public boolean isComplete() {
        return region != null && destination != null && enabled;
    }
    
    /**
     * Checks if a location is within this portal's region.
     *
     * @param location The location to check
     * @return True if the location is within this portal
     */
    public boolean contains(@NotNull Location location) {
        if (region == null) return false;
        return region.contains(location);
    }
    
    /**
     * Saves this portal to a configuration section.
     *
     * @param section The configuration section
     */
    public void save(@NotNull ConfigurationSection section) {
        section.set("enabled", enabled);
        section.set("creator", creator);
        section.set("created_at", createdAt);
        section.set("last_used", lastUsed);
        section.set("use_count", useCount);
        section.set("settings.permission", permission);
        section.set("settings.warmup_seconds", warmupSeconds);
        section.set("settings.cooldown_seconds", cooldownSeconds);
        section.set("settings.show_particles", showParticles);
        section.set("settings.play_sound", playSound);
        section.set("settings.appearance_type", appearanceType);
        section.set("settings.appearance_plane", appearancePlane);
        section.set("settings.appearance_particle", appearanceParticle.name());
        section.set("settings.appearance_particle_count", appearanceParticleCount);
        section.set("settings.appearance_particle_spread_x", appearanceParticleSpreadX);
        section.set("settings.appearance_particle_spread_y", appearanceParticleSpreadY);
        section.set("settings.appearance_particle_spread_z", appearanceParticleSpreadZ);
        section.set("settings.appearance_particle_speed", appearanceParticleSpeed);
        section.set("settings.appearance_particle_period", appearanceParticlePeriod);
        if (particle != null) {
            section.set("settings.particle", particle.name());
        }
        if (sound != null) {
            section.set("settings.sound", sound.name());
        }

        if (region != null) {
            ConfigurationSection regionSection = section.createSection("region");
            region.save(regionSection);
        }

        if (destination != null) {
            ConfigurationSection destSection = section.createSection("destination");
            destination.save(destSection);
        }
    }
    
    /**
     * Loads a portal from a configuration section.
     *
     * @param name    The portal name
     * @param section The configuration section
     * @return The loaded portal
     */
    @NotNull
    public static Portal load(@NotNull String name, @NotNull ConfigurationSection section) {
        Portal portal = new Portal(name);
        
        portal.enabled = section.getBoolean("enabled", true);
        portal.creator = section.getString("creator");
        portal.createdAt = section.getLong("created_at", System.currentTimeMillis());
        portal.lastUsed = section.getLong("last_used", 0);
        portal.useCount = section.getInt("use_count", 0);
        
        portal.permission = section.getString("settings.permission");
        portal.warmupSeconds = section.getInt("settings.warmup_seconds", 0);
        portal.cooldownSeconds = section.getInt("settings.cooldown_seconds", 0);
        portal.showParticles = section.getBoolean("settings.show_particles", true);
        portal.playSound = section.getBoolean("settings.play_sound", true);
        portal.appearanceType = section.getString("settings.appearance_type", "NONE").toUpperCase();
        portal.appearancePlane = section.getString("settings.appearance_plane", "AUTO").toUpperCase();
        String ap = section.getString("settings.appearance_particle");
        if (ap != null) { try { portal.appearanceParticle = Particle.valueOf(ap); } catch (IllegalArgumentException ignored) {} }
        portal.appearanceParticleCount = section.getInt("settings.appearance_particle_count", 20);
        portal.appearanceParticleSpreadX = section.getDouble("settings.appearance_particle_spread_x", 1.0);
        portal.appearanceParticleSpreadY = section.getDouble("settings.appearance_particle_spread_y", 1.0);
        portal.appearanceParticleSpreadZ = section.getDouble("settings.appearance_particle_spread_z", 1.0);
        portal.appearanceParticleSpeed = section.getDouble("settings.appearance_particle_speed", 0.1);
        portal.appearanceParticlePeriod = section.getInt("settings.appearance_particle_period", 1);
        
        String particleName = section.getString("settings.particle");
        if (particleName != null) {
            try {
                portal.particle = Particle.valueOf(particleName);
            } catch (IllegalArgumentException ignored) {}
        }
        
        String soundName = section.getString("settings.sound");
        if (soundName != null) {
            try {
                portal.sound = Sound.valueOf(soundName);
            } catch (IllegalArgumentException ignored) {}
        }
        
        if (section.contains("region")) {
            ConfigurationSection regionSection = section.getConfigurationSection("region");
            if (regionSection != null) {
                portal.region = PortalRegion.load(regionSection);
            }
        }
        
        if (section.contains("destination")) {
            ConfigurationSection destSection = section.getConfigurationSection("destination");
            if (destSection != null) {
                portal.destination = PortalDestination.load(destSection);
            }
        }
        
        return portal;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Portal portal = (Portal) o;
        return name.equals(portal.name);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
    
    @Override
    public String toString() {
        return "Portal{name='" + name + "', enabled=" + enabled + ", complete=" + isComplete() + "}";
    }
}
