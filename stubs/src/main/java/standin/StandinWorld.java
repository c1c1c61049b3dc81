// Stand-in host (stubs/, not Paper): a world kept in memory, with a folder and a level.dat of its own format.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Axis;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Player;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.generator.ChunkGenerator;

public class StandinWorld implements World {
    private static final int GROUND = 63; // top block of the default terrain

    private final StandinServer server;
    private final String name;
    private final File folder;
    private final Environment environment;
    private final long seed;
    private final ChunkGenerator generator;
    private final WorldType type;
    private final Map<String, Object> gameRules = new TreeMap<>();
    private final Map<Pos, BlockData> blocks = new ConcurrentHashMap<>();
    private final Set<Long> chunks = ConcurrentHashMap.newKeySet();
    private final Border border = new Border();
    private Location spawn;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;
    private boolean keepSpawnInMemory = true;
    private long fullTime;
    private boolean storm;
    private boolean thundering;
    private int particles;

    StandinWorld(StandinServer server, WorldCreator creator) throws IOException {
        this.server = server;
        this.name = creator.name();
        this.folder = new File(server.getWorldContainer(), name);
        this.environment = creator.environment();
        this.generator = creator.generator();
        this.type = creator.type();
        Properties level = new Properties();
        File levelDat = new File(folder, "level.dat");
        if (levelDat.isFile()) {
            try (Reader r = Files.newBufferedReader(levelDat.toPath())) { level.load(r); }
        }
        this.seed = Long.parseLong(level.getProperty("seed", Long.toString(creator.seed())));
        this.fullTime = Long.parseLong(level.getProperty("time", "0"));
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
        this.spawn = fixed != null ? fixed : new Location(this, 0.5, GROUND + 1, 0.5);
        if (level.containsKey("spawn")) {
            String[] p = level.getProperty("spawn").split(",");
            this.spawn = new Location(this, Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
        }
        save();
    }

    /** Writes level.dat: environment, seed, spawn and time. */
    @Override
    public void save() {
        Properties level = new Properties();
        level.setProperty("name", name);
        level.setProperty("environment", environment.name());
        level.setProperty("seed", Long.toString(seed));
        level.setProperty("spawn", spawn.getX() + "," + spawn.getY() + "," + spawn.getZ());
        level.setProperty("time", Long.toString(fullTime));
        try {
            Files.createDirectories(folder.toPath());
            try (Writer w = Files.newBufferedWriter(new File(folder, "level.dat").toPath())) {
                level.store(w, "stand-in level.dat");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save world " + name, e);
        }
    }

    void tick() {
        if (!Boolean.FALSE.equals(gameRules.get(GameRule.DO_DAYLIGHT_CYCLE.getName()))) fullTime++;
    }

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public long getSeed() { return seed; }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    @Override public WorldBorder getWorldBorder() { return border; }
    @Override public void setKeepSpawnInMemory(boolean keepLoaded) { keepSpawnInMemory = keepLoaded; }
    @Override public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public void setPVP(boolean pvp) { this.pvp = pvp; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule.getName(), newValue);
        return true;
    }

    @Override public void setFullTime(long time) { fullTime = time; }
    @Override public void setStorm(boolean hasStorm) { changeStorm(hasStorm, WeatherChangeEvent.Cause.PLUGIN); }
    @Override public void setThundering(boolean thundering) { changeThunder(thundering, ThunderChangeEvent.Cause.PLUGIN); }

    /** A weather change of the given cause, made unless a listener cancels its event, as on Paper. */
    void changeStorm(boolean to, WeatherChangeEvent.Cause cause) {
        WeatherChangeEvent event = new WeatherChangeEvent(this, to, cause);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) storm = to;
    }

