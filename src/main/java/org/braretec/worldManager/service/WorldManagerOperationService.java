/*
 * Implements the plugin's world operations API on top of Bukkit, and every long-running operation
 * returns a CompletableFuture. Existence checks, cancellable pre-events and veto hooks run on the
 * calling thread. World creation, loading, unloading, saving and chunk regeneration are then
 * scheduled on the server main thread, while file copying, deletion, ZIP import and ZIP export run
 * as asynchronous scheduler tasks. Delete, export, clone and import chain into unloadWorld or
 * loadWorld through their futures, so a later step starts only after the earlier one completes.
 * State shared across calls is the plugin's world registry and its addon hook lists.
 */
package org.braretec.worldManager.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.worldManager.WorldManager;
import org.braretec.worldManager.api.WorldCreationHook;
import org.braretec.worldManager.api.WorldLoadHook;
import org.braretec.worldManager.api.WorldOperationService;
import org.braretec.worldManager.api.WorldUnloadHook;
import org.braretec.worldManager.api.event.WorldCreateEvent;
import org.braretec.worldManager.api.event.WorldCreatedEvent;
import org.braretec.worldManager.api.event.WorldDeleteEvent;
import org.braretec.worldManager.api.event.WorldDeletedEvent;
import org.braretec.worldManager.api.event.WorldLoadEvent;
import org.braretec.worldManager.api.event.WorldLoadedEvent;
import org.braretec.worldManager.api.event.WorldUnloadEvent;
import org.braretec.worldManager.api.event.WorldUnloadedEvent;
import org.braretec.worldManager.model.ManagedWorld;

/**
 * Main implementation of the WorldOperationService API.
 * Provides programmatic access to world operations.
 */
public class WorldManagerOperationService implements WorldOperationService {
    
    /**
     * Owning plugin. It supplies the world registry, the addon hook lists and the logger, and it
     * is the owner of every scheduled task.
     */
    private final WorldManager plugin;
    
    public WorldManagerOperationService(WorldManager plugin) {
        this.plugin = plugin;
    }
    
