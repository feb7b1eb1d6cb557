/*
 * Runs the bounty plugin's lifecycle and its /bounty command. On enable it sets up a below-name
 * scoreboard objective and registers listeners. It then reads settings and messages into public
 * fields and loads saved bounties when the save file exists. If a Vault economy is found, it
 * builds twenty paired 54-slot pages (main and custom-amount) with navigation buttons and starts a
 * repeating save. The command fills those pages with heads of online players, marks players that
 * have a bounty entry with their amount, and opens the first main page. SavingArrays and
 * EventsHandler are constructed with this instance.
 */
package me.elveTix.bounty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Acts as the plugin entry point and is also passed to registerEvents in onEnable as one of the
 * listeners.
 */
public class Bounty extends JavaPlugin implements Listener {
    
    /**
     * Set to this instance in onEnable and cleared in onDisable; onCommand and the page loop read
     * messages through it, so they rely on an enable having set it.
     */
    private static Bounty plugin;
    /**
     * These fields are read from the config in onEnable, after copyDefaults and saveDefaultConfig.
     */
    private boolean blocked_in_gamemode_creative;
    public boolean login_notif;
    public String prefix;
    public String gamemode_message;
    public String no_bounty_on_you_message;
    public String cant_place_on_you_message;
    public String not_enough_money_message;
    public String close_menu;
    public String console_error;
    public String reloaded_message;
    public String gui_title;
    public String color_number_gui;
    public String failed_custom_amount_message;
    public String failed_you_cant_do_this_message;
    public String page_backward_lore1;
    public String page_backward_displayname;
    public String page_foward_lore1;
    public String page_foward_displayname;
    /**
     * Save interval in minutes, turned into server ticks when the save task is scheduled.
     */
    Long task_interval;
    /**
     * Bukkit's getInt returns 0 when the key is absent, so a missing setting reads as zero here
     * rather than failing.
     */
    public Integer raise_bounty_value;
    public Integer amount_of_money_to_broadcast;
    ArrayList<String> custom_bounty_players = new ArrayList<String>();
    ArrayList<String> interactplayers = new ArrayList<String>();
    /**
     * Each entry is a space-separated string; onCommand treats the first token as a player UUID
     * and the second as the bounty amount.
     */
    ArrayList<String> bountys = new ArrayList<String>();
    /**
     * Not the listener that gets registered: onEnable registers a separately constructed
     * EventsHandler.
     */
    public EventsHandler eventhandler = new EventsHandler(this);
    public SavingArrays savingarray = new SavingArrays(this);
    /**
     * Index-paired with inv_custom: position n in both lists is page n+1 of the main and
     * custom-amount views.
     */
    ArrayList<Inventory> inv = new ArrayList<Inventory>();
    public ArrayList<Inventory> inv_custom = new ArrayList<Inventory>();
    /**
     * After onEnable these hold the last page created, since the loop reassigns them on each pass.
     */
    Inventory inventory;
    Inventory inventory_custom;
    /**
     * Resolved against the plugin data folder when the instance is built; loadArray runs only when
     * this file already exists.
     */
    File file = new File(getDataFolder(), "Bounties.yml");
    /**
     * Stays null until setupEconomy finds a registered Vault Economy provider.
     */
    public Economy economy = null;
    Scoreboard board;
    public Objective objective;
    
