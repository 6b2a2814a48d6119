/*
 * Drives the admin settings editor end to end on a TestServer: permission to open it, a toggle
 * that writes config.yml at once, number input through a dialog with range and parse errors, and
 * the chat prompt used once dialogs are switched off. In these tests slots 9, 12, 14 and 17 hold
 * the tax percent, animation duration, animation lock and native-dialog settings. Every check of a
 * saved value rereads config.yml from disk, so it proves the file was written and not only the
 * loaded settings.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.norrerio.foCoinflip.gui.AdminEditorHolder;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir
    Path folder;

    @Test
    void onlyAnOpOpensTheEditor() throws Exception {
        TestServer test = TestServer.start(folder);
        Player player = test.join("player", 0);
        // A player joined without op is refused, and no inventory opens.
        test.command(player, "/focoinflipadmin editor");
        assertEquals("FoCoinflip » You do not have permission to do that.", TestServer.last(player));
        assertNull(player.getOpenInventory());
        Player admin = editor(test);
        assertEquals("FoCoinflip » Settings editor opened.", TestServer.last(admin));
        // Slot 9 carries the tax setting, and its first lore line shows the value, 0 on a fresh
        // config.
        assertEquals("Tax percent", Server.strip(item(admin, 9).getDisplayName()));
        assertEquals("Current: 0", current(admin, 9));
    }

    @Test
    void aToggleIsSavedAtOnceAndTheEditorReopens() throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = editor(test);
        // Toggles need no prompt: one click sets lock-animation-gui to true on disk, and the
        // editor opens again showing the new state.
        test.server.click(admin, 14);
        assertEquals(true, saved(test, "settings.lock-animation-gui"));
        assertInstanceOf(AdminEditorHolder.class, TestServer.top(admin).getHolder());
        assertEquals("Current: Enabled", current(admin, 14));
    }

    @Test
    void theDialogSavesANumberInRangeAndCancelReopensTheEditor() throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = editor(test);
        test.server.click(admin, 9);
        // Opening a number field swaps the inventory for a dialog.
        assertNull(admin.getOpenInventory());
        assertNotNull(admin.getDialog());
        // 150 is above the tax maximum of 100. The answer is handled a tick later, and the dialog
        // stays open for another try.
        test.server.pressDialogButton(admin, "150");
        test.ticks(1);
        assertEquals("FoCoinflip » Invalid input: The value must be at most 100.", TestServer.last(admin));
        assertNotNull(admin.getDialog());
        test.server.pressDialogButton(admin, "abc");
        test.ticks(1);
        assertEquals("FoCoinflip » Invalid input: Not a number.", TestServer.last(admin));
        // Neither rejected answer reached the file.
        assertEquals(0.0, saved(test, "settings.tax-percent"));
        test.server.pressDialogButton(admin, "12.5");
        test.ticks(1);
        assertEquals(12.5, saved(test, "settings.tax-percent"));
        assertEquals("FoCoinflip » Saved.", TestServer.last(admin));
        assertNull(admin.getDialog());
        assertEquals("Current: 12.5", current(admin, 9));

        test.server.click(admin, 9);
        // Pressing with null cancels. Nothing is saved, and the editor inventory comes back.
        test.server.pressDialogButton(admin, null);
        test.ticks(1);
        assertEquals("FoCoinflip » Cancelled.", TestServer.last(admin));
        assertInstanceOf(AdminEditorHolder.class, TestServer.top(admin).getHolder());
        assertEquals(12.5, saved(test, "settings.tax-percent"));
    }

    @Test
    void withDialogsOffANumberGoesThroughChatAndTheAnimationUsesIt() throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = editor(test);
        test.server.click(admin, 17);
        // Slot 17 turns native dialogs off in the file. The reload applies that, so the reopened
        // editor falls back to chat prompts.
        assertEquals(false, saved(test, "native-dialogs.enabled"));
        test.command(admin, "/focoinflipadmin reload");
        test.command(admin, "/focoinflipadmin editor");
        test.server.click(admin, 12);
        assertNull(admin.getDialog());
        assertEquals("FoCoinflip » Type a whole number of at least 20 in chat, or cancel to stop.", TestServer.last(admin));
        test.server.chat(admin, "100");
        test.ticks(1);
        // The chat answer is saved as an integer, which matches the prompt's request for a whole
        // number.
        assertEquals(100, saved(test, "settings.animation.duration-ticks"));
        assertEquals("FoCoinflip » Saved.", TestServer.last(admin));

        Player alice = test.join("alice", 5000);
        Player bob = test.join("bob", 5000);
        test.command(alice, "/cf create 1000");
        test.command(bob, "/cf");
        test.server.click(bob, 0);
        Inventory animation = TestServer.top(bob);
        // With a 100-tick duration the result must not show after 80 ticks but must show after
        // 105, proving the animation uses the saved value.
        test.ticks(80);
        assertFalse(Server.strip(animation.getItem(13).getItemMeta().getDisplayName()).endsWith(" won!"));
        test.ticks(25);
        assertTrue(Server.strip(animation.getItem(13).getItemMeta().getDisplayName()).endsWith(" won!"));
    }

    /**
     * Joins an op named admin and opens the editor, leaving its confirmation as the admin's last
     * message.
     */
    private static Player editor(TestServer test) {
        Player admin = test.joinOp("admin");
        test.command(admin, "/focoinflipadmin editor");
        return admin;
    }

    /**
     * Reads the value straight from config.yml on disk, or null if the path is absent.
     */
    private static Object saved(TestServer test, String path) {
        return YamlConfiguration.loadConfiguration(test.dataFile("config.yml")).get(path);
    }

    private static ItemMeta item(Player player, int slot) {
        return TestServer.top(player).getItem(slot).getItemMeta();
    }

    /**
     * Returns the first lore line of the slot's item with colour codes stripped, e.g. "Current:
     * 12.5".
     */
    private static String current(Player player, int slot) {
        return Server.strip(item(player, slot).getLore().get(0));
    }
}
