/*
 * Stores per-player win and loss totals in an SQLite file in the plugin's data folder, opening a
 * fresh JDBC connection for every operation. initialize must run first: it builds the JDBC URL
 * that openConnection depends on, creates the table and adds the net_won and net_lost columns when
 * they are absent. getStats and recordResolution first insert an all-zero row through ensureRow,
 * so they work for players with no row yet. SQL failures after initialization are logged and
 * swallowed: getStats then returns zeros and recordResolution rolls back, leaving both totals
 * unchanged.
 */
package me.norrerio.foCoinflip.stats;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.logging.PluginLog;

import org.bukkit.plugin.java.JavaPlugin;

public class StatsRepository {
    private final JavaPlugin plugin;
    private final PluginConfig config;
    /**
     * Null until initialize sets it, so no other method may be used before initialize.
     */
    private String jdbcUrl;

    public StatsRepository(JavaPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void initialize() {
        // The exists check comes first because mkdirs returns false for a folder that already
        // exists, which would otherwise be treated as a failure.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder");
        }

        File dbFile = new File(plugin.getDataFolder(), "data.db");
        // An absolute path keeps the URL independent of the server's working directory.
        this.jdbcUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        PluginLog.info(plugin, "Initializing SQLite stats storage.");

        try (Connection connection = openConnection()) {
            // The CREATE holds only the original three columns; net_won and net_lost are added
            // afterwards by ensureColumn, so a new file and an existing table without those
            // columns end with the same schema.
            try (PreparedStatement statement = connection.prepareStatement(
                    "CREATE TABLE IF NOT EXISTS player_stats (" +
                            "uuid TEXT PRIMARY KEY," +
                            "total_won REAL NOT NULL DEFAULT 0," +
                            "total_lost REAL NOT NULL DEFAULT 0," +
                            "total_sum REAL NOT NULL DEFAULT 0" +
                            ")")) {
                statement.executeUpdate();
            }
            // Must follow the CREATE, because readColumns inspects the table it creates.
            ensureColumn(connection, "net_won");
            ensureColumn(connection, "net_lost");

            PluginLog.info(plugin, "SQLite stats storage initialized.");
        } catch (SQLException exception) {
            PluginLog.error(plugin, "Failed to initialize SQLite stats storage", exception);
            // Rethrown so startup fails instead of continuing with no usable table.
            throw new IllegalStateException("Failed to initialize SQLite table", exception);
        }
    }

    /**
     * Example with a 5% tax: total_won 190 becomes a legacy net of 90, plus net_won 40 gives 130;
     * total_lost 50 plus net_lost 20 gives 70; the third value is 130 - 70 = 60.
     */
    public PlayerStats getStats(UUID uuid) {
        ensureRow(uuid);
        String sql = "SELECT total_won, total_lost, net_won, net_lost FROM player_stats WHERE uuid = ?";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // total_won is treated as a gross payout and converted to profit, while
                    // total_lost is added unchanged; total_sum is never read.
                    double totalWon = legacyNetProfit(resultSet.getDouble("total_won")) + resultSet.getDouble("net_won");
                    double totalLost = resultSet.getDouble("total_lost") + resultSet.getDouble("net_lost");
                    return new PlayerStats(totalWon, totalLost, totalWon - totalLost);
                }
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read player stats: " + exception.getMessage());
            PluginLog.error(plugin, "Failed to read player stats for uuid=" + uuid, exception);
        }
        // Reached on an SQL error and also when no row exists, for example when ensureRow itself
        // failed.
        return new PlayerStats(0.0D, 0.0D, 0.0D);
    }

    /**
     * The winner gains payout minus stake in net_won and the loser gains the stake in net_lost;
     * with payout 190 and stake 100 that is +90 and +100. Both rows are ensured first because an
     * UPDATE on a missing row changes nothing.
     */
    public void recordResolution(UUID winnerId, UUID loserId, double payout, double stake) {
        ensureRow(winnerId);
        ensureRow(loserId);
        double winnerProfit = payout - stake;
        try (Connection connection = openConnection()) {
            // Both updates share one transaction, so either both are applied or neither is.
            connection.setAutoCommit(false);
            try (PreparedStatement winnerUpdate = connection.prepareStatement(
                    "UPDATE player_stats SET net_won = net_won + ? WHERE uuid = ?");
                 PreparedStatement loserUpdate = connection.prepareStatement(
                         "UPDATE player_stats SET net_lost = net_lost + ? WHERE uuid = ?")) {
                winnerUpdate.setDouble(1, winnerProfit);
                winnerUpdate.setString(2, winnerId.toString());
                winnerUpdate.executeUpdate();

                loserUpdate.setDouble(1, stake);
                loserUpdate.setString(2, loserId.toString());
                loserUpdate.executeUpdate();
                connection.commit();
            } catch (SQLException exception) {
                // Rolls back the partial change, then rethrows so the outer catch logs it.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to update player stats: " + exception.getMessage());
            PluginLog.error(plugin, "Failed to update player stats. winnerUuid=" + winnerId
                    + ", loserUuid=" + loserId, exception);
        }
    }

    /**
     * columnName goes into the SQL text directly, so it must be a plain column name; the only
     * callers pass the constants net_won and net_lost. The DEFAULT 0 gives every existing row a
     * zero in the new column.
     */
    private void ensureColumn(Connection connection, String columnName) throws SQLException {
        if (readColumns(connection).contains(columnName)) {
            return;
        }

        try (PreparedStatement statement = connection.prepareStatement(
                "ALTER TABLE player_stats ADD COLUMN " + columnName + " REAL NOT NULL DEFAULT 0")) {
            statement.executeUpdate();
            PluginLog.info(plugin, "Added missing stats column: " + columnName);
        }
    }

    private Set<String> readColumns(Connection connection) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(player_stats)");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                columns.add(resultSet.getString("name"));
            }
        }
        return columns;
    }

    // Legacy rows stored the gross payout; estimate the stake from the current tax rate to get the net profit.
    private double legacyNetProfit(double legacyPayout) {
        // Zero or negative stored values contribute no profit.
        if (legacyPayout <= 0.0D) {
            return 0.0D;
        }

        // Example: a tax of 5 gives a rate of 0.05 and a multiplier of 1.9, so a payout of 190
        // implies a stake of 100 and a profit of 90.
        double taxRate = config.getTaxPercent() / 100.0D;
        double payoutMultiplier = 2.0D * (1.0D - taxRate);
        // A tax of 100% or more makes the multiplier zero or negative; returning zero avoids
        // dividing by it.
        if (payoutMultiplier <= 0.0D) {
            return 0.0D;
        }

        double estimatedStake = legacyPayout / payoutMultiplier;
        return legacyPayout - estimatedStake;
    }

    private void ensureRow(UUID uuid) {
        // uuid is the primary key, so OR IGNORE leaves an existing row untouched; on a new row the
        // net columns take their default of 0.
        String sql = "INSERT OR IGNORE INTO player_stats(uuid, total_won, total_lost, total_sum) VALUES(?, 0, 0, 0)";
        try (Connection connection = openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to ensure player stats row: " + exception.getMessage());
            PluginLog.error(plugin, "Failed to ensure player stats row for uuid=" + uuid, exception);
        }
    }

    /**
     * Nothing to release, since each method opens and closes its own connection.
     */
    public void close() {
    }

    private Connection openConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }
}
