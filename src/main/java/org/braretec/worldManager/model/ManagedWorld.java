/*
 * Holds the stored settings of one managed world, reads them from a configuration section and
 * writes them back, and pushes them onto the live world. Most settings are wrapper types where
 * null means "not configured": load leaves absent keys null, save writes null so the key is
 * removed, and applyToWorldIfLoaded skips null settings so the world keeps its own value. Only
 * keepSpawnLoaded and the allowed-mob set are always present. applyToWorldIfLoaded does nothing
 * until a world with this name is loaded, so it has to be called again once the world loads.
 */
package org.braretec.worldManager.model;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

public class ManagedWorld {
    /**
     * The world name, used both as the registry key and to look the world up in Bukkit; it cannot
     * change after construction.
     */
    private final String name;
    private String alias;
    private GameMode gamemode;
    private Location spawn;
    /**
     * Primitive, so it is always applied; load defaults it to true when the key is absent.
     */
    private boolean keepSpawnLoaded;
    /**
     * Final set whose getter hands out this same instance, so callers add or remove mobs on it
     * directly. An empty set means every mob may spawn.
     */
    private final Set<EntityType> allowedMobs = new HashSet<>();
    private World.Environment environment;

    private Difficulty difficulty;
    private Boolean pvp;
    private Boolean lockTime;
    private Long time;
    private Boolean lockWeather;
    /**
     * Free text compared case-insensitively with RAIN and THUNDER; any other value clears the
     * weather when applied.
     */
    private String weather;
    private Boolean mobGriefing;
    private Boolean naturalRegen;
    private Boolean fireTick;
    private Boolean keepInventory;
    /**
     * Saved under the key spawn-protection but applied as the spawn-radius game rule, and only
     * when a spawn is set.
     */
    private Integer spawnRadius;
    private Integer randomTickSpeed;
    private Integer maxEntityCramming;

    private Double borderSize;
    /**
     * Only its x and z are used and saved; load creates it with y set to 0.
     */
    private Location borderCenter;

    private String resourcePackUrl;
    private String resourcePackHash;
    /**
     * Null is treated as not required by the listener.
     */
    private Boolean resourcePackRequired;

    public ManagedWorld(String name) { this.name = name; }

