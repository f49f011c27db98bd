// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/** The console: it holds every permission, and keeps and prints what it is sent. */
public final class ConsoleSender implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(message);
    }

    public List<String> messages() {
        return messages;
    }
}
