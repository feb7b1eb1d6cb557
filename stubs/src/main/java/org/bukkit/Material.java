// Stand-in for Bukkit's Material: the items of the bundled config.yml and the player head, by numeric id.
package org.bukkit;

public enum Material {
    AIR(0), BARRIER(166), ARROW(262), GOLD_INGOT(266), PAPER(339), BOOK(340), SKULL_ITEM(397);

    private final int id;

    Material(int id) { this.id = id; }

    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        throw new IllegalArgumentException("No item with id " + id + " in the stand-in");
    }
}
