// Stand-in host (stubs/, not Paper): an online player driven from the console; what it is told is printed as [name] text.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final StandinInventory inventory = new StandinInventory(36, null);
    private boolean op;
    private boolean online;
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;

    StandinPlayer(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(), value); }
    /** Everything this player was told, colour codes stripped. */
    public List<String> getMessages() { return messages; }
    void setLocation(Location location) { this.location = location.clone(); }

    private void tell(String line) {
        messages.add(line);
        server.print("[" + name + "] " + line);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }

    @Override
    public void sendMessage(String message) {
        tell(ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        if (set != null) return set;
        String def = server.getPermissionDefault(node);
        if (def == null) return op;
        return switch (def.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location == null ? null : location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        World from = getWorld();
        // Ignores a destination changed by a listener, unlike the Bukkit server, which teleports
        // to the event's getTo().
        location = to.clone();
        if (from != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        // No PlayerGameModeChangeEvent is fired, unlike the Bukkit server, so listeners cannot
        // cancel the change.
        gameMode = mode;
        tell("Your game mode has been updated to " + mode.name());
    }

    @Override
    public InventoryView openInventory(Inventory inv) {
        // Fires no InventoryOpenEvent and no close event for the view it replaces, unlike the
        // Bukkit server.
        openView = new View((StandinInventory) inv);
        return openView;
    }

    @Override public InventoryView getOpenInventory() { return openView; }
    @Override public void closeInventory() { openView = null; }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        tell("sound " + sound.name());
    }

    @Override
    public void setResourcePack(String url) {
        tell("resource pack offered: " + url);
    }

    @Override
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        tell("resource pack offered: " + url + " (" + prompt + ")" + (force ? " required" : ""));
    }

    private final class View implements InventoryView {
        private final StandinInventory top;

        View(StandinInventory top) { this.top = top; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return StandinPlayer.this; }
        @Override public String getTitle() { return top.title; }
        /**
         * Maps slots past the top straight onto player slots 0 upward, unlike Bukkit's raw slots,
         * which put the hotbar after the storage rows.
         */
        @Override public ItemStack getItem(int slot) { return slot < top.getSize() ? top.getItem(slot) : inventory.getItem(slot - top.getSize()); }
    }

    /** A chest-like inventory (the GUI) or the player's own; slot 0 is the main hand. */
    static final class StandinInventory implements PlayerInventory {
        private final ItemStack[] items;
        final String title;

        StandinInventory(int size, String title) {
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int index) { return index >= 0 && index < items.length ? items[index] : null; }
        @Override public void setItem(int index, ItemStack item) { items[index] = item; }
        /**
         * Always slot 0 and null when empty, where Bukkit uses the held slot and gives air.
         */
        @Override public ItemStack getItemInMainHand() { return items[0]; }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
            // Each stack takes one whole empty slot; unlike Bukkit, nothing merges into matching
            // stacks or splits by max stack size.
            HashMap<Integer, ItemStack> left = new HashMap<>();
            outer:
            for (int i = 0; i < add.length; i++) {
                for (int s = 0; s < items.length; s++) {
                    if (items[s] == null) {
                        items[s] = add[i];
                        continue outer;
                    }
                }
                left.put(i, add[i]);
            }
            return left;
        }

        List<String> describe() {
            List<String> out = new ArrayList<>();
            for (int s = 0; s < items.length; s++) {
                if (items[s] == null) continue;
                var meta = items[s].getItemMeta();
                String lore = meta != null && meta.hasLore() ? " " + meta.getLore() : "";
                out.add(s + ": " + ChatColor.stripColor(items[s].toString() + lore));
            }
            return out;
        }
    }
}
