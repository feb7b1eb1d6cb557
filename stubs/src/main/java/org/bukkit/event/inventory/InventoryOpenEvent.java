// Stand-in for Bukkit's InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Cannot be cancelled here, unlike Bukkit's InventoryOpenEvent.
 */
public class InventoryOpenEvent extends InventoryEvent {
    public InventoryOpenEvent(Player player, Inventory inventory) { super(player, inventory); }
}
