// Stand-in for the Paper server API: an online player of the stand-in server, who keeps what it was sent and shown.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.dialog.Dialog;

import net.kyori.adventure.dialog.DialogLike;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final Server server;
    private final UUID id;
    private final String name;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean online;
    private volatile boolean op;
    private InventoryView openView;
    private Dialog dialog;

    public Player(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().hasPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(Server.strip(message));
        server.print("[" + name + "] " + Server.strip(message));
    }

    /**
     * Every message received so far, colour codes stripped.
     */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Opening an inventory closes the one open before, as a client does.
     */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new InventoryView(this, inventory);
        server.print("[" + name + "] opened " + server.describe(inventory));
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        server.print("[" + name + "] closed " + Server.strip(view.getTopInventory().getTitle()));
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, view));
    }

    /**
     * Null while no inventory is open.
     */
    public InventoryView getOpenInventory() {
        return openView;
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        dialog = (Dialog) dialogLike;
        server.print("[" + name + "] dialog " + server.describe(dialog));
    }

    /**
     * The dialog on screen, or null once it was closed by one of its buttons.
     */
    public Dialog getDialog() {
        return dialog;
    }

    public void clearDialog() {
        dialog = null;
    }
}
