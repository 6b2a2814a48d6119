/*
 * Collects one line of chat input from a player in place of a GUI. begin stores a prompt keyed by
 * the player's UUID, closes the open inventory and shows the expected format. handleChat then
 * takes that player's next chat message: "cancel" ends the prompt, and any other text goes to the
 * callback, which runs on the server's main thread through the scheduler. The callback signals bad
 * input by throwing IllegalArgumentException, which keeps the prompt open for another try.
 */
package me.norrerio.foCoinflip.prompt;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.util.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PromptManager {
    
    private final JavaPlugin plugin;
    private final MessageService messageService;
    /**
     * format is shown when the prompt starts and again after rejected input. onCancel may be null.
     */
    private record Prompt(String format, Consumer<String> callback, Runnable onCancel) {}

    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();
    
    public PromptManager(final JavaPlugin plugin, final MessageService messageService) {
        this.plugin = plugin;
        this.messageService = messageService;
    }
    
    public void begin(final Player player, final String format, final Consumer<String> callback) {
        begin(player, format, callback, null);
    }
    
    public void begin(final Player player, final String format, final Consumer<String> callback, final Runnable onCancel) {
        // A second begin for the same player replaces the pending prompt, and the replaced
        // prompt's onCancel is not run.
        prompts.put(player.getUniqueId(), new Prompt(format, callback, onCancel));
        
        player.closeInventory();
        
        messageService.send(player, "prompt-start", Map.of("format", format));
        PluginLog.debug(plugin, "Chat input prompt started. player=" + player.getName() + ", format=" + format);
    }

    public boolean handleChat(final Player player, final String message) {
        final Prompt prompt = prompts.get(player.getUniqueId());
        // false means the message is not a prompt answer, so the caller handles it as normal chat.
        if (prompt == null) return false;

        final String trimmed = message.trim();

        // "cancel" in any letter case removes the prompt right away, on the calling thread. The
        // message and onCancel follow on the main thread.
        if (trimmed.equalsIgnoreCase("cancel")) {
            prompts.remove(player.getUniqueId());
            Bukkit.getScheduler().runTask(plugin, () -> {
                messageService.send(player, "prompt-cancelled");
                PluginLog.info(plugin, "Chat input prompt cancelled. player=" + player.getName());
                if (prompt.onCancel() != null) {
                    prompt.onCancel().run();
                }
            });
            return true;
        }

        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                // The prompt stays registered while the callback runs, so a rejected answer leaves
                // it waiting for the next message.
                prompt.callback().accept(trimmed);
                // Only this prompt is removed; one the callback began for a next answer stays.
                prompts.remove(player.getUniqueId(), prompt);
                messageService.send(player, "prompt-saved");
                PluginLog.info(plugin, "Chat input prompt saved. player=" + player.getName());
            } catch (IllegalArgumentException exception) {
                messageService.send(player, "prompt-invalid", Map.of("reason", exception.getMessage()));
                messageService.send(player, "prompt-start", Map.of("format", prompt.format()));
                PluginLog.debug(plugin, "Chat input prompt rejected. player=" + player.getName() + ", reason=" + exception.getMessage());
            } catch (Exception exception) {
                prompts.remove(player.getUniqueId());
                messageService.send(player, "prompt-invalid", Map.of("reason", "Unexpected error"));
                PluginLog.error(plugin, "Chat input prompt failed. player=" + player.getName(), exception);
            }
        });

        return true;
    }
    
    /**
     * Drops the player's prompt without running onCancel or sending a message.
     */
    public void clear(final UUID uuid) {
        prompts.remove(uuid);
    }
    
    public boolean hasPrompt(final UUID uuid) {
        return prompts.containsKey(uuid);
    }
}
