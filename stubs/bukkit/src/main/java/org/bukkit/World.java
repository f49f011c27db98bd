// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.LivingEntity;

public interface World {
    List<LivingEntity> getLivingEntities();

    String getName();

    UUID getUID();
}
