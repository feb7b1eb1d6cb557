// Stand-in for Bukkit's InventoryClickEvent: a click on one slot of the open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(Player player, Inventory inventory, int slot) {
        super(player, inventory);
        this.slot = slot;
    }

    public Player getWhoClicked() { return getPlayer(); }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() { return getInventory().getItem(slot); }

    public boolean isCancelled() { return cancelled; }

    /**
     * Only a flag here: the stub moves no items either way, while Bukkit undoes the click when it
     * is cancelled.
     */
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
