// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed = new java.util.Random().nextLong();
    private ChunkGenerator generator;
    private String generatorSettings = "";
    private boolean generateStructures = true;
    private WorldType type = WorldType.NORMAL;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() { return name; }

    public World.Environment environment() { return environment; }

    public WorldCreator environment(World.Environment env) {
        this.environment = env;
        return this;
    }

    public long seed() { return seed; }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public ChunkGenerator generator() { return generator; }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    /** Resolves "Plugin" or "Plugin:id" through that plug-in's default world generator, as Bukkit does. */
    public WorldCreator generator(String generator) {
        this.generator = getGeneratorForName(name, generator);
        return this;
    }

    public WorldCreator generatorSettings(String generatorSettings) {
        this.generatorSettings = generatorSettings;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public WorldType type() { return type; }

    public WorldCreator type(WorldType type) {
        this.type = type;
        return this;
    }

    /**
     * Silently gives null when the plug-in is missing or disabled; Bukkit's version also takes a
     * CommandSender and reports either case to it.
     */
    public static ChunkGenerator getGeneratorForName(String world, String name) {
        if (name == null) return null;
        String[] split = name.split(":", 2);
        Plugin plugin = Bukkit.getPluginManager().getPlugin(split[0]);
        if (plugin == null || !plugin.isEnabled()) return null;
        return plugin.getDefaultWorldGenerator(world, split.length > 1 ? split[1] : null);
    }
}
