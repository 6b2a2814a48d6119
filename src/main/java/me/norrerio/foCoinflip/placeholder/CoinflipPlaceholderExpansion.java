/*
 * Adds PlaceholderAPI placeholders under the focoinflip prefix that show a player's coinflip
 * totals from the stats repository. Each total comes as a raw number, or formatted using the
 * compact-money setting from config.
 */
package me.norrerio.foCoinflip.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.norrerio.foCoinflip.FoCoinflip;
import me.norrerio.foCoinflip.stats.PlayerStats;
import me.norrerio.foCoinflip.stats.StatsRepository;
import me.norrerio.foCoinflip.util.MoneyUtil;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoinflipPlaceholderExpansion extends PlaceholderExpansion {
    private final FoCoinflip plugin;
    private final StatsRepository statsRepository;

    public CoinflipPlaceholderExpansion(final FoCoinflip plugin, final StatsRepository statsRepository) {
        this.plugin = plugin;
        this.statsRepository = statsRepository;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Placeholders take the form %focoinflip_<params>%, for example
        // %focoinflip_total_won_formatted%.
        return "focoinflip";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps this expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public @Nullable String onRequest(final OfflinePlayer player, final @NotNull String params) {
        // Lowercasing makes the keys case-insensitive.
        final String normalized = params.toLowerCase();
        if (player == null || player.getUniqueId() == null) {
            // With no player, any key returns zero, even one the switch below would reject. It is
            // formatted when the key ends in _formatted and raw otherwise.
            return normalized.endsWith("_formatted") ? formatMoney(0.0) : MoneyUtil.raw(0.0);
        }

        final PlayerStats stats = statsRepository.getStats(player.getUniqueId());
        // Each total answers to a bare name and to a _raw name with the same raw value. An unknown
        // key returns null, which PlaceholderAPI treats as an unrecognised placeholder.
        return switch (normalized) {
            case "total_won", "total_won_raw" -> MoneyUtil.raw(stats.totalWon());
            case "total_won_formatted" -> formatMoney(stats.totalWon());
            case "total_lost", "total_lost_raw" -> MoneyUtil.raw(stats.totalLost());
            case "total_lost_formatted" -> formatMoney(stats.totalLost());
            case "total_sum", "total_sum_raw" -> MoneyUtil.raw(stats.totalSum());
            case "total_sum_formatted" -> formatMoney(stats.totalSum());
            default -> null;
        };
    }

    private String formatMoney(final double amount) {
        // The setting is read on every request, so a config reload takes effect at once. It
        // defaults to non-compact.
        return MoneyUtil.format(amount, plugin.getConfig().getBoolean("settings.compact-money-format", false));
    }
}