    @Override
    @NotNull
    public CompletableFuture<World> createWorld(@NotNull WorldCreationOptions options) {
        // Left incomplete here. It is completed right away if the event is cancelled or a hook
        // vetoes, and otherwise later inside the main-thread task, so callers never get a result
        // synchronously on the success path.
        CompletableFuture<World> future = new CompletableFuture<>();
        
        // Fire pre-create event
        WorldCreateEvent event = new WorldCreateEvent(
            options.getName(), 
            options.getEnvironment(), 
            options.getSeed(), 
            options.getGenerator()
        );
        Bukkit.getPluginManager().callEvent(event);
        
        // Cancellation completes with null, the same result a null return from Bukkit.createWorld
        // gives. No failure hooks are called in this case.
        if (event.isCancelled()) {
            future.complete(null);
            return future;
        }
        
        // Call creation hooks
        for (WorldCreationHook hook : plugin.getAddonManager().getCreationHooks()) {
            // The first hook that returns false vetoes creation, and hooks after it in the list
            // are not asked. A veto also completes with null and calls no onCreateFailed.
            if (!hook.onBeforeCreate(options.getName(), options.getEnvironment())) {
                future.complete(null);
                return future;
            }
        }
        
        // Create world on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // The name and environment are always set. Seed, generator, generator settings and
                // structures are applied only when non-null, so Bukkit's defaults are kept for any
                // option left unset.
                WorldCreator creator = new WorldCreator(options.getName())
                    .environment(options.getEnvironment());
                
                if (options.getSeed() != null) {
                    creator.seed(options.getSeed());
                }
                
                if (options.getGenerator() != null) {
                    creator.generator(options.getGenerator());
                }
                
                if (options.getGeneratorSettings() != null) {
                    creator.generatorSettings(options.getGeneratorSettings());
                }
                
                if (options.getStructures() != null) {
                    creator.generateStructures(options.getStructures());
                }
                
                World world = Bukkit.createWorld(creator);
                
                if (world != null) {
                    // Auto-register if requested
                    ManagedWorld mw = null;
                    // Registration happens only with autoRegister, and autoLoad is consulted only
                    // inside that branch. The registry is saved before applyToWorldIfLoaded runs.
                    // Without autoRegister, mw stays null and is passed as null to the event and
                    // the hooks.
                    if (options.isAutoRegister()) {
                        mw = plugin.getRegistry().ensure(world.getName());
                        mw.setEnvironment(options.getEnvironment());
                        plugin.getRegistry().save();
                        
                        if (options.isAutoLoad()) {
                            mw.applyToWorldIfLoaded();
                        }
                    }
                    
                    // Fire post-create event
                    WorldCreatedEvent createdEvent = new WorldCreatedEvent(world, mw);
                    // The post-create event fires before onAfterCreate hooks, and both run before
                    // the future completes. Code chained on the future therefore sees the event's
                    // side effects.
                    Bukkit.getPluginManager().callEvent(createdEvent);
                    
                    // Call hooks
                    for (WorldCreationHook hook : plugin.getAddonManager().getCreationHooks()) {
                        hook.onAfterCreate(world, mw);
                    }
                    
                    future.complete(world);
                } else {
                    // Call failure hooks
                    for (WorldCreationHook hook : plugin.getAddonManager().getCreationHooks()) {
                        // Bukkit returned no world. Hooks receive a fixed reason string, and the
                        // future completes normally with null rather than exceptionally.
                        hook.onCreateFailed(options.getName(), "World creation returned null");
                    }
                    future.complete(null);
                }
            } catch (Exception e) {
                // Call failure hooks
                for (WorldCreationHook hook : plugin.getAddonManager().getCreationHooks()) {
                    hook.onCreateFailed(options.getName(), e.getMessage());
                }
                // Failure hooks get the exception message, which may be null, before the future
                // completes exceptionally with the original exception.
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<World> loadWorld(@NotNull String worldName, 
                                               @NotNull World.Environment environment,
                                               boolean autoRegister) {
        CompletableFuture<World> future = new CompletableFuture<>();
        
        // Check if already loaded
        World existing = Bukkit.getWorld(worldName);
        // An already loaded world is returned at once. No load event fires, no hooks run and no
        // registration is applied, even if autoRegister is true.
        if (existing != null) {
            future.complete(existing);
            return future;
        }
        
        // Fire pre-load event
        WorldLoadEvent event = new WorldLoadEvent(worldName, environment);
        Bukkit.getPluginManager().callEvent(event);
        
        // A cancelled load completes with null, just as a failed load does.
        if (event.isCancelled()) {
            future.complete(null);
            return future;
        }
        
        // Load world on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                WorldCreator creator = new WorldCreator(worldName)
                    .environment(environment);
                
                World world = Bukkit.createWorld(creator);
                
                if (world != null) {
                    // Auto-register if requested
                    ManagedWorld mw = null;
                    // With autoRegister, the registry entry is created or fetched and given this
                    // environment. Its settings are applied before saving. Without it, an existing
                    // registry entry is still applied, but nothing new is registered and nothing
                    // is saved.
                    if (autoRegister) {
                        mw = plugin.getRegistry().ensure(world.getName());
                        mw.setEnvironment(environment);
                        mw.applyToWorldIfLoaded();
                        plugin.getRegistry().save();
                    } else {
                        // Still try to apply existing registration
                        mw = plugin.getRegistry().get(world.getName());
                        if (mw != null) {
                            mw.applyToWorldIfLoaded();
                        }
                    }
                    
                    // Fire post-load event
                    WorldLoadedEvent loadedEvent = new WorldLoadedEvent(world, mw);
                    Bukkit.getPluginManager().callEvent(loadedEvent);
                    
                    // Call hooks
                    for (WorldLoadHook hook : plugin.getAddonManager().getLoadHooks()) {
                        // Load hooks run after the post-load event and cannot veto. They receive
                        // mw as null when the world has no registry entry.
                        hook.onWorldLoaded(world, mw);
                    }
                    
                    future.complete(world);
                } else {
                    future.complete(null);
                }
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> unloadWorld(@NotNull String worldName, 
                                                   boolean save,
                                                   boolean evacuatePlayers,
                                                   @Nullable String evacuationWorld) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        World world = Bukkit.getWorld(worldName);
        // A world that is not loaded completes with false straight away. Neither the pre-unload
        // event nor the hooks fire.
        if (world == null) {
            future.complete(false);
            return future;
        }
        
        ManagedWorld mw = plugin.getRegistry().get(worldName);
        
        // Fire pre-unload event
        WorldUnloadEvent event = new WorldUnloadEvent(world, mw, save);
        Bukkit.getPluginManager().callEvent(event);
        
        if (event.isCancelled()) {
            future.complete(false);
            return future;
        }
        
        // Call hooks
        for (WorldUnloadHook hook : plugin.getAddonManager().getUnloadHooks()) {
            // Any unload hook returning false aborts with false, and later hooks are not
            // consulted. The check runs on the calling thread, before the main-thread task is
            // scheduled.
            if (!hook.onBeforeUnload(world, mw)) {
                future.complete(false);
                return future;
            }
        }
        
        // Unload on main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // Evacuate players if requested
                if (evacuatePlayers && !world.getPlayers().isEmpty()) {
                    // With no named target, players go to the first world in Bukkit's list. For
                    // example, evacuating "arena" with evacuationWorld null sends players to
                    // whichever world Bukkit lists first. A named world that is not loaded yields
                    // null, and no one is moved.
                    World targetWorld = evacuationWorld != null 
                        ? Bukkit.getWorld(evacuationWorld)
                        : Bukkit.getWorlds().get(0);
                    
                    // Teleporting is skipped when the target is this same world, and the unload is
                    // still attempted afterwards.
                    if (targetWorld != null && targetWorld != world) {
                        // The player list is copied before iterating, because each teleport
                        // removes that player from this world's list.
                        for (Player p : new ArrayList<>(world.getPlayers())) {
                            p.teleport(targetWorld.getSpawnLocation());
                        }
                    }
                }
                
                // The post-unload event and onAfterUnload hooks fire only when Bukkit reports
                // success. On failure the future still completes normally with false.
                boolean success = Bukkit.unloadWorld(world, save);
                
                if (success) {
                    // Fire post-unload event
                    WorldUnloadedEvent unloadedEvent = new WorldUnloadedEvent(worldName, mw);
                    Bukkit.getPluginManager().callEvent(unloadedEvent);
                    
                    // Call hooks
                    for (WorldUnloadHook hook : plugin.getAddonManager().getUnloadHooks()) {
                        hook.onAfterUnload(worldName, mw);
                    }
                }
                
                future.complete(success);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> deleteWorld(@NotNull String worldName, 
                                                   boolean unloadFirst,
                                                   boolean moveToTrash,
                                                   boolean createBackup) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // mw is looked up before the event and may be null for unregistered worlds. Deleting does
        // not require a registry entry.
        ManagedWorld mw = plugin.getRegistry().get(worldName);
        
        // Fire pre-delete event
        WorldDeleteEvent event = new WorldDeleteEvent(worldName, mw, moveToTrash);
        Bukkit.getPluginManager().callEvent(event);
        
        if (event.isCancelled()) {
            future.complete(false);
            return future;
        }
        
        // Unload first if requested
        CompletableFuture<Boolean> unloadFuture = unloadFirst && Bukkit.getWorld(worldName) != null
            ? unloadWorld(worldName, true, true, null)
            : CompletableFuture.completedFuture(true);
        
        unloadFuture.thenAccept(unloadSuccess -> {
            // A failed unload aborts only when unloadFirst was requested. If unloadFirst is false
            // the flag is always true here, so deletion proceeds even when the world is still
            // loaded.
            if (!unloadSuccess && unloadFirst) {
                future.complete(false);
                return;
            }
            
            // Delete on async thread
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The folder path is the world name resolved under Bukkit's world container. A
                    // missing folder completes with false, and the registry is left unchanged.
                    File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
                    
                    if (!worldFolder.exists()) {
                        future.complete(false);
                        return;
                    }
                    
                    boolean success;
                    if (moveToTrash) {
                        // Trash mode renames the folder into a "trash" directory inside the world
                        // container, keeping the world's name. For example, "arena" becomes
                        // <container>/trash/arena, and success is whatever renameTo reports.
                        File trashDir = new File(Bukkit.getWorldContainer(), "trash");
                        trashDir.mkdirs();
                        File trashDest = new File(trashDir, worldName);
                        success = worldFolder.renameTo(trashDest);
                    } else {
                        success = deleteDirectory(worldFolder);
                    }
                    
                    // Unregistering and saving the registry happen on this asynchronous thread,
                    // and only after the folder is gone or moved. A failed delete keeps the
                    // registry entry.
                    if (success) {
                        // Unregister
                        plugin.getRegistry().unregister(worldName);
                        plugin.getRegistry().save();
                        
                        // Fire post-delete event on main thread
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            WorldDeletedEvent deletedEvent = new WorldDeletedEvent(worldName, moveToTrash);
                            Bukkit.getPluginManager().callEvent(deletedEvent);
                        });
                    }
                    
                    future.complete(success);
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            });
        }).exceptionally(ex -> { future.completeExceptionally(ex); return null; });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> cloneWorld(@NotNull String sourceWorld,
                                                  @NotNull String targetWorld,
                                                  boolean loadTarget) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Clone on async thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                File sourceFolder = new File(Bukkit.getWorldContainer(), sourceWorld);
                File targetFolder = new File(Bukkit.getWorldContainer(), targetWorld);
                
                // Cloning needs an existing source folder and a target folder that does not exist
                // yet. Either failing check completes with false before anything is copied.
                if (!sourceFolder.exists() || targetFolder.exists()) {
                    future.complete(false);
                    return;
                }
                
                // Copy directory
                copyDirectory(sourceFolder, targetFolder);
                
                // Load target if requested
                if (loadTarget) {
                    ManagedWorld sourceMw = plugin.getRegistry().get(sourceWorld);
                    // The target's environment comes from the source's registry entry, and NORMAL
                    // is used when the source is unregistered or has no environment recorded.
                    World.Environment env = sourceMw != null && sourceMw.getEnvironment() != null
                        ? sourceMw.getEnvironment()
                        : World.Environment.NORMAL;
                    
                    // loadWorld is started from a main-thread task. It then schedules its own load
                    // task, and the clone's future completes only after that load finishes, with
                    // true when a world came back.
                    Bukkit.getScheduler().runTask(plugin, () -> loadWorld(targetWorld, env, true).thenAccept(world -> {
                        future.complete(world != null);
                    }).exceptionally(ex -> { future.completeExceptionally(ex); return null; }));
                } else {
                    future.complete(true);
                }
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> importWorld(@NotNull File source,
                                                   @NotNull String targetName,
                                                   boolean deleteSource,
                                                   boolean loadAfterImport) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Both checks run on the calling thread before any task is scheduled. An existing target
        // folder is never overwritten or merged into.
        if (!source.exists()) {
            plugin.getLogger().warning("Import source does not exist: " + source.getAbsolutePath());
            future.complete(false);
            return future;
        }
        
        File targetFolder = new File(Bukkit.getWorldContainer(), targetName);
        if (targetFolder.exists()) {
            plugin.getLogger().warning("Import target already exists: " + targetName);
            future.complete(false);
            return future;
        }
        
        // Import on async thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                boolean success = false;
                
                // Directories are copied and files ending in ".zip", in any letter case, are
                // extracted. Any other file completes with false, and the target folder is left
                // untouched.
                if (source.isDirectory()) {
                    // Copy directory
                    plugin.getLogger().info("Importing world from directory: " + source.getName());
                    copyDirectory(source, targetFolder);
                    success = true;
                } else if (source.getName().toLowerCase().endsWith(".zip")) {
                    // Extract ZIP
                    plugin.getLogger().info("Importing world from ZIP: " + source.getName());
                    success = extractZip(source, targetFolder);
                } else {
                    plugin.getLogger().warning("Unsupported import source type: " + source.getName());
                    future.complete(false);
                    return;
                }
                
                // extractZip either returns true or throws, so this branch is reached only through
                // the directory path's success flag.
                if (!success) {
                    future.complete(false);
                    return;
                }
                
                // Delete source if requested
                if (deleteSource) {
                    // Failure to delete the source is only logged. The import still counts as
                    // successful, and the next steps run.
                    try {
                        if (source.isDirectory()) {
                            deleteDirectory(source);
                        } else {
                            source.delete();
                        }
                        plugin.getLogger().info("Deleted import source: " + source.getName());
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to delete source: " + e.getMessage());
                    }
                }
                
                // Load if requested
                if (loadAfterImport) {
                    // The environment is guessed from the imported folder layout. The world is
                    // then loaded and registered through loadWorld, scheduled on the main thread.
                    World.Environment env = detectEnvironment(targetFolder);
                    Bukkit.getScheduler().runTask(plugin, () -> loadWorld(targetName, env, true).thenAccept(world -> {
                        if (world != null) {
                            plugin.getLogger().info("Imported and loaded world: " + targetName);
                            future.complete(true);
                        } else {
                            plugin.getLogger().warning("Import succeeded but load failed: " + targetName);
                            future.complete(false);
                        }
                    }).exceptionally(ex -> {
                        plugin.getLogger().severe("Error loading imported world: " + ex.getMessage());
                        future.complete(false);
                        return null;
                    }));
                } else {
                    plugin.getLogger().info("World imported successfully: " + targetName);
                    future.complete(true);
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Error importing world: " + e.getMessage());
                e.printStackTrace();
                
                // Cleanup on failure
                if (targetFolder.exists()) {
                    try {
                        deleteDirectory(targetFolder);
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Failed to cleanup failed import: " + ex.getMessage());
                    }
                }
                
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> exportWorld(@NotNull String worldName,
                                                   @NotNull File destination,
                                                   boolean unloadFirst) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Verify world folder exists
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        // The world folder must exist as a directory. A world that exists only as loaded state
        // with no folder cannot be exported.
        if (!worldFolder.exists() || !worldFolder.isDirectory()) {
            plugin.getLogger().warning("Export failed: world folder doesn't exist: " + worldName);
            future.complete(false);
            return future;
        }
        
        // Verify destination is a file (or does not exist yet)
        if (destination.exists() && !destination.isFile()) {
            plugin.getLogger().warning("Export failed: destination is not a file: " + destination.getAbsolutePath());
            future.complete(false);
            return future;
        }
        
        if (destination.getParentFile() != null) {
            destination.getParentFile().mkdirs();
        }
        
        // Unload first if requested
        World world = Bukkit.getWorld(worldName);
        // The unload always saves and evacuates players to Bukkit's first world. It runs only if
        // requested and the world is currently loaded, so exporting a loaded world without
        // unloadFirst zips files the server may still be writing.
        CompletableFuture<Boolean> unloadFuture = unloadFirst && world != null
            ? unloadWorld(worldName, true, true, null)
            : CompletableFuture.completedFuture(true);
        
        unloadFuture.thenAccept(unloadSuccess -> {
            if (!unloadSuccess && unloadFirst) {
                plugin.getLogger().warning("Export failed: could not unload world: " + worldName);
                future.complete(false);
                return;
            }
            
            // Export on async thread
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    plugin.getLogger().info("Exporting world to ZIP: " + worldName + " -> " + destination.getName());
                    
                    // Create ZIP directly
                    boolean success = createZip(worldFolder, destination);
                    if (success) {
                        plugin.getLogger().info("World exported successfully: " + worldName);
                        future.complete(true);
                    } else {
                        plugin.getLogger().warning("Failed to create ZIP archive");
                        future.complete(false);
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Error exporting world: " + e.getMessage());
                    e.printStackTrace();
                    
                    // Cleanup on failure
                    if (destination.exists()) {
                        try {
                            destination.delete();
                        } catch (Exception ex) {
                            plugin.getLogger().warning("Failed to cleanup failed export: " + ex.getMessage());
                        }
                    }
                    
                    future.completeExceptionally(e);
                }
            });
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Error during unload before export: " + ex.getMessage());
            future.complete(false);
            return null;
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public Collection<String> getLoadableWorlds() {
        Collection<String> loadable = new ArrayList<>();
        File container = Bukkit.getWorldContainer();
        File[] files = container.listFiles();
        
        if (files != null) {
            for (File f : files) {
                // A loadable world is a subfolder of the world container that holds level.dat and
                // is not loaded now. For example, a folder "old" holding level.dat is listed until
                // loadWorld("old", ...) succeeds.
                if (f.isDirectory() && new File(f, "level.dat").exists()) {
                    String name = f.getName();
                    if (Bukkit.getWorld(name) == null) {
                        loadable.add(name);
                    }
                }
            }
        }
        
        return loadable;
    }
    
    @Override
    public boolean worldExists(@NotNull String worldName) {
        // Only checks for a directory of that name and does not look for level.dat, so it can
        // report true for folders that getLoadableWorlds leaves out.
        File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
        return worldFolder.exists() && worldFolder.isDirectory();
    }
    
    @Override
    public boolean isWorldLoaded(@NotNull String worldName) {
        return Bukkit.getWorld(worldName) != null;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Boolean> saveWorld(@NotNull String worldName) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // The world is looked up on the calling thread. If it is unloaded before the main-thread
        // task runs, the task still calls save on that World object.
        World world = Bukkit.getWorld(worldName);
        
        if (world == null) {
            future.complete(false);
            return future;
        }
        
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                world.save();
                future.complete(true);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    @Override
    @NotNull
    public CompletableFuture<Integer> regenerateChunks(@NotNull String worldName,
                                                        int centerX,
                                                        int centerZ,
                                                        int radiusChunks) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        World world = Bukkit.getWorld(worldName);
        
        if (world == null) {
            future.complete(0);
            return future;
        }
        
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                int count = 0;
                // Covers a square of (2r+1)² chunk coordinates around the center, inclusive. For
                // example, center (0,0) with radius 1 visits x and z from -1 to 1, which is 9
                // chunks. A radius of 0 visits one chunk, and a negative radius visits none,
                // giving 0.
                for (int x = centerX - radiusChunks; x <= centerX + radiusChunks; x++) {
                    for (int z = centerZ - radiusChunks; z <= centerZ + radiusChunks; z++) {
                        // Only chunks for which regenerateChunk returns true are counted, so the
                        // result can be below the number of coordinates visited.
                        if (world.regenerateChunk(x, z)) {
                            count++;
                        }
                    }
                }
                future.complete(count);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    // Helper methods
    
    private boolean deleteDirectory(File dir) {
        // Recursion goes depth-first. The return value reflects only whether this top folder
        // itself was deleted, and results for its children are not checked. A missing folder
        // returns false.
        if (!dir.exists()) return false;
        
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        
        return dir.delete();
    }
    
    /**
     * Merges into the target when it already exists. Files.copy is called without replace options,
     * so any existing file with the same name makes it throw.
     */
    private void copyDirectory(File source, File target) throws Exception {
        if (!target.exists()) {
            target.mkdirs();
        }
        
        File[] files = source.listFiles();
        if (files != null) {
            for (File f : files) {
                File targetFile = new File(target, f.getName());
                if (f.isDirectory()) {
                    copyDirectory(f, targetFile);
                } else {
                    // Skip session.lock and uid.dat
                    if (!f.getName().equals("session.lock") && !f.getName().equals("uid.dat")) {
                        Files.copy(f.toPath(), targetFile.toPath());
                    }
                }
            }
        }
    }
    
    /**
     * Extracts a ZIP file to the target folder.
     */
    private boolean extractZip(File zipFile, File targetFolder) throws Exception {
        // Every entry name is resolved under the target folder, and its canonical path must stay
        // inside it before anything is written.
        targetFolder.mkdirs();
        
        try (ZipInputStream zis = new ZipInputStream(
                new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            String targetPath = targetFolder.getCanonicalPath();
            
            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = new File(targetFolder, entry.getName());
                
                // Security check: prevent path traversal
                String entryPath = entryFile.getCanonicalPath();
                // Appending the separator stops a sibling with a shared prefix from passing. For
                // example, with target /srv/w, an entry "../w2/x" resolves to /srv/w2/x, which
                // fails. The thrown SecurityException reaches importWorld's catch, which removes
                // the target folder.
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException("ZIP entry outside target directory: " + entry.getName());
                }
                
                if (entry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Parent directories are created for every file, because archives may omit
                    // directory entries.
                    entryFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        int len;
                        // read works on the current entry only and returns -1 at its end, so this
                        // loop copies exactly one entry's bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                
                zis.closeEntry();
            }
        }
        
        return true;
    }
    
    /**
     * Detects world environment from folder contents.
     */
    private World.Environment detectEnvironment(File worldFolder) {
        // Checks run in this order, so a folder with region/ is NORMAL whatever else it holds.
        // DIM-1 alone means NETHER, DIM1 alone means THE_END, and a folder with none of these
        // falls back to NORMAL.
        if (new File(worldFolder, "region").exists()) {
            return World.Environment.NORMAL; // a single-player save holds DIM-1 and DIM1 beside its region/
        }
        if (new File(worldFolder, "DIM-1").exists()) {
            return World.Environment.NETHER;
        }
        if (new File(worldFolder, "DIM1").exists()) {
            return World.Environment.THE_END;
        }
        return World.Environment.NORMAL;
    }
    
    /**
     * Creates a ZIP file from a directory.
     */
    private boolean createZip(File sourceFolder, File zipFile) throws Exception {
        // The empty prefix makes archive paths relative to the world folder, leaving out its own
        // name. For example, world/region/r.0.0.mca is stored as "region/r.0.0.mca". Closing the
        // stream finishes the archive before true is returned.
        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(zipFile))) {
            zipDirectory(sourceFolder, "", zos);
            return true;
        }
    }
    
    /**
     * Recursively zips a directory.
     */
    private void zipDirectory(File folder, String parentPath, ZipOutputStream zos) throws Exception {
        File[] files = folder.listFiles();
        if (files == null) return;
        
        byte[] buffer = new byte[8192];
        
        for (File file : files) {
            // Skip session.lock and uid.dat
            if (file.getName().equals("session.lock") || file.getName().equals("uid.dat")) {
                continue;
            }
            
            // Entry names always use "/" whatever the platform separator is, which is the
            // separator ZIP entry names use.
            String filePath = parentPath.isEmpty() ? file.getName() : parentPath + "/" + file.getName();
            
            if (file.isDirectory()) {
                // Directories get an explicit entry ending in "/", so empty folders survive the
                // round trip through extractZip.
                zos.putNextEntry(new ZipEntry(filePath + "/"));
                zos.closeEntry();
                zipDirectory(file, filePath, zos);
            } else {
                zos.putNextEntry(new ZipEntry(filePath));
                try (FileInputStream fis = new FileInputStream(file)) {
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
