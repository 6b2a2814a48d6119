/*
 * Collects a value through chat: openInput logs the request and hands its chat format and submit
 * and cancel callbacks to PromptManager.begin. Before that, an admin may receive a one-time notice
 * that native dialogs are unavailable.
 */
package me.norrerio.foCoinflip.input;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.prompt.PromptManager;
import me.norrerio.foCoinflip.util.MessageService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatPromptInputGuiService implements InputGuiService {
	private final JavaPlugin plugin;
	private final PluginConfig config;
	private final MessageService messageService;
	private final PromptManager promptManager;
	private final boolean warnOnFallback;
	/**
	 * Holds every player UUID already warned; add returning false is what limits the notice to
	 * once per player, and nothing here removes entries.
	 */
	private final Set<UUID> warnedAdmins = ConcurrentHashMap.newKeySet();

	public ChatPromptInputGuiService(
			JavaPlugin plugin,
			PluginConfig config,
			MessageService messageService,
			PromptManager promptManager,
			boolean warnOnFallback
	) {
		this.plugin = plugin;
		this.config = config;
		this.messageService = messageService;
		this.promptManager = promptManager;
		this.warnOnFallback = warnOnFallback;
	}

	@Override
	public void openInput(Player player, InputRequest request) {
		warnAdminOnce(player);
		PluginLog.info(plugin, "Chat input prompt opened. player=" + player.getName()
				+ ", setting=" + request.setting());
		promptManager.begin(
				player,
				request.chatFormat(),
				request.onSubmit(),
				request.onCancel()
		);
	}

	private void warnAdminOnce(Player player) {
		// The notice needs all four conditions: the fallback warning is on, native dialogs are
		// enabled in config, the player has the admin permission, and this is the player's first
		// time.
		if (!warnOnFallback
				|| !config.isNativeDialogsEnabled()
				|| !player.hasPermission("focoinflip.admin")
				|| !warnedAdmins.add(player.getUniqueId())) {
			return;
		}

		// Sending is deferred to a main-thread task through runTask rather than done inline.
		plugin.getServer().getScheduler().runTask(plugin, () ->
				messageService.send(player, "native-dialogs-unavailable"));
	}
}
