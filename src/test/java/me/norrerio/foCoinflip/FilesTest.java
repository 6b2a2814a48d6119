/*
 * Checks how the plugin treats its files across starts. It covers moving sections of an old
 * config.yml into messages.yml and guis/main.yml, restoring deleted message keys on reload,
 * rotating the file log at the next start, and migrating an old stats table to net columns. A
 * source scan also ties every message key the code sends to the bundled messages.yml. When a test
 * needs an existing install, it writes files into the data folder before TestServer.start so the
 * plugin finds them on its first load.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {
    @TempDir
    Path folder;

    /**
     * The plugin's data folder under the temp root, created so that files can be placed there
     * before the first start.
     */
    private Path dataFolder() throws Exception {
        return Files.createDirectories(folder.resolve("plugins/FoCoinflip"));
    }

    @Test
    void firstStartMovesOldConfigSectionsIntoTheirOwnFiles() throws Exception {
        // An old single-file layout, with messages and GUI text living inside config.yml.
        Files.writeString(dataFolder().resolve("config.yml"), String.join("\n",
                "messages:", "  prefix: \"OLD » \"", "  no-owned-flip: \"{prefix}old none\"",
                "gui:", "  main:", "    coinflip-item-name: \"&eOld {player}\"", ""));
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 1000);
        test.command(alice, "/cf delete");
        // {prefix} is filled from the moved prefix, which shows both old messages reached
        // messages.yml.
        assertEquals("OLD » old none", TestServer.last(alice));
        YamlConfiguration main = YamlConfiguration.loadConfiguration(test.dataFile("guis/main.yml"));
        // The old flat key gui.main.coinflip-item-name ends up under coinflip-item.name in the
        // menu file.
        assertEquals("&eOld {player}", main.getString("coinflip-item.name", null));
        test.command(alice, "/cf create 500");
        assertEquals("Old alice", Server.strip(TestServer.top(alice).getItem(0).getItemMeta().getDisplayName()));
    }

    @Test
    void reloadRestoresRemovedMessagesAndUsesEditedSettings() throws Exception {
        TestServer test = TestServer.start(folder);
        File messagesFile = test.dataFile("messages.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        // Removes one message key on disk. The reload must write it back with its default text.
        messages.set("no-owned-flip", null);
        messages.save(messagesFile);
        test.writeConfig("settings.min-bet", 1000);
        test.command(test.joinOp("op"), "/cfadmin reload");

        Player alice = test.join("alice", 5000);
        test.command(alice, "/cf delete");
        assertEquals("FoCoinflip » You do not have an open coinflip.", TestServer.last(alice));
        assertTrue(YamlConfiguration.loadConfiguration(messagesFile).contains("no-owned-flip"));
        test.command(alice, "/cf create 500");
        // The min-bet of 1000 written before the reload now refuses a 500 stake.
        assertEquals("FoCoinflip » The smallest bet is 1,000.", TestServer.last(alice));
    }

    @Test
    void everyMessageKeySentExistsInMessagesYml() throws Exception {
        YamlConfiguration bundled = YamlConfiguration.loadConfiguration(new File("src/main/resources/messages.yml"));
        // Captures the first quoted literal of lowercase letters and hyphens in a send* call, as
        // long as no semicolon or other quote comes before it, or a literal passed straight to
        // formatMessage. For example, send(player, "flip-won") yields flip-won.
        Pattern sent = Pattern.compile("(?:send\\w*\\([^;\"]*?|formatMessage\\()\"([a-z-]+)\"");
        List<String> keys = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = sent.matcher(Files.readString(file));
                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }
            }
        }
        // Guards against a pattern that matches nothing: three keys known to be sent must be
        // found, or the next check would pass on an empty list.
        assertTrue(keys.containsAll(List.of("flip-won", "create-prompt-format", "update-available")), keys.toString());
        // Any key the code sends that is absent from the bundled file is listed in the failure.
        assertEquals(List.of(), keys.stream().filter(key -> !bundled.contains(key)).distinct().toList());
    }

    @Test
    void fileLogWritesActionsAndIsMovedAsideAtTheNextStart() throws Exception {
        TestServer test = TestServer.start(folder);
        test.writeConfig("file-logging", true);
        test.command(test.joinOp("op"), "/cfadmin reload");
        test.command(test.join("alice", 1000), "/cf create 500");
        Path logs = test.dataFile("logs").toPath();
        // The log line may appear after the command returns, so the test polls until the entry is
        // there.
        assertTrue(test.await(() -> read(logs.resolve("latest.log")).contains("Coinflip created.")));
        test.server.stop();

        TestServer again = TestServer.start(folder);
        List<Path> dated;
        try (Stream<Path> files = Files.list(logs)) {
            // Only a file renamed to the timestamp pattern counts, and exactly one should exist
            // after a single restart.
            dated = files.filter(f -> f.getFileName().toString().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log")).toList();
        }
        assertEquals(1, dated.size());
        assertTrue(read(dated.get(0)).contains("Coinflip created."));
        assertTrue(again.await(() -> read(logs.resolve("latest.log")).contains("FoCoinflip enabled.")));
        // The new latest.log starts fresh: it holds this start's lines but none from the previous
        // run.
        assertFalse(read(logs.resolve("latest.log")).contains("Coinflip created."));
    }

    @Test
    void oldStatsTableIsMigratedAndReadAsNetAmounts() throws Exception {
        Path data = dataFolder();
        Files.writeString(data.resolve("config.yml"), "settings:\n  tax-percent: 10\n");
        String id = Server.idOf("alice").toString();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("data.db"))) {
            // Builds the old schema with only the old totals, then adds one row for alice: won
            // 180, lost 50, sum 130.
            connection.createStatement().executeUpdate("CREATE TABLE player_stats(uuid TEXT PRIMARY KEY, "
                    + "total_won REAL NOT NULL DEFAULT 0, total_lost REAL NOT NULL DEFAULT 0, "
                    + "total_sum REAL NOT NULL DEFAULT 0)");
            connection.createStatement().executeUpdate(
                    "INSERT INTO player_stats VALUES('" + id + "', 180, 50, 130)");
        }
        TestServer test = TestServer.start(folder);
        List<String> columns = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("data.db"));
             ResultSet resultSet = connection.createStatement().executeQuery("PRAGMA table_info(player_stats)")) {
            while (resultSet.next()) {
                columns.add(resultSet.getString("name"));
            }
        }
        // Starting the plugin must add the net columns to the existing table.
        assertTrue(columns.containsAll(List.of("net_won", "net_lost")), columns.toString());
        OfflinePlayer alice = test.server.getOfflinePlayer(Server.idOf("alice"));
        // With tax at 10, the expected reads are won 80 and lost 50. The sum is 80 − 50 = 30 in
        // both raw and formatted forms, and the unknown placeholder comes back untouched.
        assertEquals("80 50 30 30 %focoinflip_nope%", PlaceholderAPI.setPlaceholders(alice,
                "%focoinflip_total_won% %focoinflip_total_lost% %focoinflip_total_sum% "
                        + "%focoinflip_total_sum_formatted% %focoinflip_nope%"));
    }

    /**
     * Returns an empty string when the file is missing or cannot be read, so polling keeps waiting
     * instead of throwing.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception exception) {
            return "";
        }
    }
}
