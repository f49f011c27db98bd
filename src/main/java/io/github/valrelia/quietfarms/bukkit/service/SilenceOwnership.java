/*
 * Records which entities this plugin silenced by storing a byte flag under its own namespaced key
 * in each entity's persistent data. silence never claims silence that something else set, and
 * restore undoes only tagged silence. The bulk methods apply restore to a chunk, a world or every
 * loaded world, and return how many entities changed.
 */
package io.github.valrelia.quietfarms.bukkit.service;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/** Marks plugin-owned silence in each entity's persistent data container. */
public final class SilenceOwnership {
    private static final byte MANAGED_VALUE = 1;

    private final JavaPlugin plugin;
    private final NamespacedKey managedKey;

    public SilenceOwnership(JavaPlugin plugin) {
        this.plugin = plugin;
        this.managedKey = new NamespacedKey(plugin, "managed_silence");
    }

    /**
     * Only the exact byte 1 counts as managed. A missing key or any other value means unmanaged.
     */
    public boolean isManaged(Entity entity) {
        Byte value = entity.getPersistentDataContainer().get(managedKey, PersistentDataType.BYTE);
        return value != null && value == MANAGED_VALUE;
    }

    /** Returns whether the entity is silenced under this plugin's ownership after this operation. */
    public boolean silence(LivingEntity entity) {
        // A tagged mob is silenced again if something cleared its flag, and it still reports as
        // managed.
        if (isManaged(entity)) {
            if (!entity.isSilent()) {
                entity.setSilent(true);
            }
            return true;
        }
        // A mob that is already silent without the tag is left untouched and unclaimed, so restore
        // will never unsilence it.
        if (entity.isSilent()) {
            return false;
        }
        entity.getPersistentDataContainer().set(managedKey, PersistentDataType.BYTE, MANAGED_VALUE);
        entity.setSilent(true);
        return true;
    }

    /**
     * Returns true only when the tag was present. In that case the tag is removed and the silence
     * is cleared together.
     */
    public boolean restore(LivingEntity entity) {
        if (!isManaged(entity)) {
            return false;
        }
        entity.getPersistentDataContainer().remove(managedKey);
        entity.setSilent(false);
        return true;
    }

    /**
     * Non-living entities in the chunk are skipped, and only those whose tag was removed are
     * counted.
     */
    public int restoreChunk(Chunk chunk) {
        int restored = 0;
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof LivingEntity living && restore(living)) {
                restored++;
            }
        }
        return restored;
    }

    public int restoreWorld(World world) {
        int restored = 0;
        for (LivingEntity entity : world.getLivingEntities()) {
            if (restore(entity)) {
                restored++;
            }
        }
        return restored;
    }

    /**
     * Sums restoreWorld over every world the server currently lists.
     */
    public int restoreAllLoaded() {
        int restored = 0;
        for (World world : plugin.getServer().getWorlds()) {
            restored += restoreWorld(world);
        }
        return restored;
    }
}
