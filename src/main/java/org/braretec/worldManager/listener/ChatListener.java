/*
 * Turns chat from a player with a pending world-creation entry into input for that entry's current
 * stage: a seed, a generator or the world name. Seed and generator input is stored on the entry,
 * the stage is reset to NONE and the selector GUI is reopened. A valid name builds a "world
 * create" command from the gathered options, clears the entry and runs the command as the player.
 * Expired entries are dropped, and the entry is shared with the GUI through the plugin's
 * UUID-keyed get/setPendingCreate.
 */
package org.braretec.worldManager.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.gui.WorldSelectorGUI;

public class ChatListener implements Listener {

    private final WorldManager plugin;

    public ChatListener(WorldManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        WorldManager.PendingCreate pc = plugin.getPendingCreate(player.getUniqueId());
        if (pc == null) return;
        // An expiresAt of zero or less means the entry never expires.
        if (pc.expiresAt > 0 && System.currentTimeMillis() > pc.expiresAt) {
            plugin.setPendingCreate(player.getUniqueId(), null);
            return;
        }
        // No chat input is awaited while the options GUI is in use
        if (pc.stage == WorldManager.PendingCreate.Stage.NONE) return;
        // Converting to plain text drops formatting, and trimming makes a whitespace-only message
        // count as empty, which clears the value.
        String msg = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Cancelling only after the stage check keeps the typed input out of public chat while
        // leaving unrelated chat untouched.
        event.setCancelled(true);

        switch (pc.stage) {
            case SEED: {
                if (msg.isEmpty()) {
                    pc.seed = null;
                    player.sendMessage("§7Seed cleared.");
                } else {
                    try {
                        pc.seed = Long.parseLong(msg);
                        player.sendMessage("§7Seed set to §f" + pc.seed);
                    } catch (NumberFormatException ex) {
                        player.sendMessage("§cInvalid seed. Please enter a number.");
                        // The stage stays SEED, so the player's next message is tried again as a
                        // seed.
                        return;
                    }
                }
                pc.stage = WorldManager.PendingCreate.Stage.NONE;
                plugin.setPendingCreate(player.getUniqueId(), pc);
                // runTask runs the GUI reopen on the server's main thread, since this event can
                // arrive off it.
                plugin.getServer().getScheduler().runTask(plugin, () -> player.openInventory(WorldSelectorGUI.build(player, plugin)));
                return;
            }
            case GENERATOR: {
                if (msg.isEmpty()) {
                    pc.generator = null;
                    player.sendMessage("§7Generator cleared.");
                } else {
                    pc.generator = msg;
                    player.sendMessage("§7Generator set to §f" + pc.generator);
                }
                pc.stage = WorldManager.PendingCreate.Stage.NONE;
                plugin.setPendingCreate(player.getUniqueId(), pc);
                plugin.getServer().getScheduler().runTask(plugin, () -> player.openInventory(WorldSelectorGUI.build(player, plugin)));
                return;
            }
            // NAME and any other stage fall through to world creation below.
            case NAME:
            default:
                break;
        }

        // NAME stage: create world and clear pending
        String name = msg;
        if (name.isEmpty()) {
            plugin.setPendingCreate(player.getUniqueId(), null);
            return;
        }
        // "my_world-2" passes, while "my world" (space) or a 33-character name fails.
        if (!name.matches("[A-Za-z0-9_-]{1,32}")) {
            player.sendMessage("§cInvalid world name. Use only letters, numbers, underscore or dash (max 32).");
            plugin.setPendingCreate(player.getUniqueId(), null);
            return;
        }
        // With env NORMAL and seed 42, name "alpha" gives "world create alpha NORMAL seed:42".
        StringBuilder cmd = new StringBuilder("world create ").append(name);
        if (pc.env != null) cmd.append(' ').append(pc.env.name());
        if (pc.seed != null) cmd.append(' ').append("seed:").append(pc.seed);
        if (pc.structures != null) cmd.append(' ').append("structures:").append(pc.structures);
        if (pc.generator != null && !pc.generator.isBlank()) cmd.append(' ').append("generator:").append(pc.generator);
        if (pc.type != null && !pc.type.isBlank()) cmd.append(' ').append("type:").append(pc.type);

        // The entry is cleared before the command is queued, so a later message is not read as
        // another name.
        plugin.setPendingCreate(player.getUniqueId(), null);
        plugin.getServer().getScheduler().runTask(plugin, () -> player.performCommand(cmd.toString()));
        player.sendMessage("§7Creating world '" + name + "'...");
    }
}