    void changeThunder(boolean to, ThunderChangeEvent.Cause cause) {
        ThunderChangeEvent event = new ThunderChangeEvent(this, to, cause);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) thundering = to;
    }
    public boolean hasStorm() { return storm; }
    public boolean isThundering() { return thundering; }

    // ---- blocks and chunks ----

    private record Pos(int x, int y, int z) {}

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    Material terrainAt(int y) {
        boolean ground = generator == null || generator.shouldGenerateNoise();
        if (!ground || y > GROUND || y < -64) return Material.AIR;
        if (y == -64) return Material.BEDROCK;
        return switch (environment) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> y == GROUND ? Material.GRASS_BLOCK : y > GROUND - 4 ? Material.DIRT : Material.STONE;
        };
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        // Unlike Paper, which can apply physics and update neighbouring blocks, this stub ignores
        // applyPhysics and only stores the data in the in-memory map.
        return new StandinBlock(x, y, z);
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        // Unlike Bukkit, where getChunkAt loads or generates the chunk, this stub only wraps the
        // coordinates, so the chunk stays out of the loaded set and no ChunkLoadEvent fires until
        // load is called.
        return new StandinChunk(x, z);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.contains(chunkKey(x, z));
    }

    @Override
    public boolean isChunkGenerated(int x, int z) {
        // In this stub a chunk counts as generated only while it is in the loaded set, unlike
        // Paper, where a chunk that was saved and then unloaded still counts as generated.
        return chunks.contains(chunkKey(x, z));
    }

    /** Completes on the server thread, on the next tick. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        server.getScheduler().runTask(server.host(), () -> {
            StandinChunk chunk = new StandinChunk(x, z);
            chunk.load(true);
            future.complete(chunk);
        });
        return future;
    }

    @Override
    public boolean regenerateChunk(int x, int z) {
        blocks.keySet().removeIf(p -> p.x() >> 4 == x && p.z() >> 4 == z);
        return new StandinChunk(x, z).load(true);
    }

    public int getGeneratedChunks() { return chunks.size(); }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // This stub draws nothing and ignores every argument; it only counts calls, whereas Paper
        // sends the particles to nearby players.
        particles++;
    }

    public int getParticles() { return particles; }

    /** One line of the world's state, for the console's "worlds" verb. */
    public String describe() {
        Location c = border.getCenter();
        return String.format(java.util.Locale.ROOT,
                "%s: %s type=%s seed=%d generator=%s spawn=%.1f,%.1f,%.1f difficulty=%s pvp=%s time=%d storm=%s thunder=%s keepSpawn=%s rules=%s border=%.1f@%.1f,%.1f chunks=%d particles=%d players=%d",
                name, environment, type, seed, generator == null ? "default" : generator.getClass().getSimpleName(),
                spawn.getX(), spawn.getY(), spawn.getZ(), difficulty, pvp, fullTime, storm, thundering, keepSpawnInMemory,
                gameRules, border.getSize(), c.getX(), c.getZ(), chunks.size(), particles, getPlayers().size());
    }

    @Override
    public String toString() { return "StandinWorld{" + name + "}"; }

    private final class StandinChunk implements Chunk {
        private final int x, z;

        StandinChunk(int x, int z) { this.x = x; this.z = z; }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandinWorld.this; }

        @Override
        public boolean load(boolean generate) {
            if (!generate && !chunks.contains(chunkKey(x, z))) return false;
            if (chunks.add(chunkKey(x, z))) server.getPluginManager().callEvent(new ChunkLoadEvent(this));
            return true;
        }
    }

    private final class StandinBlock implements Block {
        private final int x, y, z;

        StandinBlock(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

        @Override
        public Material getType() {
            BlockData data = blocks.get(new Pos(x, y, z));
            return data != null ? data.getMaterial() : terrainAt(y);
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            setBlockData(new Data(type), applyPhysics);
        }

        @Override
        public BlockData getBlockData() {
            BlockData data = blocks.get(new Pos(x, y, z));
            return data != null ? data : new Data(terrainAt(y));
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            // The applyPhysics argument is ignored, and the data object is stored as given rather
            // than copied.
            blocks.put(new Pos(x, y, z), data);
        }

        @Override
        public Location getLocation() { return new Location(StandinWorld.this, x, y, z); }
    }

    /** Block data of any material; the orientation is kept for portal blocks. */
    static final class Data implements Orientable {
        private final Material material;
        private Axis axis = Axis.X;

        Data(Material material) { this.material = material; }

        @Override public Material getMaterial() { return material; }
        @Override public Axis getAxis() { return axis; }
        @Override public void setAxis(Axis axis) { this.axis = axis; }
    }

    private final class Border implements WorldBorder {
        private double size = 5.9999968E7;
        private double centerX, centerZ;

        @Override public double getSize() { return size; }
        @Override public void setSize(double newSize) { size = newSize; }
        @Override public Location getCenter() { return new Location(StandinWorld.this, centerX, 0, centerZ); }

        @Override
        public void setCenter(double x, double z) {
            centerX = x;
            centerZ = z;
        }
    }
}