    @Override
    public void onEnable() {
        
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // A fresh scoreboard separate from the server's main one; nothing in this method assigns
        // it to players.
        this.board = manager.getNewScoreboard();
        // Uses the dummy criterion, so scores change only when code sets them, not from game
        // statistics.
        this.objective = this.board.registerNewObjective("lives", "dummy");
        objective.setDisplaySlot(DisplaySlot.BELOW_NAME);
        objective.setDisplayName("§6SuperBounty");
        // Must be set before the page loop below, which reads the page button names through this
        // static reference.
        plugin = this;
        registerEvents(this, new EventsHandler(plugin), this);
        // copyDefaults merges keys from the bundled config.yml into the loaded config, and
        // saveDefaultConfig writes the file only when it is absent.
        getConfig().options().copyDefaults(true);
        saveDefaultConfig();
        // Settings and messages are read on every enable, so a reload applies changes to them.
        this.blocked_in_gamemode_creative = getConfig().getBoolean("blocked_in_gamemode_creative");
        this.login_notif = getConfig().getBoolean("bounty_notification_on_login");
        // Each message key must resolve to a string, from the file or the defaults, because
        // replace is called on the result directly; the replace turns & colour codes into § codes.
        this.prefix = getConfig().getString("messages.prefix").replace("&", "§");
        this.gamemode_message = getConfig().getString("messages.no_access_gamemode").replace("&", "§");
        this.no_bounty_on_you_message = getConfig().getString("messages.no_bounty").replace("&", "§");
        this.cant_place_on_you_message = getConfig().getString("messages.cant_place").replace("&", "§");
        this.not_enough_money_message = getConfig().getString("messages.not_enough_money").replace("&", "§");
        this.close_menu = getConfig().getString("messages.close_menu").replace("&", "§");
        this.console_error = getConfig().getString("messages.console_error").replace("&", "§");
        this.reloaded_message = getConfig().getString("messages.reloaded_message").replace("&", "§");
        this.gui_title = getConfig().getString("messages.gui_title").replace("&", "§");
        this.color_number_gui = getConfig().getString("messages.color_number_gui").replace("&", "§");
        this.failed_custom_amount_message = getConfig().getString("messages.must_be_a_number").replace("&", "§");
        this.failed_you_cant_do_this_message = getConfig().getString("messages.you_cant_do_this").replace("&", "§");
        this.page_backward_lore1 = getConfig().getString("inventory.items.page_backward.lore_line_1").replace("&", "§");
        this.page_backward_displayname = getConfig().getString("inventory.items.page_backward.displayname").replace("&", "§");
        this.page_foward_lore1 = getConfig().getString("inventory.items.page_foward.lore_line_1").replace("&", "§");
        this.page_foward_displayname = getConfig().getString("inventory.items.page_foward.displayname").replace("&", "§");
        // Read as a long so the tick computation in the scheduler call is done in long arithmetic.
        this.task_interval = getConfig().getLong("task_interval_in_minutes");
        this.raise_bounty_value = getConfig().getInt("raise_bounty_value");
        this.amount_of_money_to_broadcast = getConfig().getInt("amount_of_money_to_hit_to_broadcast");
        
        // On first run there is no Bounties.yml yet, so the bounty list starts empty. It is loaded
        // before the economy check, so the save on disable keeps it when Vault is missing.
        if (file.exists()) {
            this.savingarray.loadArray();
        }
        
        // On failure the plugin disables itself before any pages or the save task exist; onDisable
        // still runs and saves the bounty list.
        if (!setupEconomy() ) {
            getLogger().severe("Disabled due to no Vault dependency found!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // A reload enables this same instance again, so the pages of the last enable are dropped.
        this.inv.clear();
        this.inv_custom.clear();
        // Holds the page number shown in the title; it is stepped down and up inside the loop to
        // label the neighbouring pages.
        int a = 1;
        // Twenty pages of each kind are created; onCommand indexes both lists by the same page
        // number.
        for (int i = 0; i < 20; i++) {
            this.inventory = Bukkit.createInventory(null, 54, gui_title + color_number_gui + " " + a);
            this.inventory_custom = Bukkit.createInventory(null, 54, "Custom amount " + a);
            this.inv.add(inventory);
            this.inv_custom.add(inventory_custom);
            // Trace for the first pass: a is 1 for the title, drops to 0 for the back button, then
            // a+2 makes 2 for the forward button, which is also the next title. Page n thus links
            // to n-1 and n+1.
            a--;
            inventory.setItem(48, make(getConfig().getInt("inventory.items.page_backward.id"),
                getConfig().getInt("inventory.items.page_backward.amount"),
                getConfig().getInt("inventory.items.page_backward.data"), 
                plugin.page_backward_displayname + " " + a, plugin.page_backward_lore1));
            inventory_custom.setItem(48, make(getConfig().getInt("inventory.items.page_backward.id"),
                getConfig().getInt("inventory.items.page_backward.amount"),
                getConfig().getInt("inventory.items.page_backward.data"), 
                "§aPage " + a, plugin.page_backward_lore1));
            // Leaves a one higher than at the start of the pass, ready for the next page's title.
            a = a + 2;
            inventory.setItem(49, make(getConfig().getInt("inventory.items.bounty_value.id"),
                getConfig().getInt("inventory.items.bounty_value.amount"),
                getConfig().getInt("inventory.items.bounty_value.data"), 
                getConfig().getString("inventory.items.bounty_value.displayname"), 
                getConfig().getString("inventory.items.bounty_value.lore_line_1")));
            // The custom page uses slot 45 for the return-to-main button, where the main page
            // shows the information item.
            inventory_custom.setItem(45, make(getConfig().getInt("inventory.items.go_back_to_main.id"),
                getConfig().getInt("inventory.items.go_back_to_main.amount"),
                getConfig().getInt("inventory.items.go_back_to_main.data"), 
                getConfig().getString("inventory.items.go_back_to_main.displayname"), 
                getConfig().getString("inventory.items.go_back_to_main.lore_line_1")));
            inventory.setItem(50, make(getConfig().getInt("inventory.items.page_foward.id"),
                getConfig().getInt("inventory.items.page_foward.amount"),
                getConfig().getInt("inventory.items.page_foward.data"), 
                plugin.page_foward_displayname + " " + a, plugin.page_foward_lore1));
            inventory_custom.setItem(50, make(getConfig().getInt("inventory.items.page_foward.id"),
                getConfig().getInt("inventory.items.page_foward.amount"),
                getConfig().getInt("inventory.items.page_foward.data"), 
                "§aPage " + a, plugin.page_foward_lore1));
            inventory.setItem(53, make(getConfig().getInt("inventory.items.exit.id"),
                getConfig().getInt("inventory.items.exit.amount"),
                getConfig().getInt("inventory.items.exit.data"), 
                getConfig().getString("inventory.items.exit.displayname"), 
                getConfig().getString("inventory.items.exit.lore_line_1")));
            inventory_custom.setItem(53, make(getConfig().getInt("inventory.items.exit.id"),
                getConfig().getInt("inventory.items.exit.amount"),
                getConfig().getInt("inventory.items.exit.data"), 
                getConfig().getString("inventory.items.exit.displayname"), 
                getConfig().getString("inventory.items.exit.lore_line_1")));
            inventory.setItem(47, make(getConfig().getInt("inventory.items.custom_amount.id"),
                getConfig().getInt("inventory.items.custom_amount.amount"),
                getConfig().getInt("inventory.items.custom_amount.data"), 
                getConfig().getString("inventory.items.custom_amount.displayname"), 
                getConfig().getString("inventory.items.custom_amount.lore_line_1")));
            // Slot 49 holds the custom-amount information item here and the bounty value item on
            // the main page.
            inventory_custom.setItem(49, make(getConfig().getInt("inventory.items.custom_amount_information.id"),
                getConfig().getInt("inventory.items.custom_amount_information.amount"),
                getConfig().getInt("inventory.items.custom_amount_information.data"), 
                getConfig().getString("inventory.items.custom_amount_information.displayname"),
                getConfig().getString("inventory.items.custom_amount_information.lore_line_1")));
            inventory.setItem(45, make(getConfig().getInt("inventory.items.information.id"),
                getConfig().getInt("inventory.items.information.amount"),
                getConfig().getInt("inventory.items.information.data"), 
                getConfig().getString("inventory.items.information.displayname"),
                getConfig().getString("inventory.items.information.lore_line_1")));
        }
        
        // Saves the bounty list on the main server thread each time the timer fires; an
        // IOException is printed and the timer keeps running.
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    savingarray.saveArray();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Converts minutes to ticks at 20 ticks per second: 5 minutes gives 20*60*5 = 6000 ticks.
        // A delay of 0 makes the first save run on the next tick.
        task.runTaskTimer(this, 0, 20 * 60 * task_interval);
    }

    @Override
    public void onDisable() {
        // Cleared before saving; saveArray uses the instance passed to SavingArrays, not this
        // static field.
        plugin = null;
        try {
            this.savingarray.saveArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Registers each given listener with the plugin manager under the given plugin.
     */
    public static void registerEvents(Plugin plugin, Listener... listeners) {
        for (Listener listener : listeners) {
            Bukkit.getServer().getPluginManager().registerEvents(listener, plugin);
        }
    }

    /**
     * Covers the deprecated name-based SkullMeta.setOwner calls below.
     */
    @SuppressWarnings("deprecation")
	@Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the label bounty is handled; any other label skips every branch and still returns
        // true.
        if (label.equalsIgnoreCase("bounty")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                // Filled from a matching bounty entry in the head loop and substituted into the
                // with-bounty lore.
                String amount = null;
                
                // Reload needs all three of op, superbounty.reload and superbounty.*; a player
                // missing any of them falls through to the wrong-usage reply below.
                if (args.length == 1 && args[0].equalsIgnoreCase("reload") && player.isOp() && player.hasPermission("superbounty.reload") && player.hasPermission("superbounty.*")) {
                    // Rereads config.yml from disk, then the disable/enable cycle runs onDisable
                    // (saving bounties) and onEnable (rereading fields and rebuilding pages) on
                    // this same instance.
                    reloadConfig();
                    saveConfig();
                    getServer().getPluginManager().disablePlugin(this);
                    getServer().getPluginManager().enablePlugin(this);
                    saveConfig();
                    // Reads through the static field, which the re-enable has just set again.
                    sender.sendMessage(plugin.prefix + plugin.reloaded_message);
                    return true;
                }
                
                if (args.length == 1 && args[0].equalsIgnoreCase("info") && player.isOp() && player.hasPermission("superbounty.info") && player.hasPermission("superbounty.*")) {
                    player.sendMessage("§8§l§m============================================");
                    player.sendMessage("§bCommands:");
                    player.sendMessage("  §7- §6/Bounty §a- §7Open the GUI.");
                    player.sendMessage("  §7- §6/Bounty §3Reload §a- §7Reload the Plugin.");
                    player.sendMessage("  §7- §6/Bounty §3Info §a- §7See the information about the plugin.");
                    player.sendMessage("§bInformation:");
                    player.sendMessage("  §7Name: §6SuperBounty");
                    player.sendMessage("  §7Plugin by: §bSampleDev");
                    player.sendMessage("  §7Version: §e§l2.1");
                    player.sendMessage("§8§l§m============================================");
                    return true;
                }
                
                // Catches every argument form not handled above, including reload or info from a
                // player without the required rights.
                if (args.length > 0) {
                    player.sendMessage("");
                    player.sendMessage("§8| §c§lWRONG USAGE");
                    player.sendMessage("§8|");
                    player.sendMessage("§8| §cUsage: §6/Bounty");
                    player.sendMessage("");
                    return true;
                }
                if (args.length == 0) {
                    // The creative-mode block applies only to opening the menu, not to reload or
                    // info.
                    if (this.blocked_in_gamemode_creative && player.getGameMode().equals(GameMode.CREATIVE)) {
                        player.sendMessage(this.prefix + this.gamemode_message);
                        return true;
                    }
                    // Empties head slots 0-44 on every page so players who went offline do not
                    // linger; slots 45-53 keep the navigation buttons.
                    for (int i = 0; i < this.inv.size(); i++) {
                        Inventory clearinginv = this.inv.get(i);
                        Inventory clearinginv_custom = this.inv_custom.get(i);
                        for (int j = 0; j < 45; j++) {
                            clearinginv.setItem(j, null); 
                            clearinginv_custom.setItem(j, null); 
                        }
                    }
                    int i = 0;
                    int page = 0;
                    // Heads fill slots 0-44 of a page. Once slot 44 is taken, the next head
                    // starts at slot 0 of the following page, so 20 pages hold 900 heads. The main
                    // page gets the lore head and the custom page gets a bare one.
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        // Page is only advanced below, so every head of the current pass goes to
                        // the same index in both lists.
                        Inventory inven = this.inv.get(page);
                        Inventory inven_custom = this.inv_custom.get(page);
                        
                        // Durability 3 on SKULL_ITEM selects the player-head variant whose skin
                        // follows the owner name.
                        ItemStack head1 = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
                        SkullMeta hd1 = (SkullMeta)head1.getItemMeta();
                        hd1.setDisplayName("§e" + players.getName());
                        hd1.setOwner(players.getName());
                        head1.setItemMeta(hd1);
                        // Custom-amount pages get a plain named head with no lore.
                        inven_custom.setItem(i, head1);
                        
                        ItemStack head2 = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
                        SkullMeta hd2 = (SkullMeta)head2.getItemMeta();
                        hd2.setDisplayName("§e" + players.getName());
                        hd2.setOwner(players.getName());
                        ArrayList<String> lore2 = new ArrayList<String>();
                        // Default head for the main page, written first and replaced below when
                        // the player has a bounty entry.
                        lore2.add(getConfig().getString("inventory.items.heads.without_bounty.lore_line_1").replaceAll("&", "§"));
                        hd2.setLore(lore2);
                        head2.setItemMeta(hd2);
                        inven.setItem(i, head2);
                
                        for (String strs : this.bountys) {
                            String[] strargs1 = strs.split(" ");
                            // Matches when the first token of an entry contains this player's UUID
                            // string.
                            if (strargs1[0].contains(players.getUniqueId().toString())) {
                                // Rescans the whole list, so amount ends as the second token of
                                // the last entry containing the UUID anywhere in the string. With
                                // entries "u1 50" and "u1 80", amount becomes 80.
                                for (String str : this.bountys) {
                                    if (str.contains(players.getUniqueId().toString())) {
                                        String[] strargs = str.split(" ");
                                        amount = strargs[1];
                                    }
                                }
                                String lore_with_bounty = getConfig().getString("inventory.items.heads.with_bounty.lore_line_1").replaceAll("&", "§");
                                // Replaces the {value} placeholder in the configured lore with the
                                // amount as stored, without number formatting.
                                lore_with_bounty = lore_with_bounty.replace("{value}", amount);
                                ItemStack head = new ItemStack(Material.SKULL_ITEM, 1, (short)3);
                                SkullMeta hd = (SkullMeta)head.getItemMeta();
                                hd.setDisplayName("§e" + players.getName());
                                hd.setOwner(players.getName());
                                ArrayList<String> lore = new ArrayList<String>();
                                lore.add(lore_with_bounty);
                                hd.setLore(lore);
                                head.setItemMeta(hd);
                                // Overwrites the no-bounty head in the same slot on the main page.
                                inven.setItem(i, head);
                            }
                        }
                        
                        i++;
                        // Checks the main page only; both page kinds fill in step, so both lists
                        // move to the next page together.
                        if (inven.getItem(44) != null) {
                            page++;
                            i = 0;
                        }
                        
                    }
                }
                // Always opens page 1 of the main view, whatever page the player viewed last.
                player.openInventory(this.inv.get(0));
                
            } else {
                sender.sendMessage(plugin.prefix + plugin.console_error);
            }
        }
        // Returning true for every path means Bukkit never prints the command's usage text from
        // plugin.yml.
        return true;
    }
    
    /**
     * Builds a menu item from a numeric material id (the deprecated id-based constructor) plus a
     * damage value; & codes in the name and lore become § colour codes.
     */
    public ItemStack make(int id, int amount, int data, String displayname, String lore) {
        ItemStack item = new ItemStack(id, amount, (short)data);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(displayname.replaceAll("&", "§"));
        // A lore string ending in /// means the item gets no lore at all.
        if (!lore.endsWith("///")) {
            meta.setLore(Arrays.asList(lore.replaceAll("&", "§"))); 
        }
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Returns true only when the Vault plugin is loaded and a non-null Economy provider is
     * registered; the provider is kept in economy.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        this.economy = rsp.getProvider();
        return this.economy != null;
    }

}
