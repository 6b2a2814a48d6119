/*
 * Tells an admin who joins about an available update. The check runs asynchronously, and the
 * message is sent from a main-thread task. It is skipped if the player has left or lost the
 * permission, or if the plugin was disabled while the check ran.
 */
package me.norrerio.foCoinflip.listener;

import java.util.Map;

import me.norrerio.foCoinflip.update.UpdateChecker;
import me.norrerio.foCoinflip.util.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

public class UpdateJoinListener implements Listener {
    private final JavaPlugin plugin;
    private final MessageService messageService;
    private final UpdateChecker updateChecker;

    public UpdateJoinListener(JavaPlugin plugin, MessageService messageService, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.messageService = messageService;
        this.updateChecker = updateChecker;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("focoinflip.admin")) {
            return;
        }

        // thenAccept may run on the thread that finished the check, so sending is moved to the
        // main thread through runIfEnabled.
        updateChecker.checkAsync().thenAccept(status -> {
            if (status.state() != UpdateChecker.UpdateState.UPDATE_AVAILABLE) {
                return;
            }
            runIfEnabled(() -> {
                // Checked again because time has passed since the join.
                if (!player.isOnline() || !player.hasPermission("focoinflip.admin")) {
                    return;
                }
                messageService.send(player, "update-available", Map.of(
                        "current", status.currentVersion(),
                        "latest", status.latestVersion()
                ));
            });
        });
    }

    private void runIfEnabled(Runnable runnable) {
        // Scheduling for a disabled plugin throws IllegalPluginAccessException. The early return
        // covers the usual case, and the catch covers a disable that happens between this check
        // and runTask.
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, runnable);
        } catch (IllegalPluginAccessException ignored) {
            // Plugin disabled while the async result was being processed.
        }
    }
}
