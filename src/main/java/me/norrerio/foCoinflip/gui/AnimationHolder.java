/*
 * Inventory holder carrying a session UUID, so an open inventory can be mapped back to its
 * session; getInventory returns null.
 */
package me.norrerio.foCoinflip.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class AnimationHolder implements InventoryHolder {
	private final UUID sessionId;

	public AnimationHolder(UUID sessionId) {
		this.sessionId = sessionId;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	@Override
	public Inventory getInventory() {
		return null;
	}
}
