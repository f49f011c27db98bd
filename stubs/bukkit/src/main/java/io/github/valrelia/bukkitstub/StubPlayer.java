// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A player holding exactly the permission nodes it joined with; it keeps and prints what it is sent. */
public final class StubPlayer extends StubEntity implements Player {
    private final String name;
    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();

    StubPlayer(String name, StubWorld world, Location location, Set<String> permissions) {
        super(EntityType.PLAYER, world, location);
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    public List<String> messages() {
        return messages;
    }
}
