/*
 * Covers start-up, a start without an economy provider, and shutdown. It checks that files and the
 * stats table are created, that commands and placeholders are registered, and that open flips are
 * refunded and placeholders removed at stop.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    Path folder;

    @Test
    void startWritesFilesCreatesStatsTableAndRegistersEverything() throws Exception {
        TestServer test = TestServer.start(folder);
        for (String file : new String[] {"config.yml", "messages.yml", "guis/main.yml", "guis/animation.yml",
                "dialogs/editor-number-input.yml", "dialogs/editor-money-input.yml", "data.db"}) {
            assertTrue(test.dataFile(file).isFile(), file);
        }
        Set<String> columns = new HashSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + test.dataFile("data.db"));
             ResultSet resultSet = connection.createStatement().executeQuery("PRAGMA table_info(player_stats)")) {
            while (resultSet.next()) {
                columns.add(resultSet.getString("name"));
            }
        }
        // A fresh table must have both the base columns and the net columns.
        assertTrue(columns.containsAll(Set.of("uuid", "total_won", "total_lost", "net_won", "net_lost")), columns.toString());
        assertTrue(test.plugin().isEnabled());
        assertTrue(test.plugin().getCommand("focoinflip") != null && test.plugin().getCommand("focoinflipadmin") != null);

        Player alice = test.join("alice", 1000);
        // A plain player lacks permission for admin subcommands.
        test.command(alice, "/cfadmin version");
        assertEquals("FoCoinflip » You do not have permission to do that.", TestServer.last(alice));
        // A player with no stats row reads as 0 rather than an empty value.
        assertEquals("0", PlaceholderAPI.setPlaceholders(alice, "%focoinflip_total_won%"));
    }

    @Test
    void withoutEconomyThePluginDisablesItselfAndStopsQuietly() throws Exception {
        TestServer test = TestServer.startWithoutEconomy(folder);
        assertFalse(test.plugin().isEnabled());
        // Without an economy the plugin disables itself, logs the reason, and leaves no data.db
        // behind.
        assertTrue(test.output.stream().anyMatch(line -> line.contains("Vault economy provider not found")));
        assertFalse(test.dataFile("data.db").exists());
        test.server.stop();
    }

    @Test
    void stopRefundsOpenFlipsAndUnregistersPlaceholders() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 1000);
        Player bob = test.join("bob", 1000);
        test.command(alice, "/cf create 300");
        test.command(bob, "/cf create 400");
        // Quitting refunds bob's open flip at once, while alice's 300 stake stays held.
        test.server.quit(bob);
        assertEquals(1000, test.balance(bob));
        assertEquals(700, test.balance(alice));

        // Stopping the server refunds alice's remaining flip. The expansion is gone afterwards, so
        // the placeholder text comes back unreplaced.
        test.server.stop();
        assertEquals(1000, test.balance(alice));
        assertEquals("%focoinflip_total_won%", PlaceholderAPI.setPlaceholders(alice, "%focoinflip_total_won%"));
    }
}
