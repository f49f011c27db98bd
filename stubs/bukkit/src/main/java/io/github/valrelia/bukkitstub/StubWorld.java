// Stand-in for a Bukkit server, which no reachable registry serves: the host part only, it loads plug-ins and drives them.
package io.github.valrelia.bukkitstub;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.LivingEntity;

/** A world that holds the entities summoned or joined into it. */
public final class StubWorld implements World {
    final List<StubEntity> entities = new ArrayList<>();
    private final String name;
    private final UUID id = UUID.randomUUID();

    StubWorld(String name) {
        this.name = name;
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return id;
    }
}
