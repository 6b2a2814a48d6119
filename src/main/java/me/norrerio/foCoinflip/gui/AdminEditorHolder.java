/*
 * Stateless marker holder whose type alone tags an inventory; getInventory returns null.
 */
package me.norrerio.foCoinflip.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AdminEditorHolder implements InventoryHolder {
	@Override
	public Inventory getInventory() {
		return null;
	}
}
