// Stand-in for Bukkit's ItemStack: an item type with its meta (a SkullMeta for heads). Stack size
// and data value are not kept.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type, int amount, short data) {
        this.type = type;
        this.meta = type == Material.SKULL_ITEM ? new SkullMeta() : new ItemMeta();
    }

    public ItemStack(int id, int amount, short data) { this(Material.getMaterial(id), amount, data); }

    public Material getType() { return type; }

    public ItemMeta getItemMeta() { return meta; }

    public void setItemMeta(ItemMeta meta) { this.meta = meta; }
}
