// Stand-in for the Paper server API: the item types FoCoinflip's menus use.
package org.bukkit;

public enum Material {
    PLAYER_HEAD,
    ARROW,
    BARRIER,
    BOOK,
    EMERALD,
    PAPER,
    GOLD_INGOT,
    CLOCK,
    LIME_DYE,
    GRAY_DYE
}
