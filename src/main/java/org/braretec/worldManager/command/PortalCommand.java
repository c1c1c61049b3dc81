/*
 * Parses the /portal command, sends its first argument to a handler, and tab-completes the same
 * positions. Each handler checks a permission node, validates the remaining arguments and fetches
 * a Portal by name from the portal service. Handlers that change a Portal then call scheduleSave
 * on that service. Region selection spans several calls: pos1, pos2 or the wand store corners in
 * the wand listener per player, and setregion later reads both corners back by UUID, rejects
 * overlaps and applies the appearance. Destinations can be a world's spawn, exact coordinates or
 * another portal, and existing link chains are walked so that no link can close a loop.
 */
package org.braretec.worldManager.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.listener.PortalWandListener;
import org.braretec.worldManager.model.Portal;
import org.braretec.worldManager.model.PortalDestination;
import org.braretec.worldManager.model.PortalRegion;
import org.braretec.worldManager.service.WorldManagerPortalService;

/**
 * Serves as both executor and tab completer for the same command, so the argument indexes read by
 * the handlers and the positions used in onTabComplete must change together when a subcommand's
 * syntax changes. Every handler returns true, even on usage or permission errors, so Bukkit never
 * adds its own plugin.yml usage line and all feedback comes from the messages sent here.
 */
public class PortalCommand implements CommandExecutor, TabCompleter {

    private final WorldManager plugin;
    /**
     * Source of lookups by name, creation, deletion, appearance changes, teleports and reloads.
     * Handlers change the Portal objects it returns and then call scheduleSave on it.
     */
    private final WorldManagerPortalService portalService;
    /**
     * Holds each player's selected corners. pos1 and pos2 write to it, and setregion reads from it
     * by the player's UUID, so a selection lasts across separate commands.
     */
    private final PortalWandListener wandListener;

    public PortalCommand(WorldManager plugin, WorldManagerPortalService portalService, PortalWandListener wandListener) {
        this.plugin = plugin;
        this.portalService = portalService;
        this.wandListener = wandListener;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /portal shows the short help instead of an error. Returning true keeps Bukkit
        // from printing usage as well.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lowercased, so "/portal CREATE x" reaches handleCreate. Later
        // arguments keep their case, which matters for portal names and for enum names that are
        // uppercased where they are parsed.
        String subCommand = args[0].toLowerCase();

        // Three pairs are aliases: delete and remove, setdest and destination, tp and teleport.
        // Handlers get the whole args array, so in their own indexing the portal name is always at
        // index 1.
        switch (subCommand) {
            case "create" -> { return handleCreate(sender, args); }
            case "delete", "remove" -> { return handleDelete(sender, args); }
            case "list" -> { return handleList(sender, args); }
            case "info" -> { return handleInfo(sender, args); }
            case "setregion" -> { return handleSetRegion(sender, args); }
            case "setdest", "destination" -> { return handleSetDestination(sender, args); }
            case "pos1" -> { return handlePos1(sender); }
            case "pos2" -> { return handlePos2(sender); }
            case "wand" -> { return handleWand(sender); }
            case "nearby" -> { return handleNearby(sender, args); }
            case "deletehere" -> { return handleDeleteHere(sender, args); }
            case "appearance" -> { return handleAppearance(sender, args); }
            case "appearanceplane" -> { return handleAppearancePlane(sender, args); }
            case "particles" -> { return handleParticles(sender, args); }
            case "enable" -> { return handleEnable(sender, args); }
            case "disable" -> { return handleDisable(sender, args); }
            case "permission" -> { return handlePermission(sender, args); }
            case "warmup" -> { return handleWarmup(sender, args); }
            case "cooldown" -> { return handleCooldown(sender, args); }
            case "effects" -> { return handleEffects(sender, args); }
            case "tp", "teleport" -> { return handleTeleport(sender, args); }
            case "reload" -> { return handleReload(sender); }
            case "help" -> { sendDetailedHelp(sender); return true; }
            default -> {
                sender.sendMessage("§cUnknown subcommand. Use /portal help");
                return true;
            }
        }
    }

    /**
     * Creates a bare portal. Region, destination and appearance come from later subcommands, which
     * the follow-up messages list in the order setregion expects. The name check runs first so a
     * taken name gets a clear message, and a null from createPortal is reported as a generic
     * failure.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission to create portals.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal create <name>");
            return true;
        }

        String name = args[1];
        // The name is the raw second argument. Any extra words after it are ignored, so "/portal
        // create My Gate" creates a portal named "My".
        if (!portalService.isNameAvailable(name)) {
            sender.sendMessage("§cA portal with that name already exists.");
            return true;
        }

        Portal portal = portalService.createPortal(name);
        if (portal != null) {
            // setCreator is called only for player senders, and only then is an extra save
            // scheduled, because the creator is set after createPortal has returned. Portals made
            // from the console get no setCreator call here, and info hides the creator line while
            // it is null.
            if (sender instanceof Player) {
                portal.setCreator(sender.getName());
                portalService.scheduleSave();
            }
            sender.sendMessage("§aCreated portal: §b" + name);
            sender.sendMessage("§7Next steps:");
            sender.sendMessage("§7 1. Select region with /portal pos1 and /portal pos2");
            sender.sendMessage("§7 2. Set region with /portal setregion " + name);
            sender.sendMessage("§7 3. Set destination with /portal setdest " + name + " <world|coords>");
            sender.sendMessage("§7 4. Set appearance with /portal appearance " + name + " <nether|end|particles>");
        } else {
            sender.sendMessage("§cFailed to create portal.");
        }

        return true;
    }

    /**
     * Deletion depends only on the service's boolean result, so any false return is reported as
     * not found. handleDeleteHere also calls this method with a two-element array it builds
     * itself, so the permission and usage checks here cover that path too.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.delete")) {
            sender.sendMessage("§cYou don't have permission to delete portals.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal delete <name>");
            return true;
        }

        String name = args[1];
        boolean deleted = portalService.deletePortal(name);
        if (deleted) {
            sender.sendMessage("§aDeleted portal: §b" + name);
        } else {
            sender.sendMessage("§cPortal not found: " + name);
        }

        return true;
    }

    /**
     * Shows every portal with a check or cross from isComplete plus its enabled state. The region
     * world and the destination are printed only when set, so a newly created portal shows just
     * its header line.
     */
    private boolean handleList(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.list")) {
            sender.sendMessage("§cYou don't have permission to list portals.");
            return true;
        }

        // The count in the header is the size of this collection, taken before the loop prints
        // each entry.
        Collection<Portal> portals = portalService.getAllPortals();
        if (portals.isEmpty()) {
            sender.sendMessage("§7No portals exist. Create one with /portal create <name>");
            return true;
        }

