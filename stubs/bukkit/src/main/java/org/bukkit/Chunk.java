// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    Entity[] getEntities();
}
