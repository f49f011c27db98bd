// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.command;

import java.util.List;

/** A command that a plug-in's plugin.yml declares; the server hands it lines through execute and tabComplete. */
public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** An executor that returns false gets the usage text sent, with <command> replaced by the label. */
    public void execute(CommandSender sender, String label, String[] arguments) {
        if (!executor.onCommand(sender, this, label, arguments)) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] arguments) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, arguments);
    }
}
