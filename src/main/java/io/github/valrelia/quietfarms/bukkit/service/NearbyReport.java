/*
 * Holds a snapshot of mob counts per type found within a radius of a player, along with the
 * combined rule settings. The list is ordered so that the most numerous types come first.
 */
package io.github.valrelia.quietfarms.bukkit.service;

import io.github.valrelia.quietfarms.core.DensityRule;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record NearbyReport(
        double radius,
        List<MobTypeSummary> types,
        Optional<DensityRule> combinedRule,
        int combinedMinimumAudiblePerType) {
    public NearbyReport {
        Objects.requireNonNull(types, "types");
        Objects.requireNonNull(combinedRule, "combinedRule");
        if (combinedMinimumAudiblePerType < 0) {
            throw new IllegalArgumentException("combinedMinimumAudiblePerType cannot be negative");
        }
        // Sorts by total, largest first, and breaks ties by type key. For example, totals of cow
        // 5, pig 5 and sheep 9 give the order sheep, cow, pig. Stream.toList stores the result as
        // an unmodifiable list.
        types = types.stream()
                .sorted(Comparator.comparingInt(MobTypeSummary::total).reversed()
                        .thenComparing(MobTypeSummary::typeKey))
                .toList();
    }

    public int totalMobs() {
        return types.stream().mapToInt(MobTypeSummary::total).sum();
    }

    public record MobTypeSummary(
            String typeKey,
            int total,
            int audible,
            int quietFarmsSilent,
            int externallySilent,
            int protectedMobs,
            int managedButAudible,
            DensityRule rule) {
    }
}
