/*
 * Every generation hook below answers false, so none of the vanilla stages (noise, surface, caves,
 * decorations, mobs, structures) runs for chunks of a world built with this generator, and
 * getFixedSpawnLocation gives every such world the same spawn.
 */
package org.braretec.worldManager.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.ChunkGenerator;

/**
 * Generates an empty world: no terrain, caves, decorations, mobs or structures.
 */
public class VoidChunkGenerator extends ChunkGenerator {

    @Override
    public boolean shouldGenerateNoise() { return false; }

    @Override
    public boolean shouldGenerateSurface() { return false; }

    @Override
    public boolean shouldGenerateCaves() { return false; }

    @Override
    public boolean shouldGenerateDecorations() { return false; }

    @Override
    public boolean shouldGenerateMobs() { return false; }

    @Override
    public boolean shouldGenerateStructures() { return false; }

    @Override
    public Location getFixedSpawnLocation(World world, Random random) {
        // The half-block offsets put the spawn in the middle of block 0, 64, 0 rather than on its
        // corner; this generator places no block beneath it.
        return new Location(world, 0.5, 64, 0.5);
    }
}
