/*
 * Plugin entry point that builds its services in dependency order on enable, wires commands,
 * listeners and the optional PlaceholderAPI expansion, and tears them down on disable.
 * Configuration is loaded first so the file logger and message service can use it. A missing Vault
 * economy stops enabling before most services exist, which is why onDisable and reloadPluginFiles
 * check fields for null. reloadPluginFiles re-reads configuration and rebuilds the input GUI
 * service for the GUI manager.
 */
package me.norrerio.foCoinflip;

import me.norrerio.foCoinflip.command.CoinflipAdminCommand;
import me.norrerio.foCoinflip.command.CoinflipCommand;
import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.economy.EconomyService;
import me.norrerio.foCoinflip.gui.GuiManager;
import me.norrerio.foCoinflip.input.InputGuiService;
import me.norrerio.foCoinflip.input.InputGuiServices;
import me.norrerio.foCoinflip.input.NativeDialogCloseGuard;
import me.norrerio.foCoinflip.listener.CoinflipListener;
import me.norrerio.foCoinflip.listener.UpdateJoinListener;
import me.norrerio.foCoinflip.logging.PluginFileLogger;
import me.norrerio.foCoinflip.placeholder.CoinflipPlaceholderExpansion;
import me.norrerio.foCoinflip.prompt.PromptManager;
import me.norrerio.foCoinflip.stats.StatsRepository;
import me.norrerio.foCoinflip.update.UpdateChecker;
import me.norrerio.foCoinflip.util.MessageService;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoCoinflip extends JavaPlugin {
    private PluginConfig pluginConfig;
    private MessageService messageService;
    private EconomyService economyService;
    private StatsRepository statsRepository;
    private CoinflipManager coinflipManager;
    private PromptManager promptManager;
    private GuiManager guiManager;
    private InputGuiService inputGuiService;
    private NativeDialogCloseGuard nativeDialogCloseGuard;
    private CoinflipPlaceholderExpansion placeholderExpansion;
    private UpdateChecker updateChecker;
    private PluginFileLogger fileLogger;

    @Override
    public void onEnable() {
        // The logger object is created before the config loads and started right after, once the
        // configured file-logging flag is known.
        fileLogger = new PluginFileLogger(this);
        pluginConfig = new PluginConfig(this);
        pluginConfig.load();
        fileLogger.start(pluginConfig.isFileLoggingEnabled());
        fileLogger.info("Enabling FoCoinflip v" + getDescription().getVersion());
        messageService = new MessageService(pluginConfig);

        // Nothing else can work without an economy provider, so the plugin disables itself and
        // returns, leaving the later fields null.
        Economy economy = resolveEconomy();
        if (economy == null) {
            getLogger().severe("Vault economy provider not found. Disabling plugin.");
            fileLogger.error("Vault economy provider not found. Disabling plugin.", null);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        fileLogger.info("Vault economy provider hooked: " + economy.getName());

        economyService = new EconomyService(this, economy);
        statsRepository = new StatsRepository(this, pluginConfig);
        // A storage failure is written to the plugin log file and then rethrown so enabling does
        // not continue.
        try {
            statsRepository.initialize();
        } catch (RuntimeException exception) {
            fileLogger.error("Failed to initialize stats storage", exception);
            throw exception;
        }
        // Order matters: the coinflip manager needs economy and stats, the input GUI service needs
        // the prompt manager and close guard, and the GUI manager needs all of them.
        coinflipManager = new CoinflipManager(this, economyService, statsRepository, pluginConfig);
        promptManager = new PromptManager(this, messageService);
        nativeDialogCloseGuard = new NativeDialogCloseGuard(this);
        inputGuiService = InputGuiServices.create(this, pluginConfig, messageService, promptManager, nativeDialogCloseGuard);
        guiManager = new GuiManager(this, pluginConfig, messageService, coinflipManager, statsRepository, promptManager, inputGuiService);
        updateChecker = new UpdateChecker(this);

        // Registration comes last, once every service the handlers use has been built.
        registerCommands();
        registerListeners();
        registerPlaceholders();
        updateChecker.checkOnStartup();
        fileLogger.info("FoCoinflip enabled.");
    }

    @Override
    public void onDisable() {
        if (fileLogger != null) {
            fileLogger.info("Disabling FoCoinflip.");
        }
        // Open flips are refunded before the stats store is closed.
        if (coinflipManager != null) {
            coinflipManager.refundAllOpenFlips();
        }
        if (statsRepository != null) {
            statsRepository.close();
        }
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            if (fileLogger != null) {
                fileLogger.info("PlaceholderAPI expansion unregistered.");
            }
        }
        if (fileLogger != null) {
            fileLogger.info("FoCoinflip disabled.");
            fileLogger.close();
        }
    }

    public PluginFileLogger fileLogger() {
        return fileLogger;
    }

    /**
     * Returns null when no plugin has registered a Vault Economy service.
     */
    private Economy resolveEconomy() {
        RegisteredServiceProvider<Economy> rsp = getServer()
                .getServicesManager()
                .getRegistration(Economy.class);
        if (rsp == null) {
            return null;
        }
        return rsp.getProvider();
    }

    private void registerCommands() {
        CoinflipCommand coinflipCommand = new CoinflipCommand(
                this,
                pluginConfig,
                messageService,
                coinflipManager,
                guiManager
        );
        CoinflipAdminCommand adminCommand = new CoinflipAdminCommand(this, messageService, guiManager, updateChecker);

        // getCommand returns null when the command is not declared in plugin.yml, so registration
        // is skipped with a warning instead of failing.
        PluginCommand main = getCommand("focoinflip");
        if (main != null) {
            main.setExecutor(coinflipCommand);
            main.setTabCompleter(coinflipCommand);
        } else {
            fileLogger.warn("Command focoinflip is missing from plugin.yml.");
        }

        PluginCommand admin = getCommand("focoinflipadmin");
        if (admin != null) {
            admin.setExecutor(adminCommand);
            admin.setTabCompleter(adminCommand);
        } else {
            fileLogger.warn("Command focoinflipadmin is missing from plugin.yml.");
        }
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(
                new CoinflipListener(coinflipManager, guiManager, promptManager, nativeDialogCloseGuard),
                this
        );
        Bukkit.getPluginManager().registerEvents(new UpdateJoinListener(this, messageService, updateChecker), this);
        fileLogger.info("Listeners registered.");
    }

    private void registerPlaceholders() {
        // placeholderExpansion stays null when PlaceholderAPI is not enabled, which tells
        // onDisable there is nothing to unregister.
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            fileLogger.info("PlaceholderAPI not found; placeholders disabled.");
            return;
        }

        placeholderExpansion = new CoinflipPlaceholderExpansion(this, statsRepository);
        placeholderExpansion.register();
        fileLogger.info("PlaceholderAPI expansion registered.");
    }

    /**
     * Reloads in place without rebuilding the coinflip manager or stats; the input GUI service is
     * recreated because it takes the config when built, and the GUI manager holds its own
     * reference, so it must be handed the new instance.
     */
    public void reloadPluginFiles() {
        if (fileLogger != null) {
            fileLogger.info("Reload started.");
        }
        pluginConfig.load();
        if (fileLogger != null) {
            fileLogger.setEnabled(pluginConfig.isFileLoggingEnabled());
            fileLogger.info("Reloaded config, messages, GUI files, and dialogs. fileLogging="
                    + pluginConfig.isFileLoggingEnabled());
        }
        // These are null if enabling stopped early, in which case there is no service to rebuild.
        if (promptManager != null && nativeDialogCloseGuard != null) {
            inputGuiService = InputGuiServices.create(
                    this,
                    pluginConfig,
                    messageService,
                    promptManager,
                    nativeDialogCloseGuard
            );
            if (guiManager != null) {
                guiManager.setInputGuiService(inputGuiService);
            }
            if (fileLogger != null) {
                fileLogger.info("Input GUI service refreshed after reload.");
            }
        }
    }
}
