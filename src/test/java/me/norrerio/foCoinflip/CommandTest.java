/*
 * Drives the player and admin commands end to end through a TestServer started in a fresh
 * temporary folder for each test. Commands are sent as typed text, and each test checks the reply
 * by the last chat line a player received and checks money by balance. Refused actions must leave
 * balances unchanged. Config edits are written to disk first and take effect only after a reload
 * command from an operator.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Each test gets its own folder, so a config written in one test never reaches another.
     */
    @TempDir
    Path folder;

    @Test
    void createWithdrawsTheStakeOpensTheMenuAndDeleteRefundsIt() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 10000);
        // Each row holds the typed amount, the amount shown in the reply and the balance after
        // creating. From 10000, "2500" leaves 7500, while "5k" and "5 k" both leave 5000; the
        // spaced form checks that split arguments are read as one amount.
        String[][] cases = {{"2500", "2,500", "7500"}, {"5k", "5,000", "5000"}, {"5 k", "5,000", "5000"}};
        for (String[] c : cases) {
            test.command(alice, "/cf create " + c[0]);
            assertEquals("FoCoinflip » You created a coinflip for " + c[1] + ".", TestServer.last(alice));
            assertEquals(Double.parseDouble(c[2]), test.balance(alice));
            assertNotNull(alice.getOpenInventory(), c[0]);
            alice.closeInventory();
            test.command(alice, "/cf delete");
            assertEquals("FoCoinflip » Your coinflip was deleted and " + c[1] + " was refunded.", TestServer.last(alice));
            assertEquals(10000, test.balance(alice));
            alice.closeInventory();
        }
        // After the loop nothing is open, so this delete must refuse and refund nothing.
        test.command(alice, "/cf delete");
        assertEquals("FoCoinflip » You do not have an open coinflip.", TestServer.last(alice));
        assertEquals(10000, test.balance(alice));
    }

    @Test
    void refusedCreatesSayWhyAndMoveNoMoney() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 10000);
        Player bob = test.join("bob", 200);
        test.writeConfig("settings.max-bet", 1000);
        // The new maximum of 1000 only applies after this reload.
        test.command(test.joinOp("op"), "/cfadmin reload");
        String invalid = "FoCoinflip » That is not a valid amount. Try 2500, 2,500 or 5k.";
        // "NaN" gets the same invalid-amount reply as letters or an unknown suffix.
        String[][] cases = {{"abc", invalid}, {"NaN", invalid}, {"5x", invalid},
                {"50", "FoCoinflip » The smallest bet is 100."},
                {"2000", "FoCoinflip » The largest bet is 1,000."}};
        for (String[] c : cases) {
            test.command(alice, "/cf create " + c[0]);
            assertEquals(c[1], TestServer.last(alice), c[0]);
            // A refused create must not open the menu.
            assertNull(alice.getOpenInventory(), c[0]);
        }
        assertEquals(10000, test.balance(alice));

        // The first create takes 500 (10000 - 500 = 9500); the second is refused, so only one
        // stake is held.
        test.command(alice, "/cf create 500");
        test.command(alice, "/cf create 600");
        assertEquals("FoCoinflip » You already have an open coinflip. Delete it with /focoinflip delete first.",
                TestServer.last(alice));
        assertEquals(9500, test.balance(alice));

        // Bob holds 200, which is less than the 300 stake.
        test.command(bob, "/cf create 300");
        assertEquals("FoCoinflip » You do not have enough money for that.", TestServer.last(bob));
        assertEquals(200, test.balance(bob));
    }

    @Test
    void creatorWhoQuitsIsRefundedAndTheFlipLeavesTheMenu() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 1000);
        Player bob = test.join("bob", 1000);
        test.command(alice, "/cf create 400");
        test.command(bob, "/cf");
        assertEquals("alice", Server.strip(TestServer.top(bob).getItem(0).getItemMeta().getDisplayName()));

        // Quitting gives back the 400 stake and drops the flip, so slot 0 is empty and slot 22
        // shows the empty item.
        test.server.quit(alice);
        assertEquals(1000, test.balance(alice));
        test.command(bob, "/cf");
        assertNull(TestServer.top(bob).getItem(0));
        assertEquals("No coinflips", Server.strip(TestServer.top(bob).getItem(22).getItemMeta().getDisplayName()));
    }

    @Test
    void tabCompletesSubcommands() throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = test.joinOp("admin");
        assertEquals(List.of("create"), test.server.tabComplete(admin, "/cf c"));
        // The amount argument gets no suggestions.
        assertEquals(List.of(), test.server.tabComplete(admin, "/cf create "));
        assertEquals(List.of("version", "reload", "editor"), test.server.tabComplete(admin, "/cfadmin "));
        // Aliases work, and the "RE" prefix matches regardless of case.
        assertEquals(List.of("reload"), test.server.tabComplete(admin, "/focoinflipadmin RE"));
    }

    @Test
    void guardsAnswerConsoleNonOpsAndBadInput() throws Exception {
        TestServer test = TestServer.start(folder);
        test.server.dispatchCommand(test.server.getConsoleSender(), "/focoinflip");
        test.server.dispatchCommand(test.server.getConsoleSender(), "/cfadmin editor");
        assertEquals(2, test.output.stream()
                .filter("[console] FoCoinflip » Only players can use this command."::equals).count());

        Player alice = test.join("alice", 1000);
        // A non-op's reload is refused, so the written minimum of 1 never takes effect and 50
        // still falls below 100.
        test.writeConfig("settings.min-bet", 1);
        test.command(alice, "/cfadmin reload");
        assertEquals("FoCoinflip » You do not have permission to do that.", TestServer.last(alice));
        test.command(alice, "/cf create 50");
        assertEquals("FoCoinflip » The smallest bet is 100.", TestServer.last(alice));

        test.command(alice, "/cf flip");
        assertEquals("FoCoinflip » Usage: /focoinflip [create <amount>|delete]", TestServer.last(alice));
        test.command(alice, "/cf create");
        assertEquals("FoCoinflip » Usage: /focoinflip create <amount>", TestServer.last(alice));
        Player admin = test.joinOp("admin");
        test.command(admin, "/cfadmin nope");
        assertEquals("FoCoinflip » Usage: /focoinflipadmin <version|reload|editor>", TestServer.last(admin));
    }
}
