// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.bukkit.persistence.PersistentDataContainer;

/** A living entity standing at one point of its world; named, tamed, leashed and silent as summoned. */
public class StubEntity implements Tameable {
    private final UUID id = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final EntityType type;
    private final StubWorld world;
    private final Location location;
    String customName;
    boolean tamed;
    boolean leashed;
    private boolean silent;

    StubEntity(EntityType type, StubWorld world, Location location) {
        this.type = type;
        this.world = world;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        // Returns the stored Location itself, whereas Bukkit returns a new copy on each call.
        return location;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    /**
     * Every stub entity, cows included, is Tameable here, while in Bukkit only tameable mobs such
     * as wolves are.
     */
    @Override
    public boolean isTamed() {
        return tamed;
    }

    @Override
    public boolean isLeashed() {
        return leashed;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (StubEntity other : world.entities) {
            Location at = other.location;
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    static final class Stand extends StubEntity implements ArmorStand {
        Stand(StubWorld world, Location location) {
            super(EntityType.ARMOR_STAND, world, location);
        }
    }
}
