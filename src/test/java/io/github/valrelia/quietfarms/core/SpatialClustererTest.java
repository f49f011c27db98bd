/*
 * Counts the clusters SpatialClusterer forms from cows placed along x at radius 4.0. The cases
 * cover links at exactly the radius, chaining, separate worlds and negative coordinates.
 */
package io.github.valrelia.quietfarms.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

final class SpatialClustererTest {
    private final SpatialClusterer clusterer = new SpatialClusterer();

    @Test
    void linksMobsExactlyRadiusApartAndChainsThroughAMiddleMob() {
        assertEquals(1, clusterer.cluster(List.of(mob("world", 0), mob("world", 4)), 4.0).size());
        assertEquals(2, clusterer.cluster(List.of(mob("world", 0), mob("world", 8)), 4.0).size());
        // The ends are 8 apart, but each is 4 from the middle mob, so all three join.
        assertEquals(1, clusterer.cluster(List.of(mob("world", 0), mob("world", 8), mob("world", 4)), 4.0).size());
    }

    @Test
    void neverJoinsOtherWorlds() {
        assertEquals(2, clusterer.cluster(List.of(mob("world", 0), mob("world_nether", 0)), 4.0).size());
    }

    @Test
    void linksNegativeCoordinatesAcrossTheirCells() {
        assertEquals(1, clusterer.cluster(List.of(mob("world", -0.1), mob("world", -4.0), mob("world", -7.9)), 4.0).size());
        // Here -2 and 2 are exactly 4 apart across zero.
        assertEquals(1, clusterer.cluster(List.of(mob("world", -2), mob("world", 2)), 4.0).size());
    }

    private static MobSnapshot mob(String world, double x) {
        return new MobSnapshot(UUID.randomUUID(), "minecraft:cow", world, x, 64, 0, false);
    }
}
