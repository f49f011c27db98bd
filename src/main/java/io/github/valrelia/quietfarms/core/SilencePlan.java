package io.github.valrelia.quietfarms.core;

import java.util.Set;
import java.util.UUID;

/** The complete desired silence state and the transitions needed to reach it. */
public record SilencePlan(
        Set<UUID> desiredSilent,
        Set<UUID> toSilence,
        Set<UUID> toRestore,
        Statistics statistics) {

    public SilencePlan {
        // Set.copyOf yields unmodifiable sets detached from the controller's working sets and
        // rejects null elements.
        desiredSilent = Set.copyOf(desiredSilent);
        toSilence = Set.copyOf(toSilence);
        toRestore = Set.copyOf(toRestore);
    }

    public record Statistics(
            int mobsEvaluated,
            int groupsEvaluated,
            int activeGroups,
            int desiredSilentMobs) {
    }
}
