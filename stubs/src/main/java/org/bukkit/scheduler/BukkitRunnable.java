// Stand-in for Bukkit's BukkitRunnable: a task run on the stand-in server's ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        Bukkit.getServer().schedule(plugin, this, delay, period);
    }
}
