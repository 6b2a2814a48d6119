/*
 * Wraps a Vault Economy so callers get plain booleans. has passes straight through, while withdraw
 * and deposit send each EconomyResponse through isSuccess. That method logs the failure and
 * returns false when the response is null or unsuccessful.
 */
package me.norrerio.foCoinflip.economy;

import me.norrerio.foCoinflip.logging.PluginLog;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EconomyService {
	private final JavaPlugin plugin;
	private final Economy economy;

	public EconomyService(JavaPlugin plugin, Economy economy) {
		this.plugin = plugin;
		this.economy = economy;
	}

	public boolean has(Player player, double amount) {
		return economy.has(player, amount);
	}

	public boolean withdraw(Player player, double amount) {
		EconomyResponse response = economy.withdrawPlayer(player, amount);
		return isSuccess(response, "withdraw", player, amount);
	}

	public boolean deposit(OfflinePlayer player, double amount) {
		EconomyResponse response = economy.depositPlayer(player, amount);
		return isSuccess(response, "deposit", player, amount);
	}

	/**
	 * A null response counts as a failure too, so callers need no null check of their own. The
	 * logged player name falls back to "unknown" when the player is null.
	 */
	private boolean isSuccess(EconomyResponse response, String action, OfflinePlayer player, double amount) {
		if (response == null || !response.transactionSuccess()) {
			String name = player == null ? "unknown" : player.getName();
			if (response != null) {
				// An unsuccessful response is written both to the server logger and to PluginLog,
				// with action, player and amount added only in the latter.
				plugin.getLogger().warning("Economy transaction failed: " + response.errorMessage);
				PluginLog.warn(plugin, "Economy " + action + " failed. player=" + name + ", amount=" + amount
						+ ", error=" + response.errorMessage);
			} else {
				PluginLog.warn(plugin, "Economy " + action + " failed with null response. player=" + name
						+ ", amount=" + amount);
			}
			return false;
		}
		return true;
	}
}
