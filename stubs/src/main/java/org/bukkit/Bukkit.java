// Stand-in for Bukkit's static entry point: it answers from the one stand-in Server running.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    public static ScoreboardManager getScoreboardManager() { return new ScoreboardManager(); }

    /**
     * The owner is ignored here, unlike Bukkit, which makes it the inventory's holder.
     */
    public static Inventory createInventory(Object owner, int size, String title) { return new Inventory(size, title); }

    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }

    public static Player getPlayer(String name) { return server.players.get(name); }

    public static void broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }
}
