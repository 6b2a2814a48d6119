// Stand-in for the Paper server API: whoever clicks or closes an inventory.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
