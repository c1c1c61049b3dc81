// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mobGriefing");
    public static final GameRule<Boolean> NATURAL_REGENERATION = new GameRule<>("naturalRegeneration");
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick");
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory");
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius");
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed");
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = new GameRule<>("maxEntityCramming");

    private final String name;

    /**
     * Only the rule name is kept; Bukkit's GameRule also records the value type, returned by
     * getType.
     */
    private GameRule(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
