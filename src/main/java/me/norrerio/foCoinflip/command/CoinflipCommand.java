/*
 * Handles the player coinflip command. With no arguments it opens page 0 of the main menu, create
 * validates a stake and asks CoinflipManager to open a flip, and delete removes the player's own
 * flip. Each manager response is mapped to a message key, and a success reopens the main menu so
 * the player sees the updated list. Money is formatted with the compact-money setting read from
 * PluginConfig on each call, and tab completion suggests the two subcommand names.
 */
package me.norrerio.foCoinflip.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.norrerio.foCoinflip.CoinflipManager;
import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.gui.GuiManager;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.util.MessageService;
import me.norrerio.foCoinflip.util.MoneyUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinflipCommand implements CommandExecutor, TabCompleter {
    private final PluginConfig config;
    private final MessageService messageService;
    private final CoinflipManager coinflipManager;
    private final GuiManager guiManager;
    private final JavaPlugin plugin;

    public CoinflipCommand(
        JavaPlugin plugin,
        PluginConfig config,
        MessageService messageService,
        CoinflipManager coinflipManager,
        GuiManager guiManager
    ) {
        this.plugin = plugin;
        this.config = config;
        this.messageService = messageService;
        this.coinflipManager = coinflipManager;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check comes before the permission check, so console senders are told the
        // command is player-only rather than that they lack permission.
        if (!(sender instanceof Player player)) {
            PluginLog.debug(plugin, "Player command rejected: sender is not a player. sender=" + sender.getName());
            messageService.send(sender, "player-only");
            return true;
        }
        if (!player.hasPermission("focoinflip.use")) {
            PluginLog.debug(plugin, "Player command rejected: no permission. player=" + player.getName());
            messageService.send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            guiManager.openMainMenu(player, 0);
            return true;
        }
        if (args[0].equalsIgnoreCase("create")) {
            handleCreate(player, args);
            return true;
        }
        if (args[0].equalsIgnoreCase("delete")) {
            handleDelete(player);
            return true;
        }
        // Any other first argument, including one that only partly matches a subcommand, gets the
        // main usage message.
        messageService.send(player, "usage-main");
        return true;
    }

    /**
     * Validates the stake in a fixed order and stops at the first failure: missing amount,
     * unparseable text, non-finite value, below minimum, above maximum. Only after all of these
     * pass is createFlip called.
     */
    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            messageService.send(player, "usage-create");
            return;
        }
        double amount;
        try {
            // All words after create are joined with single spaces before parsing, so "create 1
            // 000" hands "1 000" to parseAmount, which alone decides whether that text is valid.
            amount = MoneyUtil.parseAmount(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        } catch (NumberFormatException exception) {
            PluginLog.debug(plugin, "Create command rejected: invalid amount. player=" + player.getName());
            messageService.send(player, "invalid-amount");
            return;
        }
        // Needed because NaN fails both range comparisons below, so a NaN stake would otherwise
        // pass the min and max checks.
        if (!Double.isFinite(amount)) {
            PluginLog.debug(plugin, "Create command rejected: non-finite amount. player=" + player.getName());
            messageService.send(player, "invalid-amount");
            return;
        }
        // Bounds are inclusive: with a minimum of 100, a stake of exactly 100 passes and 99.99 is
        // rejected.
        if (amount < config.getMinBet()) {
            PluginLog.debug(plugin, "Create command rejected: below min bet. player=" + player.getName()
                + ", amount=" + amount + ", min=" + config.getMinBet());
            messageService.send(player, "below-min-bet", Map.of("min", formatMoney(config.getMinBet())));
            return;
        }
        if (amount > config.getMaxBet()) {
            PluginLog.debug(plugin, "Create command rejected: above max bet. player=" + player.getName()
                + ", amount=" + amount + ", max=" + config.getMaxBet());
            messageService.send(player, "above-max-bet", Map.of("max", formatMoney(config.getMaxBet())));
            return;
        }
        CoinflipManager.CreateResponse createResponse = coinflipManager.createFlip(player, amount);
        // Results not listed here fall to the empty default, so the player gets no message for
        // them.
        switch (createResponse.result()) {
            case SUCCESS -> {
                messageService.send(player, "flip-created", Map.of("amount", formatMoney(amount)));
                guiManager.openMainMenu(player, 0);
            }
            case ALREADY_HAS_FLIP -> messageService.send(player, "already-has-flip");
            case INSUFFICIENT_FUNDS -> messageService.send(player, "not-enough-money");
            case ECONOMY_ERROR -> messageService.send(player, "economy-error");
            default -> {
            }
        }
    }

    /**
     * Deletion takes no arguments, and any words after delete are ignored.
     */
    private void handleDelete(Player player) {
        CoinflipManager.DeleteResponse deleteResponse = coinflipManager.deleteOwnFlip(player);
        switch (deleteResponse.result()) {
            case SUCCESS -> {
                // On success the response carries the removed flip, whose stake fills the amount
                // placeholder.
                messageService.send(player, "flip-deleted", Map.of("amount", formatMoney(deleteResponse.coinflip().getStake())));
                guiManager.openMainMenu(player, 0);
            }
            case NONE_FOUND -> messageService.send(player, "no-owned-flip");
            case ECONOMY_ERROR -> messageService.send(player, "economy-error");
            default -> {
            }
        }
    }

    /**
     * Reads the compact setting on every call, so a change to it in the loaded config takes effect
     * without recreating this command.
     */
    private String formatMoney(double amount) {
        return MoneyUtil.format(amount, config.isCompactMoneyFormat());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Suggests create and delete by lowercase prefix for the first argument only. Later
        // arguments, such as the amount, get no suggestions.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            if ("create".startsWith(input)) completions.add("create");
            if ("delete".startsWith(input)) completions.add("delete");
        }
        return completions;
    }
}
