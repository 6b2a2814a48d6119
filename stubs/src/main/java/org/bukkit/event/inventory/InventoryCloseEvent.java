// Stand-in for the Paper server API: a player's open inventory was closed.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends Event {
    private final HumanEntity player;
    private final InventoryView view;

    /**
     * Bukkit gets the player from the view; here it is separate.
     */
    public InventoryCloseEvent(HumanEntity player, InventoryView view) {
        this.player = player;
        this.view = view;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }
}
