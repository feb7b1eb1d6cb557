/*
 * Drives the SuperBounty plugin through the in-memory Server. Each test starts a server in a
 * temporary folder, feeds it typed lines through run, and checks what was printed, the Vault
 * balances, the plugin's bountys list and the saved Bounties.yml. start builds the server and
 * fetches the plugin, so it must come before run, message, player, uuid or balance;
 * startWithAliceAndBob also brings two players online and gives Alice 1000. Everything the server
 * prints, for players, the console and the plugin logger, goes into one buffer that run clears
 * first, so each run returns only what its own lines printed. Bounties are compared as "uuid
 * amount" strings, the form they take both in bountys and in the saved file.
 */
package me.elveTix.bounty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the plugin, run in the stand-in server from typed lines, then the rules they rest on.
 */
public class BountyTest {

    /**
     * Each test gets a fresh root, so config.yml and Bounties.yml never carry over between tests;
     * the second start(true) in the last test reuses the same folder, which is what lets it load
     * the bounties again.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One buffer serves every server a test starts. run resets it but start does not, so text
     * printed while enabling stays readable until the first run, as the no-Vault test relies on.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Bounty plugin;

    private void start(boolean vault) throws Exception {
        // The constructor enables the plugin before it returns, so the config and pages already
        // exist afterwards. It also points Bukkit at this server, so player() answers from the
        // latest one.
        server = new Server(folder.getRoot(), vault, new PrintStream(output, true, "UTF-8"));
        plugin = (Bounty) server.getPlugin("SuperBounty");
    }

    // Starts with Vault, Alice (with 1000) and Bob online.
    private void startWithAliceAndBob() throws Exception {
        start(true);
        // The money line also prints "Alice has 1000.0"; this does no harm because every later run
        // resets the buffer first.
        run("join Alice", "join Bob", "money Alice 1000");
    }

    // Carries out typed lines ("tick N" lets N ticks pass) and returns what they printed.
    private String run(String... lines) throws Exception {
        // Clearing first keeps assertEquals checks exact: the returned text is only what these
        // lines produced.
        output.reset();
        for (String line : lines) {
            if (line.startsWith("tick ")) {
                // substring(5) drops "tick ", so "tick 14" lets 14 ticks pass.
                server.tick(Integer.parseInt(line.substring(5)));
            } else {
                server.run(line);
            }
        }
        return output.toString("UTF-8");
    }

    // A config message as the plugin sends it.
    private String message(String key) {
        // Builds the expected text as prefix plus the config message with & turned into §, for
        // example "&aReloaded." becomes "§aReloaded.". Placeholders such as {player} are left in,
        // and callers replace them.
        return plugin.prefix + plugin.getConfig().getString("messages." + key).replace("&", "§");
    }

    private Player player(String name) { return Bukkit.getPlayer(name); }

    private String uuid(String name) { return player(name).getUniqueId().toString(); }

    /**
     * The economy keys balances by player name and reads an unknown name as 0, which is why Bob,
     * who was never given money, shows 0.
     */
    private double balance(String name) { return server.economy.getBalance(name); }

