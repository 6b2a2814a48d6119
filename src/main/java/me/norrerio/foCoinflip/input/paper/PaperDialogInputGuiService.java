/*
 * Shows a player a native Paper dialog that collects one text value for an InputRequest, and hands
 * the request to another InputGuiService when dialogs are disabled in config or opening one
 * throws. openInput builds the dialog from the request's named dialog config and marks the close
 * guard before closing the player's inventory, so that close is not treated as leaving a GUI. The
 * Save and Cancel buttons carry click callbacks that move back onto the main server thread, look
 * the player up again by UUID, and then either pass the trimmed text to the request's submit
 * handler or run its cancel handler. A rejected value reopens the same dialog.
 */
package me.norrerio.foCoinflip.input.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.input.InputGuiService;
import me.norrerio.foCoinflip.input.InputRequest;
import me.norrerio.foCoinflip.input.NativeDialogCloseGuard;
import me.norrerio.foCoinflip.logging.PluginLog;
import me.norrerio.foCoinflip.util.MessageService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperDialogInputGuiService implements InputGuiService {
    /**
     * Key under which the text field is registered in createDialog and read back in readText; if
     * the two differ, every submission reads as an empty string.
     */
    private static final String INPUT_KEY = "value";
    /**
     * Each button callback accepts a single use and expires after five minutes, so a player who
     * waits longer must open the prompt again.
     */
    private static final ClickCallback.Options CALLBACK_OPTIONS = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(5))
            .build();

    private final JavaPlugin plugin;
    private final PluginConfig config;
    private final MessageService messageService;
    private final InputGuiService fallback;
    private final NativeDialogCloseGuard closeGuard;
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacySection();
    /**
     * Admins who have already been told about the fallback. Entries are never removed, so each
     * admin is warned at most once for the lifetime of this service.
     */
    private final Set<UUID> warnedFallbackAdmins = ConcurrentHashMap.newKeySet();

    public PaperDialogInputGuiService(
            JavaPlugin plugin,
            PluginConfig config,
            MessageService messageService,
            InputGuiService fallback,
            NativeDialogCloseGuard closeGuard
    ) {
        this.plugin = plugin;
        this.config = config;
        this.messageService = messageService;
        this.fallback = fallback;
        this.closeGuard = closeGuard;
    }

    @Override
    public void openInput(Player player, InputRequest request) {
        // When native dialogs are disabled, the close guard is never touched and the fallback
        // handles the whole request.
        if (!config.isNativeDialogsEnabled()) {
            fallback.openInput(player, request);
            return;
        }

        UUID playerId = player.getUniqueId();
        try {
            // The dialog is built before the inventory is closed, so a config or API failure here
            // still leaves the player's current GUI open.
            Dialog dialog = createDialog(playerId, request);
            // Closing the inventory to show the dialog must not be handled as a GUI close.
            closeGuard.suppressNextClose(player);
            // The guard must be marked before closeInventory, because the InventoryCloseEvent
            // fires during that call and CoinflipListener consumes the mark there.
            player.closeInventory();
            player.showDialog(dialog);
            // A mark that no close event used would swallow the player's next real close, so the
            // guard also gets a delayed clear.
            closeGuard.clearLater(playerId, 5L);
            PluginLog.info(
                    plugin,
                    "Native dialog opened. player=" + player.getName() + ", setting=" + request.setting()
            );
        } catch (RuntimeException | LinkageError exception) {
            closeGuard.clear(playerId);
            plugin.getLogger().warning("Could not open native dialog, falling back to chat input: " + exception.getMessage());
            PluginLog.error(
                    plugin,
                    "Native dialog open failed. player=" + player.getName() + ", setting=" + request.setting(),
                    exception
            );
            warnAdminOnce(player);
            fallback.openInput(player, request);
        }
    }

    private Dialog createDialog(UUID playerId, InputRequest request) {
        FileConfiguration dialogConfig = config.dialog(request.dialogName());
        Map<String, String> replacements = request.replacements();

        Component title = component(dialogConfig.getString("title", "{theme}{setting}"), replacements);
        // Escape is disabled, so the two buttons are the only way out, and the dialog closes after
        // either one. max-length is clamped to at least 1 and also cuts the initial value. For
        // example, max-length 0 becomes 1, and a 40-character current value with max-length 32
        // keeps its first 32 characters.
        return Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(title)
                        .externalTitle(title)
                        .canCloseWithEscape(false)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .body(body(dialogConfig, replacements))
                        .inputs(List.of(DialogInput.text(
                                INPUT_KEY,
                                component(dialogConfig.getString("field-label", "{white}New value"), replacements)
                        )
                                .initial(truncate(render(dialogConfig.getString("initial-value", "{current}"), replacements), Math.max(1, dialogConfig.getInt("max-length", 32))))
                                .maxLength(Math.max(1, dialogConfig.getInt("max-length", 32)))
                                .width(Math.max(1, dialogConfig.getInt("input-width", 300)))
                                .build()))
                        .build())
                .type(DialogType.confirmation(
                        button(
                                dialogConfig.getString("confirm-button", "{good}Save"),
                                dialogConfig.getInt("button-width", 100),
                                replacements,
                                submitAction(playerId, request)
                        ),
                        button(
                                dialogConfig.getString("cancel-button", "{bad}Cancel"),
                                dialogConfig.getInt("button-width", 100),
                                replacements,
                                cancelAction(playerId, request)
                        )
                )));
    }

    /**
     * The body may be configured as a list of lines or as one string. The lines are joined with
     * newlines and rendered once, producing a single plain message.
     */
    private List<DialogBody> body(FileConfiguration dialogConfig, Map<String, String> replacements) {
        List<String> lines = dialogConfig.getStringList("body");
        // getStringList yields an empty list for a scalar value, so the single-string form needs
        // its own check.
        if (lines.isEmpty() && dialogConfig.isString("body")) {
            lines = List.of(dialogConfig.getString("body", ""));
        }
        String rendered = render(String.join("\n", lines), replacements);
        // A body that is blank after placeholders are filled adds no body element at all.
        if (rendered.isBlank()) {
            return List.of();
        }
        return List.of(DialogBody.plainMessage(
                legacySerializer.deserialize(rendered),
                Math.max(1, dialogConfig.getInt("body-width", 300))
        ));
    }

    /**
     * Width is clamped to at least 1, and the button has an empty tooltip.
     */
    private ActionButton button(String label, int width, Map<String, String> replacements, DialogAction action) {
        return ActionButton.create(
                component(label, replacements),
                Component.empty(),
                Math.max(1, width),
                action
        );
    }

    private DialogAction submitAction(UUID playerId, InputRequest request) {
        // The click work runs in a main-thread task. The player is looked up by UUID because they
        // may have left between seeing the dialog and clicking; if they are gone, the click is
        // dropped without calling any handler.
        return DialogAction.customClick((response, audience) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }

            try {
                // onSubmit signals a rejected value with IllegalArgumentException. That case shows
                // the reason and reopens the dialog, while any other exception is not caught here.
                request.onSubmit().accept(readText(response).trim());
                messageService.send(player, "prompt-saved");
                PluginLog.info(plugin, "Native dialog input saved. player=" + player.getName() + ", setting=" + request.setting());
            } catch (IllegalArgumentException exception) {
                messageService.send(player, "prompt-invalid", Map.of("reason", exception.getMessage()));
                PluginLog.debug(plugin, "Native dialog input rejected. player=" + player.getName() + ", setting=" + request.setting() + ", reason=" + exception.getMessage());
                // Reopening goes through openInput, so the retry gets fresh one-use callbacks and
                // falls back the same way if the dialog cannot open.
                openInput(player, request);
            }
        }), CALLBACK_OPTIONS);
    }

    private DialogAction cancelAction(UUID playerId, InputRequest request) {
        return DialogAction.customClick((response, audience) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }

            messageService.send(player, "prompt-cancelled");
            PluginLog.info(
                    plugin,
                    "Native dialog input cancelled. player=" + player.getName() + ", setting=" + request.setting()
            );
            // The cancel message is sent before onCancel runs.
            request.onCancel().run();
        }), CALLBACK_OPTIONS);
    }

    /**
     * A null response or a missing field both become an empty string, so the trim in submitAction
     * never meets null.
     */
    private String readText(DialogResponseView response) {
        if (response == null) {
            return "";
        }
        String value = response.getText(INPUT_KEY);
        return value == null ? "" : value;
    }

    private Component component(String template, Map<String, String> replacements) {
        return legacySerializer.deserialize(render(template, replacements));
    }

    /**
     * A null template is treated as empty before placeholders are filled in.
     */
    private String render(String template, Map<String, String> replacements) {
        return messageService.format(template == null ? "" : template, replacements);
    }

    /**
     * Keeps the first maxLength characters, so "abcdef" with 4 becomes "abcd".
     */
    private String truncate(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength);
    }

    private void warnAdminOnce(Player player) {
        // The warning needs both the config switch and the admin permission.
        if (!config.isNativeDialogsWarnOnFallback() || !player.hasPermission("focoinflip.admin")) {
            return;
        }
        // add returns false for a UUID that is already stored, which limits the message to once.
        if (warnedFallbackAdmins.add(player.getUniqueId())) {
            messageService.send(player, "native-dialogs-unavailable");
        }
    }

}
