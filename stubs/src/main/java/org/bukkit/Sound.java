// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

import java.util.List;

/** Sounds are an interface with constants in Paper 1.21.4; each constant here is its own name. */
public interface Sound {
    Sound ENTITY_ENDERMAN_TELEPORT = () -> "ENTITY_ENDERMAN_TELEPORT";
    Sound BLOCK_PORTAL_TRAVEL = () -> "BLOCK_PORTAL_TRAVEL";
    Sound ENTITY_PLAYER_LEVELUP = () -> "ENTITY_PLAYER_LEVELUP";

    String name();

    static Sound valueOf(String name) {
        for (Sound s : List.of(ENTITY_ENDERMAN_TELEPORT, BLOCK_PORTAL_TRAVEL, ENTITY_PLAYER_LEVELUP)) {
            if (s.name().equals(name)) return s;
        }
        throw new IllegalArgumentException("No sound " + name);
    }
}
