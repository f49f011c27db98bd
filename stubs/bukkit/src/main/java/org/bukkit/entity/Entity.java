// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.entity;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    PersistentDataContainer getPersistentDataContainer();

    /** The other entities of the same world inside the box that reaches x, y and z from this one. */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
