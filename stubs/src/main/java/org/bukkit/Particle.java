// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

public enum Particle { PORTAL, END_ROD, FLAME, CRIT, CAMPFIRE_SIGNAL_SMOKE, SOUL_FIRE_FLAME, DRAGON_BREATH }