    public String getName() { return name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public GameMode getGamemode() { return gamemode; }
    public void setGamemode(GameMode gamemode) { this.gamemode = gamemode; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public Boolean getPvp() { return pvp; }
    public void setPvp(Boolean pvp) { this.pvp = pvp; }
    public Boolean getLockTime() { return lockTime; }
    public void setLockTime(Boolean lockTime) { this.lockTime = lockTime; }
    public Long getTime() { return time; }
    public void setTime(Long time) { this.time = time; }
    public Boolean getLockWeather() { return lockWeather; }
    public void setLockWeather(Boolean lockWeather) { this.lockWeather = lockWeather; }
    public String getWeather() { return weather; }
    public void setWeather(String weather) { this.weather = weather; }
    public Boolean getMobGriefing() { return mobGriefing; }
    public void setMobGriefing(Boolean mobGriefing) { this.mobGriefing = mobGriefing; }
    public Boolean getNaturalRegen() { return naturalRegen; }
    public void setNaturalRegen(Boolean naturalRegen) { this.naturalRegen = naturalRegen; }
    public Boolean getFireTick() { return fireTick; }
    public void setFireTick(Boolean fireTick) { this.fireTick = fireTick; }
    public Boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(Boolean keepInventory) { this.keepInventory = keepInventory; }
    public Integer getSpawnRadius() { return spawnRadius; }
    public void setSpawnRadius(Integer spawnRadius) { this.spawnRadius = spawnRadius; }
    public Integer getRandomTickSpeed() { return randomTickSpeed; }
    public void setRandomTickSpeed(Integer randomTickSpeed) { this.randomTickSpeed = randomTickSpeed; }
    public Integer getMaxEntityCramming() { return maxEntityCramming; }
    public void setMaxEntityCramming(Integer maxEntityCramming) { this.maxEntityCramming = maxEntityCramming; }
    public Location getSpawn() { return spawn; }
    public void setSpawn(Location spawn) { this.spawn = spawn; }
    public boolean isKeepSpawnLoaded() { return keepSpawnLoaded; }
    public void setKeepSpawnLoaded(boolean keepSpawnLoaded) { this.keepSpawnLoaded = keepSpawnLoaded; }
    public Set<EntityType> getAllowedMobs() { return allowedMobs; }
    public World.Environment getEnvironment() { return environment; }
    public void setEnvironment(World.Environment environment) { this.environment = environment; }
    public Double getBorderSize() { return borderSize; }
    public void setBorderSize(Double borderSize) { this.borderSize = borderSize; }
    public Location getBorderCenter() { return borderCenter; }
    public void setBorderCenter(Location borderCenter) { this.borderCenter = borderCenter; }
    public String getResourcePackUrl() { return resourcePackUrl; }
    public void setResourcePackUrl(String resourcePackUrl) { this.resourcePackUrl = resourcePackUrl; }
    public String getResourcePackHash() { return resourcePackHash; }
    public void setResourcePackHash(String resourcePackHash) { this.resourcePackHash = resourcePackHash; }
    /**
     * Returns the Boolean wrapper, so callers must handle null.
     */
    public Boolean isResourcePackRequired() { return resourcePackRequired; }
    public void setResourcePackRequired(Boolean resourcePackRequired) { this.resourcePackRequired = resourcePackRequired; }

    /**
     * Settings are applied in a fixed order; time is set after the daylight rule, and the stored
     * weather after the weather-cycle rule.
     */
    public void applyToWorldIfLoaded() {
        World world = Bukkit.getWorld(name);
        if (world == null) return;

        world.setKeepSpawnInMemory(keepSpawnLoaded);

        if (difficulty != null) world.setDifficulty(difficulty);

        if (pvp != null) world.setPVP(pvp);

        if (spawn != null) {
            // A spawn loaded while its world was absent has a null world, so it is bound to this
            // world here, which changes the stored Location itself.
            if (spawn.getWorld() == null) spawn.setWorld(world);
            world.setSpawnLocation(spawn);
        }

        if (borderSize != null || borderCenter != null) {
            WorldBorder wb = world.getWorldBorder();
            // Size is clamped to at least 1, e.g. a stored 0.5 becomes 1.0.
            if (borderSize != null) wb.setSize(Math.max(1, borderSize));
            if (borderCenter != null) wb.setCenter(borderCenter.getX(), borderCenter.getZ());
        }

        // The lock flags are inverted into cycle rules: lockTime true turns DO_DAYLIGHT_CYCLE off,
        // false turns it on.
        if (lockTime != null) world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, !lockTime);
        if (time != null) world.setFullTime(time);

        if (lockWeather != null) world.setGameRule(GameRule.DO_WEATHER_CYCLE, !lockWeather);
        if (weather != null) {
            // "thunder" gives storm and thunder both true, "rain" gives storm true and thunder
            // false, and "clear" or anything else turns both off.
            boolean storm = "RAIN".equalsIgnoreCase(weather) || "THUNDER".equalsIgnoreCase(weather);
            boolean thunder = "THUNDER".equalsIgnoreCase(weather);
            world.setStorm(storm);
            world.setThundering(thunder);
        }

        if (mobGriefing != null) world.setGameRule(GameRule.MOB_GRIEFING, mobGriefing);
        if (naturalRegen != null) world.setGameRule(GameRule.NATURAL_REGENERATION, naturalRegen);
        if (fireTick != null) world.setGameRule(GameRule.DO_FIRE_TICK, fireTick);
        if (keepInventory != null) world.setGameRule(GameRule.KEEP_INVENTORY, keepInventory);
        // Negative numbers are clamped to 0 for these three rules, e.g. a radius of -5 is applied
        // as 0.
        if (spawn != null && spawnRadius != null) world.setGameRule(GameRule.SPAWN_RADIUS, Math.max(0, spawnRadius));
        if (randomTickSpeed != null) world.setGameRule(GameRule.RANDOM_TICK_SPEED, Math.max(0, randomTickSpeed));
        if (maxEntityCramming != null) world.setGameRule(GameRule.MAX_ENTITY_CRAMMING, Math.max(0, maxEntityCramming));
    }

    /**
     * Writes every field, including nulls, so keys for unset values are removed and the section
     * mirrors this object exactly.
     */
    public void save(ConfigurationSection sec) {
        sec.set("alias", alias);
        sec.set("gamemode", gamemode != null ? gamemode.name() : null);
        sec.set("environment", environment != null ? environment.name() : null);

        if (spawn != null) {
            // The spawn's world is always saved as this world's name, regardless of which world
            // the Location holds.
            sec.set("spawn.world", name);
            sec.set("spawn.x", spawn.getX());
            sec.set("spawn.y", spawn.getY());
            sec.set("spawn.z", spawn.getZ());
            sec.set("spawn.yaw", spawn.getYaw());
            sec.set("spawn.pitch", spawn.getPitch());
        } else {
            sec.set("spawn", null);
        }
        sec.set("keep-spawn-loaded", keepSpawnLoaded);

        // Mobs are saved as enum names; HashSet iteration gives no fixed order in the list.
        sec.set("allowed-mobs", allowedMobs.stream().map(Enum::name).collect(Collectors.toList()));

        sec.set("difficulty", difficulty != null ? difficulty.name() : null);
        sec.set("pvp", pvp);
        sec.set("lock-time", lockTime);
        sec.set("time", time);
        sec.set("lock-weather", lockWeather);
        sec.set("weather", weather);
        sec.set("mob-griefing", mobGriefing);
        sec.set("natural-regen", naturalRegen);
        sec.set("fire-tick", fireTick);
        sec.set("keep-inventory", keepInventory);
        sec.set("spawn-protection", spawnRadius);
        sec.set("random-tick", randomTickSpeed);
        sec.set("max-entity-cramming", maxEntityCramming);

        // Only the border center's x and z are written; its y is not kept.
        sec.set("border.size", borderSize);
        if (borderCenter != null) {
            sec.set("border.center.world", name);
            sec.set("border.center.x", borderCenter.getX());
            sec.set("border.center.z", borderCenter.getZ());
        } else {
            sec.set("border.center", null);
        }

        sec.set("resource-pack.url", resourcePackUrl);
        sec.set("resource-pack.hash", resourcePackHash);
        sec.set("resource-pack.required", resourcePackRequired);
    }

    /**
     * Builds a new instance from a section written by save. Enum names that do not match,
     * including ones in different case since valueOf is exact, are skipped and leave the field
     * null.
     */
    public static ManagedWorld load(String name, ConfigurationSection sec) {
        ManagedWorld mw = new ManagedWorld(name);
        mw.alias = sec.getString("alias", null);

        String gm = sec.getString("gamemode", null);
        if (gm != null) try { mw.gamemode = GameMode.valueOf(gm); } catch (IllegalArgumentException ignored) {}

        String env = sec.getString("environment", null);
        if (env != null) try { mw.environment = World.Environment.valueOf(env); } catch (IllegalArgumentException ignored) {}

        if (sec.isConfigurationSection("spawn")) {
            // The spawn world falls back to this world's name; if that world is not loaded yet the
            // Location gets a null world, which applyToWorldIfLoaded fills in later.
            String wName = Objects.requireNonNullElse(sec.getString("spawn.world"), name);
            World w = Bukkit.getWorld(wName);
            double x = sec.getDouble("spawn.x"), y = sec.getDouble("spawn.y"), z = sec.getDouble("spawn.z");
            float yaw = (float) sec.getDouble("spawn.yaw"), pitch = (float) sec.getDouble("spawn.pitch");
            mw.spawn = new Location(w, x, y, z, yaw, pitch);
        }
        mw.keepSpawnLoaded = sec.getBoolean("keep-spawn-loaded", true);

        // Invalid mob names are dropped one by one, so the rest of the list still loads.
        if (sec.isList("allowed-mobs")) {
            for (String s : sec.getStringList("allowed-mobs")) {
                try { mw.allowedMobs.add(EntityType.valueOf(s)); } catch (IllegalArgumentException ignored) {}
            }
        }

        String diff = sec.getString("difficulty", null);
        if (diff != null) try { mw.difficulty = Difficulty.valueOf(diff); } catch (IllegalArgumentException ignored) {}

        // The contains checks keep absent keys null; calling getBoolean directly would turn them
        // into false and force the rule when applied.
        if (sec.contains("pvp")) mw.pvp = sec.getBoolean("pvp");
        if (sec.contains("lock-time")) mw.lockTime = sec.getBoolean("lock-time");
        if (sec.contains("time")) mw.time = sec.getLong("time");
        if (sec.contains("lock-weather")) mw.lockWeather = sec.getBoolean("lock-weather");
        // The weather field is still null at this point, so an absent key leaves it null.
        mw.weather = sec.getString("weather", mw.weather);
        if (sec.contains("mob-griefing")) mw.mobGriefing = sec.getBoolean("mob-griefing");
        if (sec.contains("natural-regen")) mw.naturalRegen = sec.getBoolean("natural-regen");
        if (sec.contains("fire-tick")) mw.fireTick = sec.getBoolean("fire-tick");
        if (sec.contains("keep-inventory")) mw.keepInventory = sec.getBoolean("keep-inventory");
        if (sec.contains("spawn-protection")) mw.spawnRadius = sec.getInt("spawn-protection");
        if (sec.contains("random-tick")) mw.randomTickSpeed = sec.getInt("random-tick");
        if (sec.contains("max-entity-cramming")) mw.maxEntityCramming = sec.getInt("max-entity-cramming");

        if (sec.isConfigurationSection("border")) {
            ConfigurationSection b = sec.getConfigurationSection("border");
            if (b != null) {
                if (b.contains("size")) mw.borderSize = b.getDouble("size");
                if (b.isConfigurationSection("center")) {
                    double cx = b.getDouble("center.x"), cz = b.getDouble("center.z");
                    // The center is bound to this world by name, which may be null if the world is
                    // not loaded yet.
                    mw.borderCenter = new Location(Bukkit.getWorld(name), cx, 0, cz);
                }
            }
        }

        if (sec.isConfigurationSection("resource-pack")) {
            ConfigurationSection rp = sec.getConfigurationSection("resource-pack");
            if (rp != null) {
                mw.resourcePackUrl = rp.getString("url", null);
                mw.resourcePackHash = rp.getString("hash", null);
                // A missing required key stays null, unlike url and hash, which are read whether
                // present or not.
                if (rp.contains("required")) mw.resourcePackRequired = rp.getBoolean("required");
            }
        }

        return mw;
    }
}
