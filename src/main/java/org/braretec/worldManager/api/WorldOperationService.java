/*
 * Declares the low-level world operations: create, load, unload and delete, copying worlds by
 * clone, import and export, and small queries, with slow work returned as futures. Creation takes
 * a WorldCreationOptions object built with a required name and environment plus optional fluent
 * settings.
 */
package org.braretec.worldManager.api;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides low-level world management operations (create, load, delete, …).
 */
public interface WorldOperationService {

    // ---------------------------------------------------------------------
    // Create / Load / Unload / Delete
    @NotNull
    CompletableFuture<World> createWorld(@NotNull WorldCreationOptions options);

    /**
     * The future yields the loaded World, and registerIfAbsent is passed along with the
     * environment.
     */
    @NotNull
    CompletableFuture<World> loadWorld(
            @NotNull String worldName,
            @NotNull World.Environment environment,
            boolean registerIfAbsent
    );

    /**
     * evacuationWorld is nullable and paired with evacuatePlayers, and the future yields whether
     * the unload happened.
     */
    @NotNull
    CompletableFuture<Boolean> unloadWorld(
            @NotNull String worldName,
            boolean save,
            boolean evacuatePlayers,
            @Nullable String evacuationWorld
    );

    /**
     * Three separate flags shape a delete: unloading first, moving to trash, and making a backup.
     */
    @NotNull
    CompletableFuture<Boolean> deleteWorld(
            @NotNull String worldName,
            boolean unloadFirst,
            boolean moveToTrash,
            boolean createBackup
    );

    // ---------------------------------------------------------------------
    // Clone / Import / Export
    @NotNull
    CompletableFuture<Boolean> cloneWorld(
            @NotNull String sourceName,
            @NotNull String targetName,
            boolean loadTarget
    );

    @NotNull
    CompletableFuture<Boolean> importWorld(
            @NotNull File folder,
            @NotNull String worldName,
            boolean deleteSource,
            boolean loadAfterImport
    );

    @NotNull
    CompletableFuture<Boolean> exportWorld(
            @NotNull String worldName,
            @NotNull File destination,
            boolean unloadFirst
    );

    // ---------------------------------------------------------------------
    // Utilities
    @NotNull
    Collection<String> getLoadableWorlds();

    boolean worldExists(@NotNull String worldName);

    boolean isWorldLoaded(@NotNull String worldName);

    @NotNull
    CompletableFuture<Boolean> saveWorld(@NotNull String worldName);

    /**
     * The area is given as a chunk centre and a radius in chunks, and the future yields an Integer
     * count.
     */
    @NotNull
    CompletableFuture<Integer> regenerateChunks(@NotNull String worldName,
                                                int centerX,
                                                int centerZ,
                                                int radiusChunks);

    // ---------------------------------------------------------------------
    // Option Builder
    class WorldCreationOptions {
        /**
         * name and environment are final and set only by the constructor, so every options object
         * has both.
         */
        private final String name;
        private final World.Environment environment;
        /**
         * Boxed types let seed, structures and the generator strings stay null when never set,
         * which tells an unset value apart from a given one.
         */
        private Long seed;
        private String generator;
        private String generatorSettings;
        private Boolean structures;
        /**
         * Both flags start true, so options built with only the constructor ask for registering
         * and loading.
         */
        private boolean autoRegister = true;
        private boolean autoLoad = true;

        public WorldCreationOptions(@NotNull String name, @NotNull World.Environment environment) {
            this.name = name;
            this.environment = environment;
        }

        public String getName() { return name; }
        public World.Environment getEnvironment() { return environment; }
        public Long getSeed() { return seed; }
        public String getGenerator() { return generator; }
        public String getGeneratorSettings() { return generatorSettings; }
        public Boolean getStructures() { return structures; }
        public boolean isAutoRegister() { return autoRegister; }
        public boolean isAutoLoad() { return autoLoad; }

        // Fluent setters
        public WorldCreationOptions seed(long seed) { this.seed = seed; return this; }
        /**
         * Each setter stores its value and returns this, so calls chain: new
         * WorldCreationOptions(name, environment).seed(42L).structures(false) leaves seed at 42,
         * structures false, and both auto flags still true.
         */
        public WorldCreationOptions generator(String generator) { this.generator = generator; return this; }
        public WorldCreationOptions generatorSettings(String settings) { this.generatorSettings = settings; return this; }
        /**
         * Takes a primitive boolean, so once called structures is never null again, and no setter
         * resets any value back to null.
         */
        public WorldCreationOptions structures(boolean structures) { this.structures = structures; return this; }
        public WorldCreationOptions autoRegister(boolean autoRegister) { this.autoRegister = autoRegister; return this; }
        public WorldCreationOptions autoLoad(boolean autoLoad) { this.autoLoad = autoLoad; return this; }
    }
}
