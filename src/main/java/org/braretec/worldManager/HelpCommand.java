/*
 * Prints usage help for the world management commands and suggests subcommand names for tab
 * completion. When the first argument is a known subcommand, onCommand sends only that
 * subcommand's usage; with no arguments or an unrecognised one it sends the full list. Most usage
 * lines are read from the plugin configuration under messages.usage and fall back to built-in
 * text, with %label% replaced by the alias the sender typed.
 */
package org.braretec.worldManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.util.StringUtil;

public class HelpCommand implements CommandExecutor, TabCompleter {
    /**
     * Used only to read the configuration at each call rather than caching it, so help text
     * follows the plugin's current config.
     */
    private final WorldManager plugin;

    public HelpCommand(WorldManager plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the configured string at path or def; the extra null check means callers can chain
     * replace without guarding against null.
     */
    private String msg(String path, String def) {
        FileConfiguration cfg = plugin.getConfig();
        String s = cfg.getString(path, def);
        return Objects.requireNonNullElse(s, def);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument array or an unknown subcommand skips the switch and falls through to
        // the full listing below.
        if (args.length >= 1) {
            // Locale.ROOT makes matching case-insensitive without depending on the server's
            // default locale, so "INFO" selects the info case.
            String sub = args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "list": sender.sendMessage("/world list - List loaded worlds"); return true;
                // Example: with label "wm" and no configured override this sends "/wm info <world>
                // - Show world info".
                case "info": sender.sendMessage(msg("messages.usage.info", "/%label% info <world> - Show world info").replace("%label%", label)); return true;
                case "tp": sender.sendMessage(msg("messages.usage.tp", "/%label% tp [player] <world> - Teleport to world").replace("%label%", label)); return true;
                case "back": sender.sendMessage(msg("messages.usage.back", "/%label% back [n] - Return to previous location").replace("%label%", label)); return true;
                // Unlike the configurable entries, these fixed strings always show /world whatever
                // alias was typed.
                case "history": sender.sendMessage("/world history - Show teleport history"); return true;
                case "gui": sender.sendMessage("/world gui - Open world selector GUI"); return true;
                // Three spellings share one usage line and the same config key.
                case "fav": case "favorite": case "favorites": sender.sendMessage(msg("messages.usage.fav", "/%label% fav <add|remove|list> [world] - Manage favorites").replace("%label%", label)); return true;
                case "create": sender.sendMessage(msg("messages.usage.create", "/%label% create <name> [NORMAL|NETHER|THE_END]").replace("%label%", label)); return true;
                case "import": sender.sendMessage(msg("messages.usage.import", "/%label% import <folder> [env]").replace("%label%", label)); return true;
                case "unload": sender.sendMessage(msg("messages.usage.unload", "/%label% unload <world> [save:true|false]").replace("%label%", label)); return true;
                case "delete": sender.sendMessage(msg("messages.usage.delete", "/%label% delete <world>").replace("%label%", label)); return true;
                case "setspawn": sender.sendMessage(msg("messages.usage.setspawn", "/%label% setspawn <world>").replace("%label%", label)); return true;
                // Sends two lines: the general key/value form and the allowed-mobs list form.
                case "config":
                    sender.sendMessage(msg("messages.usage.config", "/%label% config <world> <key> <value>").replace("%label%", label));
                    sender.sendMessage(msg("messages.usage.config_allowed", "/%label% config <world> allowed-mobs <add|remove|clear|list> [MOB]").replace("%label%", label));
                    return true;
                case "migrate": sender.sendMessage("/world migrate [force] - Backup and migrate worlds.yml to latest schema"); return true;
            }
        }

        // Show all usage
        sender.sendMessage("§aWorldManager Commands:");
        // The full listing reuses the same config keys as the single-subcommand cases, so a
        // configured message appears identically in both; only the defaults here are shorter.
        sender.sendMessage("/" + label + " list");
        sender.sendMessage(msg("messages.usage.info", "/%label% info <world>").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.tp", "/%label% tp [player] <world>").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.back", "/%label% back [n]").replace("%label%", label));
        sender.sendMessage("/" + label + " history");
        sender.sendMessage("/" + label + " gui");
        sender.sendMessage(msg("messages.usage.fav", "/%label% fav <add|remove|list> [world]").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.create", "/%label% create <name> [env]").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.import", "/%label% import <folder> [env]").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.unload", "/%label% unload <world> [save:true|false]").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.delete", "/%label% delete <world>").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.setspawn", "/%label% setspawn <world>").replace("%label%", label));
        sender.sendMessage(msg("messages.usage.config", "/%label% config <world> <key> <value>").replace("%label%", label));
        sender.sendMessage("/" + label + " migrate [force]");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument gets suggestions.
        if (args.length == 1) {
            List<String> subs = List.of("list","info","tp","back","history","gui","fav","create","import","unload","delete","setspawn","config","migrate");
            // Keeps the subcommands that start with the typed prefix, ignoring case; typing "s"
            // leaves just "setspawn", and an empty argument returns all fourteen.
            return StringUtil.copyPartialMatches(args[0], subs, new ArrayList<>());
        }
        // An empty list rather than null, so Bukkit does not fall back to suggesting player names.
        return Collections.emptyList();
    }
}
