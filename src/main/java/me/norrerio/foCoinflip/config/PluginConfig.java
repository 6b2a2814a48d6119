/*
 * Loads and exposes the plugin's settings: config.yml through the plugin's own config, and
 * separate YAML files for messages, the main and animation GUIs and two editor dialogs. Each
 * separate file is copied from the jar when absent, backed by its bundled copy as defaults, filled
 * with any keys it lacks and saved only when something changed. A freshly created messages or GUI
 * file first takes the matching config.yml section, with old flat GUI keys mapped to nested ones.
 * Numeric getters read the live config each time and sanitise the value. load must run before any
 * getter that reads a separate file.
 */
package me.norrerio.foCoinflip.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.norrerio.foCoinflip.logging.PluginLog;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginConfig {
    private final JavaPlugin plugin;
    private FileConfiguration messages;
    private FileConfiguration mainGui;
    private FileConfiguration animationGui;
    private FileConfiguration editorNumberDialog;
    private FileConfiguration editorMoneyDialog;

    public PluginConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Order matters: config.yml is saved, reloaded and merged with its defaults first, because
     * loadResourceConfig reads legacy sections out of it when migrating.
     */
    public void load() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        mergeDefaultConfig();
        messages = loadResourceConfig("messages.yml", "messages");
        mainGui = loadResourceConfig("guis/main.yml", "gui.main");
        animationGui = loadResourceConfig("guis/animation.yml", "gui.animation");
        // Dialog files pass no legacy path, so they are never migrated from config.yml.
        editorNumberDialog = loadResourceConfig("dialogs/editor-number-input.yml", null);
        editorMoneyDialog = loadResourceConfig("dialogs/editor-money-input.yml", null);
    }

    /**
     * Returns the plugin's current config object, so every getter that uses it reads values as of
     * the latest reload.
     */
    public FileConfiguration raw() {
        return plugin.getConfig();
    }

    public boolean isFileLoggingEnabled() {
        return raw().getBoolean("file-logging", false);
    }

    public FileConfiguration mainGui() {
        return mainGui;
    }

    public FileConfiguration animationGui() {
        return animationGui;
    }

    /**
     * Any name other than editor-money-input, including null or a misspelt name, gets the number
     * dialog.
     */
    public FileConfiguration dialog(String name) {
        if ("editor-money-input".equals(name)) {
            return editorMoneyDialog;
        }
        return editorNumberDialog;
    }

    public void save() {
        plugin.saveConfig();
    }

    public String getColorTheme() {
        return raw().getString("colors.theme", "#03fc88");
    }

    public String getColorMuted() {
        return raw().getString("colors.muted", "#a7b8b0");
    }

    public String getColorWhite() {
        return raw().getString("colors.white", "#ffffff");
    }

    public String getColorGood() {
        return raw().getString("colors.good", "#3ecf8e");
    }

    public String getColorBad() {
        return raw().getString("colors.bad", "#ff5d73");
    }

    public String getPrefix() {
        return messages.getString("prefix", "{theme}FoCoinflip &8» {muted}");
    }

    /**
     * Unlike the GUI getters, which pass a title default, a key missing from both the file and its
     * defaults yields an empty string rather than null.
     */
    public String getMessage(String key) {
        return messages.getString(key, "");
    }

    public String getMainGuiTitle() {
        return mainGui.getString("title", "&8ᴄᴏɪɴꜰʟɪᴘ");
    }

    public String getAnimationGuiTitle() {
        return animationGui.getString("title", "&8ꜰʟɪᴘᴘɪɴɢ...");
    }

    public String getAdminGuiTitle() {
        return "&8ᴄᴏɪɴꜰʟɪᴘ ᴇᴅɪᴛᴏʀ";
    }

    /**
     * A non-finite value falls back to 0, then the result is clamped to 0..100: 150 becomes 100
     * and -5 becomes 0.
     */
    public double getTaxPercent() {
        double value = raw().getDouble("settings.tax-percent", 0.0);
        if (!Double.isFinite(value)) value = 0.0;
        return clamp(value, 0.0, 100.0);
    }

    /**
     * Non-finite values fall back to 100 and negatives rise to 0, so the minimum is never below
     * zero.
     */
    public double getMinBet() {
        double value = raw().getDouble("settings.min-bet", 100.0);
        if (!Double.isFinite(value)) value = 100.0;
        return Math.max(0.0, value);
    }

    /**
     * The maximum is never below the minimum. With min-bet 500 and max-bet 200, both bounds become
     * 500, so only a stake of exactly 500 passes.
     */
    public double getMaxBet() {
        double value = raw().getDouble("settings.max-bet", 9_999_999_999.0);
        if (!Double.isFinite(value)) value = 9_999_999_999.0;
        return Math.max(getMinBet(), value);
    }

    public boolean isLockAnimationGui() {
        return raw().getBoolean("settings.lock-animation-gui", false);
    }

    public boolean isAnnounceCoinflipResult() {
        return raw().getBoolean("settings.announce-coinflip-result", true);
    }

    public boolean isCompactMoneyFormat() {
        return raw().getBoolean("settings.compact-money-format", false);
    }

    public boolean isNativeDialogsEnabled() {
        return raw().getBoolean("native-dialogs.enabled", true);
    }

    public boolean isNativeDialogsWarnOnFallback() {
        return raw().getBoolean("native-dialogs.warn-on-fallback", true);
    }

    /**
     * The duration is at least 20 ticks: a configured 10 is raised to 20.
     */
    public int getAnimationDurationTicks() {
        return Math.max(20, raw().getInt("settings.animation.duration-ticks", 60));
    }

    /**
     * There is at least one tick between frames, so an interval of 0 or less becomes 1.
     */
    public int getAnimationFrameIntervalTicks() {
        return Math.max(1, raw().getInt("settings.animation.frame-interval-ticks", 4));
    }

    /**
     * Writes the value and saves config.yml straight away, so each call costs a disk write.
     */
    public void setValue(String path, Object value) {
        raw().set(path, value);
        save();
    }

    private double clamp(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Returns true only when the file was absent and the bundled copy was written. An existing
     * file is left untouched because saveResource is called with replace set to false.
     */
    private boolean saveResourceIfMissing(String path) {
        File file = new File(plugin.getDataFolder(), path);
        if (file.exists()) {
            return false;
        }
        plugin.saveResource(path, false);
        return true;
    }

    /**
     * Returns the configuration even when loading failed. The error is logged, and the empty
     * configuration still gets the bundled defaults, so getters fall back to them.
     */
    private FileConfiguration loadResourceConfig(String path, String legacyPath) {
        boolean created = saveResourceIfMissing(path);
        YamlConfiguration configuration = new YamlConfiguration();
        File file = new File(plugin.getDataFolder(), path);
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Failed to load " + path + ": " + exception.getMessage());
            PluginLog.error(plugin, "Failed to load " + path, exception);
        }
        // Attached defaults make getters fall back to bundled values for keys missing from the
        // file, even before mergeMissing writes them in.
        YamlConfiguration defaults = loadDefaults(path);
        if (defaults != null) {
            configuration.setDefaults(defaults);
        }
        boolean changed = false;
        // a freshly created file takes over the settings that used to live in config.yml
        if (created && legacyPath != null) {
            ConfigurationSection legacySection = raw().getConfigurationSection(legacyPath);
            if (legacySection != null) {
                copySection(legacySection, configuration);
                migrateLegacyGuiKeys(configuration, legacyPath);
                changed = true;
            }
        }
        // Runs after the legacy copy, so migrated values take precedence and only keys that are
        // still missing are filled from the bundled defaults.
        if (defaults != null) {
            changed |= mergeMissing(configuration, defaults);
        }
        // The file is rewritten only when migration or merging added something, so a file that is
        // already complete is not saved again.
        if (changed) {
            saveYaml(file, configuration, path);
        }
        return configuration;
    }

    /**
     * Attaches the bundled config.yml as defaults and saves only when keys had to be added.
     * Without a bundled copy nothing happens.
     */
    private void mergeDefaultConfig() {
        YamlConfiguration defaults = loadDefaults("config.yml");
        if (defaults == null) return;
        raw().setDefaults(defaults);
        if (mergeMissing(raw(), defaults)) {
            save();
        }
    }

    /**
     * Returns null when the jar has no such resource or reading it fails, and callers then skip
     * both defaults and merging.
     */
    private YamlConfiguration loadDefaults(String path) {
        try (InputStream inputStream = plugin.getResource(path)) {
            if (inputStream != null) {
                return YamlConfiguration.loadConfiguration(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to load defaults for " + path + ": " + exception.getMessage());
            PluginLog.error(plugin, "Failed to load bundled defaults for " + path, exception);
        }
        return null;
    }

    /**
     * Walks the defaults recursively, creating missing sections and setting missing leaf values
     * while leaving existing values alone. It returns true if anything was added: for example, a
     * target lacking settings.min-bet gets that key and the call reports true.
     */
    private boolean mergeMissing(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            Object value = defaults.get(key);
            ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
            if (defaultSection != null) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection == null) {
                    targetSection = target.createSection(key);
                    changed = true;
                }
                changed |= mergeMissing(targetSection, defaultSection);
                continue;
            }
            // Attached defaults are ignored, or every missing key would count as present.
            if (!target.contains(key, true)) {
                target.set(key, value);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Deep-copies source into target. Nested sections are created as needed, and leaf values
     * overwrite whatever target held at the same key.
     */
    private void copySection(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            ConfigurationSection child = source.getConfigurationSection(key);
            if (child != null) {
                ConfigurationSection targetChild = target.getConfigurationSection(key);
                if (targetChild == null) {
                    targetChild = target.createSection(key);
                }
                copySection(child, targetChild);
                continue;
            }
            target.set(key, source.get(key));
        }
    }

    /**
     * Maps flat keys to nested paths inside the migrated section, for example coinflip-item-name
     * to coinflip-item.name. The flat keys stay in place, and any other legacy path is left as
     * copied.
     */
    private void migrateLegacyGuiKeys(ConfigurationSection target, String legacyPath) {
        if (legacyPath.equals("gui.main")) {
            copyIfPresent(target, "coinflip-item-name", "coinflip-item.name");
            copyIfPresent(target, "coinflip-item-lore", "coinflip-item.lore");
            copyIfPresent(target, "stats-name", "items.stats.name");
            copyIfPresent(target, "stats-lore", "items.stats.lore");
            copyIfPresent(target, "empty-name", "empty-item.name");
            copyIfPresent(target, "empty-lore", "empty-item.lore");
            copyIfPresent(target, "previous-name", "items.previous.name");
            copyIfPresent(target, "previous-lore", "items.previous.lore");
            copyIfPresent(target, "next-name", "items.next.name");
            copyIfPresent(target, "next-lore", "items.next.lore");
            copyIfPresent(target, "create-name", "items.create.name");
            copyIfPresent(target, "create-lore", "items.create.lore");
            copyIfPresent(target, "close-name", "items.close.name");
            copyIfPresent(target, "close-lore", "items.close.lore");
            return;
        }
        if (legacyPath.equals("gui.animation")) {
            copyIfPresent(target, "rolling-name", "rolling-item.name");
            copyIfPresent(target, "rolling-lore", "rolling-item.lore");
            copyIfPresent(target, "result-name", "result-item.name");
            copyIfPresent(target, "result-lore", "result-item.lore");
        }
    }

    private void copyIfPresent(ConfigurationSection section, String sourcePath, String targetPath) {
        if (section.contains(sourcePath)) {
            section.set(targetPath, section.get(sourcePath));
        }
    }

    /**
     * Save failures are logged to the server log and the plugin log but not thrown, so loading
     * continues with the in-memory configuration.
     */
    private void saveYaml(File file, YamlConfiguration configuration, String path) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("Failed to save " + path + ": " + exception.getMessage());
            PluginLog.error(plugin, "Failed to save " + path, exception);
        }
    }
}
