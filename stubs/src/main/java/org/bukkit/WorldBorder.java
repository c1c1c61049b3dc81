// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

public interface WorldBorder {
    double getSize();

    void setSize(double newSize);

    Location getCenter();

    void setCenter(double x, double z);
}
