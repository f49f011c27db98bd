// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    COW,
    SHEEP,
    PIG,
    CHICKEN,
    WOLF,
    ZOMBIE,
    WARDEN,
    ARMOR_STAND,
    PLAYER;

    /** minecraft: and the constant's name in lower case. */
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
