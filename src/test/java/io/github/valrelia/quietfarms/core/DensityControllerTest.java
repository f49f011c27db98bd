/*
 * Feeds DensityController hand-built groups of MobSnapshots and checks the SilencePlan it returns:
 * the ids to silence, the managed ids to restore and the number evaluated. The cases cover
 * hysteresis between two thresholds, protected mobs, a combined rule across types and a disabled
 * type rule.
 */
package io.github.valrelia.quietfarms.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

final class DensityControllerTest {
    private final DensityController controller = new DensityController();

    @Test
    void aGroupBetweenTheThresholdsStaysActiveOnlyWhileItHoldsAManagedMob() {
        QuietRules rules = new QuietRules(new DensityRule(true, 8.0, 10, 6, 3), Map.of(), Optional.empty());
        // Eight lies between 10 and 6: too few to start a group, but enough to keep one going.
        List<MobSnapshot> eight = mobs("minecraft:cow", 8, false);
        UUID managed = eight.get(0).id();
        assertTrue(controller.evaluate(eight, Set.of(), rules).desiredSilent().isEmpty());
        // One id already managed keeps the group active, so 8 − 3 = 5 are silenced, the managed
        // one among them.
        Set<UUID> held = controller.evaluate(eight, Set.of(managed), rules).desiredSilent();
        assertEquals(5, held.size());
        assertTrue(held.contains(managed));

        // Five is below 6, so the group is released and its managed id is returned for restoring.
        SilencePlan released = controller.evaluate(eight.subList(0, 5), Set.of(managed), rules);
        assertTrue(released.desiredSilent().isEmpty());
        assertEquals(Set.of(managed), released.toRestore());
    }

    @Test
    void protectedMobsUseAudibleSlotsAndAreNeverSilenced() {
        QuietRules rules = new QuietRules(new DensityRule(true, 8.0, 8, 6, 3), Map.of(), Optional.empty());
        List<MobSnapshot> guarded = mobs("minecraft:cow", 2, true);
        List<MobSnapshot> group = new ArrayList<>(guarded);
        group.addAll(mobs("minecraft:cow", 8, false));
        Set<UUID> silent = controller.evaluate(group, Set.of(), rules).desiredSilent();
        // Ten mobs reach 8, and the two protected ones fill two of the 3 audible slots, so one
        // plain cow stays audible and 7 are silenced.
        assertEquals(7, silent.size());
        assertTrue(guarded.stream().noneMatch(mob -> silent.contains(mob.id())));
    }

    @Test
    void theCombinedRuleKeepsItsMinimumPerTypeOverItsCap() {
        DensityRule neverByType = new DensityRule(true, 8.0, 100, 100, 3);
        // The type rule never triggers at 100, so only the combined rule acts; it activates at 4
        // with 2 audible, and the trailing 1 is the per-type minimum.
        QuietRules rules = new QuietRules(neverByType, Map.of(), Optional.of(new DensityRule(true, 8.0, 4, 4, 2)), 1);
        List<MobSnapshot> group = new ArrayList<>();
        for (String type : List.of("minecraft:cow", "minecraft:pig", "minecraft:sheep", "minecraft:chicken")) {
            group.addAll(mobs(type, 3, false));
        }
        Set<UUID> silent = controller.evaluate(group, Set.of(), rules).desiredSilent();
        // One audible per type leaves 4 audible, more than the cap of 2, and 12 − 4 = 8 silent.
        assertEquals(8, silent.size());
        for (int start = 0; start < group.size(); start += 3) {
            assertEquals(2, group.subList(start, start + 3).stream().filter(mob -> silent.contains(mob.id())).count());
        }
    }

    @Test
    void aTypeWithADisabledRuleIsLeftOutOfBothPasses() {
        DensityRule rule = new DensityRule(true, 8.0, 4, 4, 1);
        QuietRules rules = new QuietRules(rule,
                Map.of("minecraft:pig", new DensityRule(false, 8.0, 4, 4, 1)), Optional.of(rule), 0);
        List<MobSnapshot> pigs = mobs("minecraft:pig", 6, false);
        List<MobSnapshot> group = new ArrayList<>(pigs);
        group.addAll(mobs("minecraft:cow", 4, false));
        SilencePlan plan = controller.evaluate(group, Set.of(), rules);
        assertEquals(4, plan.statistics().mobsEvaluated());
        // The four cows reach 4 and keep one audible, so 3 are silenced.
        assertEquals(3, plan.desiredSilent().size());
        assertTrue(pigs.stream().noneMatch(mob -> plan.desiredSilent().contains(mob.id())));
    }

    private static List<MobSnapshot> mobs(String type, int count, boolean protectedFromSilencing) {
        List<MobSnapshot> mobs = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Mobs sit 0.1 apart on x, so each group here lies well within the 8.0 radius.
            mobs.add(new MobSnapshot(UUID.randomUUID(), type, "world", index * 0.1, 64, 0, protectedFromSilencing));
        }
        return mobs;
    }
}
