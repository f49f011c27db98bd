// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    CommandSender getConsoleSender();

    BukkitScheduler getScheduler();

    List<World> getWorlds();
}