        sender.sendMessage("§a§l=== Portals (" + portals.size() + ") ===");
        for (Portal portal : portals) {
            String status = portal.isComplete() ? "§a✓" : "§c✗";
            String enabled = portal.isEnabled() ? "§aEnabled" : "§cDisabled";
            sender.sendMessage(status + " §b" + portal.getName() + " §7- " + enabled);
            if (portal.getRegion() != null) {
                sender.sendMessage("   §7Region: " + portal.getRegion().getWorldName());
            }
            // The destination is concatenated into the message, so the text shown is whatever the
            // destination's toString returns.
            if (portal.getDestination() != null) {
                sender.sendMessage("   §7Dest: " + portal.getDestination());
            }
        }

        return true;
    }

    /**
     * Prints the stored state of one portal. An unset region or destination prints "Not set" and a
     * null permission prints "None" instead of the literal null. Warmup and cooldown are shown in
     * seconds.
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.info")) {
            sender.sendMessage("§cYou don't have permission to view portal info.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal info <name>");
            return true;
        }

        String name = args[1];
        Portal portal = portalService.getPortal(name);
        // getPortal returning null is the only not-found signal this handler checks, the same as
        // in every handler that takes a portal name.
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + name);
            return true;
        }

        sender.sendMessage("§a§l=== Portal: " + portal.getName() + " ===");
        sender.sendMessage("§7Status: " + (portal.isEnabled() ? "§aEnabled" : "§cDisabled"));
        sender.sendMessage("§7Complete: " + (portal.isComplete() ? "§aYes" : "§cNo"));
        if (portal.getCreator() != null) {
            sender.sendMessage("§7Creator: " + portal.getCreator());
        }
        
        if (portal.getRegion() != null) {
            PortalRegion region = portal.getRegion();
            // The region is shown as the min corner to the max corner from PortalRegion's getters,
            // followed by the block volume on the next line.
            sender.sendMessage("§7Region: " + region.getWorldName() + " (" + 
                region.getMinX() + "," + region.getMinY() + "," + region.getMinZ() + ") to (" +
                region.getMaxX() + "," + region.getMaxY() + "," + region.getMaxZ() + ")");
            sender.sendMessage("§7Volume: " + region.getVolume() + " blocks");
        } else {
            sender.sendMessage("§7Region: §cNot set");
        }
        
        if (portal.getDestination() != null) {
            sender.sendMessage("§7Destination: " + portal.getDestination());
        } else {
            sender.sendMessage("§7Destination: §cNot set");
        }
        
        // A null permission prints None. This matches handlePermission, which stores null when the
        // argument is "none".
        sender.sendMessage("§7Permission: " + (portal.getPermission() != null ? portal.getPermission() : "§7None"));
        sender.sendMessage("§7Warmup: " + portal.getWarmupSeconds() + "s");
        sender.sendMessage("§7Cooldown: " + portal.getCooldownSeconds() + "s");
        sender.sendMessage("§7Uses: " + portal.getUseCount());

        return true;
    }

    /**
     * Uses the player's current location, not a targeted block, as the first corner, which is why
     * console senders are rejected. This method sends no confirmation itself, so any feedback has
     * to come from setFirstPosition.
     */
    private boolean handlePos1(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        Player player = (Player) sender;
        Location loc = player.getLocation();
        wandListener.setFirstPosition(player, loc);
        return true;
    }

    /**
     * Same as pos1 but for the second corner. setregion refuses to run until both corners are
     * stored for this player.
     */
    private boolean handlePos2(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        Player player = (Player) sender;
        Location loc = player.getLocation();
        wandListener.setSecondPosition(player, loc);
        return true;
    }

    /**
     * Hands out the item built by the listener's static factory. The left-click and right-click
     * behaviour listed in the messages lives in that listener, not in this class.
     */
    private boolean handleWand(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        Player player = (Player) sender;
        player.getInventory().addItem(PortalWandListener.createWand());
        player.sendMessage("§a§l[Portal] §aYou received the Portal Wand!");
        player.sendMessage("§7Left Click: Set first position");
        player.sendMessage("§7Right Click: Set second position");
        return true;
    }

    /**
     * Turns the caller's two stored corners into the named portal's region. Checks run in order:
     * player only, permission, argument count, both corners present, same world, portal exists, no
     * overlap. The first failure ends the command before anything changes.
     */
    private boolean handleSetRegion(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal setregion <name>");
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        Location pos1 = wandListener.getFirstPosition(uuid);
        Location pos2 = wandListener.getSecondPosition(uuid);

        // A missing corner is reported before the portal name is looked up. A player with no
        // selection therefore gets the selection hint even if the name is also wrong.
        if (pos1 == null || pos2 == null) {
            sender.sendMessage("§cYou must set both positions first!");
            sender.sendMessage("§7Get a wand with §a/portal wand §7or use §a/portal pos1§7/§apos2");
            return true;
        }

        // Both corners must be in the same world because the region carries one world name, and
        // the overlap query below uses that name to pick the portals to test.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            sender.sendMessage("§cBoth positions must be in the same world!");
            return true;
        }

        String name = args[1];
        Portal portal = portalService.getPortal(name);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + name);
            return true;
        }

        // Only portals in the same world that have a region are tested. The portal being edited is
        // excluded by case-insensitive name, so selecting an area that covers its own old region
        // is not a conflict. Any overlap aborts and lists the conflicting names joined by commas.
        PortalRegion region = new PortalRegion(pos1, pos2);
        
        // Check for overlapping portals
        List<String> overlaps = portalService.getPortalsInWorld(region.getWorldName()).stream()
            .filter(p -> p.getRegion() != null)
            .filter(p -> !p.getName().equalsIgnoreCase(portal.getName()))
            .filter(p -> p.getRegion().overlaps(region))
            .map(Portal::getName)
            .collect(Collectors.toList());
        
        if (!overlaps.isEmpty()) {
            sender.sendMessage("§cRegion overlaps with existing portal(s): §e" + String.join(", ", overlaps));
            sender.sendMessage("§7Adjust your selection or delete the conflicting portal(s).");
            return true;
        }

        // The region must be set before autoOrientIfNeeded, which returns at once while the region
        // is null. The plane must also be resolved before applyAppearance so that call sees X or Z
        // rather than AUTO.
        portal.setRegion(region);
        portalService.scheduleSave();
        if (sender instanceof Player) {
            autoOrientIfNeeded((Player) sender, portal);
        }
        portalService.applyAppearance(portal);
        
        sender.sendMessage("§aSet region for portal: §b" + name);
        sender.sendMessage("§7Volume: " + region.getVolume() + " blocks");
        return true;
    }

    /**
     * The form is chosen from the third argument. A "portal:" prefix links to another portal,
     * exactly three arguments means that world's spawn, and anything longer means coordinates. For
     * example "setdest Hub 100 64 -200 world" has six arguments and takes the coordinate branch,
     * while "setdest Hub 100 64" has five and gets the usage message.
     */
    private boolean handleSetDestination(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.create")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        // Fewer than three arguments cannot name both a portal and a destination, so the usage
        // line lists all three forms.
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /portal setdest <portal> <world|x y z world|portal:name>");
            return true;
        }

        String portalName = args[1];
        Portal portal = portalService.getPortal(portalName);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + portalName);
            return true;
        }

        // Check if linking to another portal
        if (args[2].startsWith("portal:")) {
            // Drops the seven characters of "portal:", so "portal:NetherSide" becomes
            // "NetherSide". The linked portal must exist before any cycle check runs.
            String linkedPortalName = args[2].substring(7);
            Portal linkedPortal = portalService.getPortal(linkedPortalName);
            if (linkedPortal == null) {
                sender.sendMessage("§cLinked portal not found: " + linkedPortalName);
                return true;
            }
            
            // Check for circular links
            if (linkedPortalName.equalsIgnoreCase(portal.getName())) {
                // A direct self-link is caught here with its own message. The chain walk below
                // would also stop on it, because its first name would be this portal.
                sender.sendMessage("§cCannot link a portal to itself.");
                return true;
            }

            // Follow the existing link chain to detect cycles or a path back to this portal
            String current = linkedPortal.getName();
            // Walks the chain of PORTAL destinations from the target for at most 32 steps, since
            // depth++ < 32 allows depths 0 to 31. Reaching the portal being edited means the new
            // link would close a loop, and seeing a name twice means the existing chain already
            // loops. Example: with A linked to B and B linked to C, "setdest C portal:A" visits A,
            // then B, then C and stops with the circular-chain message.
            Set<String> visited = new HashSet<>();
            int depth = 0;
            while (current != null && depth++ < 32) {
                // Names are lowercased before going into the set, so entries that differ only in
                // case count as the same portal, matching the case-insensitive name checks around
                // it.
                if (!visited.add(current.toLowerCase())) {
                    sender.sendMessage("§cCircular link detected in existing chain involving: §e" + current);
                    return true;
                }
                if (current.equalsIgnoreCase(portal.getName())) {
                    sender.sendMessage("§cThis link would create a circular chain.");
                    return true;
                }
                Portal cp = portalService.getPortal(current);
                if (cp == null || cp.getDestination() == null) break;
                PortalDestination d = cp.getDestination();
                // Any destination that is not a PORTAL type ends the walk, as does a missing
                // portal or an unset destination. A world-spawn or coordinate target therefore
                // ends the chain without error.
                if (d.getType() == PortalDestination.Type.PORTAL) {
                    current = d.getLinkedPortalName();
                } else break;
            }
            
            // The link keeps the name as typed, not linkedPortal.getName(), so its case follows
            // the command argument.
            portal.setDestination(PortalDestination.portal(linkedPortalName));
            sender.sendMessage("§aSet destination to portal: §b" + linkedPortalName);
        } else if (args.length == 3) {
            // World spawn
            String worldName = args[2];
            // The world is looked up only to confirm it is loaded. Only its name is stored in the
            // spawn destination.
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                sender.sendMessage("§cWorld not found: " + worldName);
                return true;
            }
            portal.setDestination(PortalDestination.worldSpawn(worldName));
            sender.sendMessage("§aSet destination to world spawn: §b" + worldName);
        } else {
            // Specific location
            if (args.length < 6) {
                sender.sendMessage("§cUsage: /portal setdest <portal> <world|x y z world|portal:name>");
                return true;
            }
            
            try {
                double x = Double.parseDouble(args[2]);
                double y = Double.parseDouble(args[3]);
                double z = Double.parseDouble(args[4]);
                String worldName = args[5];
                
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    sender.sendMessage("§cWorld not found: " + worldName);
                    return true;
                }
                
                // Yaw and pitch are an optional seventh and eighth argument, each defaulting to 0.
                // They are parsed inside the try, so a bad angle also ends in the
                // invalid-coordinates message.
                float yaw = args.length > 6 ? Float.parseFloat(args[6]) : 0;
                float pitch = args.length > 7 ? Float.parseFloat(args[7]) : 0;
                
                Location loc = new Location(world, x, y, z, yaw, pitch);
                portal.setDestination(PortalDestination.location(loc));
                sender.sendMessage("§aSet destination to coordinates in " + worldName);
            } catch (NumberFormatException e) {
                sender.sendMessage("§cInvalid coordinates!");
                return true;
            }
        }

        // Only the three successful branches reach this line, since every failing branch returned
        // earlier. A save is scheduled only when a destination was actually set.
        portalService.scheduleSave();
        return true;
    }

    /**
     * Sets how the region is shown, NONE, PARTICLES, END or NETHER, typed in any case and stored
     * uppercase. Arguments after "particles" configure the particle, and each optional field is
     * set only when its position is present.
     */
    private boolean handleAppearance(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("§cUsage: /portal appearance <portal> <none|particles|end|nether>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // Uppercasing before the allowed-list check means "nether" and "Nether" both pass, and the
        // stored type is always one of the four uppercase words.
        String type = args[2].toUpperCase();
        List<String> allowed = Arrays.asList("NONE", "PARTICLES", "END", "NETHER");
        if (!allowed.contains(type)) {
            sender.sendMessage("§cInvalid appearance type. Use: none, particles, end, nether");
            return true;
        }

        // If switching to particles/none, clear any existing portal blocks in region
        if ((type.equals("NONE") || type.equals("PARTICLES")) && portal.getRegion() != null) {
            // Blocks are cleared before switching to a type that places none, so earlier END or
            // NETHER blocks do not stay in the world. For END and NETHER nothing is cleared here,
            // and the switch is left to applyAppearance below.
            portalService.clearPortalBlocks(portal.getRegion());
        }

        portal.setAppearanceType(type);
        // If particles provided, set the particle
        if (type.equals("PARTICLES") && args.length >= 4) {
            // Positions run particle, count, spreadX, spreadY, spreadZ, speed and period, at
            // indexes 3 to 9. For example "appearance gate particles FLAME 50 1 2" sets FLAME, a
            // count of 50, spreadX 1 and spreadY 2, and leaves spreadZ, speed and period as they
            // were.
            try {
                Particle p = Particle.valueOf(args[3].toUpperCase());
                portal.setAppearanceParticle(p);
                
                if (args.length > 4) {
                    portal.setAppearanceParticleCount(Integer.parseInt(args[4]));
                }
                if (args.length > 5) {
                    portal.setAppearanceParticleSpreadX(Double.parseDouble(args[5]));
                }
                if (args.length > 6) {
                    portal.setAppearanceParticleSpreadY(Double.parseDouble(args[6]));
                }
                if (args.length > 7) {
                    portal.setAppearanceParticleSpreadZ(Double.parseDouble(args[7]));
                }
                if (args.length > 8) {
                    portal.setAppearanceParticleSpeed(Double.parseDouble(args[8]));
                }
                if (args.length > 9) {
                    portal.setAppearanceParticlePeriod(Integer.parseInt(args[9]));
                }
            } catch (IllegalArgumentException e) {
                // NumberFormatException extends IllegalArgumentException, so a bad particle name
                // and a bad number both land here. Only a tip is sent, fields parsed before the
                // failure stay set, and the method goes on to apply the appearance and save.
                sender.sendMessage("§eTip: /portal appearance <portal> particles <PARTICLE> [count] [spreadX] [spreadY] [spreadZ] [speed] [periodIntervals]");
                sender.sendMessage("§7Period is in 2-second intervals (1=every 2s, 2=every 4s, etc.)");
            }
        }
        // Runs before applyAppearance so an AUTO plane is turned into X or Z from this player's
        // facing first. Console senders leave the plane as stored.
        if (sender instanceof Player) {
            autoOrientIfNeeded((Player) sender, portal);
        }
        portalService.applyAppearance(portal);
        portalService.scheduleSave();

        sender.sendMessage("§aSet appearance for §b" + portal.getName() + " §ato §e" + type);
        if (type.equals("PARTICLES")) {
            sender.sendMessage("§7Particles will periodically appear across the region.");
        }
        return true;
    }
    
    /**
     * Turns an AUTO plane into X or Z from the player's facing and leaves any other plane, or a
     * portal with no region, unchanged. Bukkit yaw 0 faces south and 180 faces north, so the bands
     * around 0 and 180 mean the player looks along Z. Example: yaw -90 wraps to 270, outside both
     * bands, giving X; yaw 400 wraps to 40, giving Z.
     */
    private void autoOrientIfNeeded(Player player, Portal portal) {
        if (portal.getRegion() == null) return;
        String plane = portal.getAppearancePlane();
        if (!"AUTO".equalsIgnoreCase(plane)) return;
        float yaw = player.getLocation().getYaw();
        // Java's % keeps the sign of the left operand, so -90 % 360 is -90. The added 360 and the
        // second modulo bring every yaw into 0 to 360.
        double y = ((yaw % 360) + 360) % 360;
        boolean alongZ = (y < 45 || y >= 315) || (y >= 135 && y < 225);
        portal.setAppearancePlane(alongZ ? "Z" : "X");
    }

    /**
     * Stores the orientation used by END and NETHER visuals. AUTO from a player is resolved at
     * once to X or Z. From the console it stays AUTO until a later player command passes through
     * autoOrientIfNeeded.
     */
    private boolean handleAppearancePlane(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("§cUsage: /portal appearanceplane <portal> <auto|x|z|horizontal>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // Uppercasing before the check means stored planes are always AUTO, X, Z or HORIZONTAL,
        // which is what autoOrientIfNeeded compares against.
        String plane = args[2].toUpperCase();
        List<String> planes = Arrays.asList("AUTO", "X", "Z", "HORIZONTAL");
        if (!planes.contains(plane)) {
            sender.sendMessage("§cInvalid plane. Use: auto, x, z, horizontal");
            return true;
        }

        // Nether cannot be horizontal; warn the sender
        if (portal.getAppearanceType().equalsIgnoreCase("NETHER") && plane.equals("HORIZONTAL")) {
            // This is only a notice. HORIZONTAL is still stored below even for a NETHER portal.
            sender.sendMessage("§eNote: Nether portal cannot be horizontal. Using X/Z plane.");
        }

        portal.setAppearancePlane(plane);
        if ("AUTO".equalsIgnoreCase(plane) && sender instanceof Player) {
            autoOrientIfNeeded((Player) sender, portal);
        }
        // Reapply appearance if visual type is END or NETHER
        if (portal.getAppearanceType().equalsIgnoreCase("NETHER") || portal.getAppearanceType().equalsIgnoreCase("END")) {
            // Blocks are rebuilt only for END and NETHER, the two types whose visuals use the
            // plane. NONE and PARTICLES portals are saved without reapplying.
            portalService.applyAppearance(portal);
        }
        portalService.scheduleSave();
        sender.sendMessage("§aSet appearance plane for §b" + portal.getName() + " §ato §e" + plane);
        return true;
    }

    /**
     * Takes the same fields as the appearance particles form, but every index is one lower because
     * there is no type word: particle at index 2 through period at index 8. It does not change the
     * appearance type, which is why the tip points to the appearance subcommand.
     */
    private boolean handleParticles(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /portal particles <portal> <PARTICLE> [count] [spreadX] [spreadY] [spreadZ] [speed] [periodIntervals]");
            sender.sendMessage("§7Period is in 2-second intervals (1=every 2s, 2=every 4s, etc.)");
            return true;
        }
        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }
        try {
            Particle p = Particle.valueOf(args[2].toUpperCase());
            portal.setAppearanceParticle(p);
            
            if (args.length > 3) {
                portal.setAppearanceParticleCount(Integer.parseInt(args[3]));
            }
            if (args.length > 4) {
                portal.setAppearanceParticleSpreadX(Double.parseDouble(args[4]));
            }
            if (args.length > 5) {
                portal.setAppearanceParticleSpreadY(Double.parseDouble(args[5]));
            }
            if (args.length > 6) {
                portal.setAppearanceParticleSpreadZ(Double.parseDouble(args[6]));
            }
            if (args.length > 7) {
                portal.setAppearanceParticleSpeed(Double.parseDouble(args[7]));
            }
            if (args.length > 8) {
                portal.setAppearanceParticlePeriod(Integer.parseInt(args[8]));
            }
            
            // The save and confirmation run only when every given field parsed. A failure part way
            // through leaves the earlier fields set on the portal with no save scheduled by this
            // call.
            portalService.scheduleSave();
            sender.sendMessage("§aUpdated particles for §b" + portal.getName() + "§7: §e" + p.name());
            // The period is shown both as intervals and as seconds at two seconds per interval. A
            // period of 3 prints "3 intervals (6 seconds)".
            sender.sendMessage("§7Period: " + portal.getAppearanceParticlePeriod() + " intervals (" + (portal.getAppearanceParticlePeriod() * 2) + " seconds)");
            sender.sendMessage("§7Tip: set appearance to 'particles' with §a/portal appearance " + portal.getName() + " particles");
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid particle or numbers. Example: /portal particles <portal> END_ROD 50 1 2 1 0.05 20");
        }
        return true;
    }

    private boolean handleEnable(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal enable <name>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // Only the enabled flag changes. Region, destination and appearance stay as they were, so
        // disabling and then enabling restores the portal unchanged.
        portal.setEnabled(true);
        portalService.scheduleSave();
        sender.sendMessage("§aEnabled portal: §b" + portal.getName());
        return true;
    }

    private boolean handleDisable(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal disable <name>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // Disabling keeps the portal and all its settings stored. Only delete removes it.
        portal.setEnabled(false);
        portalService.scheduleSave();
        sender.sendMessage("§cDisabled portal: §b" + portal.getName());
        return true;
    }

    /**
     * With only a name, this reports the current permission and changes nothing. With a third
     * argument, "none" in any case clears it to null, and any other word is stored as given as the
     * required node.
     */
    private boolean handlePermission(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal permission <portal> [permission|none]");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        if (args.length == 2) {
            String perm = portal.getPermission();
            sender.sendMessage("§7Permission for " + portal.getName() + ": " + (perm != null ? perm : "§7None"));
            return true;
        }

        // "none" is matched case-insensitively, so "NONE" also clears the requirement rather than
        // being stored as a node name.
        String permission = args[2].equalsIgnoreCase("none") ? null : args[2];
        portal.setPermission(permission);
        portalService.scheduleSave();
        
        if (permission != null) {
            sender.sendMessage("§aSet permission for portal: §b" + permission);
        } else {
            sender.sendMessage("§aRemoved permission requirement for portal");
        }
        return true;
    }

    /**
     * Warmup and cooldown share one parser. They differ only in the label and the setter method
     * reference passed in.
     */
    private boolean handleWarmup(CommandSender sender, String[] args) {
        return handleTimeSetting(sender, args, "warmup", Portal::setWarmupSeconds);
    }

    private boolean handleCooldown(CommandSender sender, String[] args) {
        return handleTimeSetting(sender, args, "cooldown", Portal::setCooldownSeconds);
    }

    /**
     * Reads the third argument as whole seconds and passes it to the setter as parsed, with no
     * range check here. A value such as "2.5" fails Integer.parseInt and gets the invalid-number
     * message with no save.
     */
    private boolean handleTimeSetting(CommandSender sender, String[] args, String settingName, 
                                      BiConsumer<Portal, Integer> setter) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("§cUsage: /portal " + settingName + " <portal> <seconds>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        try {
            // Parsing happens before the setter call, so a bad number leaves the portal untouched.
            int seconds = Integer.parseInt(args[2]);
            setter.accept(portal, seconds);
            portalService.scheduleSave();
            sender.sendMessage("§aSet " + settingName + " to " + seconds + "s for portal: §b" + portal.getName());
        } catch (NumberFormatException e) {
            sender.sendMessage("§cInvalid number: " + args[2]);
        }

        return true;
    }

    /**
     * The third argument picks particle or sound, typed in any case. The fourth is on, off, or a
     * constant name matched after uppercasing. Setting a type does not change the on/off flag, so
     * a disabled effect stays disabled after its type changes.
     */
    private boolean handleEffects(CommandSender sender, String[] args) {
        if (!sender.hasPermission("worldmanager.portal.manage")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 4) {
            sender.sendMessage("§cUsage: /portal effects <portal> <particle|sound> <type|on|off>");
            return true;
        }

        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // The effect word is lowercased but the value keeps its case. The value is then compared
        // ignoring case for on/off or uppercased for the enum lookup.
        String effectType = args[2].toLowerCase();
        String value = args[3];

        if (effectType.equals("particle")) {
            if (value.equalsIgnoreCase("on")) {
                portal.setShowParticles(true);
                sender.sendMessage("§aEnabled particles for portal");
            } else if (value.equalsIgnoreCase("off")) {
                portal.setShowParticles(false);
                sender.sendMessage("§cDisabled particles for portal");
            } else {
                try {
                    // Particle.valueOf throws IllegalArgumentException for an unknown name, and
                    // the return in the catch skips the save.
                    Particle particle = Particle.valueOf(value.toUpperCase());
                    portal.setParticle(particle);
                    sender.sendMessage("§aSet particle effect to: " + particle.name());
                } catch (IllegalArgumentException e) {
                    sender.sendMessage("§cInvalid particle type: " + value);
                    return true;
                }
            }
        } else if (effectType.equals("sound")) {
            if (value.equalsIgnoreCase("on")) {
                portal.setPlaySound(true);
                sender.sendMessage("§aEnabled sound for portal");
            } else if (value.equalsIgnoreCase("off")) {
                portal.setPlaySound(false);
                sender.sendMessage("§cDisabled sound for portal");
            } else {
                try {
                    Sound sound = Sound.valueOf(value.toUpperCase());
                    portal.setSound(sound);
                    sender.sendMessage("§aSet sound effect to: " + sound.name());
                } catch (IllegalArgumentException e) {
                    sender.sendMessage("§cInvalid sound type: " + value);
                    return true;
                }
            }
        } else {
            sender.sendMessage("§cUnknown effect type. Use 'particle' or 'sound'");
            return true;
        }

        // Reached only after a valid on, off or type change, since the invalid-name and
        // unknown-effect branches returned earlier.
        portalService.scheduleSave();
        return true;
    }

    /**
     * Lists portals in the player's world that either contain the player or have a region center
     * within the radius, nearest center first. A portal the player stands inside is listed even if
     * its center lies beyond the radius.
     */
    private boolean handleNearby(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        if (!sender.hasPermission("worldmanager.portal.list")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }
        Player player = (Player) sender;
        Location loc = player.getLocation();
        // The default radius is 15 blocks. An argument that does not parse as a number silently
        // keeps 15.
        double radius = 15.0;
        if (args.length >= 2) {
            try { radius = Double.parseDouble(args[1]); } catch (NumberFormatException ignored) {}
        }
        final double searchRadius = radius;
        List<Portal> nearby = portalService.getAllPortals().stream()
                .filter(p -> p.getRegion() != null)
                .filter(p -> p.getRegion().getWorldName().equalsIgnoreCase(loc.getWorld().getName()))
                .filter(p -> {
                    PortalRegion r = p.getRegion();
                    if (r.contains(loc)) return true;
                    Location c = r.getCenter();
                    return c != null && c.distance(loc) <= searchRadius;
                })
                .sorted(Comparator.comparingDouble(p -> {
                    // A portal with a null center sorts last through Double.MAX_VALUE. Such a
                    // portal can only be in the list because it contains the player.
                    Location c = p.getRegion().getCenter(); 
                    return c != null ? c.distance(loc) : Double.MAX_VALUE;
                }))
                .collect(Collectors.toList());

        if (nearby.isEmpty()) {
            // The radius is cast to int for display, so a radius of 7.9 prints as 7.
            sender.sendMessage("§7No nearby portals within §e" + (int)radius + "§7 blocks.");
            return true;
        }
        sender.sendMessage("§a§lNearby Portals (<= " + (int)radius + "):");
        for (Portal p : nearby) {
            Location c = p.getRegion().getCenter();
            // A null center is shown as a distance of 0.0 rather than being skipped.
            double d = c != null ? c.distance(loc) : 0;
            String enabled = p.isEnabled() ? "§aEnabled" : "§cDisabled";
            sender.sendMessage("§b" + p.getName() + " §7- " + enabled + " §7(§e" + String.format("%.1f", d) + "m§7)");
        }
        sender.sendMessage("§7Use §a/portal delete <name> §7or §a/portal deletehere <name>§7 to remove.");
        return true;
    }

    /**
     * Deletes by name, by containment or by proximity. An argument that is not a plain decimal is
     * treated as a name and passed to handleDelete. "12" and "-3.5" are read as radii, while "1e3"
     * fails the pattern and is taken as a name.
     */
    private boolean handleDeleteHere(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }
        if (!sender.hasPermission("worldmanager.portal.delete")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }
        Player player = (Player) sender;
        Location loc = player.getLocation();
        // If explicit name provided
        if (args.length >= 2 && !args[1].matches("^-?\\d+(\\.\\d+)?$")) {
            // Builds a new args array with the name at index 1, so handleDelete's own permission
            // and usage checks apply unchanged.
            return handleDelete(sender, new String[]{"delete", args[1]});
        }
        // No name or numeric provided -> nearest within radius (default 10)
        double radius = 10.0;
        // Only a numeric argument gets here. The default of 10 differs from the 15 used by nearby.
        if (args.length >= 2) {
            try { radius = Double.parseDouble(args[1]); } catch (NumberFormatException ignored) {}
        }
        final double deleteRadius = radius;
        // First, check portals that contain player
        List<Portal> containing = portalService.getAllPortals().stream()
                .filter(p -> p.getRegion() != null)
                .filter(p -> p.getRegion().getWorldName().equalsIgnoreCase(loc.getWorld().getName()))
                .filter(p -> p.getRegion().contains(loc))
                .collect(Collectors.toList());
        // A portal the player stands inside takes priority over any nearby one. Exactly one is
        // deleted without asking for a name, and more than one lists the candidates and deletes
        // nothing.
        if (containing.size() == 1) {
            String name = containing.get(0).getName();
            boolean deleted = portalService.deletePortal(name);
            sender.sendMessage(deleted ? "§aDeleted portal: §b" + name : "§cFailed to delete portal: " + name);
            return true;
        }
        // With several containing portals the proximity search never runs, even if one of them is
        // much closer than the others.
        if (containing.size() > 1) {
            sender.sendMessage("§cYou are inside multiple portals. Specify a name:");
            for (Portal p : containing) sender.sendMessage("§7 - §b" + p.getName());
            return true;
        }
        // Otherwise nearby within radius
        List<Portal> nearby = portalService.getAllPortals().stream()
                .filter(p -> p.getRegion() != null)
                .filter(p -> p.getRegion().getWorldName().equalsIgnoreCase(loc.getWorld().getName()))
                .filter(p -> {
                    Location c = p.getRegion().getCenter();
                    return c != null && c.distance(loc) <= deleteRadius;
                })
                .sorted(Comparator.comparingDouble(p -> p.getRegion().getCenter().distance(loc)))
                .collect(Collectors.toList());
        // Proximity uses only region centers within the radius. The sort calls getCenter without a
        // null check because the filter above already dropped portals whose center is null.
        if (nearby.isEmpty()) {
            sender.sendMessage("§7No portals found within §e" + (int)radius + "§7 blocks.");
            return true;
        }
        // Only a single match is deleted automatically. Several matches are listed so the player
        // can repeat the command with a name.
        if (nearby.size() == 1) {
            String name = nearby.get(0).getName();
            boolean deleted = portalService.deletePortal(name);
            sender.sendMessage(deleted ? "§aDeleted portal: §b" + name : "§cFailed to delete portal: " + name);
            return true;
        }
        sender.sendMessage("§cMultiple nearby portals. Specify one:");
        for (Portal p : nearby) sender.sendMessage("§7 - §b" + p.getName());
        return true;
    }

    /**
     * Only players can use this, because the teleport acts on the sender. Permission, warmup and
     * cooldown for the portal itself are left to teleportThroughPortal, and this handler checks
     * only the tp node.
     */
    private boolean handleTeleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (!sender.hasPermission("worldmanager.portal.tp")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /portal tp <name>");
            return true;
        }

        Player player = (Player) sender;
        Portal portal = portalService.getPortal(args[1]);
        if (portal == null) {
            sender.sendMessage("§cPortal not found: " + args[1]);
            return true;
        }

        // Passes the portal as found by name, including a disabled or incomplete one. Any check on
        // those states happens inside the service.
        portalService.teleportThroughPortal(player, portal);
        return true;
    }

    /**
     * Passes to the service's reloadPortals and reads no further arguments. The success message is
     * sent no matter what the reload does.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("worldmanager.portal.reload")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        portalService.reloadPortals();
        sender.sendMessage("§aReloaded portals configuration.");
        return true;
    }

    /**
     * The short reference shown for a bare /portal, covering the common subcommands. The full
     * guide is under /portal help.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§a§l=== WorldManager Portals ===");
        sender.sendMessage("§b/portal create <name> §7- Create a new portal");
        sender.sendMessage("§b/portal delete <name> §7- Delete a portal");
        sender.sendMessage("§b/portal list §7- List all portals");
        sender.sendMessage("§b/portal info <name> §7- View portal details");
        sender.sendMessage("§b/portal wand §7- Get the portal selection wand");
        sender.sendMessage("§b/portal pos1 §7- Set first position (your location)");
        sender.sendMessage("§b/portal pos2 §7- Set second position (your location)");
        sender.sendMessage("§b/portal nearby [radius] §7- List nearby portals");
        sender.sendMessage("§b/portal deletehere [name|radius] §7- Delete portal at your feet or nearest");
    sender.sendMessage("§b/portal appearance <name> <type> §7- Visualize region with blocks/particles");
    sender.sendMessage("   §7For particles: §a/portal appearance <name> particles <PARTICLE> [count] [spreadX] [spreadY] [spreadZ] [speed] [period]");
    sender.sendMessage("   §7Period is in 2-second intervals (1=every 2s, 2=every 4s)");
        sender.sendMessage("§b/portal appearanceplane <name> <auto|x|z|horizontal> §7- Orientation for END/NETHER visuals");
        sender.sendMessage("§b/portal particles <name> <type> [args] §7- Configure particle type and parameters");
        sender.sendMessage("§b/portal setregion <name> §7- Set portal region");
        sender.sendMessage("§b/portal setdest <name> <dest> §7- Set destination");
        sender.sendMessage("§b/portal enable/disable <name> §7- Toggle portal");
        sender.sendMessage("§b/portal tp <name> §7- Teleport through portal");
        sender.sendMessage("§b/portal reload §7- Reload portal configuration");
        sender.sendMessage("§7");
        sender.sendMessage("§7Type §a/portal help §7for detailed guide");
    }

    /**
     * The long guide shown by /portal help. It is fixed text only, with no portal data read.
     */
    private void sendDetailedHelp(CommandSender sender) {
        sender.sendMessage("§a§l═══════════════════════════════════════");
        sender.sendMessage("§a§l    WorldManager Portal System");
        sender.sendMessage("§a§l═══════════════════════════════════════");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lQuick Start Guide");
        sender.sendMessage("§71. §a/portal wand §7- Get the selection wand");
        sender.sendMessage("§72. §7Left-click & right-click blocks to select region");
        sender.sendMessage("§73. §a/portal create MyPortal §7- Create portal");
        sender.sendMessage("§74. §a/portal setregion MyPortal §7- Apply your region");
        sender.sendMessage("§75. §a/portal setdest MyPortal world_nether §7- Set destination");
        sender.sendMessage("§76. §7Walk through your portal to teleport!");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lPortal Selection Methods");
        sender.sendMessage("§a§lMethod 1: Using the Wand (Recommended)");
        sender.sendMessage("  §a/portal wand §7- Get a Portal Wand (Blaze Rod)");
        sender.sendMessage("  §7• §eLeft Click §7a block = Set first position");
        sender.sendMessage("  §7• §bRight Click §7a block = Set second position");
        sender.sendMessage("  §7• Shows §eparticles §7and §evolume info §7automatically!");
        sender.sendMessage("");
        sender.sendMessage("§a§lMethod 2: Using Commands");
        sender.sendMessage("  §a/portal pos1 §7- Set first position (your current location)");
        sender.sendMessage("  §a/portal pos2 §7- Set second position (your current location)");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lBasic Commands");
        sender.sendMessage("  §a/portal create <name>");
        sender.sendMessage("    §7Creates a new portal with the given name");
        sender.sendMessage("  §a/portal delete <name>");
        sender.sendMessage("    §7Permanently removes a portal");
        sender.sendMessage("  §a/portal list");
        sender.sendMessage("    §7Shows all portals with their status");
        sender.sendMessage("  §a/portal nearby [radius]");
        sender.sendMessage("    §7Shows portals near your current position");
        sender.sendMessage("  §a/portal deletehere [name|radius]");
        sender.sendMessage("    §7Deletes the portal you are in or nearest within radius");
        sender.sendMessage("  §a/portal appearance <name> <none|particles|end|nether>");
        sender.sendMessage("    §7Visualize the portal region with blocks or particles");
        sender.sendMessage("  §a/portal info <name>");
        sender.sendMessage("    §7Displays detailed portal information");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lSetting Destinations");
        sender.sendMessage("§7Portals can teleport to 3 types of destinations:");
        sender.sendMessage("");
        sender.sendMessage("  §b1. World Spawn:");
        sender.sendMessage("    §a/portal setdest <portal> <world>");
        sender.sendMessage("    §7Example: §e/portal setdest Hub world_nether");
        sender.sendMessage("");
        sender.sendMessage("  §b2. Specific Coordinates:");
        sender.sendMessage("    §a/portal setdest <portal> <x> <y> <z> <world>");
        sender.sendMessage("    §7Example: §e/portal setdest Hub 100 64 -200 world");
        sender.sendMessage("    §7Optional: Add yaw/pitch for view direction");
        sender.sendMessage("");
        sender.sendMessage("  §b3. Linked Portal:");
        sender.sendMessage("    §a/portal setdest <portal> portal:<name>");
        sender.sendMessage("    §7Example: §e/portal setdest Hub portal:NetherSide");
        sender.sendMessage("    §7Creates two-way portal connections!");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lPortal Settings");
        sender.sendMessage("  §a/portal enable <name> §7/ §a/portal disable <name>");
        sender.sendMessage("    §7Toggle portal on/off without deleting it");
        sender.sendMessage("  §a/portal permission <name> [permission|none]");
        sender.sendMessage("    §7Require a permission to use the portal");
        sender.sendMessage("  §a/portal warmup <name> <seconds>");
        sender.sendMessage("    §7Delay before teleport (player must stand still)");
        sender.sendMessage("  §a/portal cooldown <name> <seconds>");
        sender.sendMessage("    §7Wait time between portal uses");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lVisual Effects");
        sender.sendMessage("  §a/portal effects <name> particle <type|on|off>");
        sender.sendMessage("    §7Types: §ePORTAL, END_ROD, FLAME, ENCHANTMENT_TABLE");
        sender.sendMessage("  §a/portal effects <name> sound <type|on|off>");
        sender.sendMessage("    §7Types: §eENTITY_ENDERMAN_TELEPORT, BLOCK_PORTAL_TRAVEL");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lUtility Commands");
        sender.sendMessage("  §a/portal tp <name>");
        sender.sendMessage("    §7Teleport through a portal without walking into it");
        sender.sendMessage("  §a/portal reload");
        sender.sendMessage("    §7Reload all portals from configuration");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lTips & Tricks");
        sender.sendMessage("  §7• Make portals at least §e3x3x3 §7blocks for easy entry");
        sender.sendMessage("  §7• Use descriptive names: §eSpawnToNether §7not §eportal1");
        sender.sendMessage("  §7• The wand shows §eparticles §7and §evolume info §7in real-time");
        sender.sendMessage("  §7• Players only teleport §eonce per entry §7(no spam)");
        sender.sendMessage("  §7• Movement cancels warmup - players must stand still");
        sender.sendMessage("  §7• Link portals together for two-way connections");
        sender.sendMessage("  §7• Use cooldowns (30-60s) to prevent spam");
        sender.sendMessage("  §7• Set permissions for VIP/restricted portals");
        sender.sendMessage("");
        sender.sendMessage("§6§l▌ §e§lExample Workflow");
        sender.sendMessage("  §71. §a/portal wand");
        sender.sendMessage("  §72. §7Left-click one corner, right-click opposite corner");
        sender.sendMessage("  §73. §a/portal create NetherGate");
        sender.sendMessage("  §74. §a/portal setregion NetherGate");
        sender.sendMessage("  §75. §a/portal setdest NetherGate world_nether");
        sender.sendMessage("  §76. §a/portal warmup NetherGate 3");
        sender.sendMessage("  §77. §a/portal cooldown NetherGate 30");
        sender.sendMessage("  §78. §7Done! Walk through to test");
        sender.sendMessage("");
        sender.sendMessage("§a§l═══════════════════════════════════════");
        sender.sendMessage("§7For more help, visit: §b/portal §7or check the wiki");
    }

    /**
     * Suggestions depend on how many arguments have been typed. The last argument is the partial
     * word and is compared as a prefix after lowercasing. Lists that hold uppercase enum names
     * lowercase each candidate before comparing, so "fla" still matches FLAME.
     */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        // With no arguments the input is empty, and every candidate starts with it.
        String input = args.length > 0 ? args[args.length - 1].toLowerCase() : "";

        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("create", "delete", "list", "info", "setregion", "setdest", 
                "pos1", "pos2", "wand", "nearby", "deletehere", "appearance", "appearanceplane", "particles", "enable", "disable", 
                "permission", "warmup", "cooldown", "effects", "tp", "reload", "help");
            for (String s : subcommands) {
                if (s.startsWith(input)) completions.add(s);
            }
            return completions;
        }

        String subCmd = args[0].toLowerCase();

        if (args.length == 2) {
            // For these subcommands the second word is a portal name. Names are offered in their
            // stored case but filtered case-insensitively against the partial input.
            if (Arrays.asList("delete", "remove", "info", "setregion", "setdest", "destination", "enable", "disable",
                            "permission", "warmup", "cooldown", "effects", "tp", "teleport", "deletehere", "appearance", "appearanceplane", "particles").contains(subCmd)) {
                return portalService.getAllPortals().stream()
                    .map(Portal::getName)
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());
            } else if (subCmd.equals("nearby") || subCmd.equals("deletehere")) {
                // Radius presets are offered as strings and filtered by prefix like the other
                // lists.
                return Arrays.asList("5", "10", "15", "25", "50").stream().filter(s -> s.startsWith(input)).collect(Collectors.toList());
            }
        }

        if (args.length == 3) {
            // "portal:" is always offered, with no prefix filter, followed by the names of loaded
            // worlds that match the prefix.
            if (subCmd.equals("setdest") || subCmd.equals("destination")) {
                List<String> out = new ArrayList<>();
                out.add("portal:");
                for (World w: Bukkit.getWorlds()) {
                    String wn = w.getName();
                    if (wn.toLowerCase().startsWith(input)) out.add(wn);
                }
                return out;
            } else if (subCmd.equals("appearance")) {
                // These match the four types handleAppearance accepts, in lowercase because the
                // handler uppercases them.
                return Arrays.asList("none", "particles", "end", "nether").stream().filter(s -> s.startsWith(input)).collect(Collectors.toList());
            } else if (subCmd.equals("appearanceplane")) {
                return Arrays.asList("auto", "x", "z", "horizontal").stream().filter(s -> s.startsWith(input)).collect(Collectors.toList());
            } else if (subCmd.equals("particles")) {
                // Suggest common particle types
                return Arrays.asList("PORTAL", "END_ROD", "FLAME", "ENCHANTMENT_TABLE", "CRIT", "CAMPFIRE_SIGNAL_SMOKE").stream()
                    .filter(s -> s.toLowerCase().startsWith(input)).collect(Collectors.toList());
            } else if (subCmd.equals("effects")) {
                return Arrays.asList("particle", "sound").stream().filter(s -> s.startsWith(input)).collect(Collectors.toList());
            }
        }

        if (args.length == 4) {
            // At the fourth position the appearance particles form gets particle names. For
            // effects, the third word decides between particle or sound constants, each list
            // ending with on and off.
            if (subCmd.equals("appearance") && args.length >= 3 && "particles".equalsIgnoreCase(args[2])) {
                // Suggest common particle types for appearance
                return Arrays.asList("PORTAL", "END_ROD", "FLAME", "ENCHANTMENT_TABLE", "CRIT", "CAMPFIRE_SIGNAL_SMOKE", "SOUL_FIRE_FLAME", "DRAGON_BREATH", "SPELL_WITCH").stream()
                    .filter(s -> s.toLowerCase().startsWith(input)).collect(Collectors.toList());
            } else if (subCmd.equals("effects")) {
                String type = args[2].toLowerCase();
                if ("particle".equals(type)) {
                    return Arrays.asList("PORTAL", "END_ROD", "FLAME", "ENCHANTMENT_TABLE", "on", "off").stream()
                        .filter(s -> s.toLowerCase().startsWith(input)).collect(Collectors.toList());
                } else if ("sound".equals(type)) {
                    return Arrays.asList("ENTITY_ENDERMAN_TELEPORT", "BLOCK_PORTAL_TRAVEL", "ENTITY_PLAYER_LEVELUP", "on", "off").stream()
                        .filter(s -> s.toLowerCase().startsWith(input)).collect(Collectors.toList());
                }
            }
        }

        // Additional arguments for the appearance particles form
        if (args.length >= 5 && args.length <= 10) {
            // For the appearance particles form, positions 5 to 10 map to count, spreadX, spreadY,
            // spreadZ, speed and period, matching indexes 4 to 9 in handleAppearance. These
            // presets are returned with no prefix filtering.
            if (subCmd.equals("appearance") && args.length >= 3 && "particles".equalsIgnoreCase(args[2])) {
                if (args.length == 5) { // count
                    return Arrays.asList("20", "50", "80", "100");
                } else if (args.length == 6) { // spreadX
                    return Arrays.asList("1.0", "1.5", "2.0");
                } else if (args.length == 7) { // spreadY
                    return Arrays.asList("1.0", "1.5", "2.0");
                } else if (args.length == 8) { // spreadZ
                    return Arrays.asList("1.0", "1.5", "2.0");
                } else if (args.length == 9) { // speed
                    return Arrays.asList("0.05", "0.1", "0.2");
                } else if (args.length == 10) { // period
                    return Arrays.asList("1", "2", "3", "5");
                }
            }
        }

        // Any other position gets an empty list. Bukkit shows no suggestions for an empty list
        // rather than falling back to player names.
        return completions;
    }
}
