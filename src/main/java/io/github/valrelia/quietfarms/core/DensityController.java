/*
 * Decides which mobs should be silenced by comparing crowd sizes against density rules, with a
 * result that depends only on its inputs. evaluate drops mobs whose type rule is disabled and
 * clusters each world-and-type pool under that type's rule. If a combined rule is enabled, it then
 * clusters each world's whole eligible pool again and silences further mobs among those still
 * audible. Membership in previouslyManaged, and in the combined pass also the first pass's picks,
 * keeps a shrinking group active and steers which mobs are chosen, so silenced mobs tend to stay
 * silenced. The result is the full desired set plus its difference from the previous set in both
 * directions.
 */
package io.github.valrelia.quietfarms.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Pure deterministic silencing algorithm. */
public final class DensityController {
    /**
     * Compares the UUID's string form; this is the final tie-breaker, so selection does not depend
     * on the order of the input.
     */
    private static final Comparator<MobSnapshot> UUID_ORDER =
            Comparator.comparing(mob -> mob.id().toString());

    /**
     * cluster keeps no state between calls and builds its structures fresh each time, so one
     * clusterer serves every group and both passes.
     */
    private final SpatialClusterer clusterer = new SpatialClusterer();

    public SilencePlan evaluate(
            Collection<MobSnapshot> snapshots,
            Set<UUID> previouslyManaged,
            QuietRules rules) {
        Objects.requireNonNull(snapshots, "snapshots");
        Objects.requireNonNull(previouslyManaged, "previouslyManaged");
        Objects.requireNonNull(rules, "rules");

        // A mob is eligible only when the rule for its own type is enabled; the same eligible list
        // feeds the combined pass, so a disabled type is left out there too.
        List<MobSnapshot> eligible = snapshots.stream()
                .filter(snapshot -> rules.ruleFor(snapshot.typeKey()).enabled())
                .toList();
        Set<UUID> desiredSilent = new HashSet<>();
        MutableStatistics statistics = new MutableStatistics();

        // Type rules are applied per world and type, so mobs of different types never count toward
        // each other's thresholds.
        Map<TypeInWorld, List<MobSnapshot>> byType = new HashMap<>();
        for (MobSnapshot mob : eligible) {
            byType.computeIfAbsent(new TypeInWorld(mob.worldKey(), mob.typeKey()), ignored -> new ArrayList<>())
                    .add(mob);
        }

        for (Map.Entry<TypeInWorld, List<MobSnapshot>> entry : byType.entrySet()) {
            DensityRule rule = rules.ruleFor(entry.getKey().typeKey());
            applyRule(entry.getValue(), rule, previouslyManaged, desiredSilent, statistics);
        }

        // The combined pass runs after every per-type pass so that it sees their picks in
        // desiredSilent.
        rules.combinedRule().filter(DensityRule::enabled).ifPresent(rule -> {
            Map<String, List<MobSnapshot>> byWorld = new HashMap<>();
            for (MobSnapshot mob : eligible) {
                byWorld.computeIfAbsent(mob.worldKey(), ignored -> new ArrayList<>()).add(mob);
            }
            // A combined group holding a mob just silenced by a type rule therefore counts as
            // already active under the release threshold, and the caller's previouslyManaged set
            // is left unchanged.
            Set<UUID> stabilityState = new HashSet<>(previouslyManaged);
            stabilityState.addAll(desiredSilent);
            for (List<MobSnapshot> worldMobs : byWorld.values()) {
                applyCombinedRule(
                        worldMobs,
                        rule,
                        rules.combinedMinimumAudiblePerType(),
                        stabilityState,
                        desiredSilent,
                        statistics);
            }
        });

        // Mobs chosen now but not yet managed are silenced, and managed mobs no longer chosen are
        // restored; managed ids missing from snapshots also land in toRestore.
        Set<UUID> toSilence = new HashSet<>(desiredSilent);
        toSilence.removeAll(previouslyManaged);
        Set<UUID> toRestore = new HashSet<>(previouslyManaged);
        toRestore.removeAll(desiredSilent);

        return new SilencePlan(
                desiredSilent,
                toSilence,
                toRestore,
                new SilencePlan.Statistics(
                        eligible.size(),
                        statistics.groupsEvaluated,
                        statistics.activeGroups,
                        desiredSilent.size()));
    }

    /**
     * Clusters one world-and-type pool by the rule's radius and applies hysteresis. With
     * activateAt 10 and releaseBelow 6, a group of 8 is active only if at least one member is in
     * stabilityState, and a group of 5 is never active.
     */
    private void applyRule(
            List<MobSnapshot> mobs,
            DensityRule rule,
            Set<UUID> stabilityState,
            Set<UUID> desiredSilent,
            MutableStatistics statistics) {
        for (List<MobSnapshot> group : clusterer.cluster(mobs, rule.radius())) {
            statistics.groupsEvaluated++;
            boolean wasActive = group.stream().anyMatch(mob -> stabilityState.contains(mob.id()));
            boolean active = group.size() >= rule.activateAt()
                    || (wasActive && group.size() >= rule.releaseBelow());
            if (!active) {
                continue;
            }

            statistics.activeGroups++;
            desiredSilent.addAll(selectSilent(group, rule.maximumAudible(), stabilityState));
        }
    }

