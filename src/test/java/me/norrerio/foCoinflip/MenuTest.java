/*
 * Exercises the coinflip menu and the flows around it on a TestServer. It covers listing open
 * flips as heads with paging, joining a flip with tax, payouts, stats and the shared animation,
 * refused joins, chat prompts for creating a flip, the animation lock, and dropping a prompt on
 * quit. Slots 0 to 44 hold flips, 45 and 53 move between pages, 47 shows the viewer's stats, 49
 * starts a new flip, and 22 holds the empty notice. Settings change by editing config.yml and
 * reloading through set, which leaves an op joined who also receives broadcasts.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;
import me.norrerio.foCoinflip.config.PluginConfig;
import me.norrerio.foCoinflip.prompt.PromptManager;
import me.norrerio.foCoinflip.util.MessageService;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinProperty;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @TempDir
    Path folder;

    @Test
    void menuShowsOpenFlipsAsCreatorHeadsAndTheStatsItem() throws Exception {
        TestServer test = TestServer.start(folder);
        // Gives one player a stored skin so that head takes its texture from it, while bob's head
        // falls back to the owning player.
        SkinsRestorerProvider.get().getPlayerStorage().setSkinOfPlayer(Server.idOf("skinned"), SkinProperty.of("tex", null));
        test.command(test.join("skinned", 5000), "/cf create 1500");
        // The pause keeps the two creation times apart, so skinned is listed before bob.
        Thread.sleep(5);
        test.command(test.join("bob", 5000), "/cf create 2000");
        Player carol = test.join("carol", 0);
        test.command(carol, "/cf");
        Inventory menu = TestServer.top(carol);
        assertEquals("skinned", TestServer.name(menu, 0));
        assertEquals("Stake: 1,500", lore(menu, 0).get(0));
        assertEquals("tex", ((SkullMeta) menu.getItem(0).getItemMeta()).getPlayerProfile().getTexture());
        assertEquals("bob", TestServer.name(menu, 1));
        assertEquals("Stake: 2,000", lore(menu, 1).get(0));
        assertEquals(Server.idOf("bob"), ((SkullMeta) menu.getItem(1).getItemMeta()).getOwningPlayer().getUniqueId());
        assertEquals("Your stats", TestServer.name(menu, 47));
        assertEquals("Won: 0", lore(menu, 47).get(0));
    }

    @Test
    void pagesHoldFortyFiveFlipsAndAnEmptyPageSaysSo() throws Exception {
        TestServer test = TestServer.start(folder);
        Player viewer = test.join("viewer", 0);
        test.command(viewer, "/cf");
        assertEquals("No coinflips", TestServer.name(TestServer.top(viewer), 22));
        // An empty menu has no next-page button.
        assertNull(TestServer.top(viewer).getItem(53));
        for (int i = 0; i < 46; i++) {
            // The pause sets p45 apart in time, so it is expected to sort last and sit alone on
            // page two.
            if (i == 45) {
                Thread.sleep(5);
            }
            test.command(test.join("p" + i, 100), "/cf create 100");
        }
        test.command(viewer, "/cf");
        Inventory first = TestServer.top(viewer);
        for (int slot = 0; slot < 45; slot++) {
            assertEquals(Material.PLAYER_HEAD, first.getItem(slot).getType());
        }
        // 46 flips at 45 per page leave slot 45 empty on the first page, which shows only the next
        // button.
        assertNull(first.getItem(45));
        assertEquals("Next page", TestServer.name(first, 53));
        test.server.click(viewer, 53);
        Inventory second = TestServer.top(viewer);
        assertEquals("p45", TestServer.name(second, 0));
        assertNull(second.getItem(1));
        // Page two holds one flip, so it shows no empty notice and no next button.
        assertNull(second.getItem(22));
        assertEquals("Previous page", TestServer.name(second, 45));
        assertNull(second.getItem(53));
        test.server.click(viewer, 45);
        assertEquals("Next page", TestServer.name(TestServer.top(viewer), 53));
    }

    @Test
    void joiningPaysTheWinnerLessTaxRecordsStatsAndAnimates() throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = set(test, "settings.tax-percent", 10.0);
        Player alice = test.join("alice", 5000);
        Player bob = test.join("bob", 5000);
        test.command(alice, "/cf create 1000");
        test.command(bob, "/cf");
        test.server.click(bob, 0);
        // With 10% tax and 1000 staked by each player, the pot of 2000 loses 200. The winner gets
        // 1800 on top of the 4000 left after staking, making 5800, and the loser keeps 4000.
        Player winner = test.balance(alice) == 5800 ? alice : bob;
        Player loser = winner == alice ? bob : alice;
        assertEquals(5800, test.balance(winner));
        assertEquals(4000, test.balance(loser));
        // Won is net of the winner's own stake, 1800 − 1000 = 800, while lost is the full stake of
        // 1000.
        assertEquals("800", PlaceholderAPI.setPlaceholders(winner, "%focoinflip_total_won%"));
        assertEquals("1000", PlaceholderAPI.setPlaceholders(loser, "%focoinflip_total_lost%"));

        Inventory animation = TestServer.top(bob);
        // Both players watch the same inventory instance.
        assertSame(animation, TestServer.top(alice));
        Set<String> shown = new HashSet<>();
        // Over the first 40 ticks the centre item must show each name at least once.
        for (int i = 0; i < 40; i++) {
            test.ticks(1);
            shown.add(TestServer.name(animation, 13));
        }
        assertEquals(Set.of("alice", "bob"), shown);
        // 25 more ticks let the animation settle on the winner. The players' messages state the
        // gross 1800, and the op receives a broadcast.
        test.ticks(25);
        assertEquals(winner.getName() + " won!", TestServer.name(animation, 13));
        assertTrue(winner.getMessages().contains("FoCoinflip » You won 1,800 against " + loser.getName() + "!"));
        assertTrue(loser.getMessages().contains("FoCoinflip » You lost 1,000 to " + winner.getName() + "."));
        assertEquals("FoCoinflip » " + winner.getName() + " won 1,800 in a coinflip against " + loser.getName() + ".",
                TestServer.last(admin));
        test.command(winner, "/cf");
        // The stats item now shows the net win.
        assertEquals("Won: 800", lore(TestServer.top(winner), 47).get(0));
    }

    @Test
    void refusedJoinsSayWhyAndAGoneFlipLeavesTheMenu() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 5000);
        Player bob = test.join("bob", 50);
        Player carol = test.join("carol", 5000);
        test.command(alice, "/cf create 1000");
        // The creator clicking their own flip in the menu is refused.
        test.server.click(alice, 0);
        assertEquals("FoCoinflip » You cannot join your own coinflip.", TestServer.last(alice));
        test.command(bob, "/cf");
        test.server.click(bob, 0);
        // Bob's 50 cannot cover the 1000 stake, and his balance is untouched.
        assertEquals("FoCoinflip » You do not have enough money for that.", TestServer.last(bob));
        assertEquals(50, test.balance(bob));
        test.command(carol, "/cf");
        assertEquals("alice", TestServer.name(TestServer.top(carol), 0));
        // Carol's menu was built before the delete, so her click hits a flip that no longer
        // exists. The menu is rebuilt empty and she is not charged.
        test.command(alice, "/cf delete");
        test.server.click(carol, 0);
        assertEquals("FoCoinflip » That coinflip is no longer available.", TestServer.last(carol));
        assertEquals("No coinflips", TestServer.name(TestServer.top(carol), 22));
        assertEquals(5000, test.balance(carol));
    }

    @Test
    void createButtonAsksInChatUntilAnAmountIsValidOrCancelled() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 10000);
        test.command(alice, "/cf");
        test.server.click(alice, 49);
        // The create button closes the menu and asks in chat for an amount within the allowed
        // range.
        assertNull(alice.getOpenInventory());
        String start = "FoCoinflip » Type an amount from 100 to 9,999,999,999 in chat, or cancel to stop.";
        assertEquals(start, TestServer.last(alice));
        test.server.chat(alice, "abc");
        test.ticks(1);
        List<String> messages = alice.getMessages();
        // A bad answer gives an error followed by the prompt again, so the last two messages are
        // that pair.
        assertEquals(List.of("FoCoinflip » Invalid input: Not a valid amount.", start),
                messages.subList(messages.size() - 2, messages.size()));
        // 5k parses as 5000, which is taken from alice's 10000, and her menu reopens showing the
        // new flip.
        test.server.chat(alice, "5k");
        test.ticks(1);
        assertEquals(5000, test.balance(alice));
        assertTrue(messages.contains("FoCoinflip » You created a coinflip for 5,000."));
        assertEquals("alice", TestServer.name(TestServer.top(alice), 0));

        Player bob = test.join("bob", 10000);
        test.command(bob, "/cf");
        test.server.click(bob, 49);
        test.server.chat(bob, "cancel");
        test.ticks(1);
        assertEquals("FoCoinflip » Cancelled.", TestServer.last(bob));
        test.server.chat(bob, "5k");
        test.ticks(1);
        // After cancel the prompt no longer captures chat: the line goes out as normal chat and no
        // money moves.
        assertTrue(test.output.contains("<bob> 5k"));
        assertEquals(10000, test.balance(bob));
    }

    @Test
    void aPromptBegunByAnAnswerTakesTheNextAnswer() throws Exception {
        TestServer test = TestServer.start(folder);
        PluginConfig config = new PluginConfig(test.plugin());
        config.load();
        PromptManager prompts = new PromptManager(test.plugin(), new MessageService(config));
        Player alice = test.join("alice", 0);
        List<String> answers = new ArrayList<>();
        // The first answer's handler starts a second prompt. That first answer must not also be
        // fed to the new prompt, so only "two" is collected.
        prompts.begin(alice, "first", first -> prompts.begin(alice, "second", answers::add));
        prompts.handleChat(alice, "one");
        // Answers are handled on the next tick, hence one tick after each.
        test.ticks(1);
        prompts.handleChat(alice, "two");
        test.ticks(1);
        assertEquals(List.of("two"), answers);
    }

    @Test
    void lockedAnimationReopensWhenClosedAndUnlockedStaysClosed() throws Exception {
        TestServer test = TestServer.start(folder);
        set(test, "settings.lock-animation-gui", true);
        Player alice = test.join("alice", 5000);
        Player bob = test.join("bob", 5000);
        test.command(alice, "/cf create 1000");
        test.command(bob, "/cf");
        test.server.click(bob, 0);
        Inventory animation = TestServer.top(bob);
        // With the lock on, closing the animation reopens that same inventory after a tick.
        bob.closeInventory();
        test.ticks(1);
        assertSame(animation, TestServer.top(bob));
        // Lets the first animation finish before a second flip starts; the default animation had
        // settled within 65 ticks in the payout test.
        test.ticks(70);

        set(test, "settings.lock-animation-gui", false);
        test.command(alice, "/cf create 1000");
        test.command(bob, "/cf");
        test.server.click(bob, 0);
        bob.closeInventory();
        test.ticks(1);
        assertNull(bob.getOpenInventory());
    }

    @Test
    void quittingDropsAPendingPrompt() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 10000);
        test.command(alice, "/cf");
        test.server.click(alice, 49);
        // Quitting while the create prompt waits must discard it, so after rejoining, 5k is plain
        // chat and nothing is charged.
        test.server.quit(alice);
        alice = test.join("alice", 10000);
        test.server.chat(alice, "5k");
        test.ticks(1);
        assertTrue(test.output.contains("<alice> 5k"));
        assertEquals(10000, test.balance(alice));
    }

    /**
     * Writes one config value, joins an op named admin and reloads, returning the admin so tests
     * can read broadcasts.
     */
    private static Player set(TestServer test, String path, Object value) throws Exception {
        test.writeConfig(path, value);
        Player admin = test.joinOp("admin");
        test.command(admin, "/focoinflipadmin reload");
        return admin;
    }

    private static List<String> lore(Inventory inventory, int slot) {
        // Returns all lore lines of the slot's item with colour codes stripped.
        return inventory.getItem(slot).getItemMeta().getLore().stream().map(Server::strip).toList();
    }
}
