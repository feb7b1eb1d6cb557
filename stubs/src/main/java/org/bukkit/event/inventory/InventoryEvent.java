// Stand-in for Bukkit's InventoryEvent: a player and the menu inventory involved.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class InventoryEvent {
    private final Player player;
    private final Inventory inventory;

    public InventoryEvent(Player player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Player getPlayer() { return player; }

    public Inventory getInventory() { return inventory; }
}
