// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean performCommand(String command);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void setResourcePack(String url);

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);
}