    /**
     * Protected mobs stay audible and use up audible slots first. With maximumAudible 3, one
     * protected mob and five ordinary mobs, two slots remain and ordinary indexes 2 to 4 are
     * silenced. When protected mobs outnumber the slots, every ordinary mob is silenced.
     */
    private Set<UUID> selectSilent(
            List<MobSnapshot> group,
            int maximumAudible,
            Set<UUID> stabilityState) {
        long protectedCount = group.stream().filter(MobSnapshot::protectedFromSilencing).count();
        int ordinaryAudibleSlots = (int) Math.max(0L, maximumAudible - protectedCount);
        // Stable order puts mobs outside stabilityState first, so they get the audible slots and
        // already managed mobs are the ones silenced again.
        List<MobSnapshot> ordinary = group.stream()
                .filter(mob -> !mob.protectedFromSilencing())
                .sorted(stableOrder(stabilityState))
                .toList();

        Set<UUID> result = new HashSet<>();
        for (int index = ordinaryAudibleSlots; index < ordinary.size(); index++) {
            result.add(ordinary.get(index).id());
        }
        return result;
    }

    /**
     * Uses the same activation test as applyRule, but its selection skips mobs already in
     * desiredSilent and keeps a per-type minimum audible.
     */
    private void applyCombinedRule(
            List<MobSnapshot> mobs,
            DensityRule rule,
            int minimumAudiblePerType,
            Set<UUID> stabilityState,
            Set<UUID> desiredSilent,
            MutableStatistics statistics) {
        for (List<MobSnapshot> group : clusterer.cluster(mobs, rule.radius())) {
            statistics.groupsEvaluated++;
            boolean wasActive = group.stream().anyMatch(mob -> stabilityState.contains(mob.id()));
            boolean active = group.size() >= rule.activateAt()
                    || (wasActive && group.size() >= rule.releaseBelow());
            if (!active) {
                continue;
            }

            statistics.activeGroups++;
            desiredSilent.addAll(selectCombinedSilent(
                    group,
                    rule.maximumAudible(),
                    minimumAudiblePerType,
                    stabilityState,
                    desiredSilent));
        }
    }

    /**
     * Keeps every protected mob, then enough ordinary members of each type to reach
     * minimumAudiblePerType counting that type's protected mobs, then tops up in stable order to
     * maximumAudible; the per-type floor can push the count above it. Example: max 4, floor 1, and
     * an audible group of 2 protected type a, 3 ordinary a and 4 ordinary b. Type a needs 0 and b
     * keeps 1, giving 3; one more comes from the other six ordinary mobs, and five are silenced.
     */
    private Set<UUID> selectCombinedSilent(
            List<MobSnapshot> group,
            int maximumAudible,
            int minimumAudiblePerType,
            Set<UUID> stabilityState,
            Set<UUID> alreadySilent) {
        // Mobs already silenced by a type rule neither count as audible nor are chosen again.
        List<MobSnapshot> currentlyAudible = group.stream()
                .filter(mob -> !alreadySilent.contains(mob.id()))
                .toList();
        Comparator<MobSnapshot> stableOrder = stableOrder(stabilityState);
        Set<UUID> keepAudible = new HashSet<>();

        Map<String, Integer> protectedByType = new HashMap<>();
        Map<String, List<MobSnapshot>> ordinaryByType = new TreeMap<>();
        for (MobSnapshot mob : currentlyAudible) {
            if (mob.protectedFromSilencing()) {
                keepAudible.add(mob.id());
                protectedByType.merge(mob.typeKey(), 1, Integer::sum);
            } else {
                ordinaryByType.computeIfAbsent(mob.typeKey(), ignored -> new ArrayList<>()).add(mob);
            }
        }

        for (Map.Entry<String, List<MobSnapshot>> entry : ordinaryByType.entrySet()) {
            int needed = Math.max(
                    0,
                    minimumAudiblePerType - protectedByType.getOrDefault(entry.getKey(), 0));
            entry.getValue().stream()
                    .sorted(stableOrder)
                    .limit(needed)
                    .map(MobSnapshot::id)
                    .forEach(keepAudible::add);
        }

        // Adds maximumAudible minus the reserved count, or nothing when the floors already reach
        // or pass maximumAudible.
        int targetAudible = Math.max(maximumAudible, keepAudible.size());
        currentlyAudible.stream()
                .filter(mob -> !mob.protectedFromSilencing())
                .filter(mob -> !keepAudible.contains(mob.id()))
                .sorted(stableOrder)
                .limit(Math.max(0, targetAudible - keepAudible.size()))
                .map(MobSnapshot::id)
                .forEach(keepAudible::add);

        Set<UUID> result = new HashSet<>();
        currentlyAudible.stream()
                .filter(mob -> !mob.protectedFromSilencing())
                .filter(mob -> !keepAudible.contains(mob.id()))
                .map(MobSnapshot::id)
                .forEach(result::add);
        return result;
    }

    /**
     * Boolean comparison sorts false first, so mobs outside stabilityState come ahead of the rest,
     * and ties are broken by UUID string.
     */
    private Comparator<MobSnapshot> stableOrder(Set<UUID> stabilityState) {
        return Comparator
                .comparing((MobSnapshot mob) -> stabilityState.contains(mob.id()))
                .thenComparing(UUID_ORDER);
    }

    /**
     * Counters shared by both passes of a single evaluate call.
     */
    private static final class MutableStatistics {
        private int groupsEvaluated;
        private int activeGroups;
    }

    private record TypeInWorld(String worldKey, String typeKey) {
    }
}
