// Stand-in for PlaceholderAPI's PlaceholderExpansion (stubs/, not PlaceholderAPI's code): only what WorldManager and the stand-in host call.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Records the expansion with PlaceholderAPI. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
