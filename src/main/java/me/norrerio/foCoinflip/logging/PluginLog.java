/*
 * Static entry points that forward messages to the file logger owned by the plugin, if there is
 * one, so callers need not hold the logger themselves.
 */
package me.norrerio.foCoinflip.logging;

import me.norrerio.foCoinflip.FoCoinflip;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginLog {
    private PluginLog() {
    }

    /**
     * Each level method does nothing when no logger is found.
     */
    public static void info(JavaPlugin plugin, String message) {
        PluginFileLogger logger = logger(plugin);
        if (logger != null) {
            logger.info(message);
        }
    }

    public static void warn(JavaPlugin plugin, String message) {
        PluginFileLogger logger = logger(plugin);
        if (logger != null) {
            logger.warn(message);
        }
    }

    public static void error(JavaPlugin plugin, String message, Throwable throwable) {
        PluginFileLogger logger = logger(plugin);
        if (logger != null) {
            logger.error(message, throwable);
        }
    }

    public static void debug(JavaPlugin plugin, String message) {
        PluginFileLogger logger = logger(plugin);
        if (logger != null) {
            logger.debug(message);
        }
    }

    /**
     * For any plugin that is not FoCoinflip this returns null, so calls made with other plugins
     * are ignored.
     */
    private static PluginFileLogger logger(JavaPlugin plugin) {
        if (plugin instanceof FoCoinflip foCoinflip) {
            return foCoinflip.fileLogger();
        }

        return null;
    }
}
