/*
 * Per-player one-shot flags keyed by UUID. suppressNextClose sets a flag, consume removes it and
 * reports whether it was set, and clearLater drops it after a delay in ticks.
 */
package me.norrerio.foCoinflip.input;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class NativeDialogCloseGuard {
	private final JavaPlugin plugin;
	private final Set<UUID> suppressedCloses = ConcurrentHashMap.newKeySet();

	public NativeDialogCloseGuard(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	public void suppressNextClose(Player player) {
		suppressedCloses.add(player.getUniqueId());
	}

	public boolean consume(UUID playerId) {
		// Returns true only the first time after suppressNextClose; several suppress calls in a
		// row still yield a single true.
		return suppressedCloses.remove(playerId);
	}

	public void clear(UUID playerId) {
		suppressedCloses.remove(playerId);
	}

	public void clearLater(UUID playerId, long delayTicks) {
		plugin.getServer().getScheduler().runTaskLater(plugin, () -> clear(playerId), delayTicks);
	}
}
