package org.braretec.worldManager.api.event;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fired before a new world is created.
 * Cancellable — cancelling will prevent world creation.
 *
 * <p>Other developers can listen for this event to perform
 * actions before world creation such as validation, logging,
 * or custom resource checks.</p>
 *
 * <p>Example use cases:</p>
 * <ul>
 *   <li>Prevent world creation based on custom conditions</li>
 *   <li>Log world creation attempts in external systems</li>
 *   <li>Check available resources before creating worlds</li>
 * </ul>
 */
public class WorldCreateEvent extends Event implements Cancellable {

    /**
     * Internal Bukkit handler list required for all events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** The name of the world being created */
    private final String worldName;

    /** The environment of the world being created */
    private final World.Environment environment;

    /** The seed of the world, may be null for random */
    private final Long seed;

    /** The generator of the world, may be null for default */
    private final String generator;

    /** Whether the event has been cancelled */
    private boolean cancelled;

    /**
     * Constructs a new WorldCreateEvent.
     *
     * @param worldName   the name of the world to be created, never null
     * @param environment the environment of the world, never null
     * @param seed        the seed of the world, may be null for random
     * @param generator   the generator of the world, may be null for default
     */
    public WorldCreateEvent(@NotNull String worldName, @NotNull World.Environment environment,
                             @Nullable Long seed, @Nullable String generator) {
        this.worldName = worldName;
        this.environment = environment;
        this.seed = seed;
        this.generator = generator;
    }

    /**
     * Returns the name of the world being created.
     *
     * @return the world name, never null
     */
    @NotNull
    public String getWorldName() {
        return worldName;
    }

    /**
     * Returns the environment of the world being created.
     *
     * @return the environment, never null
     */
    @NotNull
    public World.Environment getEnvironment() {
        return environment;
    }

    /**
     * Returns the seed of the world being created.
     *
     * @return the seed, or null for random
     */
    @Nullable
    public Long getSeed() {
        return seed;
    }

    /**
     * Returns the generator of the world being created.
     *
     * @return the generator, or null for default
     */
    @Nullable
    public String getGenerator() {
        return generator;
    }

    /**
     * Returns whether this event has been cancelled.
     *
     * @return {@code true} if cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the cancelled state of this event.
     * If cancelled, the world will not be created.
     *
     * @param cancel {@code true} to cancel
     */
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * Returns the handler list for this event.
     *
     * @return the HandlerList
     */
    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Returns the static handler list for this event.
     * Required by the Bukkit event system.
     *
     * @return the HandlerList
     */
    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
