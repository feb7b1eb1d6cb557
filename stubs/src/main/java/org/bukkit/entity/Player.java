// Stand-in for a Bukkit player on the stand-in server: what it is sent is printed as [NAME] text.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements CommandSender {
    private final String name;
    // The UUID an offline-mode server derives from the name.
    private final UUID uuid;
    public GameMode gameMode = GameMode.SURVIVAL;
    public Inventory openInventory;
    public Scoreboard scoreboard;
    public Player killer;
    public boolean online;

    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public Player getPlayer() { return this; }

    public boolean isOnline() { return online; }

    public boolean isOp() { return Bukkit.getServer().ops.contains(name); }

    // Every permission the plugin checks defaults to op.
    public boolean hasPermission(String permission) { return isOp(); }

    public GameMode getGameMode() { return gameMode; }

    public Player getKiller() { return killer; }

    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    public void sendMessage(String message) { Bukkit.getServer().out.println("[" + name + "] " + message); }

    // Closes the inventory open, then opens this one and prints its title and filled slots.
    public void openInventory(Inventory inventory) {
        closeInventory();
        openInventory = inventory;
        Bukkit.getServer().callEvent(new InventoryOpenEvent(this, inventory));
        sendMessage("opens \"" + inventory.getName() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                List<String> lore = item.getItemMeta().getLore();
                Bukkit.getServer().out.println("  " + slot + " " + item.getItemMeta().getDisplayName()
                    + (lore == null ? "" : " | " + String.join(" | ", lore)));
            }
        }
    }

    public void closeInventory() {
        Inventory closing = openInventory;
        if (closing != null) {
            openInventory = null;
            Bukkit.getServer().callEvent(new InventoryCloseEvent(this, closing));
        }
    }
}
