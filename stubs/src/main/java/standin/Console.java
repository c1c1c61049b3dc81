// Stand-in host (stubs/, not Paper): the console verbs, each a host event a real server gets from a player or the game.
package standin;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.InventoryView;

public class Console implements CommandSender {
    private final StandinServer server;
    private long waitTicks;
    private boolean stopped;

    public Console(StandinServer server) {
        this.server = server;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { server.print(ChatColor.stripColor(message)); }
    @Override public boolean hasPermission(String name) { return true; }

    /** Ticks to wait before the next line (set by "wait"). */
    public long takeWaitTicks() {
        long t = waitTicks;
        waitTicks = 0;
        return t;
    }

    public boolean isStopped() { return stopped; }

    private StandinPlayer player(String name) {
        StandinPlayer p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world loaded named " + name);
        return w;
    }

    private static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    /** Runs one console line on the server thread. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> server.quit(player(w[1]));
                case "as" -> player(w[1]).performCommand(rest(line, 2));
                case "chat" -> chat(player(w[1]), rest(line, 2));
                case "gui" -> gui(player(w[1]));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
                case "move" -> move(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "interact" -> interact(player(w[1]), w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
                case "tab" -> {
                    CommandSender sender = w[1].equalsIgnoreCase("console") ? this : player(w[1]);
                    server.print("tab: " + String.join(", ", server.tabComplete(sender, line.replaceFirst("^\\s*\\S+\\s+\\S+\\s", ""))));
                }
                case "spawn" -> spawn(world(w[1]), EntityType.valueOf(w[2].toUpperCase(Locale.ROOT)),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
                case "weather" -> weather(world(w[1]), w[2].toLowerCase(Locale.ROOT));
                case "papi" -> server.print(PlaceholderAPI.setPlaceholders(player(w[1]), rest(line, 2)));
                case "worlds" -> server.getWorlds().forEach(x -> server.print(((StandinWorld) x).describe()));
                case "block" -> server.print(world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])).getType().name());
                case "wait" -> waitTicks = Math.round(Double.parseDouble(w[1]) * 20);
                case "stop" -> stopped = true;
                default -> server.dispatchCommand(this, line);
            }
        } catch (RuntimeException e) {
            server.print("error: " + (e instanceof ArrayIndexOutOfBoundsException ? "missing arguments" : e.getMessage()));
        }
    }

    private void chat(StandinPlayer p, String text) {
        // Paper fires this event for player chat off the main thread; here it is called
        // synchronously from handle, and the printed line uses the original text, ignoring any
        // message a listener sets.
        AsyncChatEvent event = new AsyncChatEvent(p, Component.text(text));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.print("<" + p.getName() + "> " + text);
    }

    private void gui(StandinPlayer p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            server.print(p.getName() + " has no inventory open");
            return;
        }
        server.print("== " + ChatColor.stripColor(view.getTitle()) + " ==");
        for (String item : ((StandinPlayer.StandinInventory) view.getTopInventory()).describe()) server.print(item);
    }

    private void click(StandinPlayer p, int slot, String how) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            server.print(p.getName() + " has no inventory open");
            return;
        }
        ClickType type = switch (how.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        // Unlike a real server, nothing moves any item after this event, whether or not a listener
        // cancels it.
        server.getPluginManager().callEvent(new InventoryClickEvent(view, slot, type));
    }

    private void move(StandinPlayer p, double x, double y, double z) {
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to);
        server.getPluginManager().callEvent(event);
        // A player teleported by a listener stays where the teleport put it, as on a real server
        if (!event.isCancelled() && p.getLocation().equals(from)) p.setLocation(to);
    }

    private void interact(StandinPlayer p, String side, int x, int y, int z) {
        Action action = side.equalsIgnoreCase("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
        // No block use or item use follows this event here, whatever its outcome, where a real
        // server would act unless it is cancelled.
        server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), p.getWorld().getBlockAt(x, y, z)));
    }

    private void spawn(World world, EntityType type, double x, double y, double z) {
        CreatureSpawnEvent event = new CreatureSpawnEvent(new Location(world, x, y, z), type);
        // Only the outcome is reported; no entity is created, where a real server would spawn one
        // if the event is not cancelled.
        server.getPluginManager().callEvent(event);
        server.print(type.name() + " spawn in " + world.getName() + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    private void weather(World world, String kind) {
        StandinWorld sw = (StandinWorld) world;
        sw.changeStorm(!kind.equals("clear"), WeatherChangeEvent.Cause.NATURAL);
        sw.changeThunder(kind.equals("thunder"), ThunderChangeEvent.Cause.NATURAL);
        server.print("weather in " + world.getName() + ": storm=" + sw.hasStorm() + " thunder=" + sw.isThundering());
    }

    /** The messages a player was told, for scripted checks. */
    public List<String> messagesOf(String player) {
        return player(player).getMessages();
    }
}
