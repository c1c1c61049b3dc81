// Stand-in host (stubs/, not Paper): the server, its plug-ins, commands, permissions, events, services, worlds and players.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandinServer implements Server, PluginManager, ServicesManager {
    private static final Logger LOG = Logger.getLogger("standin");

    private final File root;
    private final PrintStream out;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final JavaPlugin host;
    private long lastTickNanos;
    private double tickNanos = 50_000_000;

    /** A plug-in of the host itself (PlaceholderAPI, and the owner of the host's own tasks). */
    static final class BuiltinPlugin extends JavaPlugin {}

    public StandinServer(File root, PrintStream out) {
        this.root = root.getAbsoluteFile();
        this.out = out;
        this.host = builtin("standin");
    }

    private JavaPlugin builtin(String name) {
        JavaPlugin p = new BuiltinPlugin();
        p.init(this, new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: standin\n")), new File(root, "plugins/" + name), Map.of());
        return p;
    }

    JavaPlugin host() { return host; }

    void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    // ---- plug-ins ----

    /** Reads plugin.yml through the loader, creates the main class and sets its data folder, as Paper does. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            desc = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            Object aliases = e.getValue().get("aliases");
            if (aliases instanceof List<?> l) cmd.setAliases(l.stream().map(String::valueOf).toList());
            else if (aliases != null) cmd.setAliases(List.of(aliases.toString()));
            own.put(e.getKey().toLowerCase(), cmd);
            // A later plug-in's command of the same name replaces the earlier one, and no
            // plugin:command labels are registered, unlike Bukkit's fallback prefixes.
            commands.put(e.getKey().toLowerCase(), cmd);
            for (String alias : cmd.getAliases()) commands.putIfAbsent(alias.toLowerCase(), cmd);
        }
        for (Map.Entry<String, Map<String, Object>> e : desc.getPermissionMap().entrySet()) {
            Object def = e.getValue().get("default");
            if (def != null) permissionDefaults.put(e.getKey().toLowerCase(), def.toString());
        }
        plugin.init(this, desc, new File(root, "plugins/" + desc.getName()), own);
        plugins.put(desc.getName().toLowerCase(), plugin);
        return plugin;
    }

    /** Loads the default world and enables the PlaceholderAPI stand-in, then each loaded plug-in. */
    public void start() {
        Bukkit.setServer(this);
        root.mkdirs();
        createWorld(new WorldCreator("world"));
        Map<String, JavaPlugin> ordered = new LinkedHashMap<>();
        ordered.put("placeholderapi", builtin("PlaceholderAPI"));
        ordered.putAll(plugins);
        plugins.clear();
        plugins.putAll(ordered);
        // Plug-ins enable in the order their jars were loaded; depend and softdepend do not
        // reorder them here as they do on Bukkit.
        for (JavaPlugin p : plugins.values()) {
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error enabling " + p.getName(), t);
            }
        }
    }

    /** Disables the plug-ins and saves the worlds. */
    public void stop() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                list.get(i).setEnabled(false);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error disabling " + list.get(i).getName(), t);
            }
        }
        for (World w : worlds) w.save();
        scheduler.shutdown();
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(null);
    }

    /** One server tick: due tasks, then world time. */
    public void tick() {
        long now = System.nanoTime();
        if (lastTickNanos != 0) tickNanos = 0.95 * tickNanos + 0.05 * (now - lastTickNanos);
        lastTickNanos = now;
        scheduler.tick();
        for (World w : worlds) ((StandinWorld) w).tick();
    }

    @Override
    public double[] getTPS() {
        double tps = Math.min(20.0, 1e9 / Math.max(1, tickNanos));
        return new double[]{tps, tps, tps};
    }

    // ---- commands and permissions ----

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^\\s*/?", "").split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        // Only arguments complete: while the command name itself is typed the list is empty,
        // whereas Bukkit suggests matching command names.
        if (cmd == null || words.length < 2) return List.of();
        return cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    String getPermissionDefault(String node) {
        return permissionDefaults.get(node.toLowerCase());
    }

    // ---- players ----

    public StandinPlayer join(String name, boolean op) {
        StandinPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new StandinPlayer(this, name));
        if (op) p.setOp(true);
        if (p.isOnline()) return p;
        if (p.getWorld() == null || !worlds.contains(p.getWorld())) p.setLocation(worlds.get(0).getSpawnLocation());
        p.setOnline(true);
        online.add(p);
        print(name + " joined the game");
        // Only PlayerJoinEvent fires; no login events come first as on Bukkit, so no listener can
        // refuse the join.
        getPluginManager().callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(StandinPlayer p) {
        if (!p.isOnline()) return;
        getPluginManager().callEvent(new PlayerQuitEvent(p));
        p.closeInventory();
        p.setOnline(false);
        online.remove(p);
        print(p.getName() + " left the game");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        for (StandinPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ---- worlds ----

    @Override public File getWorldContainer() { return root; }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public World createWorld(WorldCreator creator) {
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        StandinWorld world;
        try {
            world = new StandinWorld(this, creator);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Cannot create world " + creator.name(), e);
            return null;
        }
        worlds.add(world);
        getPluginManager().callEvent(new WorldInitEvent(world));
        getPluginManager().callEvent(new WorldLoadEvent(world));
        return world;
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is fired, unlike Bukkit, so listeners cannot see or cancel the
        // unload.
        if (world == null || worlds.indexOf(world) <= 0 || !world.getPlayers().isEmpty()) return false;
        if (save) world.save();
        return worlds.remove(world);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and any size is accepted, whereas Bukkit checks that a chest size
        // is a multiple of 9.
        return new StandinPlayer.StandinInventory(size, title);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return new StandinWorld.Data(material);
    }

    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, so handlers inherited
        // from a superclass are missed, unlike Bukkit, which also takes public inherited ones.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlerList(m.getParameterTypes()[0]).register(new RegisteredListener(listener, m, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No getHandlerList() for " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        // As on Paper: the server's (and plug-ins') events are synchronous, so the async pool may not fire them
        if (Thread.currentThread().getName().equals("standin-async")) throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        // Any event is refused on the async pool, even an asynchronous one, which Bukkit allows
        // off the main thread, and other threads are not checked.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) r.callEvent(event);
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service: plugin and priority are ignored and a later registration
        // replaces the earlier, where Bukkit keeps all and load returns the highest priority.
        services.put(service, provider);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        services.remove(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }
}
