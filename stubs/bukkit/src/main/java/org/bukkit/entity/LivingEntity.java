// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface LivingEntity extends Entity {
    UUID getUniqueId();

    EntityType getType();

    Location getLocation();

    World getWorld();

    String getCustomName();

    boolean isLeashed();

    boolean isSilent();

    void setSilent(boolean silent);
}
