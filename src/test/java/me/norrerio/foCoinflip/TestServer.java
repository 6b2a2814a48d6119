/*
 * Wraps one StandInServer per test with helpers that seed balances, dispatch commands, advance
 * ticks, and read back inventories, messages and files. The output field collects every log line
 * the server reports.
 */
package me.norrerio.foCoinflip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.norrerio.foCoinflip.standin.StandInServer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Boots FoCoinflip on the stand-in server in a temporary folder, with the economy stand-in
 * registered, and joins players with money.
 */
final class TestServer {
    /**
     * Lines can be added from threads other than the test's, and a copy-on-write list lets tests
     * stream it while that happens.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    final StandInServer standIn;
    final Server server;

    private TestServer(Path folder, boolean withEconomy) throws Exception {
        // withEconomy decides whether an economy provider is registered. Without one, the plugin
        // disables itself on start.
        standIn = StandInServer.start(folder.toFile(), TestServer.class.getClassLoader(), withEconomy, output::add);
        server = standIn.server();
    }

    static TestServer start(Path folder) throws Exception {
        return new TestServer(folder, true);
    }

    static TestServer startWithoutEconomy(Path folder) throws Exception {
        return new TestServer(folder, false);
    }

    FoCoinflip plugin() {
        return (FoCoinflip) standIn.plugin();
    }

    File dataFile(String path) {
        return new File(plugin().getDataFolder(), path);
    }

    Player join(String name, double balance) {
        // The balance is set before the join, so the account already holds money when the player
        // appears.
        standIn.economy().setBalance(Server.idOf(name), balance);
        return server.join(name, false);
    }

    Player joinOp(String name) {
        // Joins with op, which grants admin permissions. No balance is set.
        return server.join(name, true);
    }

    double balance(Player player) {
        return standIn.economy().getBalance(player.getUniqueId());
    }

    void command(Player player, String line) {
        server.dispatchCommand(player, line);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * Ticks, with pauses for work on other threads, until the condition holds or five seconds
     * pass.
     */
    boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pause, so one that already holds returns at once.
        // After 100 rounds, the result of the last check is returned.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            server.tick();
        }
        return condition.getAsBoolean();
    }

    /**
     * Changes config.yml on disk, as an owner edits it; /focoinflipadmin reload applies it.
     */
    void writeConfig(String path, Object value) throws IOException {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
    }

    static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    static String name(Inventory inventory, int slot) {
        // Returns the display name with colour codes stripped, so tests compare plain text.
        return Server.strip(inventory.getItem(slot).getItemMeta().getDisplayName());
    }

    static String last(Player player) {
        List<String> messages = player.getMessages();
        // Returns an empty string when the player has received no message yet.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
