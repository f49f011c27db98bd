/*
 * Splits mobs into groups in which any two members are joined by a chain of same-world mobs, each
 * within radius of the next. The mobs are sorted and placed one by one into a hash grid, and each
 * is tested only against earlier mobs in the 27 surrounding cells. Mobs that pass are merged in a
 * disjoint-set, and groups are read out by root. Because of the sorting, group order and member
 * order come out the same for any input order.
 */
package io.github.valrelia.quietfarms.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups same-world mobs into connected components of the radius graph.
 *
 * <p>A uniform hash grid with radius-sized cells limits each distance check to neighbouring cells.
 */
final class SpatialClusterer {
    private static final Comparator<MobSnapshot> MOB_ORDER = Comparator
            .comparing(MobSnapshot::worldKey)
            .thenComparing(MobSnapshot::typeKey)
            .thenComparing(snapshot -> snapshot.id().toString());

    List<List<MobSnapshot>> cluster(List<MobSnapshot> input, double radius) {
        if (input.isEmpty()) {
            return List.of();
        }

        // Sorting first fixes the indexes, so the order of groups and of members within them does
        // not depend on the input's order.
        List<MobSnapshot> mobs = input.stream()
                .sorted(MOB_ORDER)
                .toList();
        DisjointSet sets = new DisjointSet(mobs.size());
        Map<Cell, List<Integer>> buckets = new HashMap<>();
        // Comparing squared distances avoids a square root.
        double radiusSquared = radius * radius;

        for (int index = 0; index < mobs.size(); index++) {
            MobSnapshot mob = mobs.get(index);
            // Cells are as wide as radius, so two mobs within radius differ by at most one cell
            // index on each axis, and the 27 neighbouring cells cover every possible partner.
            Cell cell = Cell.from(mob, radius);
            for (long dx = -1; dx <= 1; dx++) {
                for (long dy = -1; dy <= 1; dy++) {
                    for (long dz = -1; dz <= 1; dz++) {
                        Cell neighbor = cell.offset(dx, dy, dz);
                        for (int candidate : buckets.getOrDefault(neighbor, List.of())) {
                            if (withinRadius(mob, mobs.get(candidate), radiusSquared)) {
                                sets.union(index, candidate);
                            }
                        }
                    }
                }
            }
            // A mob joins its bucket only after its own checks, so it is tested only against
            // earlier mobs and each pair is tested once.
            buckets.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(index);
        }

        // LinkedHashMap keeps groups in the order of their first member in sorted order, and
        // members stay sorted within each group.
        Map<Integer, List<MobSnapshot>> grouped = new LinkedHashMap<>();
        for (int index = 0; index < mobs.size(); index++) {
            grouped.computeIfAbsent(sets.find(index), ignored -> new ArrayList<>())
                    .add(mobs.get(index));
        }
        return List.copyOf(grouped.values());
    }

    private boolean withinRadius(MobSnapshot first, MobSnapshot second, double radiusSquared) {
        // Mobs in different worlds are never linked, whatever their coordinates.
        if (!first.worldKey().equals(second.worldKey())) {
            return false;
        }
        double dx = first.x() - second.x();
        double dy = first.y() - second.y();
        double dz = first.z() - second.z();
        return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    /**
     * The world is part of the cell key, so mobs of different worlds never share a bucket.
     */
    private record Cell(String worldKey, long x, long y, long z) {
        static Cell from(MobSnapshot mob, double cellSize) {
            return new Cell(
                    mob.worldKey(),
                    floorCell(mob.x(), cellSize),
                    floorCell(mob.y(), cellSize),
                    floorCell(mob.z(), cellSize));
        }

        Cell offset(long dx, long dy, long dz) {
            return new Cell(worldKey, x + dx, y + dy, z + dz);
        }

        /**
         * Math.floor puts negative coordinates in the right cell: with cellSize 4, -0.5 gives -1
         * and 3.9 gives 0, while a plain cast would put both in 0.
         */
        private static long floorCell(double coordinate, double cellSize) {
            return (long) Math.floor(coordinate / cellSize);
        }
    }

    /**
     * Union-find over the sorted indexes, using path compression and union by rank.
     */
    private static final class DisjointSet {
        private final int[] parent;
        /**
         * Rank goes past k only when two trees of rank k merge, which needs at least 2^k nodes, so
         * rank stays below 31 for any int-sized set and fits in a byte.
         */
        private final byte[] rank;

        private DisjointSet(int size) {
            parent = new int[size];
            rank = new byte[size];
            for (int index = 0; index < size; index++) {
                parent[index] = index;
            }
        }

        /**
         * The first walk finds the root, and the second points every node on the path straight at
         * it, which flattens later lookups.
         */
        private int find(int value) {
            int root = value;
            while (parent[root] != root) {
                root = parent[root];
            }
            while (parent[value] != value) {
                int next = parent[value];
                parent[value] = root;
                value = next;
            }
            return root;
        }

        /**
         * Attaches the lower-rank root under the higher one; on a tie, the first root becomes the
         * parent and its rank rises by one.
         */
        private void union(int first, int second) {
            int firstRoot = find(first);
            int secondRoot = find(second);
            if (firstRoot == secondRoot) {
                return;
            }
            if (rank[firstRoot] < rank[secondRoot]) {
                parent[firstRoot] = secondRoot;
            } else if (rank[firstRoot] > rank[secondRoot]) {
                parent[secondRoot] = firstRoot;
            } else {
                parent[secondRoot] = firstRoot;
                rank[firstRoot]++;
            }
        }
    }
}
