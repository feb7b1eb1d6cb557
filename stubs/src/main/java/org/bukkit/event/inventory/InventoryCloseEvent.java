// Stand-in for Bukkit's InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Built from a player and an inventory; Bukkit builds it from an InventoryView.
 */
public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(Player player, Inventory inventory) { super(player, inventory); }
}
