// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(false, true), ZOMBIE(true, true), SKELETON(true, true), CREEPER(true, true),
    SPIDER(true, true), COW(true, true), PIG(true, true), SHEEP(true, true), CHICKEN(true, true);

    private final boolean spawnable;
    private final boolean alive;

    EntityType(boolean spawnable, boolean alive) {
        this.spawnable = spawnable;
        this.alive = alive;
    }

    public boolean isSpawnable() { return spawnable; }

    public boolean isAlive() { return alive; }
}
