/*
 * Holds open coinflip wagers in memory and moves money through the economy service as players
 * create, cancel, join or abandon them. Each flip is stored by its own id and indexed by creator
 * id, and a creator with an OPEN flip cannot create another. The creator's stake is withdrawn on
 * create and the joiner's on join, then the winner gets both minus a configured tax and the result
 * goes to the stats repository. Every method that changes the maps is synchronized on the manager,
 * so a check, a withdrawal and the map update happen as one step.
 */
package me.norrerio.foCoinflip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.economy.EconomyService;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.model.Coinflip;
import me.norrerio.foCoinflip.model.FlipResolution;
import me.norrerio.foCoinflip.stats.StatsRepository;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinflipManager {
    private final JavaPlugin plugin;
    private final EconomyService economyService;
    private final StatsRepository statsRepository;
    private final PluginConfig config;

    public enum CreateResult {
        SUCCESS,
        ALREADY_HAS_FLIP,
        INSUFFICIENT_FUNDS,
        ECONOMY_ERROR
    }

    public enum DeleteResult {
        SUCCESS,
        NONE_FOUND,
        ECONOMY_ERROR
    }

    public enum JoinStatus {
        SUCCESS,
        NOT_FOUND,
        OWN_FLIP,
        INSUFFICIENT_FUNDS,
        ALREADY_IN_PROGRESS,
        ECONOMY_ERROR
    }

    /**
     * coinflip is non-null only when result is SUCCESS.
     */
    public record CreateResponse(CreateResult result, Coinflip coinflip) {
    }

    /**
     * coinflip is set for SUCCESS and for ECONOMY_ERROR, where it carries the cancelled flip whose
     * refund did not go through.
     */
    public record DeleteResponse(DeleteResult result, Coinflip coinflip) {
    }

    /**
     * resolution is non-null only when status is SUCCESS.
     */
    public record JoinResponse(JoinStatus status, FlipResolution resolution) {
    }

    /**
     * Flips that have taken the creator's stake and have not yet been paid out, refunded or
     * cleared, keyed by flip id.
     */
    private final Map<UUID, Coinflip> activeById = new ConcurrentHashMap<>();
    /**
     * Creator id to flip id index; entries can go stale and are removed lazily by
     * hasOpenCreatorFlip and the delete and quit paths.
     */
    private final Map<UUID, UUID> activeByCreator = new ConcurrentHashMap<>();

    public CoinflipManager(
            JavaPlugin plugin,
            EconomyService economyService,
            StatsRepository statsRepository,
            PluginConfig config) {
        this.plugin = plugin;
        this.economyService = economyService;
        this.statsRepository = statsRepository;
        this.config = config;
    }

    /**
     * Checks run in order: an existing open flip, then balance, then the withdrawal; the flip is
     * stored only after money has left the creator's account, so any failed step leaves no flip
     * behind.
     */
    public synchronized CreateResponse createFlip(Player creator, double stake) {
        if (hasOpenCreatorFlip(creator.getUniqueId())) {
            PluginLog.debug(plugin, "Create rejected: player already has an open coinflip. player=" + creator.getName());
            return new CreateResponse(CreateResult.ALREADY_HAS_FLIP, null);
        }

        if (!economyService.has(creator, stake)) {
            PluginLog.debug(plugin, "Create rejected: insufficient funds. player=" + creator.getName() + ", stake=" + stake);
            return new CreateResponse(CreateResult.INSUFFICIENT_FUNDS, null);
        }

        // A passing has() check does not stop the withdrawal itself from failing, so its result is
        // checked separately.
        if (!economyService.withdraw(creator, stake)) {
            PluginLog.warn(plugin, "Create failed: economy withdraw failed. player=" + creator.getName() + ", stake=" + stake);
            return new CreateResponse(CreateResult.ECONOMY_ERROR, null);
        }

        Coinflip coinflip = new Coinflip(
                UUID.randomUUID(),
                creator.getUniqueId(),
                creator.getName(),
                stake,
                System.currentTimeMillis()
        );

        // Both maps are written together, with the creator index holding the key used in
        // activeById.
        activeById.put(coinflip.getId(), coinflip);
        activeByCreator.put(creator.getUniqueId(), coinflip.getId());
        PluginLog.info(plugin, "Coinflip created. player=" + creator.getName() + ", stake=" + stake + ", id=" + coinflip.getId());
        return new CreateResponse(CreateResult.SUCCESS, coinflip);
    }

    /**
     * cancel() returning false is reported as NONE_FOUND, the same answer as having no flip at
     * all.
     */
    public synchronized DeleteResponse deleteOwnFlip(Player creator) {
        UUID coinflipId = activeByCreator.get(creator.getUniqueId());
        if (coinflipId == null) {
            PluginLog.debug(plugin, "Delete rejected: no open coinflip. player=" + creator.getName());
            return new DeleteResponse(DeleteResult.NONE_FOUND, null);
        }

        Coinflip coinflip = activeById.get(coinflipId);
        if (coinflip == null) {
            activeByCreator.remove(creator.getUniqueId());
            PluginLog.warn(plugin, "Delete cleanup: stale creator index removed. player=" + creator.getName());
            return new DeleteResponse(DeleteResult.NONE_FOUND, null);
        }

        if (!coinflip.cancel()) {
            PluginLog.debug(plugin, "Delete rejected: coinflip was not open. player=" + creator.getName() + ", id=" + coinflipId);
            return new DeleteResponse(DeleteResult.NONE_FOUND, null);
        }

        // The flip is already cancelled at this point, so it is removed from both maps even if the
        // refund fails, and returned so the caller sees the stake that was not repaid.
        if (!economyService.deposit(creator, coinflip.getStake())) {
            activeByCreator.remove(creator.getUniqueId());
            activeById.remove(coinflipId);
            PluginLog.warn(plugin, "Delete failed after cancel: refund failed. player=" + creator.getName()
                    + ", stake=" + coinflip.getStake() + ", id=" + coinflipId);
            return new DeleteResponse(DeleteResult.ECONOMY_ERROR, coinflip);
        }

        activeByCreator.remove(creator.getUniqueId());
        activeById.remove(coinflipId);
        PluginLog.info(plugin, "Coinflip deleted and refunded. player=" + creator.getName() + ", stake=" + coinflip.getStake()
                + ", id=" + coinflipId);
        return new DeleteResponse(DeleteResult.SUCCESS, coinflip);
    }

    /**
     * claimForMatch reserves the flip before any money moves, and each early exit after it calls
     * reopen so the flip can be joined again; the flip leaves both maps only once the joiner's
     * stake is withdrawn.
     */
    public synchronized JoinResponse joinFlip(Player joiner, UUID coinflipId) {
        Coinflip coinflip = activeById.get(coinflipId);
        if (coinflip == null) {
            PluginLog.debug(plugin, "Join rejected: coinflip not found. player=" + joiner.getName() + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.NOT_FOUND, null);
        }

        if (coinflip.getCreatorId().equals(joiner.getUniqueId())) {
            PluginLog.debug(plugin, "Join rejected: own coinflip. player=" + joiner.getName() + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.OWN_FLIP, null);
        }

        if (!coinflip.claimForMatch()) {
            PluginLog.debug(plugin, "Join rejected: coinflip already in progress. player=" + joiner.getName() + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.ALREADY_IN_PROGRESS, null);
        }

        double stake = coinflip.getStake();
        if (!economyService.has(joiner, stake)) {
            coinflip.reopen();
            PluginLog.debug(plugin, "Join rejected: insufficient funds. player=" + joiner.getName()
                    + ", stake=" + stake + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.INSUFFICIENT_FUNDS, null);
        }

        if (!economyService.withdraw(joiner, stake)) {
            coinflip.reopen();
            PluginLog.warn(plugin, "Join failed: economy withdraw failed. player=" + joiner.getName()
                    + ", stake=" + stake + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.ECONOMY_ERROR, null);
        }

        // Removing the flip before the draw means a payout failure below does not leave it listed
        // as joinable.
        activeById.remove(coinflip.getId());
        activeByCreator.remove(coinflip.getCreatorId());

        // A 50/50 draw where true gives the win to the creator; the creator's name is taken from
        // the stored flip, so it is available even when the creator is offline.
        boolean creatorWins = ThreadLocalRandom.current().nextBoolean();
        UUID winnerId = creatorWins ? coinflip.getCreatorId() : joiner.getUniqueId();
        UUID loserId = creatorWins ? joiner.getUniqueId() : coinflip.getCreatorId();
        OfflinePlayer winner = Bukkit.getOfflinePlayer(winnerId);
        String winnerName = creatorWins ? coinflip.getCreatorName() : joiner.getName();
        String loserName = creatorWins ? joiner.getName() : coinflip.getCreatorName();

        // Example: stake 100 with a 5 percent tax gives pot 200, tax 10 and payout 190; Math.max
        // keeps the payout at zero if the tax percent is above 100.
        double pot = stake * 2;
        double tax = pot * (config.getTaxPercent() / 100.0);
        double payout = Math.max(0.0, pot - tax);

        // When the winner cannot be paid, each player's stake is deposited back, and the flip,
        // already out of the maps, is neither marked resolved nor recorded in stats.
        if (!economyService.deposit(winner, payout)) {
            OfflinePlayer creatorPlayer = Bukkit.getOfflinePlayer(coinflip.getCreatorId());
            economyService.deposit(creatorPlayer, stake);
            economyService.deposit(joiner, stake);
            PluginLog.warn(plugin, "Join failed: payout deposit failed, rollback attempted. winner=" + winnerName
                    + ", payout=" + payout + ", id=" + coinflipId);
            return new JoinResponse(JoinStatus.ECONOMY_ERROR, null);
        }

        coinflip.markResolved();

        // Stats are written only after the payout deposit has succeeded.
        statsRepository.recordResolution(winnerId, loserId, payout, stake);

        FlipResolution resolution = new FlipResolution(
                coinflip,
                joiner.getUniqueId(),
                joiner.getName(),
                winnerId,
                winnerName,
                loserId,
                loserName,
                pot,
                tax,
                payout
        );

        PluginLog.info(plugin, "Coinflip resolved. id=" + coinflipId + ", creator=" + coinflip.getCreatorName()
                + ", joiner=" + joiner.getName() + ", winner=" + winnerName + ", pot=" + pot + ", tax=" + tax
                + ", payout=" + payout);
        return new JoinResponse(JoinStatus.SUCCESS, resolution);
    }

    /**
     * Same cancel-then-refund flow as deleteOwnFlip but driven by a UUID, so the creator is looked
     * up as an OfflinePlayer; the flip is removed and returned even when the refund fails, which
     * is only logged.
     */
    public synchronized Optional<Coinflip> handleCreatorQuit(UUID creatorId) {
        UUID coinflipId = activeByCreator.get(creatorId);
        if (coinflipId == null) {
            return Optional.empty();
        }

        Coinflip coinflip = activeById.get(coinflipId);
        if (coinflip == null) {
            activeByCreator.remove(creatorId);
            return Optional.empty();
        }

        if (!coinflip.cancel()) {
            return Optional.empty();
        }

        OfflinePlayer creator = Bukkit.getOfflinePlayer(creatorId);
        if (!economyService.deposit(creator, coinflip.getStake())) {
            plugin.getLogger().warning("Could not refund coinflip creator on quit for UUID " + creatorId);
            PluginLog.warn(plugin, "Quit refund failed. creatorUuid=" + creatorId + ", stake=" + coinflip.getStake());
        }

        activeByCreator.remove(creatorId);
        activeById.remove(coinflipId);
        PluginLog.info(plugin, "Coinflip refunded because creator quit. creatorUuid=" + creatorId
                + ", stake=" + coinflip.getStake() + ", id=" + coinflipId);
        return Optional.of(coinflip);
    }

    /**
     * Copies the values first so the loop does not walk the live map; only OPEN flips are
     * refunded, and both maps are cleared afterwards whatever each refund returned.
     */
    public synchronized void refundAllOpenFlips() {
        List<Coinflip> coinflips = new ArrayList<>(activeById.values());
        if (!coinflips.isEmpty()) {
            PluginLog.info(plugin, "Refunding open coinflips on shutdown. count=" + coinflips.size());
        }
        for (Coinflip coinflip : coinflips) {
            if (coinflip.getStatus() != Coinflip.Status.OPEN) {
                continue;
            }

            OfflinePlayer creator = Bukkit.getOfflinePlayer(coinflip.getCreatorId());
            if (!economyService.deposit(creator, coinflip.getStake())) {
                plugin.getLogger().warning("Failed to refund coinflip on shutdown for UUID " + coinflip.getCreatorId());
                PluginLog.warn(plugin, "Shutdown refund failed. creatorUuid=" + coinflip.getCreatorId()
                        + ", stake=" + coinflip.getStake() + ", id=" + coinflip.getId());
                continue;
            }
            PluginLog.info(plugin, "Shutdown refund completed. creatorUuid=" + coinflip.getCreatorId()
                    + ", stake=" + coinflip.getStake() + ", id=" + coinflip.getId());
        }

        activeById.clear();
        activeByCreator.clear();
    }

    public synchronized boolean hasActiveFlip(UUID creatorId) {
        return hasOpenCreatorFlip(creatorId);
    }

    /**
     * Not synchronized: it reads the concurrent map directly and returns an unmodifiable list of
     * OPEN flips, oldest first by creation time.
     */
    public List<Coinflip> getActiveCoinflips() {
        return activeById.values()
                .stream()
                .filter(coinflip -> coinflip.getStatus() == Coinflip.Status.OPEN)
                .sorted(Comparator.comparingLong(Coinflip::getCreatedAt))
                .toList();
    }

    /**
     * Returns true only when the indexed flip exists and is OPEN; in every other case the
     * creator's index entry is removed, so a flip that is gone or no longer OPEN stops blocking a
     * new one.
     */
    private boolean hasOpenCreatorFlip(UUID creatorId) {
        UUID coinflipId = activeByCreator.get(creatorId);
        if (coinflipId == null) {
            return false;
        }

        Coinflip coinflip = activeById.get(coinflipId);
        if (coinflip != null && coinflip.getStatus() == Coinflip.Status.OPEN) {
            return true;
        }

        activeByCreator.remove(creatorId);
        return false;
    }
}
