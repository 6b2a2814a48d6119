// Stand-in for the Paper server's start and console: boots the stand-in server with one plug-in and turns typed lines into players' actions.
package me.norrerio.foCoinflip.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.milkbowl.vault.economy.Economy;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinProperty;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private static final String HELP = """
            join NAME [op] | quit NAME | NAME /LABEL ARGS... | console /LABEL ARGS... | NAME tab /LABEL ARGS...
            NAME click SLOT | NAME close | NAME inv | NAME chat TEXT... | NAME dialog TEXT... | NAME dialog-cancel
            balance NAME [AMOUNT] | skin NAME VALUE [SIG] | papi NAME TEXT... | tick N | stop""";

    private final Server server;
    private final StandInEconomy economy;
    private final JavaPlugin plugin;

    private StandInServer(Server server, StandInEconomy economy, JavaPlugin plugin) {
        this.server = server;
        this.economy = economy;
        this.plugin = plugin;
    }

    /**
     * Boots a server in the folder, registers the economy stand-in as an economy plug-in would
     * (unless withEconomy is off), shows PlaceholderAPI and SkinsRestorer as enabled, then loads
     * the plug-in whose plugin.yml the class loader holds and enables it.
     */
    public static StandInServer start(File folder, ClassLoader classLoader, boolean withEconomy,
                                      Consumer<String> output) throws Exception {
        // The server bundles the SQLite driver, and it registers itself when loaded.
        Class.forName("org.sqlite.JDBC");
        Server server = new Server(folder, output);
        StandInEconomy economy = new StandInEconomy();
        if (withEconomy) {
            server.getServicesManager().register(Economy.class, economy, null, ServicePriority.Normal);
        }
        server.getPluginManager().addPresentPlugin("PlaceholderAPI");
        server.getPluginManager().addPresentPlugin("SkinsRestorer");
        // Unlike Paper, which loads every plug-in jar in its plugins folder, this loads exactly
        // one plug-in, from the given class loader.
        JavaPlugin plugin = server.loadPlugin(classLoader);
        server.getPluginManager().enablePlugin(plugin);
        return new StandInServer(server, economy, plugin);
    }

    public Server server() {
        return server;
    }

    public StandInEconomy economy() {
        return economy;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /**
     * Arguments: [--no-economy] [--jar PATH] [--dir PATH]; the defaults are target/FoCoinflip.jar
     * and the folder run.
     */
    public static void main(String[] args) throws Exception {
        boolean withEconomy = true;
        File jar = new File("target/FoCoinflip.jar");
        File folder = new File("run");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--no-economy" -> withEconomy = false;
                case "--jar" -> jar = new File(args[++i]);
                case "--dir" -> folder = new File(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer standIn = start(folder, classLoader, withEconomy, System.out::println);
        System.out.println("Stand-in server running in " + folder.getAbsolutePath() + ". Commands:\n" + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Unlike Paper's console, where stop is a command, here a stop line or the end of input
        // ends this loop; after that the server is stopped and the JVM exits.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                standIn.handle(line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("Malformed line (" + exception.getMessage() + "). Commands:\n" + HELP);
            }
            // A tick runs only after each console line here, unlike a Paper server, which ticks by
            // itself about twenty times a second.
            standIn.server.tick();
        }
        standIn.server.stop();
        System.exit(0);
    }

    /**
     * Runs one console line; an unknown or malformed one is reported and nothing else happens.
     */
    public void handle(String line) {
        String[] words = line.split(" +");
        String rest = words.length > 2 ? line.split(" +", 3)[2] : "";
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(online(words[1]));
            case "console" -> server.dispatchCommand(server.getConsoleSender(), line.split(" +", 2)[1]);
            case "balance" -> {
                if (words.length > 2) {
                    economy.setBalance(Server.idOf(words[1]), Double.parseDouble(words[2]));
                }
                server.print("balance " + words[1] + ": " + economy.getBalance(Server.idOf(words[1])));
            }
            case "skin" -> SkinsRestorerProvider.get().getPlayerStorage().setSkinOfPlayer(Server.idOf(words[1]),
                    SkinProperty.of(words[2], words.length > 3 ? words[3] : null));
            case "papi" -> server.print("papi " + words[1] + ": "
                    + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(Server.idOf(words[1])), rest));
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) {
                    // The 50 ms pause before each tick matches Paper's rate of twenty ticks a
                    // second, so tick 40 takes about two seconds.
                    sleep();
                    server.tick();
                }
            }
            default -> handlePlayer(online(words[0]), words, line.split(" +", 2)[1], rest);
        }
    }

    private void handlePlayer(Player player, String[] words, String afterName, String rest) {
        if (afterName.startsWith("/")) {
            server.dispatchCommand(player, afterName);
            return;
        }
        switch (words[1]) {
            case "tab" -> server.tabComplete(player, rest);
            case "click" -> server.click(player, Integer.parseInt(words[2]));
            case "close" -> player.closeInventory();
            case "inv" -> server.print(player.getOpenInventory() == null
                    ? "[" + player.getName() + "] has no inventory open"
                    : "[" + player.getName() + "] " + server.describe(player.getOpenInventory().getTopInventory()));
            case "chat" -> server.chat(player, rest);
            case "dialog" -> server.pressDialogButton(player, rest);
            case "dialog-cancel" -> server.pressDialogButton(player, null);
            default -> throw new IllegalArgumentException("unknown action " + Arrays.toString(words));
        }
    }

    private Player online(String name) {
        Player player = server.getPlayer(Server.idOf(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
