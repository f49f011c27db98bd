/*
 * Hands each chunk and world being unloaded to SilenceOwnership through its matching restore
 * method, so per-entity state tied to that chunk or world can be handled as it unloads.
 */
package io.github.valrelia.quietfarms.bukkit.listener;

import io.github.valrelia.quietfarms.bukkit.service.SilenceOwnership;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class EntityLifecycleListener implements Listener {
    private final SilenceOwnership ownership;

    public EntityLifecycleListener(SilenceOwnership ownership) {
        this.ownership = ownership;
    }

    /**
     * MONITOR runs after all other handlers have decided, and ignoreCancelled skips any unload
     * that another handler cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        ownership.restoreChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        ownership.restoreWorld(event.getWorld());
    }
}
