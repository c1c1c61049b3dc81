// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    List<Player> getPlayers();

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    WorldBorder getWorldBorder();

    void setKeepSpawnInMemory(boolean keepLoaded);

    void setDifficulty(Difficulty difficulty);

    void setPVP(boolean pvp);

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    void setFullTime(long time);

    void setStorm(boolean hasStorm);

    void setThundering(boolean thundering);

    Block getBlockAt(int x, int y, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    boolean isChunkGenerated(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    @Deprecated
    boolean regenerateChunk(int x, int z);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void save();

    /**
     * Unlike Bukkit, whose Environment constants each carry a numeric id with getId and a
     * getEnvironment lookup by id, these constants carry no id.
     */
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
