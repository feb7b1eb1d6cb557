// Stand-in for Bukkit's Objective.
package org.bukkit.scoreboard;

/**
 * Only the slot and display name are stored; there are no scores, which Bukkit's Objective keeps.
 */
public class Objective {
    private DisplaySlot displaySlot;
    private String displayName;

    public void setDisplaySlot(DisplaySlot displaySlot) { this.displaySlot = displaySlot; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
}
