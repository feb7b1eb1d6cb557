// Stand-in for Bukkit's SkullMeta: a head's meta with the player whose skin it shows.
package org.bukkit.inventory.meta;

public class SkullMeta extends ItemMeta {
    private String owner;

    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }
}
