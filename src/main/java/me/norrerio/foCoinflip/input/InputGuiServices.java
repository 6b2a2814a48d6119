/*
 * Chooses an InputGuiService. It runs DialogCompatibility.detect, always builds a chat-prompt
 * fallback, and returns that fallback unless native dialogs are usable. Otherwise it loads the
 * Paper dialog service by class name and constructs it with the fallback and close guard, so this
 * class has no direct reference to that service's type. Any reflective or linkage failure is
 * logged and yields a new chat service.
 */
package me.norrerio.foCoinflip.input;

import java.lang.reflect.Constructor;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.prompt.PromptManager;
import me.norrerio.foCoinflip.util.MessageService;

import org.bukkit.plugin.java.JavaPlugin;

public final class InputGuiServices {
	private static final String PAPER_SERVICE_CLASS =
			"me.norrerio.foCoinflip.input.paper.PaperDialogInputGuiService";

	private InputGuiServices() {
	}

	public static InputGuiService create(
			JavaPlugin plugin,
			PluginConfig config,
			MessageService messageService,
			PromptManager promptManager,
			NativeDialogCloseGuard closeGuard
	) {
		DialogCompatibility compatibility = DialogCompatibility.detect(plugin, config);
		InputGuiService fallback = new ChatPromptInputGuiService(
				plugin,
				config,
				messageService,
				promptManager,
				compatibility.warnOnFallback()
		);
		if (!compatibility.useNativeDialogs()) {
			return fallback;
		}

		try {
			// Passing true initializes the class here, so a static initializer failure surfaces as
			// a LinkageError and is caught below.
			Class<?> serviceClass = Class.forName(
					PAPER_SERVICE_CLASS,
					true,
					plugin.getClass().getClassLoader()
			);
			Constructor<?> constructor = serviceClass.getConstructor(
					JavaPlugin.class,
					PluginConfig.class,
					MessageService.class,
					InputGuiService.class,
					NativeDialogCloseGuard.class
			);
			PluginLog.info(plugin, "Using native Paper dialog input service.");
			return (InputGuiService) constructor.newInstance(plugin, config, messageService, fallback, closeGuard);
		} catch (ReflectiveOperationException | LinkageError exception) {
			plugin.getLogger().warning("Native dialogs were detected but could not be initialized: "
					+ exception.getMessage());
			PluginLog.error(plugin, "Native dialog input service initialization failed", exception);
			// The warning flag is read straight from config here, because
			// compatibility.warnOnFallback() is always false once native dialogs were judged
			// supported.
			return new ChatPromptInputGuiService(
					plugin,
					config,
					messageService,
					promptManager,
					config.isNativeDialogsWarnOnFallback()
			);
		}
	}
}