    private String savedBounties() throws Exception {
        File file = new File(folder.getRoot(), "plugins/SuperBounty/Bounties.yml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void enableWritesTheConfigAndBuildsThePages() throws Exception {
        start(true);
        assertTrue(new File(folder.getRoot(), "plugins/SuperBounty/config.yml").exists());
        // The enable builds 20 main pages and 20 custom-amount pages before any player has joined.
        assertEquals(20, plugin.inv.size());
        assertEquals(20, plugin.inv_custom.size());
    }

    @Test
    public void enableWithoutVaultDisablesThePluginAndKeepsTheBounties() throws Exception {
        // The bounties file is written before the server starts, to show that a start without
        // Vault leaves it as it was.
        File saved = new File(folder.newFolder("plugins", "SuperBounty"), "Bounties.yml");
        Files.write(saved.toPath(), "Bounties:\n- some-uuid 300\n".getBytes(StandardCharsets.UTF_8));
        start(false);
        assertTrue(output.toString("UTF-8").contains("[SEVERE] [SuperBounty] Disabled due to no Vault dependency found!"));
        // With the plugin disabled, the server no longer routes its command, so Alice gets the
        // server's "Unknown command.".
        assertTrue(run("join Alice", "cmd Alice bounty").contains("[Alice] Unknown command."));
        assertTrue(savedBounties().contains("some-uuid 300"));
    }

    @Test
    public void bountyCommandOpensTheFirstMainPage() throws Exception {
        startWithAliceAndBob();
        // Adding to bountys directly puts a bounty on Bob without anyone paying for it.
        plugin.bountys.add(uuid("Bob") + " 300");
        String shown = run("cmd Alice bounty");
        // Heads are expected in join order from slot 0, each with the player's bounty, or "No
        // bounty yet", as its lore.
        assertTrue(shown.contains("[Alice] opens \"§6Bounty§e 1\"\n  0 §eAlice | §7No bounty yet\n  1 §eBob | §7Bounty: §6$300\n"));
        // The other tests give these slots their roles: 45 goes back to main page 1, 47 opens the
        // custom-amount menu, 48 and 50 go to the previous and next page, 49 tells the clicker's
        // own bounty, and 53 closes the menu.
        for (int slot : new int[] {45, 47, 48, 49, 50, 53}) {
            assertTrue(shown.contains("\n  " + slot + " §"));
        }
        // The loop joins Player3 to Player46, making 46 players. Alice, Bob and Player3 to
        // Player45 fill slots 0 to 44 of page one, so Player46 must head slot 0 of the second
        // page.
        for (int i = 3; i <= 46; i++) {
            run("join Player" + i);
        }
        run("cmd Alice bounty");
        assertEquals("§ePlayer46", plugin.inv.get(1).getItem(0).getItemMeta().getDisplayName());

        // The console gets console_error, and a player in creative gets no_access_gamemode.
        assertTrue(run("cmd console bounty").contains("[console] " + message("console_error")));
        String refused = run("close Alice", "gamemode Alice creative", "cmd Alice bounty");
        // assertEquals with the whole output shows that the refusal opens no page.
        assertEquals("[Alice] " + message("no_access_gamemode") + "\n", refused);
    }

    @Test
    public void infoForOpsAndWrongUsageOtherwise() throws Exception {
        startWithAliceAndBob();
        run("op Alice");
        // Only an op gets the version from "info". A subcommand the plugin does not know, and info
        // or reload typed by a non-op, all get the WRONG USAGE text.
        assertTrue(run("cmd Alice bounty info").contains("[Alice]   §7Version: §e§l2.1"));
        assertTrue(run("cmd Alice bounty top").contains("[Alice] §8| §c§lWRONG USAGE"));
        assertTrue(run("cmd Bob bounty info").contains("[Bob] §8| §c§lWRONG USAGE"));
        assertTrue(run("cmd Bob bounty reload").contains("[Bob] §8| §c§lWRONG USAGE"));
    }

    @Test
    public void reloadSavesAndThenHandlesEachEventOnce() throws Exception {
        startWithAliceAndBob();
        // Alice places one bounty of 100 on Bob (slot 1 is his head) before the reload.
        run("op Alice", "cmd Alice bounty", "click Alice 1", "close Alice");
        // A message changed in the config shows after the reload.
        File config = new File(folder.getRoot(), "plugins/SuperBounty/config.yml");
        // Swaps the text of the reload message in config.yml on disk. message() then builds the
        // expected line from the config that the plugin holds after the reload.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).replace("&aReloaded.", "&aRead again.").getBytes(StandardCharsets.UTF_8));
        assertTrue(run("cmd Alice bounty reload").endsWith("[Alice] " + message("reloaded_message") + "\n"));
        // The reload writes Bounties.yml, and the file must hold Bob's 100.
        assertTrue(savedBounties().contains(uuid("Bob") + " 100"));
        // One more click after the reload must charge once and raise the bounty one step: 1000 −
        // 100 − 100 = 800 and 200. Handling the click twice would show as 700 and 300, and 40
        // pages instead of 20.
        run("cmd Alice bounty", "click Alice 1");
        assertEquals(800, balance("Alice"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 200"), plugin.bountys);
        assertEquals(20, plugin.inv.size());
    }

    @Test
    public void headClickPlacesABounty() throws Exception {
        startWithAliceAndBob();
        run("cmd Alice bounty");
        // Clicking Bob's head costs Alice 100 (1000 → 900), both players are told, and the lore of
        // head slot 1 on page one then reads $100.
        String shown = run("click Alice 1");
        assertTrue(shown.contains("[Alice] " + message("successfully_placed_a_bounty").replace("{player}", "Bob")));
        assertTrue(shown.contains("[Bob] " + message("placed_on_you")));
        assertEquals(900, balance("Alice"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 100"), plugin.bountys);
        assertEquals(Arrays.asList("§7Bounty: §6$100"), plugin.inv.get(0).getItem(1).getItemMeta().getLore());

        // Alice's own head, in slot 0, is refused with cant_place. Bob, who has 0 money, clicking
        // Alice's head gets not_enough_money, and neither money nor bounties change.
        assertTrue(run("click Alice 0").contains("[Alice] " + message("cant_place")));
        run("cmd Bob bounty");
        assertTrue(run("click Bob 0").contains("[Bob] " + message("not_enough_money")));
        assertEquals(0, balance("Bob"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 100"), plugin.bountys);
    }

    @Test
    public void raisingBroadcastsOnlyAtMultiplesOfTheThreshold() throws Exception {
        startWithAliceAndBob();
        // {player} is filled in here; {value} is filled in once the expected amount is known.
        String broadcast = plugin.getConfig().getString("messages.broadcast_warning").replace("&", "§").replace("{player}", "Bob");
        // Four clicks take Bob to 400 with no text containing "reached". The fifth makes 500 and
        // sends the warning with {value} 500.
        assertFalse(run("cmd Alice bounty", "click Alice 1", "click Alice 1", "click Alice 1", "click Alice 1").contains("reached"));
        String shown = run("click Alice 1");
        assertTrue(shown.contains("[Bob] " + broadcast.replace("{value}", "500")));
        // Five clicks at 100 each: 1000 − 500 = 500.
        assertEquals(500, balance("Alice"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 500"), plugin.bountys);
        assertEquals(Arrays.asList("§7Bounty: §6$500"), plugin.inv.get(0).getItem(1).getItemMeta().getLore());
    }

    @Test
    public void bountyValueItemTellsTheOwnBounty() throws Exception {
        startWithAliceAndBob();
        run("cmd Bob bounty");
        // Slot 49 reports the clicker's own entry: none at first, still none when only Alice has
        // one, and 300 once Bob's uuid has an entry.
        assertTrue(run("click Bob 49").contains("[Bob] " + message("no_bounty")));
        plugin.bountys.add(uuid("Alice") + " 100");
        assertTrue(run("click Bob 49").contains("[Bob] " + message("no_bounty")));
        plugin.bountys.add(uuid("Bob") + " 300");
        assertTrue(run("click Bob 49").contains("[Bob] " + message("value_of_bounty").replace("{amount}", "300")));
    }

    @Test
    public void customAmountIsTakenFromChat() throws Exception {
        startWithAliceAndBob();
        // Bob's request, made first, does not hold up Alice's.
        run("cmd Bob bounty", "click Bob 47", "click Bob 0", "cmd Alice bounty");
        assertTrue(run("click Alice 47").contains("[Alice] opens \"Custom amount 1\""));
        // Clicking a head in the custom menu asks for the amount in chat and closes the menu.
        assertTrue(run("click Alice 1").contains("[Alice] " + message("custom_amount").replace("{player}", "Bob")));
        assertNull(player("Alice").openInventory);
        String shown = run("chat Alice 250");
        // The output is only the success line, so the chat event was cancelled; otherwise the
        // server would have echoed "<Alice> 250" to every player.
        assertEquals("[Alice] " + message("successfully_placed_a_bounty").replace("{player}", "Bob") + "\n", shown);
        run("cmd Alice bounty", "click Alice 47", "click Alice 1", "chat Alice 50", "chat Bob exit");
        // Two custom bounties, 250 and 50: 1000 − 300 = 700, and Bob's bounty reaches 300. After
        // Bob's exit no request is left.
        assertEquals(700, balance("Alice"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 300"), plugin.bountys);
        assertTrue(plugin.custom_bounty_players.isEmpty());
    }

    @Test
    public void chatAmountMistakesAreRefused() throws Exception {
        startWithAliceAndBob();
        // Bob's bounty sits 10 below Integer.MAX_VALUE, so any added amount above 10 would go past
        // the int range.
        plugin.bountys.add(uuid("Bob") + " " + (Integer.MAX_VALUE - 10));
        run("cmd Alice bounty", "click Alice 47", "click Alice 1");
        // A leading minus gets its own fixed text rather than a config message.
        assertEquals("[Alice] §cThe number can't countain a negative value!\n", run("chat Alice -5"));
        // Text, zero and 11 (which would pass Integer.MAX_VALUE) all get must_be_a_number, and the
        // request stays open, as the size check of 1 confirms.
        for (String typed : new String[] {"text", "0", "11"}) {
            assertEquals("[Alice] " + message("must_be_a_number") + "\n", run("chat Alice " + typed));
        }
        assertEquals(1, plugin.custom_bounty_players.size());
        // With only 5 money, 10 is refused with not_enough_money and the request ends. The replace
        // drops the "Alice has 5.0" line that the money line prints.
        assertEquals("[Alice] " + message("not_enough_money") + "\n", run("money Alice 5", "chat Alice 10").replace("Alice has 5.0\n", ""));
        assertTrue(plugin.custom_bounty_players.isEmpty());
        assertEquals(5, balance("Alice"), 0);

        run("cmd Alice bounty", "click Alice 47", "click Alice 1");
        // "exit" ends a request without printing anything, and quitting ends one too. Bob's entry
        // stays unchanged through all of it.
        assertEquals("", run("chat Alice exit"));
        assertTrue(plugin.custom_bounty_players.isEmpty());
        run("cmd Alice bounty", "click Alice 47", "click Alice 1", "quit Alice");
        assertTrue(plugin.custom_bounty_players.isEmpty());
        assertEquals(Arrays.asList(uuid("Bob") + " " + (Integer.MAX_VALUE - 10)), plugin.bountys);
    }

    @Test
    public void pageItemsMoveBetweenPages() throws Exception {
        startWithAliceAndBob();
        run("cmd Alice bounty");
        // Slot 50 moves to the next page and 48 back one page. 48 on page 1 and 50 on the last
        // page (index 19 of 20) get you_cant_do_this.
        assertTrue(run("click Alice 50").contains("[Alice] opens \"§6Bounty§e 2\""));
        assertTrue(run("click Alice 48").contains("[Alice] opens \"§6Bounty§e 1\""));
        assertEquals("[Alice] " + message("you_cant_do_this") + "\n", run("click Alice 48"));
        // The last page is opened straight through the player, without the command.
        player("Alice").openInventory(plugin.inv.get(19));
        assertEquals("[Alice] " + message("you_cant_do_this") + "\n", run("click Alice 50"));

        run("cmd Alice bounty", "click Alice 47");
        // The custom-amount pages move the same way. Slot 45 returns to main page 1, and slot 53
        // leaves no inventory open.
        assertTrue(run("click Alice 50").contains("[Alice] opens \"Custom amount 2\""));
        assertTrue(run("click Alice 48").contains("[Alice] opens \"Custom amount 1\""));
        assertEquals("[Alice] " + message("you_cant_do_this") + "\n", run("click Alice 48"));
        player("Alice").openInventory(plugin.inv_custom.get(19));
        assertEquals("[Alice] " + message("you_cant_do_this") + "\n", run("click Alice 50"));
        assertTrue(run("click Alice 45").contains("[Alice] opens \"§6Bounty§e 1\""));
        run("click Alice 53");
        assertNull(player("Alice").openInventory);
    }

    @Test
    public void clicksAreCancelledOnlyInBountyMenus() throws Exception {
        startWithAliceAndBob();
        // Clicks on control items must be cancelled, since the server removes any item whose click
        // is not cancelled; the items then still have to be in the pages.
        run("cmd Alice bounty", "click Alice 45", "click Alice 47", "click Alice 49");
        assertNotNull(plugin.inv.get(0).getItem(45));
        assertNotNull(plugin.inv_custom.get(0).getItem(49));
        // A plain chest holding the very item from slot 45: that click is not cancelled, so the
        // server takes the item. Matching the item alone does not cancel a click.
        Inventory chest = Bukkit.createInventory(null, 9, "Chest");
        chest.setItem(0, plugin.inv.get(0).getItem(45));
        player("Alice").openInventory(chest);
        run("click Alice 0");
        assertNull(chest.getItem(0));
    }

    @Test
    public void killerCollectsTheBounty() throws Exception {
        startWithAliceAndBob();
        plugin.bountys.add(uuid("Bob") + " 300");
        // Bob dies with Alice as his killer. Both are told the amount, Alice gains 300 (1000 →
        // 1300), and Bob's entry is removed.
        String shown = run("kill Bob Alice");
        assertTrue(shown.contains("[Bob] §8[§a§lSuper§b§lBounty§8]| §b§cYou've been killed for §6$300"));
        assertTrue(shown.contains("[Alice] §8[§a§lSuper§b§lBounty§8]| §b§aYou earned §6$300 §afor killing §6Bob"));
        assertEquals(1300, balance("Alice"), 0);
        assertTrue(plugin.bountys.isEmpty());
    }

    @Test
    public void deathsWithoutKillerOrBountyPayNothing() throws Exception {
        startWithAliceAndBob();
        plugin.bountys.add(uuid("Bob") + " 300");
        // Bob dying with no killer, and Alice dying to Bob while no bounty is on her, print
        // nothing and change no money or entry.
        assertEquals("", run("kill Bob", "kill Alice Bob"));
        assertEquals(1000, balance("Alice"), 0);
        assertEquals(0, balance("Bob"), 0);
        assertEquals(Arrays.asList(uuid("Bob") + " 300"), plugin.bountys);
    }

    @Test
    public void loginTellsOfTheBountyAndRenewsScoreboards() throws Exception {
        startWithAliceAndBob();
        plugin.bountys.add(uuid("Bob") + " 300");
        // Nothing is printed for 14 ticks after the rejoin, and by then Alice and Bob share one
        // scoreboard object.
        assertEquals("", run("quit Bob", "join Bob", "tick 14"));
        Scoreboard board = player("Alice").scoreboard;
        assertNotNull(board);
        assertSame(board, player("Bob").scoreboard);
        // The login notice arrives on the 15th tick after the join.
        assertEquals("[Bob] §8[§a§lSuper§b§lBounty§8]| §cYou have a §6$300§c bounty placed on your head!\n", run("tick 1"));

        // With login_notif off, Carol's join brings no notice within 20 ticks, yet scoreboards are
        // still set again: Alice's board is a new object.
        plugin.login_notif = false;
        assertEquals("", run("join Carol", "tick 20"));
        assertNotSame(board, player("Alice").scoreboard);
    }

    @Test
    public void bountiesAreSavedOnTheTimerAndOnStopAndLoadedAgain() throws Exception {
        startWithAliceAndBob();
        String bob = uuid("Bob") + " 300";
        String alice = uuid("Alice") + " 100";
        run("tick 1");
        // The first timed save happens on tick 1 and writes an empty list.
        assertEquals("Bounties: []\n", savedBounties());
        plugin.bountys.add(bob);
        // After tick 6000 Bob's entry is still unsaved. Tick 6001 saves it, so after the first
        // save the timer saves every 6000 ticks (five minutes at 20 ticks a second).
        run("tick 5999");
        assertFalse(savedBounties().contains(bob));
        run("tick 1");
        assertTrue(savedBounties().contains(bob));
        plugin.bountys.add(alice);
        // stop disables the plugin, which must save Alice's entry added after the last timed save.
        // A new start in the same folder then loads both entries in their order.
        run("stop");
        start(true);
        assertEquals(Arrays.asList(bob, alice), plugin.bountys);
    }
}
