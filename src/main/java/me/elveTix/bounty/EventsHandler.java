/*
 * Runs a bounty system from server events, keeping its state on the plugin: a list of "uuid
 * amount" bounty strings, a list of "placerName targetName" pending custom-amount requests, and
 * the names of players viewing a bounty menu. Opening a menu whose title contains "Bounty" or
 * "Custom" records the viewer, and only recorded viewers' clicks are handled, so opening must come
 * before clicking. Clicking a head either raises that player's bounty by the configured step or
 * records a pending request, which the clicker's next chat message completes with an amount. Kills
 * pay out bounties, logins announce them, and quits drop pending requests.
 */
package me.elveTix.bounty;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class EventsHandler implements Listener {

    /**
     * Static and assigned by the constructor, so every instance sees the plugin passed to the most
     * recently constructed handler.
     */
    public static Bounty plugin;

    public EventsHandler(Bounty plugin) { this.plugin = plugin; }

    @EventHandler
    public void onInventoryInteract(InventoryClickEvent e) {

        Player p = (Player) e.getWhoClicked();

        // Only players recorded by openingInv are handled, and their click is cancelled so no item
        // can be moved out of the menu.
        if (plugin.interactplayers.contains(p.getName())) {
            e.setCancelled(true);

            // Kept so a head can be replaced in the same slot after its bounty changes.
            Inventory clickedInv = e.getInventory();
            int slotnum = e.getSlot();

            // Empty slots and items without a display name do nothing.
            if (e.getCurrentItem() == null) {
                return;
            }

            if (e.getCurrentItem().getType().equals(Material.AIR)) {
                return;
            }

            if (e.getCurrentItem().getItemMeta().getDisplayName() == null) {
                return;
            }

            ItemStack item = e.getCurrentItem();

            // Config names write colour codes with '&'; swapping in '§' makes them match names as
            // shown in game. Matching is by containment, and the exit item is tested first.
            if (item.getItemMeta().getDisplayName().contains(plugin.getConfig().getString("inventory.items.exit.displayname").replaceAll("&", "§"))) {
                p.closeInventory();
                return;

            } else if (item.getItemMeta().getDisplayName().contains(plugin.getConfig().getString("inventory.items.go_back_to_main.displayname").replaceAll("&", "§"))) {
                // inv and inv_custom hold menu pages in order, so index 0 is the first page.
                p.openInventory(plugin.inv.get(0));
                return;

            } else if (item.getItemMeta().getDisplayName().contains(plugin.getConfig().getString("inventory.items.custom_amount.displayname").replaceAll("&", "§"))) {
                p.openInventory(plugin.inv_custom.get(0));
                return;

            } else {
                // Page-navigation items have a name starting with the page_backward or page_foward
                // displayname (on custom pages "§aPage"), and the second space-separated word is a
                // 1-based page number. For example, a second word of "3" opens list index 2.
                if (item.getItemMeta().getDisplayName().startsWith(plugin.page_backward_displayname) || item.getItemMeta().getDisplayName().startsWith(plugin.page_foward_displayname) || item.getItemMeta().getDisplayName().startsWith("§aPage")) {
                    String[] str = item.getItemMeta().getDisplayName().split(" ");
                    // The parse runs outside the try, so a non-numeric second word is not caught
                    // by the catch below.
                    int pagenumber = Integer.parseInt(str[1].trim()) - 1;

                    try {
                        // "Bounty" is tested before "Custom", so a title holding both uses the
                        // main page list. An out-of-range page makes get throw, which the catch
                        // turns into a failure message.
                        if (e.getInventory().getName().contains("Bounty")) {
                            p.openInventory(plugin.inv.get(pagenumber));
                        }
                        else if (e.getInventory().getName().contains("Custom")) {
                            p.openInventory(plugin.inv_custom.get(pagenumber));
                        }
                    }
                    catch (Exception err) {
                        p.sendMessage(plugin.prefix + plugin.failed_you_cant_do_this_message);
                    }
                    return;
                }
                else if (e.getInventory().getName().contains("Custom")) {
                    // Heads are named "§e" plus a player name, so stripping "§e" gives the name
                    // back; for example "§eSteve" becomes "Steve".
                    String pname = e.getCurrentItem().getItemMeta().getDisplayName().replaceAll("§e", "");
                    Player t = Bukkit.getPlayer(pname);

                    if (t == null) {
                        return;
                    }

                    if (!t.isOnline()) {
                        return;
                    }

                    if (t.getName() == p.getName()) {
                        p.getPlayer().sendMessage(plugin.prefix + plugin.cant_place_on_you_message);
                        p.closeInventory();
                        return;
                    }else {
                        String custom_bounty_message = plugin.getConfig().getString("messages.custom_amount");
                        custom_bounty_message = custom_bounty_message.replace("&", "§");
                        custom_bounty_message = custom_bounty_message.replaceAll("\\{player}", t.getName());

                        p.sendMessage(plugin.prefix + custom_bounty_message);
                        // chatEvents reads this entry to take the amount from the clicker's next
                        // chat line; onQuit and removeFromArray delete it.
                        plugin.custom_bounty_players.add(p.getName() + " " + t.getName());
                        p.closeInventory();
                    }
                }
                // The custom branch above does not return, so this title test is what keeps the
                // main-menu handling to "Bounty" menus.
                if (e.getInventory().getName().contains("Bounty")) {
                    // The bounty_value item reports the clicker's own bounty instead of acting on
                    // a head.
                    if (item.getItemMeta().getDisplayName().contains(plugin.getConfig().getString("inventory.items.bounty_value.displayname").replaceAll("&", "§"))) {

                        if (plugin.bountys.isEmpty()) {
                            p.sendMessage(plugin.prefix + plugin.no_bounty_on_you_message);
                            return;
                        }

                        // The first entry whose UUID part contains the clicker's UUID supplies the
                        // amount; with none, the no-bounty message is sent.
                        for (String str : plugin.bountys) {
                            String[] strs = str.split(" ");

                            if (strs[0].contains(p.getUniqueId().toString())) {
                                String amount = strs[1].trim();

                                String value_of_bounty_message = plugin.getConfig().getString("messages.value_of_bounty").replaceAll("&", "§");
                                value_of_bounty_message = value_of_bounty_message.replaceAll("\\{amount}", amount);
                                p.sendMessage(plugin.prefix + value_of_bounty_message);
                                return;

                            }
                        }
                        p.sendMessage(plugin.prefix + plugin.no_bounty_on_you_message);
                        return;
                    } else {
                        String pname = e.getCurrentItem().getItemMeta().getDisplayName().replaceAll("§e", "");
                        Player t = Bukkit.getPlayer(pname);

                        if (t == null) {
                            return;
                        }

                        if (!t.isOnline()) {
                            return;
                        }

                        if (t.getName() == p.getName()) {
                            p.getPlayer().sendMessage(plugin.prefix + plugin.cant_place_on_you_message);
                            p.closeInventory();
                            return;
                        }

                        // An entry containing the target's UUID means a bounty exists, so the
                        // click raises it by raise_bounty_value after checking the clicker can
                        // pay.
                        for (String str : plugin.bountys) {
                            if (str.contains(t.getUniqueId().toString())) {
                                double bal = plugin.economy.getBalance(p.getName());

                                if (bal < plugin.getConfig().getInt("raise_bounty_value")) {
                                    p.getPlayer().sendMessage(plugin.prefix + plugin.not_enough_money_message);
                                    return;
                                } else {
                                    plugin.economy.withdrawPlayer(p.getName(), plugin.getConfig().getInt("raise_bounty_value"));
                                    String[] strs = str.split(" ");
                                    int amount = Integer.parseInt(strs[1]);

                                    // The entry is removed and re-added while the list is being
                                    // iterated; the return right after keeps the loop from
                                    // resuming over the changed list.
                                    plugin.bountys.remove(t.getUniqueId().toString() + " " + amount);
                                    amount = amount + plugin.getConfig().getInt("raise_bounty_value");

                                    // Broadcasts only when the new total is a multiple of
                                    // amount_of_money_to_broadcast: with 500 and a step of 100,
                                    // going from 400 to 500 broadcasts but 500 to 600 does not.
                                    if (amount % plugin.amount_of_money_to_broadcast == 0) {
                                        String broadcast_message = plugin.getConfig().getString("messages.broadcast_warning").replaceAll("&", "§");
                                        broadcast_message = broadcast_message.replaceAll("\\{player}", t.getName());
                                        broadcast_message = broadcast_message.replaceAll("\\{value}", String.valueOf(amount));
                                        Bukkit.broadcastMessage(broadcast_message);
                                    }

                                    plugin.bountys.add(t.getUniqueId().toString() + " " + amount);

                                    String lore_with_bounty = plugin.getConfig().getString("inventory.items.heads.with_bounty.lore_line_1").replaceAll("&", "§");
                                    lore_with_bounty = lore_with_bounty.replaceAll("\\{value}", String.valueOf(amount));
                                    // Data value 3 selects the player-head variant of SKULL_ITEM;
                                    // the rebuilt head carries the new value in its lore so the
                                    // open menu updates without reopening.
                                    ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
                                    SkullMeta hd = (SkullMeta) head.getItemMeta();
                                    hd.setDisplayName("§e" + t.getName());
                                    hd.setOwner(t.getName());
                                    ArrayList<String> lore = new ArrayList<String>();
                                    lore.add(lore_with_bounty);
                                    hd.setLore(lore);
                                    head.setItemMeta(hd);
                                    clickedInv.setItem(slotnum, head);
                                    return;
                                }
                            }
                        }
                        // No entry matched, so this click places a new bounty equal to one step.
                        double bal = plugin.economy.getBalance(p.getName());

                        if (bal < plugin.getConfig().getInt("raise_bounty_value")) {
                            p.sendMessage(plugin.prefix + plugin.not_enough_money_message);
                            return;
                        } else {
                            plugin.economy.withdrawPlayer(p.getName(), plugin.raise_bounty_value);
                            String placed_a_bounty = plugin.getConfig().getString("messages.successfully_placed_a_bounty").replaceAll("&", "§");
                            placed_a_bounty = placed_a_bounty.replaceAll("\\{player}", t.getName());
                            p.getPlayer().sendMessage(plugin.prefix + placed_a_bounty);

                            String placed = plugin.getConfig().getString("messages.placed_on_you").replaceAll("&", "§");
                            t.sendMessage(plugin.prefix + placed);

                            // Stored in the same "uuid amount" form that every other method splits
                            // on a space.
                            plugin.bountys.add(t.getUniqueId().toString() + " " + plugin.getConfig().getInt("raise_bounty_value"));
                            String lore_with_bounty = plugin.getConfig().getString("inventory.items.heads.with_bounty.lore_line_1").replaceAll("&", "§");
                            lore_with_bounty = lore_with_bounty.replaceAll("\\{value}", String.valueOf(plugin.getConfig().getInt("raise_bounty_value")));
                            ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
                            SkullMeta hd = (SkullMeta) head.getItemMeta();
                            hd.setDisplayName("§e" + t.getName());
                            hd.setOwner(t.getName());
                            ArrayList<String> lore = new ArrayList<String>();
                            lore.add(lore_with_bounty);
                            hd.setLore(lore);
                            head.setItemMeta(hd);
                            clickedInv.setItem(slotnum, head);
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void playerDeath(PlayerDeathEvent e) {
        // Only deaths caused by a player pay out.
        if (e.getEntity().getKiller() instanceof Player) {
            Player vic = e.getEntity().getPlayer();
            Player killer = e.getEntity().getKiller().getPlayer();
            int amount = 0;

            // Each entry matching the victim's UUID is paid to the killer; amount ends as the last
            // matched value.
            for (String str : plugin.bountys) {
                String[] strs = str.split(" ");

                if (strs[0].contains(vic.getUniqueId().toString())) {
                    amount = Integer.parseInt(strs[1]);

                    plugin.economy.depositPlayer(killer.getName(), amount);
                    vic.sendMessage("§8[§a§lSuper§b§lBounty§8]| §b§cYou've been killed for " + "§6$" + amount);
                    killer.sendMessage("§8[§a§lSuper§b§lBounty§8]| §b§aYou earned §6$" + amount + " §afor killing " + "§6" + vic.getName());
                }
            }
            // Removes the entry rebuilt from that last amount; with no match amount stays 0, so
            // the string searched for is "uuid 0".
            plugin.bountys.remove(vic.getUniqueId().toString() + " " + amount);
        }
    }

    @EventHandler
    public void onlogin(PlayerLoginEvent e) {
        Player p = e.getPlayer();
        // Ten ticks after any login, every online player is given the same new, empty scoreboard.
        plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            public void run() {

                ScoreboardManager manager = Bukkit.getScoreboardManager();
                final Scoreboard board = manager.getNewScoreboard();

                for (Player pall : Bukkit.getOnlinePlayers()){
                    pall.setScoreboard(board);
                }


            }
        }, 10L);


        String[] strs;

        // With login_notif off, the bounty announcement is skipped; the scoreboard task above is
        // already scheduled.
        if (!plugin.login_notif) {
            return;
        }else {
            for (String str : plugin.bountys) {
                strs = str.split(" ");

                if (strs[0].contains(p.getUniqueId().toString())) {
                    String amount = strs[1].trim();
                    // Sent 15 ticks later, after the 10-tick scoreboard task; one message is
                    // scheduled per matching entry.
                    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        public void run() {
                            p.sendMessage("§8[§a§lSuper§b§lBounty§8]| §cYou have a §6$" + amount + "§c bounty placed on your head!");
                        }
                    }, 15L);
                }
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        String target = null;

        // The last entry whose placer equals the quitting player gives the target, and only that
        // entry is removed.
        for (String str : plugin.custom_bounty_players) {
            String[] strs = str.split(" ");

            if (p.getName().equals(strs[0])) {
                target = strs[1].trim();
            }
        }
        // With no match, target stays null and the string searched for ends in "null".
        plugin.custom_bounty_players.remove(p.getName() + " " + target);
    }


    @EventHandler
    public void openingInv(InventoryOpenEvent e) {
        // Title text decides which menus count as bounty menus; closingInv uses the same test to
        // undo this.
        if (e.getInventory().getName().contains("Bounty") || e.getInventory().getName().contains("Custom")) {
            plugin.interactplayers.add(e.getPlayer().getName());
        }
    }

    @EventHandler
    public void closingInv(InventoryCloseEvent e) {
        if (e.getInventory().getName().contains("Bounty") || e.getInventory().getName().contains("Custom")) {
            plugin.interactplayers.remove(e.getPlayer().getName());
        }
    }

    @EventHandler
    public void chatEvents(PlayerChatEvent e) {
        Player p = e.getPlayer();
        Player t = null;
        boolean pending = false;

        // Chat passes through untouched while no requests are pending.
        if (plugin.custom_bounty_players.isEmpty()) {
            return;
        }

        // pending is set for any entry whose placer name contains the chatter's name, but t is
        // taken only from an exact match, the last one winning.
        for (String str : plugin.custom_bounty_players) {
            String[] strs = str.split(" ");

            // Entries that do not belong to this player are passed over.
            if (!strs[0].trim().contains(e.getPlayer().getName())) {
                continue;
            }
            pending = true;

            if (p.getName().equals(strs[0])) {
                t = Bukkit.getPlayer(strs[1]);
            }
        }

        // A player with no pending request chats as usual.
        if (!pending) {
            return;
        }

        // A pending request whose target cannot be found by name still swallows the message.
        if (t == null) {
            e.setCancelled(true);
            return;
        }

        String message = e.getMessage();

        // Checked before parsing, so "-5" gets the negative-value message rather than a parse or
        // range failure.
        if (e.getMessage().contains("-")) {
            p.sendMessage("§cThe number can't countain a negative value!");
            e.setCancelled(true);
            return;
        } if (e.getMessage().contains("exit")){
            removeFromArray(p,t);
            e.setCancelled(true);
            return;
        }
        // Parsing rejects non-numbers and values beyond int range.
        try {
            Integer.parseInt(message);
        }catch (Exception err){
            p.sendMessage(plugin.prefix + plugin.failed_custom_amount_message);
            e.setCancelled(true);
            return;
        }


        int price = Integer.parseInt(message);

        if (price <= 0) {
            p.sendMessage(plugin.prefix + plugin.failed_custom_amount_message);
            e.setCancelled(true);
            return;
        }

        double bal = plugin.economy.getBalance(p.getName());
        // "0" stands for no existing bounty on the target.
        String number = "0";

        for (String str : plugin.bountys) {
            String[] strs = str.split(" ");

            // matches treats the UUID as a pattern; its hex digits and hyphens carry no special
            // meaning there, so it matches only an equal string.
            if (strs[0].matches(t.getUniqueId().toString())) {
                number = strs[1].trim();
            }
        }
        Integer amount = Integer.parseInt(number);

        // Keeps price + amount within int range: with amount 2147483600 and price 100, 2147483600
        // exceeds 2147483547, so it is refused.
        if (amount > Integer.MAX_VALUE - price) {
            p.sendMessage(plugin.prefix + plugin.failed_custom_amount_message);
            e.setCancelled(true);
            return;
        }

        // A player who cannot pay has the request dropped and must click a head again.
        if (price > bal) {
            p.sendMessage(plugin.prefix + plugin.not_enough_money_message);
            removeFromArray(p,t);
            e.setCancelled(true);
            return;
        }

        // Both branches swap the stored entry, withdraw the price and clear the request; only the
        // new total differs.
        if (amount != 0) {
            int amount_update = price + amount;

            plugin.bountys.remove(t.getUniqueId().toString() + " " + amount);
            plugin.bountys.add(t.getUniqueId().toString() + " " + amount_update);

            plugin.economy.withdrawPlayer(p.getName(), price);

            String placed_a_bounty = plugin.getConfig().getString("messages.successfully_placed_a_bounty").replaceAll("&", "§");
            placed_a_bounty = placed_a_bounty.replaceAll("\\{player}", t.getName());

            p.sendMessage(plugin.prefix + placed_a_bounty);
            removeFromArray(p,t);
            e.setCancelled(true);
        }else {
            // Here amount is 0, so the remove looks for "uuid 0" before the price becomes the
            // bounty.
            plugin.bountys.remove(t.getUniqueId().toString() + " " + amount);
            plugin.bountys.add(t.getUniqueId().toString() + " " + price);

            plugin.economy.withdrawPlayer(p.getName(), price);

            String placed_a_bounty = plugin.getConfig().getString("messages.successfully_placed_a_bounty").replaceAll("&", "§");
            placed_a_bounty = placed_a_bounty.replaceAll("\\{player}", t.getName());

            p.sendMessage(plugin.prefix + placed_a_bounty);
            removeFromArray(p,t);
            e.setCancelled(true);
        }
    }

    /**
     * The string must equal the "placerName targetName" entry added on click, or nothing is
     * removed.
     */
    public void removeFromArray(Player p, Player t){
        plugin.custom_bounty_players.remove(p.getName() + " " + t.getName());
    }
}
