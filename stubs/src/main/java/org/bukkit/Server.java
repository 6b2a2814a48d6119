// Stand-in for the Paper server: a small in-memory server that loads one plug-in, keeps players, inventories and dialogs, and runs ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();

    /**
     * The server folder holds plugins/, where each plug-in gets its data folder. Every line the
     * server prints goes to output.
     */
    public Server(File folder, Consumer<String> output) {
        this.pluginsFolder = new File(folder, "plugins");
        this.output = output;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        Player player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * A player who never joined is known only by id and has no name.
     */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = players.get(id);
        if (player != null) {
            return player;
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }
        };
    }

    /**
     * The id an offline-mode server gives a name.
     */
    public static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads plugin.yml through the class loader, creates the main class and hands it its data
     * folder. The plug-in is not enabled yet.
     */
    public JavaPlugin loadPlugin(ClassLoader classLoader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = classLoader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, classLoader)
                .getDeclaredConstructor()
                .newInstance();
        Logger logger = Logger.getLogger(description.getName());
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, description, new File(pluginsFolder, description.getName()), classLoader, logger);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(idOf(name), id -> new Player(this, id, name));
        player.setOp(op);
        player.setOnline(true);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * The quit event comes first; the open inventory is closed after it, as the player leaves.
     */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.clearDialog();
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /**
     * The line is what the sender types, with or without the leading slash.
     */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            // Bukkit's dispatchCommand returns whether a command was found; this stub returns
            // nothing and sends this line to the sender instead.
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = pluginManager.getCommand(words[0]);
        List<String> completions = command == null
                ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + sender.getName() + "] completions: " + String.join(", ", completions));
        return completions;
    }

    public void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        pluginManager.callEvent(new InventoryClickEvent(view, slot));
    }

    /**
     * Chat that no listener cancelled is shown to everyone.
     */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + message);
        }
    }

    /**
     * Types the text into every input of the dialog on screen and presses the confirm button, or
     * presses cancel when text is null. A button that closes its dialog takes it off the screen.
     */
    public void pressDialogButton(Player player, String text) {
        Dialog dialog = player.getDialog();
        if (dialog == null) {
            print("[" + player.getName() + "] has no dialog open");
            return;
        }
        ActionButton button = text == null ? dialog.type().no() : dialog.type().yes();
        if (dialog.base().afterAction() != DialogBase.DialogAfterAction.NONE) {
            player.clearDialog();
        }
        if (!button.action().run(key -> text, player)) {
            print("[" + player.getName() + "] the button did nothing");
        }
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * Disables every enabled plug-in, as a server does when it stops.
     */
    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        print("Server stopped");
    }

    public void print(String line) {
        output.accept(line);
    }

    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }

    public static String plain(Component component) {
        return strip(LegacyComponentSerializer.legacySection().serialize(component));
    }

    public String describe(Inventory inventory) {
        StringBuilder text = new StringBuilder("'" + strip(inventory.getTitle()) + "' size " + inventory.getSize());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            text.append("\n  ").append(slot).append(' ').append(item.getType())
                    .append(" '").append(strip(meta.getDisplayName())).append("'");
            for (String line : meta.getLore()) {
                text.append(" | ").append(strip(line));
            }
            if (meta instanceof SkullMeta skull) {
                if (skull.getOwningPlayer() != null) {
                    text.append(" owner=").append(skull.getOwningPlayer().getName());
                }
                if (skull.getPlayerProfile() != null) {
                    text.append(" profile=").append(skull.getPlayerProfile().getName())
                            .append(" texture=").append(skull.getPlayerProfile().getTexture());
                }
            }
        }
        return text.toString();
    }

    public String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder("'" + plain(dialog.base().title()) + "'");
        for (DialogBody body : dialog.base().body()) {
            text.append("\n  ").append(plain(body.contents()).replace("\n", "\n  "));
        }
        for (DialogInput input : dialog.base().inputs()) {
            text.append("\n  ").append(plain(input.label())).append(": [").append(input.initial()).append("]");
        }
        return text.append("\n  buttons: ").append(plain(dialog.type().yes().label()))
                .append(" / ").append(plain(dialog.type().no().label())).toString();
    }
}
