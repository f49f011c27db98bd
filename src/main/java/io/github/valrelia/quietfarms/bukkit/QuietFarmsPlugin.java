/*
 * Wires the plugin together at startup by loading the configuration, building one
 * silence-ownership tracker that the service and the entity listener share, and subscribing the
 * service to configuration reloads. It then binds the command handler and starts the service. It
 * logs how long enabling took. Shutdown is handed to the service only if startup got far enough to
 * create it.
 */
package io.github.valrelia.quietfarms.bukkit;

import io.github.valrelia.quietfarms.bukkit.command.QuietFarmsCommand;
import io.github.valrelia.quietfarms.bukkit.config.ConfigurationManager;
import io.github.valrelia.quietfarms.bukkit.listener.EntityLifecycleListener;
import io.github.valrelia.quietfarms.bukkit.service.QuietFarmsService;
import io.github.valrelia.quietfarms.bukkit.service.SilenceOwnership;

import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class QuietFarmsPlugin extends JavaPlugin {
    private QuietFarmsService service;

    @Override
    public void onEnable() {
        long startedAt = System.nanoTime();
        ConfigurationManager configuration = new ConfigurationManager(this);
        configuration.loadInitial();
        SilenceOwnership ownership = new SilenceOwnership(this);
        service = new QuietFarmsService(this, configuration, ownership);
        configuration.addReloadListener(service::onConfigurationReload);

        getServer().getPluginManager().registerEvents(new EntityLifecycleListener(ownership), this);

        PluginCommand command = getCommand("quietfarms");
        if (command == null) {
            // Throwing here ends onEnable before the service is started or the load message is
            // printed.
            throw new IllegalStateException("quietfarms command is missing from plugin.yml");
        }
        QuietFarmsCommand handler = new QuietFarmsCommand(configuration, service);
        command.setExecutor(handler);
        command.setTabCompleter(handler);

        service.start();
        // Integer division truncates to whole milliseconds, so a fast start such as 400,000 ns
        // gives 0 and is raised to 1 to avoid reporting 0ms.
        long elapsedMillis = Math.max(1L, (System.nanoTime() - startedAt) / 1_000_000L);
        getServer().getConsoleSender().sendMessage(ChatColor.GOLD + "QuietFarms " + ChatColor.GRAY + "v"
                + getDescription().getVersion() + " | density sound control "
                + (configuration.current().general().enabled()
                ? ChatColor.GREEN + "enabled"
                : ChatColor.RED + "disabled") + ChatColor.GRAY + " | loaded in " + elapsedMillis + "ms");
    }

    @Override
    public void onDisable() {
        // service stays null if onEnable threw before creating it, for example while loading the
        // configuration.
        if (service != null) {
            service.shutdown();
        }
    }
}
