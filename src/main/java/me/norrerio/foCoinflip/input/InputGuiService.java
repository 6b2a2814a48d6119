/*
 * Contract for asking a player for a value described by an InputRequest.
 */
package me.norrerio.foCoinflip.input;

import org.bukkit.entity.Player;

public interface InputGuiService {
	void openInput(Player player, InputRequest request);
}
