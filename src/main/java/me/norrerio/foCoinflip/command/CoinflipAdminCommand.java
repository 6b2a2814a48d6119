/*
 * Handles the admin command: after a permission check, the first argument picks one of three
 * subcommands, and tab completion offers those same names. The version subcommand starts an
 * asynchronous update check and sends its reply later through runIfEnabled, which moves the
 * callback onto the server's main thread; reload and editor act at once. Every branch replies
 * through MessageService keys and returns true, so the server never prints the command's usage
 * line itself.
 */
package me.norrerio.foCoinflip.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.norrerio.foCoinflip.FoCoinflip;
import me.norrerio.foCoinflip.gui.GuiManager;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.update.UpdateChecker;
import me.norrerio.foCoinflip.util.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;

public class CoinflipAdminCommand implements CommandExecutor, TabCompleter {
    private final FoCoinflip plugin;
    private final MessageService messageService;
    private final GuiManager guiManager;
    private final UpdateChecker updateChecker;

    public CoinflipAdminCommand(
        FoCoinflip plugin,
        MessageService messageService,
        GuiManager guiManager,
        UpdateChecker updateChecker
    ) {
        this.plugin = plugin;
        this.messageService = messageService;
        this.guiManager = guiManager;
        this.updateChecker = updateChecker;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked before anything else, so a sender without it gets only
        // no-permission, even for an empty or unknown subcommand.
        if (!sender.hasPermission("focoinflip.admin")) {
            PluginLog.debug(plugin, "Admin command rejected: no permission. sender=" + sender.getName());
            messageService.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            messageService.send(sender, "usage-admin");
            return true;
        }
        // Subcommand names match case-insensitively, so VERSION and Version both land here.
        if (args[0].equalsIgnoreCase("version")) {
            PluginLog.info(plugin, "Admin version check requested. sender=" + sender.getName());
            messageService.send(sender, "admin-version-checking");
            // The checking message goes out first. The result arrives when the check's future
            // completes, possibly on another thread, so the reply is handed to runIfEnabled
            // instead of being sent inside the callback.
            updateChecker.checkAsync().thenAccept(status -> runIfEnabled(() -> {
                messageService.send(sender, "admin-version", Map.of(
                    "version", plugin.getDescription().getVersion(),
                    "author", "PluginAuthor",
                    "update", status.display()
                ));
            }));
            return true;
        }
        if (args[0].equalsIgnoreCase("reload")) {
            PluginLog.info(plugin, "Admin reload requested. sender=" + sender.getName());
            plugin.reloadPluginFiles();
            messageService.send(sender, "admin-reload");
            return true;
        }
        if (args[0].equalsIgnoreCase("editor")) {
            // Opening an inventory needs a player, so console and command-block senders get
            // player-only instead.
            if (sender instanceof Player player) {
                guiManager.openAdminEditor(player);
                messageService.send(player, "editor-opened");
                PluginLog.info(plugin, "Admin editor opened. player=" + player.getName());
                return true;
            }
            PluginLog.debug(plugin, "Admin editor rejected: sender is not a player. sender=" + sender.getName());
            messageService.send(sender, "player-only");
            return true;
        }
        PluginLog.debug(plugin, "Admin command rejected: unknown subcommand. sender=" + sender.getName() + ", input=" + args[0]);
        messageService.send(sender, "usage-admin");
        return true;
    }

    /**
     * Schedules the runnable on the main thread only while the plugin is enabled. The catch covers
     * a plugin disabled between the isEnabled check and the runTask call, where the scheduler
     * throws instead of scheduling.
     */
    private void runIfEnabled(Runnable runnable) {
        if (!plugin.isEnabled()) return;
        try {
            Bukkit.getScheduler().runTask(plugin, runnable);
        } catch (IllegalPluginAccessException ignored) {
            // plugin was disabled before the task could be scheduled
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument is completed, by lowercase prefix. An empty argument yields all
        // three names, and "re" yields only reload.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            if ("version".startsWith(input)) completions.add("version");
            if ("reload".startsWith(input)) completions.add("reload");
            if ("editor".startsWith(input)) completions.add("editor");
        }
        return completions;
    }
}
