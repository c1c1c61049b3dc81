// Stand-in for the Paper 1.21.4 API type of this name (stubs/, not Paper's code): only what WorldManager and the stand-in host call.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, NETHERRACK, END_STONE, NETHER_PORTAL, END_PORTAL,
    BLAZE_ROD, RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, NETHER_STAR, ARROW, BARRIER, GLOWSTONE_DUST,
    REDSTONE, CHEST, OAK_SIGN, GLOBE_BANNER_PATTERN, LEVER, MAP, BEACON, ANVIL, COMPASS }
