// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task after delay ticks, then every period ticks, until it is cancelled. */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
