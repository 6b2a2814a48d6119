/*
 * Decides once, in detect, whether Paper's native dialog API can be used, from the config flags
 * and a classpath probe. hasRequiredClasses loads each listed class without initializing it, then
 * checks that Audience has showDialog(DialogLike) and that Player is an Audience. detect combines
 * the result with the config into three immutable flags and logs which input path applies.
 */
package me.norrerio.foCoinflip.input;

import java.util.List;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.logging.PluginLog;

import org.bukkit.plugin.java.JavaPlugin;

public final class DialogCompatibility {
	private static final List<String> REQUIRED_CLASSES = List.of(
			"io.papermc.paper.dialog.Dialog",
			"io.papermc.paper.dialog.DialogResponseView",
			"io.papermc.paper.registry.data.dialog.DialogBase",
			"io.papermc.paper.registry.data.dialog.type.DialogType",
			"io.papermc.paper.registry.data.dialog.input.DialogInput",
			"io.papermc.paper.registry.data.dialog.action.DialogAction",
			"net.kyori.adventure.audience.Audience",
			"net.kyori.adventure.dialog.DialogLike"
	);

	private final boolean serverSupportsNativeDialogs;
	private final boolean useNativeDialogs;
	private final boolean warnOnFallback;

	private DialogCompatibility(
			boolean serverSupportsNativeDialogs,
			boolean useNativeDialogs,
			boolean warnOnFallback
	) {
		this.serverSupportsNativeDialogs = serverSupportsNativeDialogs;
		this.useNativeDialogs = useNativeDialogs;
		this.warnOnFallback = warnOnFallback;
	}

	public static DialogCompatibility detect(JavaPlugin plugin, PluginConfig config) {
		boolean supported = hasRequiredClasses(plugin);
		// Worked case: dialogs enabled but unsupported gives useNative false, and warnFallback is
		// true only if the warn-on-fallback setting is also on.
		boolean useNative = config.isNativeDialogsEnabled() && supported;
		boolean warnFallback = config.isNativeDialogsEnabled()
				&& config.isNativeDialogsWarnOnFallback()
				&& !supported;
		// The final branch is reached only when dialogs are disabled in config, whether or not the
		// server supports them.
		if (config.isNativeDialogsEnabled() && !supported) {
			plugin.getLogger().warning("Native dialogs are enabled, but this server does not provide Paper's Dialog API. Falling back to chat input.");
			PluginLog.warn(plugin, "Native dialogs enabled but Paper Dialog API is unavailable. Falling back to chat input.");
		} else if (useNative) {
			PluginLog.info(plugin, "Native dialog input service available.");
		} else {
			PluginLog.info(plugin, "Native dialog input disabled by config; chat input will be used.");
		}
		return new DialogCompatibility(supported, useNative, warnFallback);
	}

	public boolean serverSupportsNativeDialogs() {
		return serverSupportsNativeDialogs;
	}

	public boolean useNativeDialogs() {
		return useNativeDialogs;
	}

	public boolean warnOnFallback() {
		return warnOnFallback;
	}

	private static boolean hasRequiredClasses(JavaPlugin plugin) {
		ClassLoader classLoader = plugin.getClass().getClassLoader();
		for (String className : REQUIRED_CLASSES) {
			try {
				// Passing false loads the class without running static initializers. A single
				// missing class or linkage error rejects the whole API.
				Class.forName(className, false, classLoader);
			} catch (ClassNotFoundException | LinkageError exception) {
				return false;
			}
		}
		try {
			Class<?> playerClass = Class.forName("org.bukkit.entity.Player", false, classLoader);
			Class<?> audienceClass = Class.forName("net.kyori.adventure.audience.Audience", false, classLoader);
			Class<?> dialogLikeClass = Class.forName("net.kyori.adventure.dialog.DialogLike", false, classLoader);
			// getMethod throws NoSuchMethodException when showDialog is absent, which the catch
			// below turns into false.
			audienceClass.getMethod("showDialog", dialogLikeClass);
			// Player must be an Audience for showDialog to be callable on it.
			return audienceClass.isAssignableFrom(playerClass);
		} catch (ClassNotFoundException | NoSuchMethodException | LinkageError exception) {
			return false;
		}
	}
}
