/*
 * Routes Bukkit events to the coinflip managers. Clicks in the three plugin GUIs are cancelled and
 * their top-inventory slots are passed to GuiManager. A close of an animation GUI is forwarded
 * unless the native dialog guard claims it, and quits clear creator and GUI state. Chat from a
 * player with a pending prompt is withheld from chat and used as the prompt answer.
 */
package me.norrerio.foCoinflip.listener;

import me.norrerio.foCoinflip.CoinflipManager;
import me.norrerio.foCoinflip.gui.AdminEditorHolder;
import me.norrerio.foCoinflip.gui.AnimationHolder;
import me.norrerio.foCoinflip.gui.GuiManager;
import me.norrerio.foCoinflip.gui.MainGuiHolder;
import me.norrerio.foCoinflip.input.NativeDialogCloseGuard;
import me.norrerio.foCoinflip.prompt.PromptManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryHolder;

public class CoinflipListener implements Listener {
    private final CoinflipManager coinflipManager;
    private final GuiManager guiManager;
    private final PromptManager promptManager;
    private final NativeDialogCloseGuard nativeDialogCloseGuard;

    public CoinflipListener(
            CoinflipManager coinflipManager,
            GuiManager guiManager,
            PromptManager promptManager,
            NativeDialogCloseGuard nativeDialogCloseGuard
    ) {
        this.coinflipManager = coinflipManager;
        this.guiManager = guiManager;
        this.promptManager = promptManager;
        this.nativeDialogCloseGuard = nativeDialogCloseGuard;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof MainGuiHolder) && !(holder instanceof AdminEditorHolder) && !(holder instanceof AnimationHolder)) {
            return;
        }

        // The click is cancelled before the slot check, so clicks in the player's own inventory or
        // outside the window are also blocked. With a 54-slot top, raw slots 54 and up are the
        // bottom inventory, and clicks outside the window have a negative raw slot.
        event.setCancelled(true);
        int topSize = event.getView().getTopInventory().getSize();
        if (event.getRawSlot() < 0 || event.getRawSlot() >= topSize) {
            return;
        }
        // Clicks in an animation GUI are cancelled but not handled.
        if (holder instanceof MainGuiHolder mainGuiHolder) {
            guiManager.handleMainClick(player, mainGuiHolder, event.getRawSlot());
        } else if (holder instanceof AdminEditorHolder) {
            guiManager.handleAdminClick(player, event.getRawSlot());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // True when PaperDialogInputGuiService closed the inventory to show a dialog; returning
        // here keeps an animation from being handled as abandoned.
        if (nativeDialogCloseGuard.consume(player.getUniqueId())) {
            return;
        }
        InventoryHolder holder = event.getInventory().getHolder();
        if (holder instanceof AnimationHolder animationHolder) {
            guiManager.handleAnimationClose(player, animationHolder);
        }
    }

    /**
     * MONITOR runs after every other priority, so cleanup only observes the quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        coinflipManager.handleCreatorQuit(player.getUniqueId());
        guiManager.handlePlayerQuit(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        if (!promptManager.hasPrompt(event.getPlayer().getUniqueId())) {
            return;
        }
        // Cancelling keeps the answer out of public chat. handleChat is called on the async chat
        // thread, not the main thread.
        event.setCancelled(true);
        promptManager.handleChat(event.getPlayer(), event.getMessage());
    }

}
